/*
 * Models one unit on a tile map: its pixel and tile position, facing, mode, status timers and the
 * animation state used to draw it. setFrames fills a table of sequence indices for the unit's
 * state. setMode and setDirection record a mode or facing, and pickAnimation or
 * pickActionAnimation turns that pair into a sequence through startSequence, which
 * drawAnimationFrame then plays back one frame per paint. Movement runs from computePath into
 * repeated moveAlong calls, which steer, reselect the animation on turns and move through moveStep
 * and stepDirection, clamping against unwalkable 24-pixel tiles. MAX_STEPS and frameReset are
 * static, so every unit shares their values.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Unit2 {
    /**
     * Half-extents of the collision box around posX and posY. stepDirection tests the box edges at
     * posX ± boundX and posY ± boundY, and moveAlong tests the target's corners with the same
     * offsets.
     */
    public byte boundX = 0;
    public byte boundY = 0;
    public byte pad = 0;
    /**
     * Column and row of the tile under the unit, 24 pixels per tile. setTile sets these, and
     * syncTile recomputes them from posX and posY. stepDirection reads them to place its clamp.
     */
    public int tileX = 0;
    public int tileY = 0;
    /**
     * Pixel position of the unit on the map. drawAnimationFrame and drawOverlay subtract the
     * camera offset to get screen coordinates, and the shadow and sprite are centred on that
     * point.
     */
    public int posX = 0;
    public int posY = 0;
    /**
     * drawAnimationFrame works out its own local screen coordinates with these same names, so it
     * leaves these fields unchanged.
     */
    public int screenX = 0;
    public int screenY = 0;
    public short animationStep = 0;
    public short movingStep = 0;
    public short instanceId = 0;
    public short auxValue = 0;
    public boolean hidden = false;
    public boolean tempX = false;
    public boolean acting2 = false;
    /**
     * Selects the animation layout in setFrames. It is also tested in setMode (109), pickAnimation
     * (below 3, below 100) and drawAnimationFrame (139, which shifts the shadow).
     */
    public short state = 0;
    /**
     * Set by setFrames to the randomly chosen look for states that pick one, or to 0 for the fixed
     * group with state 8. Other states leave it unchanged.
     */
    public short variant = 0;
    public short swapId = 0;
    public static boolean selected = false;
    public static boolean playingSound = false;
    public static boolean butPause = false;
    public static boolean hasGun = false;
    public byte jump = 0;
    /**
     * Current sequence in the animation set, with sequenceFrame as the position inside it and
     * frameTicks as the paints spent on that frame. startSequence resets all three together.
     */
    public short sequence = 0;
    public short sequenceFrame = 0;
    /**
     * Playback position of the overlay drawn by drawOverlayFrame. It is kept apart from
     * sequenceFrame so the overlay and the body animate independently.
     */
    public short overlayFrame = 0;
    public short anim1 = 0;
    /**
     * Set by drawOverlayFrame when the overlay sequence wraps. drawOverlay consumes it on the same
     * call to take one from overlayCount.
     */
    private boolean overlayLooped = false;
    public short frameTicks = 0;
    public short overlayTick = 0;
    public short holdFrame = 0;
    /**
     * True only for the paint on which drawAnimationFrame wrapped the sequence back to frame 0.
     * startSequence clears it.
     */
    public boolean cycleDone = false;
    public boolean ending = false;
    public boolean turning = false;
    public boolean hasSomething = false;
    /**
     * overlayType picks which emote sequence drawOverlay shows (1 to 7). overlayCount is how many
     * full loops remain, and the overlay is drawn only while it is positive.
     */
    public byte overlayType = 0;
    public byte overlayCount = 0;
    public int[][] route = null;
    public short lastIdle = 0;
    public short extraZ = 0;
    /**
     * Row of MAX_STEPS whose column 0 caps the per-step distance in moveAlong. It must stay within
     * 0 to 3.
     */
    public byte speedRow = 0;
    public short targetTravel = -1;
    public short maxStep = 99;
    // maximum pixels moved per step, indexed by speedRow
    public static byte[][] MAX_STEPS = { { 8, 8 }, { 8, 8 }, { 8, 8 }, { 4, 4 } };
    public byte spriteList = 0;
    public byte timerWalk = 0;
    public byte timerMovingNormal = 0;
    /**
     * For states 100 and above, routeMode 1 makes pickAnimation show idle sequences in mode 1.
     */
    public byte routeMode = 0;
    /**
     * primaryEffect and secondaryEffect swap in effect-specific sequences in both pick methods.
     * tickTimers clears each one when its timer reaches zero. primaryEffectHeld is read only by
     * pickAnimation in mode 0.
     */
    public boolean primaryEffect = false;
    public boolean primaryEffectHeld = false;
    public boolean secondaryEffect = false;
    public byte mode = 0;
    // 0 = up, 1 = right, 2 = down, 3 = left
    public byte direction = 0;
    /**
     * Sequence indices, named after the mode and facing that pickAnimation or pickActionAnimation
     * uses them for. Each holds -1 until setFrames assigns it, and a state's case assigns only
     * some of them.
     */
    private byte mode5Anim = -1;
    private byte mode4UpAnim = -1;
    public byte mode4DownAnim = -1;
    private byte mode6Anim = -1;
    private byte mode7DownAnim = -1;
    private byte mode7UpAnim = -1;
    private byte mode8DownAnim = -1;
    private byte mode8UpAnim = -1;
    private byte mode9Anim = -1;
    public byte mode10Anim = -1;
    private byte mode11Anim = -1;
    private byte mode12Anim = -1;
    private byte mode13Anim = -1;
    private byte mode29Anim = -1;
    private byte mode14Anim = -1;
    private byte mode15Anim = -1;
    private byte primaryEffectAnim = -1;
    private byte primaryEffectUpAnim = -1;
    private byte mode5PrimaryAnim = -1;
    private byte mode7UpPrimaryAnim = -1;
    private byte mode7DownPrimaryAnim = -1;
    private byte mode10PrimaryAnim = -1;
    private byte mode11PrimaryAnim = -1;
    private byte mode12PrimaryAnim = -1;
    private byte mode9PrimaryAnim = -1;
    private byte idleDownAnim = -1;
    private byte idleSideAnim = -1;
    private byte idleUpAnim = -1;
    private byte walkDownAnim = -1;
    private byte walkSideAnim = -1;
    private byte walkUpAnim = -1;
    private byte altWalkDownAnim = -1;
    private byte altWalkSideAnim = -1;
    private byte altWalkUpAnim = -1;
    private byte mode16Anim = -1;
    private byte mode17Anim = -1;
    private byte mode18Anim = -1;
    private byte mode27Anim = -1;
    private byte mode21Anim = -1;
    private byte mode22Anim = -1;
    private byte secondaryEffectDownAnim = -1;
    private byte secondaryEffectSideAnim = -1;
    private byte secondaryEffectUpAnim = -1;
    private byte mode4DownSecondaryAnim = -1;
    private byte mode4UpSecondaryAnim = -1;
    private byte mode6SecondaryAnim = -1;
    private byte mode7DownSecondaryAnim = -1;
    private byte mode7UpSecondaryAnim = -1;
    private byte mode8UpSecondaryAnim = -1;
    private byte mode8DownSecondaryAnim = -1;
    private byte mode13SecondaryAnim = -1;
    private byte mode28Anim = -1;
    /**
     * Static, so it is shared by all units. setMode writes 1 after any unit enters mode 7 and 0
     * after any other mode, so the last call wins.
     */
    public static int frameReset = 0;
    /**
     * Index of the next cell of the path being followed by moveAlong. It persists between calls
     * and is reset to 0 when the last cell is reached.
     */
    public short pathIndex = 0;
    /**
     * One countdown per index constant below. The highest index is WIND2 = 28, which fits the 29
     * slots. tickTimers lowers them each tick.
     */
    public short[] statusTimers = new short[29];
    /**
     * Index constants into statusTimers, numbered 0 to 28. They are static but not final.
     * tickTimers skips SHOOT and DODGE and ties PRIMARY_EFFECT_TIMER and SECONDARY_EFFECT_TIMER to
     * their effect flags.
     */
    public static short CHARACTER_STOP = 0;
    public static short CHARACTER_WALK = 1;
    public static short CHARACTER_JUMP = 2;
    public static short LOOP = 3;
    public static short FACE_LEFT = 4;
    public static short CHARACTER_JUMP2 = 5;
    public static short FACE_UP = 6;
    public static short CHARACTER2_DIE = 7;
    public static short FACE_DOWN = 8;
    public static short MIRROR_TIMER = 9;
    public static short HIDDEN_TIMER = 10;
    public static short SEALED_TIMER = 11;
    public static short PRIMARY_EFFECT_TIMER = 12;
    public static short SECONDARY_EFFECT_TIMER = 13;
    public static short SHOOT = 14;
    public static short DODGE = 15;
    public static short DIE = 16;
    public static short DIE2 = 17;
    public static short FINGERSNIPPING = 18;
    public static short DOMORE1 = 19;
    public static short RUN_SIDE = 20;
    public static short USE = 21;
    public static short LISTEN_WALK = 22;
    public static short LISTEN_ARM = 23;
    public static short FING = 24;
    public static short STAND_DOWN = 25;
    public static short FIND = 26;
    public static short NOSIE_WALK = 27;
    public static short WIND2 = 28;
    public int stepNum = 0;
    public int stepDelta = 0;
    public int stepNum2 = 0;
    public boolean locked = false;
    // onMap marks a unit that is present on the map: only such units are drawn, move and meet
    // the player
    public boolean onMap = false;
    public boolean dirty = false;
    public short level = 0;
    public short hp = 0;
    public short slotIndex = 0;
    public short waitCount = 0;
    /**
     * Rewritten by drawAnimationFrame on every paint. Only facing 1 sets flipX, and flipY is
     * always reset to false.
     */
    public boolean flipX = false;
    public boolean flipY = false;
    public short[][] row01 = new short[1][2];
    public short[][] row02 = new short[1][2];

    /**
     * Assigns the sequence indices for the current state, so it must run before pickAnimation or
     * pickActionAnimation can start a valid sequence. Several states share one case. Some groups
     * draw a random look with ImageUtil.randomBetween and keep it in variant. A case writes only
     * the fields it lists, so the rest keep their earlier values, -1 on a fresh unit. A state with
     * no case leaves every field as it was.
     */
    public final void setFrames() {
        // Holds the random look for the cases that draw one. It is narrowed through byte before
        // each switch.
        int look = 0;
        switch (state) {
        case -1:
        case 150:
            idleDownAnim = 0;
            idleSideAnim = 1;
            idleUpAnim = 2;
            walkDownAnim = 0;
            walkSideAnim = 1;
            walkUpAnim = 2;
            break;

        case 0:
            mode5Anim = 12;
            mode4UpAnim = 13;
            mode4DownAnim = 14;
            mode6Anim = 15;
            mode7DownAnim = 16;
            mode7UpAnim = 17;
            mode8DownAnim = 18;
            mode8UpAnim = 19;
            mode9Anim = 20;
            mode10Anim = 21;
            mode11Anim = 22;
            mode12Anim = 23;
            mode13Anim = 24;
            mode14Anim = 25;
            mode15Anim = 26;
            primaryEffectAnim = 28;
            primaryEffectUpAnim = 29;
            mode5PrimaryAnim = 30;
            mode7UpPrimaryAnim = 31;
            mode7DownPrimaryAnim = 32;
            mode10PrimaryAnim = 33;
            mode11PrimaryAnim = 34;
            mode12PrimaryAnim = 35;
            mode9PrimaryAnim = 36;
            idleDownAnim = 0;
            idleSideAnim = 1;
            idleUpAnim = 2;
            walkDownAnim = 3;
            walkSideAnim = 4;
            walkUpAnim = 5;
            altWalkDownAnim = 6;
            altWalkSideAnim = 7;
            altWalkUpAnim = 8;
            mode16Anim = 9;
            mode17Anim = 11;
            mode18Anim = 10;
            break;

        case 1:
        case 109:
            mode5Anim = 8;
            mode4UpAnim = 6;
            mode4DownAnim = 7;
            mode6Anim = 13;
            mode7DownAnim = 16;
            mode7UpAnim = 15;
            mode8DownAnim = 19;
            mode8UpAnim = 19;
            mode9Anim = 9;
            mode10Anim = 10;
            mode11Anim = 11;
            mode12Anim = 12;
            mode13Anim = 20;
            mode15Anim = 14;
            idleDownAnim = 0;
            idleSideAnim = 1;
            idleUpAnim = 2;
            walkDownAnim = 3;
            walkSideAnim = 4;
            walkUpAnim = 5;
            altWalkDownAnim = 3;
            altWalkSideAnim = 4;
            altWalkUpAnim = 5;
            mode27Anim = 17;
            mode21Anim = 18;
            break;

        case 2:
        case 111:
        case 119:
            idleDownAnim = 0;
            idleSideAnim = 1;
            idleUpAnim = 2;
            altWalkDownAnim = 3;
            altWalkSideAnim = 4;
            altWalkUpAnim = 5;
            walkDownAnim = 3;
            walkSideAnim = 4;
            walkUpAnim = 5;
            mode22Anim = 6;
            mode4UpAnim = 8;
            mode4DownAnim = 9;
            mode5Anim = 10;
            mode6Anim = 11;
            mode7UpAnim = 12;
            mode7DownAnim = 13;
            mode9Anim = 14;
            mode10Anim = 15;
            mode11Anim = 16;
            mode12Anim = 17;
            mode8UpAnim = 18;
            mode8DownAnim = 19;
            mode13Anim = 20;
            secondaryEffectDownAnim = 21;
            secondaryEffectSideAnim = 22;
            secondaryEffectUpAnim = 23;
            mode15Anim = 26;
            mode28Anim = 27;
            mode4DownSecondaryAnim = 28;
            mode4UpSecondaryAnim = 29;
            mode6SecondaryAnim = 31;
            mode7DownSecondaryAnim = 33;
            mode7UpSecondaryAnim = 32;
            mode8UpSecondaryAnim = 38;
            mode8DownSecondaryAnim = 39;
            mode13SecondaryAnim = 40;
            break;

        case 3:
        case 9:
        case 122:
            // The inner switch handles looks 0 and 1. Both looks share idleSideAnim 10 but use
            // different index ranges for the rest.
            look = (byte) ImageUtil.randomBetween(0, 1);
            switch (look) {
            case 0:
                mode5Anim = 1;
                mode4DownAnim = 0;
                mode4UpAnim = 3;
                mode6Anim = 3;
                mode7DownAnim = 2;
                mode13Anim = 4;
                idleDownAnim = 0;
                idleUpAnim = 3;
                idleSideAnim = 10;
                mode7UpAnim = 2;
                break;

            case 1:
                mode5Anim = 6;
                mode4DownAnim = 5;
                mode4UpAnim = 8;
                mode6Anim = 8;
                mode7DownAnim = 7;
                mode13Anim = 9;
                idleDownAnim = 5;
                idleUpAnim = 8;
                idleSideAnim = 10;
                mode7UpAnim = 7;
                break;
            }
            variant = (short) look;
            break;

        case 4:
        case 15:
        case 18:
            // Six looks, each a block of five consecutive indices: look n uses 5n to 5n + 4. For
            // example, look 3 gives mode4DownAnim 15 and mode13Anim 19.
            look = (byte) ImageUtil.randomBetween(0, 5);
            switch (look) {
            case 0:
                mode4DownAnim = 0;
                mode4UpAnim = 1;
                mode5Anim = 2;
                mode7DownAnim = 3;
                mode13Anim = 4;
                break;

            case 1:
                mode4DownAnim = 5;
                mode4UpAnim = 6;
                mode5Anim = 7;
                mode7DownAnim = 8;
                mode13Anim = 9;
                break;

            case 2:
                mode4DownAnim = 10;
                mode4UpAnim = 11;
                mode5Anim = 12;
                mode7DownAnim = 13;
                mode13Anim = 14;
                break;

            case 3:
                mode4DownAnim = 15;
                mode4UpAnim = 16;
                mode5Anim = 17;
                mode7DownAnim = 18;
                mode13Anim = 19;
                break;

            case 4:
                mode4DownAnim = 20;
                mode4UpAnim = 21;
                mode5Anim = 22;
                mode7DownAnim = 23;
                mode13Anim = 24;
                break;

            case 5:
                mode4DownAnim = 25;
                mode4UpAnim = 26;
                mode5Anim = 27;
                mode7DownAnim = 28;
                mode13Anim = 29;
                break;
            }
            variant = (short) look;
            break;

        case 5:
        case 14:
        case 17:
            look = (byte) ImageUtil.randomBetween(0, 1);
            switch (look) {
            case 0:
                mode4DownAnim = 0;
                mode4UpAnim = 1;
                mode5Anim = 2;
                mode7DownAnim = 3;
                mode13Anim = 4;
                break;

            case 1:
                mode4DownAnim = 5;
                mode4UpAnim = 6;
                mode5Anim = 7;
                mode7DownAnim = 8;
                mode13Anim = 9;
                break;
            }
            variant = (short) look;
            break;

        case 6:
        case 13:
        case 16:
        case 22:
        case 140:
            // Three looks of five indices each. idleDownAnim and idleSideAnim stay 0 whichever
            // look is drawn.
            look = (byte) ImageUtil.randomBetween(0, 2);
            switch (look) {
            case 0:
                idleDownAnim = 0;
                idleSideAnim = 0;
                mode4DownAnim = 0;
                mode4UpAnim = 1;
                mode5Anim = 2;
                mode7DownAnim = 3;
                mode13Anim = 4;
                break;

            case 1:
                idleDownAnim = 0;
                idleSideAnim = 0;
                mode4DownAnim = 5;
                mode4UpAnim = 6;
                mode5Anim = 7;
                mode7DownAnim = 8;
                mode13Anim = 9;
                break;

            case 2:
                idleDownAnim = 0;
                idleSideAnim = 0;
                mode4DownAnim = 10;
                mode4UpAnim = 11;
                mode5Anim = 12;
                mode7DownAnim = 13;
                mode13Anim = 14;
                break;
            }
            variant = (short) look;
            break;

        case 7:
        case 11:
        case 12:
            // Four looks using the same five-index blocks as the six-look case above, so look 2
            // gives indices 10 to 14.
            look = (byte) ImageUtil.randomBetween(0, 3);
            switch (look) {
            case 0:
                mode4DownAnim = 0;
                mode4UpAnim = 1;
                mode5Anim = 2;
                mode7DownAnim = 3;
                mode13Anim = 4;
                break;

            case 1:
                mode4DownAnim = 5;
                mode4UpAnim = 6;
                mode5Anim = 7;
                mode7DownAnim = 8;
                mode13Anim = 9;
                break;

            case 2:
                mode4DownAnim = 10;
                mode4UpAnim = 11;
                mode5Anim = 12;
                mode7DownAnim = 13;
                mode13Anim = 14;
                break;

            case 3:
                mode4DownAnim = 15;
                mode4UpAnim = 16;
                mode5Anim = 17;
                mode7DownAnim = 18;
                mode13Anim = 19;
                break;
            }
            variant = (short) look;
            break;

        case 8:
        case 10:
        case 20:
        case 21:
        case 24:
            // The single fixed layout of this group. Unlike the random cases, it writes variant as
            // 0 directly.
            mode4DownAnim = 0;
            mode4UpAnim = 1;
            mode5Anim = 2;
            mode7DownAnim = 3;
            mode13Anim = 4;
            variant = 0;
            break;

        // Same indices as look 0 of the random groups, but variant is left untouched here.
        case 19:
        case 23:
            mode5Anim = 2;
            mode4DownAnim = 0;
            mode4UpAnim = 1;
            mode7DownAnim = 3;
            mode13Anim = 4;
            break;

        case 31:
        case 123:
            mode5Anim = 2;
            mode4DownAnim = 0;
            mode4UpAnim = 1;
            mode6Anim = 3;
            mode7DownAnim = 4;
            mode13Anim = 5;
            idleDownAnim = 0;
            idleUpAnim = 1;
            mode5Anim = 2;
            mode7DownAnim = 4;
            mode7UpAnim = 4;
            mode13Anim = 5;
            break;

        case 32:
        case 118:
            idleDownAnim = 0;
            idleUpAnim = 0;
            idleSideAnim = 0;
            mode5Anim = 2;
            mode4DownAnim = 0;
            mode4UpAnim = 1;
            mode7DownAnim = 3;
            mode7UpAnim = 3;
            mode13Anim = 4;
            mode29Anim = 5;
            mode6Anim = 1;
            break;

        case 33:
        case 34:
        case 132:
            idleDownAnim = 0;
            idleSideAnim = 0;
            idleUpAnim = 0;
            mode4DownAnim = 0;
            mode5Anim = 1;
            mode7DownAnim = 2;
            mode4UpAnim = 3;
            mode6Anim = 4;
            mode13Anim = 5;
            break;

        case 35:
        case 36:
        case 37:
        case 38:
        case 135:
            idleDownAnim = 0;
            idleSideAnim = 1;
            idleUpAnim = 2;
            mode5Anim = 5;
            mode4DownAnim = 3;
            mode4UpAnim = 4;
            mode6Anim = 7;
            mode7DownAnim = 6;
            mode13Anim = 8;
            break;

        case 41:
        case 42:
        case 43:
        case 44:
        case 45:
        case 139:
            idleDownAnim = 0;
            idleSideAnim = 0;
            mode4DownAnim = 0;
            mode4UpAnim = 1;
            mode5Anim = 2;
            mode7DownAnim = 3;
            mode13Anim = 4;
            mode6Anim = 1;
            break;

        case 103:
        case 121:
            idleDownAnim = 1;
            idleUpAnim = 1;
            idleSideAnim = 0;
            break;

        case 104:
            idleDownAnim = 0;
            idleSideAnim = 1;
            walkSideAnim = 2;
            break;

        case 105:
            idleDownAnim = 0;
            idleSideAnim = 1;
            walkSideAnim = 2;
            break;

        case 106:
            idleDownAnim = 0;
            idleSideAnim = 1;
            idleUpAnim = 2;
            walkDownAnim = 3;
            walkSideAnim = 4;
            walkUpAnim = 5;
            altWalkDownAnim = 3;
            altWalkSideAnim = 4;
            altWalkUpAnim = 5;
            break;

        case 108:
            idleDownAnim = 0;
            idleSideAnim = 1;
            walkDownAnim = 2;
            walkSideAnim = 3;
            altWalkDownAnim = 2;
            altWalkSideAnim = 3;
            break;

        case 110:
            idleSideAnim = 0;
            break;

        case 112:
            idleDownAnim = 0;
            idleSideAnim = 1;
            idleUpAnim = 2;
            walkDownAnim = 3;
            walkSideAnim = 4;
            walkUpAnim = 5;
            break;

        case 113:
            idleDownAnim = 0;
            idleSideAnim = 0;
            idleUpAnim = 0;
            walkDownAnim = 0;
            walkSideAnim = 0;
            break;

        case 114:
        case 117:
        case 120:
        case 124:
        case 126:
        case 138:
        case 191:
            idleDownAnim = 0;
            idleSideAnim = 1;
            idleUpAnim = 2;
            walkDownAnim = 3;
            walkSideAnim = 4;
            walkUpAnim = 5;
            mode13Anim = 6;
            break;

        case 115:
        case 127:
        case 190:
            idleDownAnim = 0;
            idleSideAnim = 1;
            idleUpAnim = 2;
            walkDownAnim = 3;
            walkSideAnim = 4;
            walkUpAnim = 5;
            mode13Anim = 6;
            break;

        case 116:
            idleDownAnim = 0;
            idleSideAnim = 1;
            walkDownAnim = 2;
            walkSideAnim = 3;
            break;

        case 125:
            idleDownAnim = 0;
            idleSideAnim = 2;
            idleUpAnim = 2;
            walkDownAnim = 1;
            walkSideAnim = 3;
            walkUpAnim = 3;
            break;

        case 128:
            idleDownAnim = 0;
            idleSideAnim = 2;
            walkDownAnim = 1;
            walkSideAnim = 3;
            break;

        case 129:
            idleDownAnim = 0;
            idleSideAnim = 0;
            idleUpAnim = 0;
            break;

        case 130:
            mode4DownAnim = 0;
            mode4UpAnim = 1;
            mode6Anim = 1;
            mode5Anim = 2;
            mode7DownAnim = 3;
            mode13Anim = 4;
            idleDownAnim = 0;
            idleSideAnim = 0;
            idleUpAnim = 1;
            break;

        case 131:
            idleDownAnim = 0;
            idleSideAnim = 0;
            idleUpAnim = 0;
            break;

        case 133:
            idleDownAnim = 0;
            idleSideAnim = 1;
            idleUpAnim = 1;
            walkSideAnim = 2;
            walkDownAnim = 2;
            walkUpAnim = 2;
            break;

        case 134:
            idleDownAnim = 0;
            idleSideAnim = 1;
            idleUpAnim = 1;
            walkSideAnim = 2;
            walkDownAnim = 2;
            walkUpAnim = 2;
            altWalkDownAnim = 52;
            altWalkSideAnim = 52;
            altWalkUpAnim = 52;
            break;

        case 136:
            idleDownAnim = 0;
            idleSideAnim = 0;
            idleUpAnim = 0;
            break;

        case 137:
            idleDownAnim = 0;
            idleSideAnim = 0;
            idleUpAnim = 0;
            break;

        case 141:
            idleDownAnim = 0;
            break;

        case 142:
            idleDownAnim = 0;
            idleSideAnim = 0;
            walkSideAnim = 1;
            walkDownAnim = 1;
            walkUpAnim = 1;
            altWalkDownAnim = 1;
            altWalkSideAnim = 1;
            altWalkUpAnim = 1;
            break;

        case 143:
            idleDownAnim = 5;
            idleSideAnim = 5;
            idleUpAnim = 6;
            break;

        case 144:
            idleDownAnim = 0;
            idleSideAnim = 0;
            idleUpAnim = 1;
            break;

        case 145:
            idleDownAnim = 0;
            idleSideAnim = 0;
            idleUpAnim = 1;
            break;

        case 146:
            idleDownAnim = 15;
            idleSideAnim = 15;
            idleUpAnim = 16;
            break;

        case 147:
            idleDownAnim = 15;
            idleSideAnim = 15;
            idleUpAnim = 16;
            break;
        }
    }

    /**
     * Empty in this class, so nothing is drawn through it here.
     */
    public void paint(Graphics g) {
    }

    /**
     * Draws the shadow and then the current step of the unit's sequence with its foot point at its
     * position on screen, and advances the step.
     */
    protected final void drawAnimationFrame(Graphics graphics, AnimationSet animation, Image[] frames) {
        // Map position minus camera gives the screen point. The shadow and the frame are both
        // centred on it.
        int screenX = this.posX - TileMap.cameraX;
        int screenY = this.posY - TileMap.cameraY;
        // Anchor 3 is HCENTER | VCENTER in the MIDP Graphics constants. State 139 has its shadow
        // nudged 1 pixel left and 4 up.
        if (this.state == 139) {
            graphics.drawImage(BattleCanvas.shadowImage, screenX - 1, screenY - 4, 3);
        } else {
            graphics.drawImage(BattleCanvas.shadowImage, screenX, screenY, 3);
        }
        boolean finished = false;
        // The flips are reset every paint so a turn away from facing 1 takes effect at once.
        // Facing 3 uses the same side sequence unmirrored.
        this.flipX = false;
        this.flipY = false;
        if (this.direction == 1) {
            this.flipX = true;
        }
        // The sequence maps the current step to an image index. The sprite is drawn mirrored
        // horizontally only, never vertically.
        AnimationSet.drawFrame(graphics, frames, animation, animation.frameIndices[this.sequence][this.sequenceFrame], screenX, screenY, this.flipX, false);
        // A frame advances only when frameTicks exceeds its duration, so a frame with duration 2
        // is shown for 3 paints (ticks 1, 2 and 3).
        this.frameTicks += 1;
        if (this.frameTicks > animation.frameDurations[this.sequence][this.sequenceFrame]) {
            this.sequenceFrame += 1;
            this.frameTicks = 0;
            // Wraps to the first frame and reports a completed cycle through cycleDone for exactly one
            // paint.
            if (this.sequenceFrame >= animation.frameIndices[this.sequence].length) {
                this.sequenceFrame = 0;
                finished = true;
            }
        }
        // Written on every paint, so cycleDone is true only on the paint that completed the cycle
        // and false again on the next one.
        this.cycleDone = finished;
    }

    /**
     * Picks the facing from the dominant axis of (dx, dy), with positive dy meaning down: (3, -7)
     * gives facing 0 and (9, 2) gives facing 1. A zero vector keeps the current facing. When the
     * axes tie, only a side facing that points against dx is flipped; any other facing, such as 0
     * with (5, 5), stays as it is.
     */
    public final void steerToward(int dx, int dy) {
        if (dx == 0 && dy == 0)
            return;
        if (Math.abs(dx) < Math.abs(dy)) {
            if (dy > 0)
                setDirection((byte) 2);
            else
                setDirection((byte) 0);
            return;
        }
        if (Math.abs(dx) > Math.abs(dy)) {
            if (dx > 0)
                setDirection((byte) 1);
            else
                setDirection((byte) 3);
            return;
        }
        switch (direction) {
        case 1:
            if (dx < 0)
                setDirection((byte) 3);
            break;

        case 3:
            if (dx > 0)
                setDirection((byte) 1);
            break;
        }
    }

    /**
     * Changing facing while GameState.actionMode is positive reselects the action animation at once.
     */
    public final void setDirection(byte dir) {
        // Does nothing when BattleCanvas.verifyCodeA() returns true. It does not call
        // pickAnimation itself; moveAlong does that after a turn.
        if (BattleCanvas.verifyCodeA())
            return;
        direction = dir;
        if (GameState.actionMode > 0)
            pickActionAnimation();
    }

    public final byte getDirection() {
        // Reports facing 0 instead of the real facing when BattleCanvas.verifyCodeB() returns
        // true.
        if (BattleCanvas.verifyCodeB())
            return 0;
        return direction;
    }

    public void setMode(byte newMode) {
        // State 109 never enters mode 1: a request for it becomes mode 20, whose pickAnimation
        // branch uses the alternate walk sequences.
        if (state == 109 && newMode == 1)
            newMode = 20;
        mode = newMode;
        // Only the action sequence is reselected here. Callers outside action mode must call
        // pickAnimation themselves to see the new mode.
        if (GameState.actionMode > 0)
            pickActionAnimation();
        if (newMode == 7)
            frameReset = 1;
        else
            frameReset = 0;
    }

    public final byte getMode() {
        return mode;
    }

    public final boolean isMoving() {
        // The result depends only on facing: true for facings 1 and 2, false for 0 and 3, and
        // false when BattleCanvas.verifyCodeA() returns true.
        if (BattleCanvas.verifyCodeA())
            return false;
        switch (direction) {
        case 1:
        case 2:
            return true;

        case 0:
        case 3:
            return false;
        }
        return false;
    }

    /**
     * Arguments are in row, column order. The unit is placed at the centre of the tile: column 3
     * gives posX 3 * 24 + 12 = 84.
     */
    public final void setTile(int y, int x) {
        tileX = x;
        tileY = y;
        // Sets both pixel coordinates from the tile in one step, so tile and pixel fields agree
        // without a syncTile call.
        posX = 24 * tileX + 12;
        posY = 24 * tileY + 12;
    }

    /**
     * Recomputes the tile coordinates from the pixel position. Call this after any direct change
     * to posX or posY so the collision clamps in stepDirection use the right tile.
     */
    public final void syncTile() {
        tileX = TileMap.getInstance().pixelToTile(posX);
        tileY = TileMap.getInstance().pixelToCell(posY);
    }

    /**
     * Used while GameState.actionMode is positive. It starts the base sequence for modes 4 to 15,
     * then calls startSequence again to replace it with an effect variant. When both effects are
     * set, the secondary one wins because it is started last. Modes 4 and 7 to 15 act only for
     * facings 0 and 2, so a side facing keeps whatever sequence is running. Modes outside 4 to 15
     * change nothing.
     */
    public final void pickActionAnimation() {
        switch (mode) {
        // Mode 4 shares primaryEffectUpAnim and primaryEffectAnim with mode 8 rather than having
        // its own primary variants.
        case 4:
            switch (direction) {
            case 0:
                startSequence(mode4UpAnim);
                if (primaryEffect)
                    startSequence(primaryEffectUpAnim);
                if (secondaryEffect)
                    startSequence(mode4UpSecondaryAnim);
                break;

            case 2:
                startSequence(mode4DownAnim);
                if (primaryEffect)
                    startSequence(primaryEffectAnim);
                if (secondaryEffect)
                    startSequence(mode4DownSecondaryAnim);
                break;
            }
            break;

        case 5:
            switch (direction) {
            case 0:
            case 1:
            case 2:
            case 3:
                startSequence(mode5Anim);
                if (primaryEffect)
                    startSequence(mode5PrimaryAnim);
                break;
            }
            break;

        case 6:
            switch (direction) {
            case 0:
            case 1:
            case 2:
            case 3:
                startSequence(mode6Anim);
                if (secondaryEffect)
                    startSequence(mode6SecondaryAnim);
                break;
            }
            break;

        case 7:
            switch (direction) {
            case 0:
                startSequence(mode7UpAnim);
                if (primaryEffect)
                    startSequence(mode7UpPrimaryAnim);
                if (secondaryEffect)
                    startSequence(mode7UpSecondaryAnim);
                break;

            case 2:
                startSequence(mode7DownAnim);
                if (primaryEffect)
                    startSequence(mode7DownPrimaryAnim);
                if (secondaryEffect)
                    startSequence(mode7DownSecondaryAnim);
                break;
            }
            break;

        case 8:
            switch (direction) {
            case 0:
                startSequence(mode8UpAnim);
                if (primaryEffect)
                    startSequence(primaryEffectUpAnim);
                if (secondaryEffect)
                    startSequence(mode8UpSecondaryAnim);
                break;

            case 2:
                startSequence(mode8DownAnim);
                if (primaryEffect)
                    startSequence(primaryEffectAnim);
                if (secondaryEffect)
                    startSequence(mode8DownSecondaryAnim);
                break;
            }
            break;

        case 9:
            switch (direction) {
            case 0:
            case 2:
                startSequence(mode9Anim);
                if (primaryEffect)
                    startSequence(mode9PrimaryAnim);
                break;
            }
            break;

        case 10:
            switch (direction) {
            case 0:
            case 2:
                startSequence(mode10Anim);
                if (primaryEffect)
                    startSequence(mode10PrimaryAnim);
                break;
            }
            break;

        case 11:
            switch (direction) {
            case 0:
            case 2:
                startSequence(mode11Anim);
                if (primaryEffect)
                    startSequence(mode11PrimaryAnim);
                break;
            }
            break;

        case 12:
            switch (direction) {
            case 0:
            case 2:
                startSequence(mode12Anim);
                if (primaryEffect)
                    startSequence(mode12PrimaryAnim);
                break;
            }
            break;

        case 13:
            switch (direction) {
            case 0:
            case 2:
                startSequence(mode13Anim);
                if (secondaryEffect)
                    startSequence(mode13SecondaryAnim);
                break;
            }
            break;

        case 14:
            switch (direction) {
            case 0:
            case 2:
                startSequence(mode14Anim);
                break;
            }
            break;

        case 15:
            // Both vertical facings get the same base sequence. The timer overrides below run for
            // every facing, even when no base sequence was started.
            switch (direction) {
            case 0:
                startSequence(mode15Anim);
                break;

            case 2:
                startSequence(mode15Anim);
                break;
            }
            // In mode 15, a running PRIMARY_EFFECT_TIMER or the primary effect switches to sequence
            // 37. A running SECONDARY_EFFECT_TIMER or the secondary effect then overrides that with
            // sequence 29.
            if (statusTimers[PRIMARY_EFFECT_TIMER] != 0 || primaryEffect)
                startSequence((short) 37);
            if (statusTimers[SECONDARY_EFFECT_TIMER] == 0 && !secondaryEffect)
                break;
            startSequence((short) 29);
            break;
        }
    }

    /**
     * Chooses the base animation for the current mode and facing. Facing 1 and 3 share one side
     * sequence; drawAnimationFrame mirrors it for facing 1.
     */
    public final void pickAnimation() {
        // Covers modes 0 to 8, 16 to 18, 20 to 22 and 27 to 30. Any other mode leaves the running
        // sequence alone. As in the action picker, an effect sequence replaces the base one by
        // starting over it.
        switch (mode) {
        case 0:
            switch (direction) {
            case 0:
                startSequence(idleUpAnim);
                // Here primaryEffectHeld counts as well as primaryEffect, and the primary effect
                // outranks the secondary one because of the else.
                if (primaryEffect || primaryEffectHeld)
                    startSequence(primaryEffectUpAnim);
                else if (secondaryEffect)
                    startSequence(secondaryEffectUpAnim);
                break;

            case 1:
                startSequence(idleSideAnim);
                if (primaryEffect || primaryEffectHeld)
                    startSequence(primaryEffectAnim);
                else if (secondaryEffect)
                    startSequence(secondaryEffectSideAnim);
                break;

            case 2:
                startSequence(idleDownAnim);
                if (primaryEffect || primaryEffectHeld)
                    startSequence(primaryEffectAnim);
                else if (secondaryEffect)
                    startSequence(secondaryEffectDownAnim);
                break;

            case 3:
                startSequence(idleSideAnim);
                if (primaryEffect || primaryEffectHeld)
                    startSequence(primaryEffectAnim);
                else if (secondaryEffect)
                    startSequence(secondaryEffectSideAnim);
                break;
            }
            break;

        case 1:
            // Actors 1 and 2 walk at 4 pixels per step in mode 1 and 8 in mode 20. This writes the
            // shared MAX_STEPS row 0, so every unit using speedRow 0 is affected.
            if (state < 3 && state > 0) {
                // The values are restored to 8 in the mode 20 branch below, so whichever of the
                // two branches ran last sets the speed for all speedRow 0 units.
                MAX_STEPS[0][0] = 4;
                MAX_STEPS[0][1] = 4;
            }
            // Actors numbered 100 and above with routeMode 1 show their idle frames while walking
            // instead of a walk cycle.
            if (state < 100) {
                switch (direction) {
                case 0:
                    startSequence(walkUpAnim);
                    if (secondaryEffect)
                        startSequence(secondaryEffectUpAnim);
                    break;

                case 1:
                case 3:
                    startSequence(walkSideAnim);
                    if (secondaryEffect)
                        startSequence(secondaryEffectSideAnim);
                    break;

                case 2:
                    startSequence(walkDownAnim);
                    if (secondaryEffect)
                        startSequence(secondaryEffectDownAnim);
                    break;
                }
            } else
                switch (routeMode) {
                case 1:
                    switch (direction) {
                    case 0:
                        startSequence(idleUpAnim);
                        if (primaryEffect)
                            startSequence(primaryEffectUpAnim);
                        else if (secondaryEffect)
                            startSequence(secondaryEffectUpAnim);
                        break;

                    case 1:
                    case 3:
                        startSequence(idleSideAnim);
                        if (primaryEffect)
                            startSequence(primaryEffectAnim);
                        else if (secondaryEffect)
                            startSequence(secondaryEffectSideAnim);
                        break;

                    case 2:
                        startSequence(idleDownAnim);
                        if (primaryEffect)
                            startSequence(primaryEffectAnim);
                        else if (secondaryEffect)
                            startSequence(secondaryEffectDownAnim);
                        break;
                    }
                    break;

                default:
                    switch (direction) {
                    case 0:
                        startSequence(walkUpAnim);
                        if (secondaryEffect)
                            startSequence(secondaryEffectUpAnim);
                        break;

                    case 1:
                    case 3:
                        startSequence(walkSideAnim);
                        if (secondaryEffect)
                            startSequence(secondaryEffectSideAnim);
                        break;

                    case 2:
                        startSequence(walkDownAnim);
                        if (secondaryEffect)
                            startSequence(secondaryEffectDownAnim);
                        break;
                    }
                    break;
                }
            break;

        case 2:
            // Mode 2 plays the same sequence as mode 5, for every facing.
            switch (direction) {
            case 0:
            case 1:
            case 2:
            case 3:
                startSequence(mode5Anim);
                break;
            }
            break;

        case 3:
            switch (direction) {
            case 0:
            case 1:
            case 2:
            case 3:
                startSequence(mode13Anim);
                break;
            }
            break;

        case 4:
            // Mode 4 always uses the down sequence here, unlike pickActionAnimation, which also
            // has an up variant.
            switch (direction) {
            case 0:
            case 1:
            case 2:
            case 3:
                startSequence(mode4DownAnim);
                break;
            }
            break;

        case 5:
            switch (direction) {
            case 0:
            case 1:
            case 2:
            case 3:
                startSequence(mode5Anim);
                break;
            }
            break;

        case 6:
            switch (direction) {
            case 0:
            case 1:
            case 2:
            case 3:
                startSequence(mode6Anim);
                break;
            }
            break;

        case 7:
            switch (direction) {
            case 0:
                startSequence(mode7UpAnim);
                break;

            // Side facings borrow the down sequence in mode 7.
            case 1:
            case 3:
                startSequence(mode7DownAnim);
                break;

            case 2:
                startSequence(mode7DownAnim);
                break;
            }
            break;

        case 8:
            switch (direction) {
            case 0:
                startSequence(mode8UpAnim);
                break;

            // Side facings borrow the up sequence in mode 8.
            case 1:
            case 3:
                startSequence(mode8UpAnim);
                break;

            case 2:
                startSequence(mode8DownAnim);
                break;
            }
            break;

        case 16:
            switch (direction) {
            case 0:
            case 1:
            case 2:
            case 3:
                startSequence(mode16Anim);
                break;
            }
            break;

        case 17:
            switch (direction) {
            case 0:
            case 1:
            case 2:
            case 3:
                startSequence(mode17Anim);
                break;
            }
            break;

        case 18:
            switch (direction) {
            case 0:
            case 1:
            case 2:
            case 3:
                startSequence(mode18Anim);
                break;
            }
            break;

        case 20:
            // Puts states 1 and 2 back to 8 pixels per step in the shared row 0.
            if (state < 3 && state > 0) {
                MAX_STEPS[0][0] = 8;
                MAX_STEPS[0][1] = 8;
            }
            switch (direction) {
            case 0:
                startSequence(altWalkUpAnim);
                if (secondaryEffect)
                    startSequence(secondaryEffectUpAnim);
                break;

            case 1:
            case 3:
                startSequence(altWalkSideAnim);
                if (secondaryEffect)
                    startSequence(secondaryEffectSideAnim);
                break;

            case 2:
                startSequence(altWalkDownAnim);
                if (secondaryEffect)
                    startSequence(secondaryEffectDownAnim);
                break;
            }
            break;

        case 21:
            switch (direction) {
            case 0:
            case 1:
            case 2:
            case 3:
                startSequence(mode21Anim);
                break;
            }
            break;

        case 22:
            switch (direction) {
            case 0:
            case 1:
            case 2:
            case 3:
                startSequence(mode22Anim);
                break;
            }
            break;

        case 27:
            switch (direction) {
            case 0:
            case 1:
            case 2:
            case 3:
                startSequence(mode27Anim);
                break;
            }
            break;

        // Modes 28 to 30 ignore facing entirely.
        case 28:
            startSequence(mode28Anim);
            break;

        case 29:
            startSequence(mode29Anim);
            break;

        case 30:
            startSequence(mode5PrimaryAnim);
            break;
        }
    }

    /**
     * Starts a new animation sequence from its first frame and clears cycleDone.
     */
    public final void startSequence(short step) {
        // The byte index fields widen to short here, so a field setFrames never assigned passes in
        // as -1.
        sequence = step;
        sequenceFrame = 0;
        frameTicks = 0;
        cycleDone = false;
    }

    public final boolean isCycleDone() {
        return cycleDone;
    }

    public final void drawOverlay(Graphics g) {
        // overlayCount counts whole loops: with 2, the emote plays two full cycles and then stops
        // drawing. The clip is reset to the full screen first so the overlay is not cut by a clip
        // left from earlier drawing.
        if (overlayCount > 0) {
            g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
            // Maps overlayType 1 to 7 to sequences of GameState.emoteAnim, drawn at the unit's
            // screen point. Any other type draws nothing, and because no frame wraps, overlayCount
            // stays where it is.
            switch (overlayType) {
            case 1:
                drawOverlayFrame(g, 0, posX - TileMap.cameraX, posY - TileMap.cameraY, GameState.emoteAnim, GameState.emoteFrames, false);
                break;

            case 2:
                drawOverlayFrame(g, 1, posX - TileMap.cameraX, posY - TileMap.cameraY, GameState.emoteAnim, GameState.emoteFrames, false);
                break;

            case 3:
                drawOverlayFrame(g, 4, posX - TileMap.cameraX, posY - TileMap.cameraY, GameState.emoteAnim, GameState.emoteFrames, false);
                break;

            case 4:
                drawOverlayFrame(g, 5, posX - TileMap.cameraX, posY - TileMap.cameraY, GameState.emoteAnim, GameState.emoteFrames, false);
                break;

            case 5:
                drawOverlayFrame(g, 7, posX - TileMap.cameraX, posY - TileMap.cameraY, GameState.emoteAnim, GameState.emoteFrames, false);
                break;

            case 6:
                drawOverlayFrame(g, 6, posX - TileMap.cameraX, posY - TileMap.cameraY, GameState.emoteAnim, GameState.emoteFrames, false);
                break;

            case 7:
                drawOverlayFrame(g, 2, posX - TileMap.cameraX, posY - TileMap.cameraY, GameState.emoteAnim, GameState.emoteFrames, false);
                break;
            }
        }
        // Consumed on the same call that set it, so each completed loop lowers overlayCount
        // exactly once.
        if (overlayLooped) {
            overlayCount--;
            overlayLooped = false;
        }
    }

    /**
     * Finds a tile path from the unit's current tile to the tile under the pixel point (targetX,
     * targetY), using the map's path grid.
     */
    public final int[][] computePath(int targetX, int targetY) {
        // Returns null when BattleCanvas.verifyCodeB() returns true, so callers must check the
        // result before passing it to moveAlong.
        if (BattleCanvas.verifyCodeB())
            return null;
        InputState input = GameState.instance.pathFinder;
        // The start is the stored tile, so syncTile must have run after any direct position
        // change. The target pixel point is converted to a column and a row.
        return input.findPath(tileX, tileY, TileMap.getInstance().pixelToTile(targetX), TileMap.getInstance().pixelToCell(targetY));
    }

    /**
     * Moves one capped step toward the next path cell and returns true on arrival at (targetX,
     * targetY). It is meant to be called once per tick with the same path. path must be non-empty
     * and pathIndex in range; path[i][0] is read as a column and path[i][1] as a row. When the
     * unit already stands on the target, it returns true at once and leaves pathIndex as it is.
     */
    public final boolean moveAlong(int[][] path, int targetX, int targetY) {
        if (posX == targetX && posY == targetY)
            return true;
        // Cells are aimed at through their centre pixel: cell (3, 1) gives the point (84, 36).
        int nextPx = path[pathIndex][0] * 24 + 12;
        int nextPy = path[pathIndex][1] * 24 + 12;
        if (pathIndex == path.length - 1) {
            // on the last path cell, head straight for the target if its whole box is walkable
            boolean inside = TileMap.getInstance().isWalkable(targetX, targetY)
                    && TileMap.getInstance().isWalkable(targetX - boundX, targetY - boundY)
                    && TileMap.getInstance().isWalkable(targetX + boundX, targetY - boundY)
                    && TileMap.getInstance().isWalkable(targetX - boundX, targetY + boundY)
                    && TileMap.getInstance().isWalkable(targetX + boundX, targetY + boundY);
            if (inside) {
                nextPx = targetX;
                nextPy = targetY;
            }
        }
        // Straight-line distance to the next point, capped below at the per-step speed limit for
        // speedRow.
        int dist = MathTable.sqrt((nextPx - posX) * (nextPx - posX) + (nextPy - posY) * (nextPy - posY));
        // Only column 0 of MAX_STEPS is read. For example, with 20 pixels left and speedRow 3, the
        // step is cut to 4 pixels.
        if (dist > MAX_STEPS[speedRow][0])
            dist = MAX_STEPS[speedRow][0];
        int angle = MathTable.angle(nextPy - posY, nextPx - posX);
        // degrees to fixed-point radians, results scaled by 4096
        int vx = dist * MathTable.cos(angle * 25736 / 360) / 4096;
        int vy = -(dist * MathTable.sin(angle * 25736 / 360) / 4096);
        // The walk animation is restarted only when the facing actually changes, so a straight
        // walk keeps cycling smoothly. steerToward may also reselect an action sequence through
        // setDirection.
        byte prevDir = direction;
        steerToward(vx, vy);
        if (prevDir != direction)
            pickAnimation();
        short dx = (short) vx;
        short dy = (short) vy;
        moveStep(dx, dy);
        // Within one pixel on both axes the unit snaps onto the point. This stops rounding in the
        // trigonometric step from circling the point forever.
        if (Math.abs(posX - nextPx) <= 1 && Math.abs(posY - nextPy) <= 1) {
            posX = nextPx;
            posY = nextPy;
            pathIndex++;
            if (pathIndex >= path.length) {
                pathIndex = 0;
                // Tile coordinates are refreshed on every call, so the next stepDirection clamp
                // uses the tile the unit is actually in.
                syncTile();
                return true;
            }
        }
        syncTile();
        return false;
    }

    /**
     * Moves by (dx, dy) through stepDirection, the smaller axis first.
     */
    public final void moveStep(short dx, short dy) {
        if (dx == 0) {
            if (dy > 0) {
                stepDirection(dy, (byte) 2);
            } else if (dy < 0) {
                stepDirection((short) -dy, (byte) 0);
            }
        } else if (dy == 0) {
            if (dx > 0) {
                stepDirection(dx, (byte) 1);
            } else if (dx < 0) {
                stepDirection((short) -dx, (byte) 3);
            }
        } else {
            // On a tie the horizontal part moves first. For example, (3, -5) moves 3 pixels right
            // and then 5 up, and (-6, 2) moves 2 down and then 6 left.
            if (Math.abs(dx) <= Math.abs(dy)) {
                if (dx > 0) {
                    stepDirection(dx, (byte) 1);
                } else if (dx < 0) {
                    stepDirection((short) -dx, (byte) 3);
                }
                if (dy > 0) {
                    stepDirection(dy, (byte) 2);
                } else if (dy < 0) {
                    stepDirection((short) -dy, (byte) 0);
                }
            } else {
                if (dy > 0) {
                    stepDirection(dy, (byte) 2);
                } else if (dy < 0) {
                    stepDirection((short) -dy, (byte) 0);
                }
                if (dx > 0) {
                    stepDirection(dx, (byte) 1);
                } else if (dx < 0) {
                    stepDirection((short) -dx, (byte) 3);
                }
            }
        }
    }

    /**
     * Tests three points on the leading edge of the collision box (both corners and the middle) at
     * the position after moving amount. Only that destination edge is checked, not the pixels in
     * between. If all three are walkable the unit moves; otherwise it is pushed to one pixel
     * inside the edge of its current tile. This relies on tileX and tileY being current.
     */
    private void stepDirection(short amount, byte dir) {
        boolean first = false;
        boolean middle = false;
        boolean last = false;
        switch (dir) {
        case 0:
            first = TileMap.getInstance().isWalkable(posX - boundX, posY - amount - boundY);
            middle = TileMap.getInstance().isWalkable(posX, posY - amount - boundY);
            last = TileMap.getInstance().isWalkable(posX + boundX, posY - amount - boundY);
            if (first && middle && last)
                posY -= amount;
            else
                posY = tileY * 24 + boundY + 1;
            break;

        case 1:
            first = TileMap.getInstance().isWalkable(posX + amount + boundX, posY - boundY);
            middle = TileMap.getInstance().isWalkable(posX + amount + boundX, posY);
            last = TileMap.getInstance().isWalkable(posX + amount + boundX, posY + boundY);
            if (first && middle && last)
                posX += amount;
            else
                posX = (tileX + 1) * 24 - boundX - 1;
            break;

        case 2:
            first = TileMap.getInstance().isWalkable(posX - boundX, posY + amount + boundY);
            middle = TileMap.getInstance().isWalkable(posX, posY + amount + boundY);
            last = TileMap.getInstance().isWalkable(posX + boundX, posY + amount + boundY);
            if (first && middle && last)
                posY += amount;
            else
                posY = (tileY + 1) * 24 - boundY - 1;
            break;

        case 3:
            first = TileMap.getInstance().isWalkable(posX - amount - boundX, posY - boundY);
            middle = TileMap.getInstance().isWalkable(posX - amount - boundX, posY);
            last = TileMap.getInstance().isWalkable(posX - amount - boundX, posY + boundY);
            if (first && middle && last)
                posX -= amount;
            else
                posX = tileX * 24 + boundX + 1;
            break;
        }
    }

    public final void setHidden(boolean newHidden) {
        hidden = newHidden;
    }

    /**
     * Counts down every positive timer in statusTimers by one tick. SHOOT and DODGE are left alone, and
     * timers at or below zero are skipped, so none go negative.
     */
    public final void tickTimers() {
        for (short i = 0; i < statusTimers.length; i++) {
            if (i == DODGE || i == SHOOT || statusTimers[i] <= 0)
                continue;
            statusTimers[i]--;
            // PRIMARY_EFFECT_TIMER and SECONDARY_EFFECT_TIMER own primaryEffect and secondaryEffect
            // respectively, so the matching effect is cleared on the tick its timer reaches zero.
            if (i == PRIMARY_EFFECT_TIMER && statusTimers[i] == 0)
                primaryEffect = false;
            if (i == SECONDARY_EFFECT_TIMER && statusTimers[i] == 0)
                secondaryEffect = false;
        }
    }

    /**
     * Restarts the current sequence at its first frame but, unlike startSequence, keeps frameTicks
     * and cycleDone as they are.
     */
    public final void rewindSequence() {
        sequenceFrame = 0;
    }

    public final void setLocked(boolean newLocked) {
        locked = newLocked;
    }

    /**
     * Draws the current overlay frame and advances it. When the sequence wraps, overlayLooped is
     * set, and drawOverlay then spends one of overlayCount on it.
     */
    private void drawOverlayFrame(Graphics g, int sequence, int x, int y, AnimationSet set, Image[] frames, boolean mirrored) {
        try {
            // Rewinds the frame if it has run past the sequence, as when the overlay switches to a
            // shorter sequence.
            if (overlayFrame >= set.frameIndices[sequence].length)
                overlayFrame = 0;
            if (sequence > set.frameIndices.length)
                return;
            // Drawn at the given point with no mirroring, whatever facing the unit has.
            AnimationSet.drawFrame(g, frames, set, set.frameIndices[sequence][overlayFrame], x, y, false, false);
            overlayTick++;
            // Uses the same timing rule as drawAnimationFrame: a frame with duration d is shown
            // for d + 1 paints.
            if (overlayTick > set.frameDurations[sequence][overlayFrame]) {
                overlayFrame++;
                overlayTick = 0;
                if (overlayFrame >= set.frameIndices[sequence].length) {
                    overlayFrame = 0;
                    overlayLooped = true;
                }
            }
        } catch (RuntimeException e) {
            // Any RuntimeException from the lookups or the drawing is printed, and the rest of
            // this paint's overlay step is skipped, so play continues without that frame.
            e.printStackTrace();
        }
    }
}
