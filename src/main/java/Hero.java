/*
 * An animation cursor for the exit arrows that TileMap draws over the scene: each arrow keeps its
 * own step and tick count while it plays one sequence of a shared set.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Hero {
    private int step = 0;
    private int ticks = 0;

    // Draws the current step of sequence seq at (x, y) and advances it unless hold is set.
    public void draw(Graphics g, int seq, int x, int y, AnimationSet set, Image[] frames, boolean flipX, boolean flipY, boolean hold) {
        if (step >= set.frameIndices[seq].length) {
            step = 0;
        }
        AnimationSet.drawFrame(g, frames, set, set.frameIndices[seq][step], x, y, flipX, flipY);
        if (!hold && ++ticks > set.frameDurations[seq][step]) {
            ticks = 0;
            step = (step + 1) % set.frameIndices[seq].length;
        }
    }
}
