/*
 * Loads level data from binary resources and keeps a camera cursor and packed flag words for a
 * Canvas. Three loaders each read a DataInputStream of shorts and UTF strings. The first builds
 * the frame type list and the patrolling Unit actors, caching shared sprite sheets in static
 * fields. The second builds Layer objects, and the third builds Animation tables. findEntity
 * resolves a state and alt pair through the static instance to an actor, an ally or a fixed frame.
 * moveToward and syncView step the cursor and keep the TileMap camera centred on it, while setBits
 * and getBits pack small values into bitFields.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameState extends Canvas implements Runnable {

    /**
     * Singleton read by the static findEntity; it must be assigned before findEntity runs, because
     * every branch except the (-1, -1) shortcut dereferences it.
     */
    public static GameState instance = null;
    public Layer[] fixedSprites = null;
    private Unit[] actorList = null;
    /**
     * Returned directly by findEntity for the pair (-1, -1).
     */
    public static Flags activeActor = null;
    private short fixedCount = 0;
    private short dynamicCount = 0;
    /**
     * One entry per frame record read by loadSprites; each is the sign-extended low byte of the
     * stored short, and its value decides which shared sheet gets loaded.
     */
    public short[] frameTypes;
    /**
     * Parallel to actorList: hitPoints[i] holds the first short of actor i's record.
     */
    private short[] hitPoints;
    private Animation[] animations = null;
    public short currentIndex = 0;
    private short auxCount = 0;
    public boolean byteReady = false;
    public boolean isRunning = false;
    public byte menuIndex = 0;
    /**
     * Fifteen packed words for setBits and getBits, so valid indices are 0 to 14; each word holds
     * 32 one-bit or 16 two-bit slots.
     */
    public int[] bitFields = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Cursor position in the coordinates passed to TileMap.centerCamera; moveToward walks it and
     * syncView keeps the camera on it.
     */
    public int cursorX;
    public int cursorY;
    /**
     * Sheets and frame images are static, so every GameState shares them and each sheet loads at
     * most once; loadSprites tests only the AnimationSet field before loading both halves of a
     * pair.
     */
    public static AnimationSet explosionAnim;
    public static Image[] explosionFrames;
    public static AnimationSet ghostSheet;
    public static Image[] attackFrames;
    public static AnimationSet chargeAnim;
    public static Image[] chargeFrames;
    public static Image[] iconImages;
    /**
     * defaultSheet and iconImages are handed to every actor built by loadSprites but are never
     * assigned here, so they must be set before it runs.
     */
    public static AnimationSet defaultSheet;
    public static AnimationSet birdSheet;
    public static AnimationSet bossSheet;
    public static Image[] bossFrames;
    public static AnimationSet beamAnim;
    public static Image[] beamFrames;
    public static Image[] deathFrames;
    public static AnimationSet cursorAnim;
    public static Image[] cursorFrames;
    public static AnimationSet effectAnim;
    public static Image[] effectImages;
    public static AnimationSet boneAnim;
    public static AnimationSet boluoAnim;
    public static Image[] boluoFrames;
    public static AnimationSet altarAnim;
    public static Image[] altarFrames;
    public static AnimationSet niaoSheet;
    public static Image[] niaoFrames;
    public static AnimationSet mirrorAnim;
    public static Image[] mirrorFrames;
    private String[] labels;
    private int pageIndex;
    private int counter;

    // Reads the frame type list, loading each needed sprite sheet once, then the patrolling actors.
    private void loadSprites(String name) {
        try {
            // Any read failure is caught below and printed, which can leave frameTypes or
            // actorList only partly filled.
            InputStream stream = BattleCanvas.getResourceStream(new Object().getClass(), name);
            DataInputStream reader = new DataInputStream(stream);
            short frameCount = reader.readShort();
            this.frameTypes = new short[frameCount];
            for (int i = 0; i < frameCount; i++) {
                // The (byte) cast keeps only the low eight bits: a stored 300 becomes 44, and a
                // stored 200 becomes -56, which matches no case.
                this.frameTypes[i] = (byte) reader.readShort();
                // Several codes share one sheet; the first code that needs it loads the .ct set
                // and its image frames, and later codes find the field non-null and skip.
                switch (this.frameTypes[i]) {
                    case 3:
                    case 9:
                        if (chargeAnim == null) {
                            chargeAnim = AnimationSet.a("/hama.ct");
                            chargeFrames = AnimationSet.a(chargeAnim, "/hama_0_1.mpng", 0);
                            break;
                        }
                        break;
                    case 4:
                    case 15:
                    case 18:
                        if (explosionAnim == null) {
                            explosionAnim = AnimationSet.a("/maoqiu.ct");
                            explosionFrames = AnimationSet.a(explosionAnim, "/maoqiu_0_1.mpng", 0);
                            break;
                        }
                        break;
                    case 5:
                    case 14:
                    case 17:
                        if (niaoSheet == null) {
                            niaoSheet = AnimationSet.a("/niaoren.ct");
                            niaoFrames = AnimationSet.a(niaoSheet, "/niaoren_0_1.mpng", 0);
                            break;
                        }
                        break;
                    case 6:
                    case 13:
                    case 16:
                    case 22:
                        if (mirrorAnim == null) {
                            mirrorAnim = AnimationSet.a("/shenv.ct");
                            mirrorFrames = AnimationSet.a(mirrorAnim, "/shenv_0_1.mpng", 0);
                            break;
                        }
                        break;
                    case 7:
                    case 11:
                    case 12:
                        if (ghostSheet == null) {
                            ghostSheet = AnimationSet.a("/jiangshi.ct");
                            attackFrames = AnimationSet.a(ghostSheet, "/jiangshi_0_1.mpng", 0);
                            break;
                        }
                        break;
                    case 8:
                    case 10:
                    case 20:
                    case 21:
                    case 24:
                        if (beamAnim == null) {
                            beamAnim = AnimationSet.a("/huohu.ct");
                            beamFrames = AnimationSet.a(beamAnim, "/huohu_0_1.mpng", 0);
                            break;
                        }
                        break;
                    case 19:
                    case 23:
                        if (birdSheet == null) {
                            birdSheet = AnimationSet.a("/huayao.ct");
                            deathFrames = AnimationSet.a(birdSheet, "/huayao_0_1.mpng", 0);
                            break;
                        }
                        break;
                    case 31:
                        if (bossSheet == null) {
                            bossSheet = AnimationSet.a("/kuiyao.ct");
                            bossFrames = AnimationSet.a(bossSheet, "/kuiyao_0_1.mpng", 0);
                            break;
                        }
                        break;
                    case 32:
                        if (boluoAnim == null) {
                            boluoAnim = AnimationSet.a("/boluodawang.ct");
                            boluoFrames = AnimationSet.a(boluoAnim, "/boluodawang_0_1.mpng", 0);
                            break;
                        }
                        break;
                    case 33:
                    case 34:
                        if (effectAnim == null) {
                            effectAnim = AnimationSet.a("/xuehunji.ct");
                            effectImages = AnimationSet.a(effectAnim, "/xuehunji_0_1.mpng", 0);
                            break;
                        }
                        break;
                    case 35:
                    case 36:
                    case 37:
                    case 38:
                        if (cursorAnim == null) {
                            cursorAnim = AnimationSet.a("/liaori.ct");
                            cursorFrames = AnimationSet.a(cursorAnim, "/liaori_0_1.mpng", 0);
                            break;
                        }
                        break;
                    case 41:
                    case 42:
                    case 43:
                    case 44:
                    case 45:
                        if (altarAnim == null) {
                            altarAnim = AnimationSet.a("/feifei.ct");
                            altarFrames = AnimationSet.a(altarAnim, "/feifei_0_1.mpng", 0);
                            break;
                        }
                        break;
                    // Codes that are not listed, such as 0 to 2, 25 to 30, 39 and 40, load
                    // nothing.
                    default:
                        break;
                }
            }
            // Actor records follow the frame list, seven shorts each: hit points, the start tile
            // pair, then two waypoint pairs stored row before column.
            this.dynamicCount = reader.readShort();
            this.actorList = new Unit[this.dynamicCount];
            this.hitPoints = new short[this.dynamicCount];
            for (short i2 = 0; i2 < this.actorList.length; i2 = (short) (i2 + 1)) {
                this.hitPoints[i2] = reader.readShort();
                this.actorList[i2] = new Unit();
                short s1 = reader.readShort();
                short s2 = reader.readShort();
                short s3 = reader.readShort();
                short s4 = reader.readShort();
                short s5 = reader.readShort();
                short s6 = reader.readShort();
                this.actorList[i2].state = -1;
                this.actorList[i2].dirty = false;
                this.actorList[i2].boundX = 10;
                this.actorList[i2].boundY = 5;
                this.actorList[i2].pad = 43;
                this.actorList[i2].sheet = defaultSheet;
                this.actorList[i2].icons = iconImages;
                this.actorList[i2].setFrames();
                this.actorList[i2].blocked = true;
                this.actorList[i2].tableRow = 0;
                // setTile must run before the key points are filled, because keyPoints[0] copies
                // the posX and posY it produces.
                this.actorList[i2].setTile(s1, s2);
                // Route points: start position, then two waypoints at tile centres (24 px tiles)
                this.actorList[i2].keyPoints[0][0] = this.actorList[i2].posX;
                this.actorList[i2].keyPoints[0][1] = this.actorList[i2].posY;
                // Column s4 gives x and row s3 gives y; for example s4 = 2 and s3 = 5 give the
                // point (60, 132).
                this.actorList[i2].keyPoints[1][0] = (s4 * 24) + 12;
                this.actorList[i2].keyPoints[1][1] = (s3 * 24) + 12;
                this.actorList[i2].keyPoints[2][0] = (s6 * 24) + 12;
                this.actorList[i2].keyPoints[2][1] = (s5 * 24) + 12;
                // Route mode, mode and direction are all set before pickAnimation, so it chooses
                // from the final state.
                this.actorList[i2].routeMode = 2;
                this.actorList[i2].setMode((byte) 1);
                this.actorList[i2].setDirection((byte) 2);
                this.actorList[i2].pickAnimation();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads a count of layers, each a length-prefixed list of shorts, and hands each list to a new
     * Layer through setEntries.
     */
    private void loadLayers(String name) {
        try {
            InputStream stream = BattleCanvas.getResourceStream(new Object().getClass(), name);
            DataInputStream reader = new DataInputStream(stream);
            this.fixedCount = reader.readShort();
            // Every list is read before any Layer is created, so a truncated file throws before
            // fixedSprites is replaced, though fixedCount has already been updated.
            short[][] tempStorage = new short[this.fixedCount][];
            for (int i = 0; i < this.fixedCount; i++) {
                short frameType = reader.readShort();
                tempStorage[i] = new short[frameType];
                for (int j = 0; j < frameType; j++) {
                    tempStorage[i][j] = reader.readShort();
                }
            }
            this.fixedSprites = new Layer[this.fixedCount];
            // Layers are built from last to first, but each one still lands at its own index i.
            for (int i = this.fixedCount - 1; i >= 0; i--) {
                this.fixedSprites[i] = new Layer();
                this.fixedSprites[i].setEntries(tempStorage[i]);
            }
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads animCount animations; each has a row count, each row is a length-prefixed list of
     * shorts stored in frames, and an optional name list follows.
     */
    private void loadAnimations(String name) {
        try {
            InputStream stream = BattleCanvas.getResourceStream(new Object().getClass(), name);
            DataInputStream reader = new DataInputStream(stream);
            short animCount = reader.readShort();
            this.animations = new Animation[animCount];
            for (int i = 0; i < animCount; i++) {
                short dirCount;
                this.animations[i] = new Animation();
                short tableRow = reader.readShort();
                this.animations[i].frames = new short[tableRow][];
                for (int j = 0; j < tableRow; j++) {
                    this.animations[i].frames[j] = new short[reader.readShort()];
                    for (int k = 0; k < this.animations[i].frames[j].length; k++) {
                        this.animations[i].frames[j][k] = reader.readShort();
                    }
                }
                // A name list follows only when the marker string is not "null"
                String directionName = reader.readUTF();
                // When the marker is "null", no count or names are read and names keeps whatever
                // Animation gave it; any other marker is compared and then discarded.
                if (!directionName.equals("null")) {
                    dirCount = reader.readShort();
                    this.animations[i].names = new String[dirCount];
                    for (int j = 0; j < this.animations[i].names.length; j++) {
                        this.animations[i].names[j] = reader.readUTF();
                    }
                }
            }
            // A trailing short after the last animation fills auxCount, which reset later clears
            // to 0.
            this.auxCount = reader.readShort();
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches on state and frameAlt. The pair (-1, -1) gives activeActor. Types 0, 1 and 2 give
     * attackFrame, idleFrame and extraActor whatever alt is. Types 50 and above search only
     * allies, and types 3 to 49 search actorList and then allies. Any other negative pair returns
     * null.
     */
    public static Entity findEntity(int type, int alt) {
        int i;
        Entity result = null;
        if (type == -1 && alt == -1) {
            return activeActor;
        }
        if (type >= 3) {
            if (type >= 50) {
                // Allies are scanned downward from allyCount - 1, so when several match, the one
                // at the highest index is returned.
                for (i = instance.allyCount - 1; i >= 0; i--) {
                    if (instance.allies[i].state == type && instance.allies[i].frameAlt == alt) {
                        return instance.allies[i];
                    }
                }
            } else {
                // The matching actor is kept, but the ally loop below still runs and wins on a
                // match, so an actor comes back only when no ally shares its state and frameAlt.
                for (i = instance.actorList.length - 1; i >= 0; i--) {
                    if (instance.actorList[i].state == type && instance.actorList[i].frameAlt == alt) {
                        result = instance.actorList[i];
                        break;
                    }
                }
                for (i = instance.allyCount - 1; i >= 0; i--) {
                    if (instance.allies[i].state == type && instance.allies[i].frameAlt == alt) {
                        return instance.allies[i];
                    }
                }
            }
        } else {
            switch (type) {
                case 0:
                    result = instance.attackFrame;
                    break;
                case 1:
                    result = instance.idleFrame;
                    break;
                case 2:
                    result = instance.extraActor;
                    break;
            }
        }
        return result;
    }

    /**
     * Clears the progress fields; a menuIndex of -1 becomes 10, and any other value becomes 0.
     */
    private void reset() {
        this.currentIndex = 0;
        this.byteReady = false;
        this.isRunning = false;
        if (this.menuIndex == -1) {
            this.menuIndex = 10;
        } else {
            this.menuIndex = 0;
        }
        this.auxCount = 0;
    }

    public final void syncView() {
        // Called after every cursor change in moveToward, so the camera never lags the cursor.
        TileMap.getInstance().centerCamera(this.cursorX, this.cursorY);
    }

    // Steps the cursor at most speed pixels toward the target; returns true once it is reached.
    public final boolean moveToward(int targetX, int targetY, short speed) {
        // Stays true unless the move is unfinished, so callers repeat the call each frame until it
        // returns true.
        boolean v = true;
        if (this.cursorX == targetX && this.cursorY == targetY) {
            syncView();
        } else {
            // The camera is first centred on the target, so the view it would have on arrival can
            // be recorded for comparison below.
            TileMap.getInstance().centerCamera(targetX, targetY);
            int oldCameraX = TileMap.cameraX;
            int oldCameraY = TileMap.cameraY;
            // Example: with the cursor at (0, 0), target (30, 40) and speed 10, the distance of 50
            // is clamped to a 10-pixel step.
            int dist = (int) MathTable.sqrt(((targetX - this.cursorX) * (targetX - this.cursorX)) + ((targetY - this.cursorY) * (targetY - this.cursorY)));
            if (dist > speed) {
                dist = speed;
            }
            int angle = MathTable.atan2(targetY - this.cursorY, targetX - this.cursorX);
            // The angle is multiplied by 25736 / 360 before the cos and sin lookups, so 90 becomes
            // 6434, and dividing by 4096 scales the product back down to pixels.
            int des_X = dist * MathTable.cos(angle * 25736 / 360) / 4096;
            int des_Y = dist * MathTable.sin(angle * 25736 / 360) / 4096;
            des_Y = -des_Y;
            this.cursorX += des_X;
            this.cursorY += des_Y;
            syncView();
            // If centring on the new cursor gives the same camera as centring on the target, the
            // view cannot change any further, so the cursor snaps to the target and the move ends.
            if (oldCameraX == TileMap.cameraX && oldCameraY == TileMap.cameraY) {
                this.cursorX = targetX;
                this.cursorY = targetY;
                syncView();
            } else if (Math.abs(targetX - this.cursorX) <= 1 && Math.abs(targetY - this.cursorY) <= 1) {
                this.cursorX = targetX;
                this.cursorY = targetY;
                syncView();
            } else {
                v = false;
            }
        }
        return v;
    }

    // bitMode 1 stores one-bit values, bitMode 2 stores two-bit values at slot position
    public final void setBits(int index, int position, int state, int bitMode) {
        switch (bitMode) {
            case 1:
                // Clears the bit, then adds state, so state must be 0 or 1, because a 2 would
                // carry into the next bit. Example: position 4 with state 1 adds 16.
                this.bitFields[index] = (this.bitFields[index] & (~(1 << position))) + (state << position);
                return;
            case 2:
                // Slot position covers bits 2*position and 2*position+1, so positions 0 to 15 fit
                // an int. Example: position 3 with state 2 clears mask 192 and adds 128.
                this.bitFields[index] = (this.bitFields[index] & (~(3 << (position << 1)))) + (state << (position << 1));
                return;
            default:
                // Modes other than 1 and 2 leave bitFields unchanged.
                return;
        }
    }

    public final long getBits(int index, int position, int bitMode) {
        switch (bitMode) {
            case 1:
                return (this.bitFields[index] >> position) & 1;
            case 2:
                // The mask keeps the result in 0 to 3 even at position 15, where the signed shift
                // copies the sign bit.
                return (this.bitFields[index] >> (position << 1)) & 3;
            default:
                // Unknown modes always read as 0.
                return 0;
        }
    }
}
