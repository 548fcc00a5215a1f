/*
 * Holds the game's animation resources in static fields, so every GameState instance shares one
 * copy. Each AnimationSet field is paired with the Image[] declared right after it. releaseImages
 * walks those pairs and drops both references of each pair together. As a MIDP Canvas that also
 * implements Runnable, the class can both draw to the screen and serve as the body of a thread.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameState extends Canvas implements Runnable {
   /**
    * Fields come in set/frames pairs, for example poisonAnim with frames1 and rockAnim with
    * buttonImages; releaseImages always clears the two members of a pair in the same step.
    */
   public static AnimationSet poisonAnim;
   public static Image[] frames1;
   public static AnimationSet sheet2;
   public static Image[] frames2;
   public static AnimationSet rockAnim;
   public static Image[] buttonImages;
   public static AnimationSet lightSheet;
   public static Image[] frames4;
   public static AnimationSet leafAnim;
   public static Image[] frames5;
   public static AnimationSet boneAnim;
   public static Image[] frames6;
   public static AnimationSet darkAnim;
   public static Image[] darkFrames;
   public static AnimationSet sheet8;
   public static Image[] frames8;
   public static AnimationSet sheet9;
   public static Image[] frames9;
   public static AnimationSet sheet10;
   public static Image[] frames10;
   public static AnimationSet needsRedraw;
   public static Image[] frames11;
   public static AnimationSet numberAnim;
   public static Image[] bannerFrames;
   public static AnimationSet flameAnim;
   public static Image[] arrowImages;
   public static AnimationSet boltAnim;
   public static Image[] boltFrames;
   public static AnimationSet glassAnim;
   public static Image[] buttonImages2;
   public static AnimationSet buffAnim;
   public static Image[] frames16;
   public static AnimationSet cloudAnim;
   public static Image[] cloudFrames;
   public static AnimationSet sheet18;
   public static Image[] frames18;
   public static AnimationSet hamaImages;
   public static Image[] frames19;
   public static AnimationSet sheet20;
   public static Image[] cursorImages;
   public static AnimationSet rightSpriteFlags;
   public static Image[] effectFrames;
   public static AnimationSet boluoAnim;
   public static Image[] boluoFrames;
   public static AnimationSet altarAnim;
   public static Image[] altarFrames;
   /**
    * Instance field, unlike the shared static resources above, so each GameState keeps its own
    * value.
    */
   private int counter;

   // Drops the loaded animation sets together with their frame images.
   private static void releaseImages() {
      // The check is on the AnimationSet, so a frame array is cleared only when its set is
      // non-null; if poisonAnim is already null while frames1 still holds images, frames1 is left
      // untouched.
      if (poisonAnim != null) {
         poisonAnim = null;
         frames1 = null;
      }

      if (sheet2 != null) {
         sheet2 = null;
         frames2 = null;
      }

      if (rockAnim != null) {
         rockAnim = null;
         buttonImages = null;
      }

      if (lightSheet != null) {
         lightSheet = null;
         frames4 = null;
      }

      if (leafAnim != null) {
         leafAnim = null;
         frames5 = null;
      }

      if (boneAnim != null) {
         boneAnim = null;
         frames6 = null;
      }

      if (darkAnim != null) {
         darkAnim = null;
         darkFrames = null;
      }

      if (sheet8 != null) {
         sheet8 = null;
         frames8 = null;
      }

      if (sheet9 != null) {
         sheet9 = null;
         frames9 = null;
      }

      if (sheet10 != null) {
         sheet10 = null;
         frames10 = null;
      }

      // needsRedraw is one of the AnimationSet fields, handled the same way as the others and
      // paired with frames11.
      if (needsRedraw != null) {
         needsRedraw = null;
         frames11 = null;
      }

      if (numberAnim != null) {
         numberAnim = null;
         bannerFrames = null;
      }

      if (flameAnim != null) {
         flameAnim = null;
         arrowImages = null;
      }

      if (boltAnim != null) {
         boltAnim = null;
         boltFrames = null;
      }

      if (glassAnim != null) {
         glassAnim = null;
         buttonImages2 = null;
      }

      if (buffAnim != null) {
         buffAnim = null;
         frames16 = null;
      }

      if (cloudAnim != null) {
         cloudAnim = null;
         cloudFrames = null;
      }

      if (sheet18 != null) {
         sheet18 = null;
         frames18 = null;
      }

      if (hamaImages != null) {
         hamaImages = null;
         frames19 = null;
      }

      if (sheet20 != null) {
         sheet20 = null;
         cursorImages = null;
      }

      if (rightSpriteFlags != null) {
         rightSpriteFlags = null;
         effectFrames = null;
      }

      // For this pair and the next, the check is on the frame array instead of the set, so
      // altarAnim is cleared only when altarFrames is non-null.
      if (altarFrames != null) {
         altarAnim = null;
         altarFrames = null;
      }

      // After this last check every field above is null, except that altarAnim or boluoAnim can
      // stay set when its frame array was already null.
      if (boluoFrames != null) {
         boluoAnim = null;
         boluoFrames = null;
      }

   }
}
