/*
 * Reads a map resource into layers, turns its object layers into draw lists, and paints either the
 * scrolled world scene or a minimap of the walkability layer. A single instance comes from
 * getInstance. The static cameraX and cameraY, in 24-pixel cells, drive the world scene. The focus
 * and view fields, in 12-pixel cells, drive the minimap, so halving a world position gives its
 * minimap position. The order is setMapId, then loadMap, then the image loaders and the build
 * methods. Image paths depend on mapId, and the build methods consume layers that loadMap fills.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class TileMap {
    /**
     * Created on the first getInstance call; several methods reach state through getInstance()
     * rather than this, which is the same object once it exists.
     */
    public static TileMap instance = null;
    /**
     * Wrap-around floor buffer used by paintScene; null makes paintScene attach SceneBuffer.shared
     * again, and a pause clears it.
     */
    public static SceneBuffer mapBuffer;
    /**
     * Copied from GameState only in the constructor; centerCamera, paintScene and paintRegion use
     * these copies, while paintMap reads GameState directly.
     */
    private static short screenWidth;
    private static short screenHeight;
    /**
     * Top-left of the visible world scene in pixels at 24 per cell, set by centerCamera and
     * subtracted from every world position drawn by paintScene and paintEntry.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * One entry per layer in file order; the entries at mainLayer and secondaryLayer are set to
     * null by the build methods once their cells become entry lists.
     */
    public MapLayer[] layers = null;
    /**
     * Indexed by position within tileSets[mapId], not by tile id; setTileIndex turns an id into
     * that position.
     */
    private Image[] tileImages = null;
    private short[] npcX = null;
    private short[] npcY = null;
    private short[] npcType = null;
    /**
     * Scratch value for paintRegion: layer 0 cell minus 1, with negative meaning nothing to draw.
     */
    private short cellValue = 0;
    /**
     * Layer indices found by loadMap; 0 doubles as "none" for mainLayer and secondaryLayer, so an
     * object layer stored first in the file is never turned into entries.
     */
    private byte mainLayer = 0;
    private byte secondaryLayer = 0;
    private byte walkabilityLayer = 0;
    /**
     * Counts non-empty cells of the index-1 object layer while loadMap decodes, then serves as the
     * fill cursor in buildMainEntries.
     */
    private short mainCount = 0;
    /**
     * Rows of {tile id, world x, bottom y, transform}, filled in row-major order so they are
     * sorted by bottom y and then by x, which the merge in paintScene depends on.
     */
    private short[][] mainEntries = null;
    /**
     * Per mapId, the tile ids that have images; an id's position is its tileImages index and its
     * number names the file, e.g. mapId 3 id 12 is index 2, loaded from /map3/12.png.
     */
    private short[][] tileSets = {{2, 10, 13}, {1, 4, 15, 38, 39, 40, 44, 45}, {0, 1, 2, 3, 6, 7, 13, 14, 15, 16, 17, 18, 19, 20}, {2, 4, 12, 14}, {1, 2, 3}, {1, 2, 4, 5, 6, 7, 8, 10, 11, 12, 13, 14, 16, 17, 18, 19}, {2, 3, 4, 5, 6, 7, 8, 9, 10, 11}, {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14}, {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14}};
    /**
     * Per mapId, the numbers of the floor images loaded into layers[0], e.g. mapId 3 loads floor_0
     * and floor_1.
     */
    private short[][] floorCounts = {{0}, {0, 1, 2, 3, 4, 5}, {0, 1, 2, 3, 4, 5, 6}, {0, 1}, {0}, {0, 1, 2}, {0}, {0, 1}, {0}};
    /**
     * -1 until setMapId matches a known location id; it indexes tileSets and floorCounts.
     */
    public short mapId = -1;
    /**
     * A value of 4 selects the fill colour in paintRegion, and it overrides overlayMode there.
     */
    public static short tint = 0;
    /**
     * Counts non-empty cells of every type-2 layer whose index is not 1 during loadMap;
     * buildSecondaryEntries reads only secondaryLayer, so the count matches it only when that
     * layer is the one such layer.
     */
    private short secondaryCount = 0;
    private short[][] secondaryEntries = null;
    /**
     * Nonzero makes paintScene darken the screen and draw the secondary entries on top; 1 also
     * changes the background fill in paintRegion.
     */
    public byte overlayMode = 0;
    private short[] effectX = null;
    private short[] effectY = null;
    private byte[] effectType = null;
    public static Image[] lightImages;
    private static Image walkableCellImage;
    private static Image cursorImage;
    /**
     * Minimap focus in 12-pixel cells; moveCamera keeps it between half a view and the map size
     * minus half a view.
     */
    public int focusX;
    public int focusY;
    /**
     * Minimap view origin derived from the focus by clampCamera; the defaults 192 and 240 below
     * are 16 and 20 cells of 12 pixels.
     */
    private int viewX;
    private int viewY;
    private int viewWidth = 192;
    private int viewHeight = 240;
    private Image cornerImage;
    /**
     * Created lazily by paintScene and reused every frame, only to draw exit arrows from
     * arrowAnim.
     */
    private static Hero upExitArrow = null;
    private static Hero downExitArrow = null;
    private static Hero leftExitArrow = null;
    private static Hero rightExitArrow = null;
    private AnimationSet arrowAnim;
    private Image[] arrowFrames;
    public static boolean mapReady = false;
    /**
     * Scratch state shared by paintMap, paintRegion and paintEntry; paintEntry and the overlay
     * loop overwrite screenX and screenY, so paintMap computes them again on each call.
     */
    private int drawCol = 0;
    private int drawRow = 0;
    private int startCol = 0;
    private int endCol = 0;
    private int startRow = 0;
    private int endRow = 0;
    private int screenX = 0;
    private int screenY = 0;
    private int clipWidth = 0;
    private int clipHeight = 0;
    private short currentTileIndex = 0;

    public static TileMap getInstance() {
        if (instance == null) {
            instance = new TileMap();
        }
        return instance;
    }

    /**
     * Any exception while copying the screen size is printed and the camera starts at 0,0.
     */
    private TileMap() {
        try {
            screenWidth = GameState.screenWidth;
            screenHeight = GameState.screenHeight;
            cameraX = 0;
            cameraY = 0;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns at once when BattleCanvas.verifyCodeA() is true; otherwise fills three entries
     * starting one screen width right of the camera at random heights, and four effects at random
     * screen positions with types from ImageUtil.random() % 3.
     */
    public final void initSprites() {
        Object unused = null;
        if (BattleCanvas.verifyCodeA()) {
            return;
        }
        npcX = new short[3];
        npcY = new short[3];
        npcType = new short[3];
        for (int idx = npcX.length - 1; idx >= 0; idx--) {
            npcX[idx] = (short) (GameState.screenWidth + cameraX);
            npcY[idx] = (short) (ImageUtil.random() % screenHeight + cameraY);
            npcType[idx] = (short) (ImageUtil.random() % 8 + 3);
        }
        effectX = new short[4];
        effectY = new short[4];
        effectType = new byte[4];
        for (int idx = effectX.length - 1; idx >= 0; idx--) {
            effectX[idx] = (short) (ImageUtil.random() % GameState.screenWidth);
            effectY[idx] = (short) (ImageUtil.random() % screenHeight);
            effectType[idx] = (byte) (ImageUtil.random() % 3);
        }
    }

    /**
     * Groups location ids 0..30 into the nine map sets 0..8, e.g. 22 gives 7 and 12 gives 5; any
     * id not listed leaves mapId as it was.
     */
    public final void setMapId(int id) {
        switch (id) {
            case 0:
                mapId = 0;
                return;
            case 1:
            case 2:
            case 10:
            case 11:
                mapId = 1;
                return;
            case 3:
            case 4:
            case 18:
            case 19:
            case 20:
            case 21:
            case 29:
            case 30:
                mapId = 2;
                return;
            case 5:
            case 6:
                mapId = 3;
                return;
            case 7:
            case 8:
            case 9:
            case 26:
                mapId = 4;
                return;
            case 12:
                mapId = 5;
                return;
            case 13:
            case 14:
            case 25:
                mapId = 6;
                return;
            case 15:
            case 22:
            case 23:
            case 24:
            case 27:
            case 28:
                mapId = 7;
                return;
            case 16:
            case 17:
                mapId = 8;
                return;
        }
    }

    /**
     * Loads one image per floorCounts[mapId] entry from /map<mapId>/floor_<n>.png, e.g. mapId 2
     * slot 6 is /map2/floor_6.png. A failed load is printed and leaves that slot null. The array
     * goes to layers[0], so loadMap must run first; paintRegion reads these images back through
     * MapLayer.floorImages by cell value minus 1.
     */
    public final void loadFloorImages() {
        Image[] images;
        for (int idx = (images = new Image[floorCounts[mapId].length]).length - 1; idx >= 0; idx--) {
            try {
                images[idx] = Image.createImage(new StringBuffer().append("/map").append(mapId).append("/floor_").append(floorCounts[mapId][idx]).append(".png").toString());
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        layers[0].setFloorImages(images);
    }

    /**
     * Does nothing for location 9, for maps with fewer than four layers, or when layer 3 was
     * freed. Maps 4 and 5 load the light image only while lightImages is null; every other map
     * drops it.
     */
    public final void updateLight() {
        if (GameState.locationId == 9) {
            return;
        }
        if (layers.length < 4) {
            return;
        }
        if (layers[3] == null) {
            return;
        }
        if (getInstance().mapId != 4 && getInstance().mapId != 5) {
            lightImages = null;
        } else if (lightImages == null) {
            layers[3].setLightImage(ImageLoader.loadImage("/dengguang_0_1.mpng"));
        }
    }

    /**
     * Image slot i comes from /map<mapId>/<tileSets[mapId][i]>.png, e.g. mapId 0 loads
     * /map0/2.png, /map0/10.png and /map0/13.png; a failed load leaves a null slot after printing
     * the trace.
     */
    public final void loadTileImages() {
        tileImages = new Image[tileSets[mapId].length];
        for (int idx = tileImages.length - 1; idx >= 0; idx--) {
            try {
                tileImages[idx] = Image.createImage(new StringBuffer().append("/map").append(mapId).append("/").append(tileSets[mapId][idx]).append(".png").toString());
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Each image is loaded only while its field is null, so repeated calls and map changes reuse
     * the first copies.
     */
    public final void loadOverlayImages() {
        if (walkableCellImage == null) {
            walkableCellImage = ImageLoader.loadImage("/Map_01_1.mpng");
        }
        if (cursorImage == null) {
            cursorImage = ImageLoader.loadImage("/Map_04_1.mpng");
        }
        if (cornerImage == null) {
            cornerImage = ImageLoader.loadImage("/jiao_1.mpng");
        }
    }

    /**
     * Shows at most 16 by 20 cells of 12 pixels and keeps the view inside the walkability layer.
     * With 40 columns and focusX 300: half view 96, right limit 480-96 = 384, so viewX = 204;
     * focusX 400 gives 480-192 = 288. On maps narrower than 16 columns the view is the whole map
     * and viewX stays 0.
     */
    public final void clampCamera() {
        short cols = 16;
        short rows = 20;
        if (layers[walkabilityLayer].cols < 16) {
            cols = layers[walkabilityLayer].cols;
        }
        if (layers[walkabilityLayer].rows < 20) {
            rows = layers[walkabilityLayer].rows;
        }
        viewWidth = cols * 12;
        viewHeight = rows * 12;
        if (focusX <= viewWidth >> 1) {
            viewX = 0;
        } else if (focusX >= layers[walkabilityLayer].cols * 12 - (viewWidth >> 1)) {
            viewX = layers[walkabilityLayer].cols * 12 - viewWidth;
        } else {
            viewX = focusX - (viewWidth >> 1);
        }
        if (focusY <= viewHeight >> 1) {
            viewY = 0;
        } else if (focusY >= layers[walkabilityLayer].rows * 12 - (viewHeight >> 1)) {
            viewY = layers[walkabilityLayer].rows * 12 - viewHeight;
        } else {
            viewY = focusY - (viewHeight >> 1);
        }
    }

    /**
     * Shifts the focus only on axes with a nonzero delta, clamps it so the view never passes the
     * map edge, and then derives the view origin again.
     */
    public final void moveCamera(int dx, int dy) {
        if (dx != 0) {
            getInstance().focusX += dx;
            if (getInstance().focusX < viewWidth >> 1) {
                getInstance().focusX = viewWidth >> 1;
            }
            if (getInstance().focusX > layers[walkabilityLayer].cols * 12 - (viewWidth >> 1)) {
                getInstance().focusX = layers[walkabilityLayer].cols * 12 - (viewWidth >> 1);
            }
        }
        if (dy != 0) {
            getInstance().focusY += dy;
            if (getInstance().focusY < viewHeight >> 1) {
                getInstance().focusY = viewHeight >> 1;
            }
            if (getInstance().focusY > layers[walkabilityLayer].rows * 12 - (viewHeight >> 1)) {
                getInstance().focusY = layers[walkabilityLayer].rows * 12 - (viewHeight >> 1);
            }
        }
        clampCamera();
    }

    /**
     * Draws the minimap centred on screen. It paints walkability cells at 12 pixels each, then
     * exit marks and names from GameState.instance.exitTable, then a cursor for the active actor,
     * then a frame and scroll arrows. It relies on clampCamera having set viewX and viewY and on
     * loadOverlayImages having run.
     */
    public final void paintMap(Graphics graphics) {
        graphics.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
        short cols = 16;
        short rows = 20;
        if (layers[walkabilityLayer].cols < 16) {
            cols = layers[walkabilityLayer].cols;
        }
        if (layers[walkabilityLayer].rows < 20) {
            rows = layers[walkabilityLayer].rows;
        }
        clipWidth = cols * 12;
        clipHeight = rows * 12;
        // Shift binds looser than minus, so this is (screen - box) / 2, e.g. (240 - 192) >> 1 =
        // 24.
        screenX = GameState.screenWidth - clipWidth >> 1;
        screenY = GameState.screenHeight - clipHeight >> 1;
        graphics.setClip(screenX, screenY, clipWidth, clipHeight);
        // A view starting mid-cell spans one extra cell, e.g. viewX 210 gives columns 17..33, and
        // the first column is drawn 210 % 12 = 6 pixels left of the box, where the clip hides it.
        startCol = viewX / 12;
        endCol = (viewX + viewWidth) / 12;
        this.startRow = viewY / 12;
        endRow = (viewY + viewHeight) / 12;
        if (startCol < 0) {
            startCol = 0;
        }
        if (endCol >= layers[walkabilityLayer].cols) {
            endCol = layers[walkabilityLayer].cols - 1;
        }
        if (this.startRow < 0) {
            this.startRow = 0;
        }
        if (endRow >= layers[walkabilityLayer].rows) {
            endRow = layers[walkabilityLayer].rows - 1;
        }
        this.drawCol = 0;
        drawRow = 0;
        // Cells a unit may stand on show the walkable-cell image; the others get a filled square, with
        // 2-pixel edge strips and corner dots toward each neighbour that may be stood on.
        for (int row = this.startRow; row <= endRow; row++) {
            this.drawCol = 0;
            for (int col = startCol; col <= endCol; col++) {
                if (isWalkableCell(row, col)) {
                    int px = screenX + this.drawCol * 12 - viewX % 12;
                    int py = screenY + drawRow * 12 - viewY % 12;
                    graphics.drawImage(walkableCellImage, px, py, 0);
                } else {
                    int px = screenX + this.drawCol * 12 - viewX % 12;
                    int py = screenY + drawRow * 12 - viewY % 12;
                    graphics.setColor(224360);
                    graphics.fillRect(px, py, 12, 12);
                    graphics.setColor(8411676);
                    if (isWalkableCell(row - 1, col)) {
                        graphics.fillRect(px, py, 12, 2);
                    }
                    if (isWalkableCell(row + 1, col)) {
                        graphics.fillRect(px, py + 10, 12, 2);
                    }
                    if (isWalkableCell(row, col - 1)) {
                        graphics.fillRect(px, py, 2, 12);
                    }
                    if (isWalkableCell(row, col + 1)) {
                        graphics.fillRect(px + 10, py, 2, 12);
                    }
                    if (isWalkableCell(row - 1, col - 1)) {
                        graphics.fillRect(px, py, 2, 2);
                    }
                    if (isWalkableCell(row - 1, col + 1)) {
                        graphics.fillRect(px + 10, py, 2, 2);
                    }
                    if (isWalkableCell(row + 1, col - 1)) {
                        graphics.fillRect(px, py + 10, 2, 2);
                    }
                    if (isWalkableCell(row + 1, col + 1)) {
                        graphics.fillRect(px + 10, py + 10, 2, 2);
                    }
                    // Blocking cell values 4..10 are marked with a green dot.
                    if (layers[walkabilityLayer].cells[row][col] - 1 >= 3 && layers[walkabilityLayer].cells[row][col] - 1 <= 9) {
                        graphics.setColor(65280);
                        graphics.fillArc(px + 2, py + 2, 7, 7, 0, 360);
                    }
                }
                this.drawCol++;
            }
            drawRow++;
        }
        // Column 3 gives the exit's cell column, or column 1 when it is -1; column 2 or 0 gives
        // the row the same way. Column 6 is the location whose name is printed, and column 11 is
        // the direction, from -1 to 3. The +6 puts x at the centre of a 12-pixel cell.
        if (GameState.instance.exitTable != null) {
            for (int idx = GameState.instance.exitTable.length - 1; idx >= 0; idx--) {
                int px = screenX + GameState.instance.exitTable[idx][3] * 12 + 6 - viewX;
                if (GameState.instance.exitTable[idx][3] == -1) {
                    px = screenX + GameState.instance.exitTable[idx][1] * 12 + 6 - viewX;
                }
                // Anchors are standard Graphics values: 17 is centre-top, 24 right-top, 33
                // centre-bottom and 20 left-top, so each label sits beside its arrow on the side
                // the arrow points away from.
                switch (GameState.instance.exitTable[idx][11]) {
                    case -1: {
                        int py = screenY + GameState.instance.exitTable[idx][2] * 12 + 3 - viewY;
                        if (GameState.instance.exitTable[idx][2] == -1) {
                            py = screenY + GameState.instance.exitTable[idx][0] * 12 + 3 - viewY;
                            graphics.drawImage(GameState.exitMarkImage, px - 6, py, 0);
                        } else {
                            graphics.drawImage(GameState.exitMarkImage, px - 12, py, 0);
                        }
                        // Locations 6 and 5 move the label one character width right or left from
                        // the centre of the mark.
                        if (GameState.locationId == 6) {
                            px += GameState.charWidth;
                        }
                        if (GameState.locationId == 5) {
                            px -= GameState.charWidth;
                        }
                        graphics.setColor(16767884);
                        graphics.drawString(GameState.getLocationName(GameState.instance.exitTable[idx][6]), px, py + 5 - GameState.lineHeight, 17);
                        break;
                    }
                    case 0: {
                        int py = screenY + GameState.instance.exitTable[idx][2] * 12 + 3 - viewY;
                        graphics.drawImage(GameState.exitArrowImage, px, py, 0);
                        graphics.setColor(16767884);
                        graphics.drawString(GameState.getLocationName(GameState.instance.exitTable[idx][6]), px, py + 8, 17);
                        break;
                    }
                    case 1: {
                        int py = screenY + GameState.instance.exitTable[idx][2] * 12 + 6 - viewY;
                        int textX = screenX + GameState.instance.exitTable[idx][3] * 12 + 8 - viewX - GameState.charWidth - 5;
                        ImageUtil.drawImage(graphics, GameState.exitArrowImage, textX, py, 0, Sprite.TRANS_MIRROR_ROT90);
                        graphics.setColor(16767884);
                        graphics.drawString(GameState.getLocationName(GameState.instance.exitTable[idx][6]), textX - 10, py + (5 - GameState.lineHeight >> 1), 24);
                        break;
                    }
                    case 2: {
                        int py = screenY + GameState.instance.exitTable[idx][2] * 12 + 8 - viewY;
                        ImageUtil.drawImage(graphics, GameState.exitArrowImage, px, py - 10, 0, Sprite.TRANS_MIRROR_ROT180);
                        graphics.setColor(16767884);
                        graphics.drawString(GameState.getLocationName(GameState.instance.exitTable[idx][6]), px - 6, py - 8, 33);
                        break;
                    }
                    case 3: {
                        int py = screenY + GameState.instance.exitTable[idx][2] * 12 + 6 - viewY;
                        int textX = screenX + GameState.instance.exitTable[idx][3] * 12 + 3 - viewX + GameState.charWidth + 5;
                        ImageUtil.drawImage(graphics, GameState.exitArrowImage, textX, py, 0, Sprite.TRANS_ROT270);
                        graphics.setColor(16767884);
                        graphics.drawString(GameState.getLocationName(GameState.instance.exitTable[idx][6]), textX + 10 + 15, py + (5 - GameState.lineHeight >> 1), 20);
                        break;
                    }
                }
            }
        }
        // Actor positions are in 24-pixel world cells, so halving them gives minimap pixels.
        // Directions 0..2 rotate or mirror the cursor and 3 draws it as stored; any other
        // direction draws no cursor.
        int px = screenX + (GameState.activeActor.posX >> 1) - viewX;
        int py = screenY + (GameState.activeActor.posY >> 1) - viewY;
        switch (GameState.activeActor.getDirection()) {
            case 0:
                ImageUtil.drawImage(graphics, cursorImage, px - 4, py - 5, 0, Sprite.TRANS_ROT90);
                break;
            case 1:
                ImageUtil.drawImage(graphics, cursorImage, px - 4, py - 5, 0, Sprite.TRANS_MIRROR);
                break;
            case 2:
                ImageUtil.drawImage(graphics, cursorImage, px - 4, py - 5, 0, Sprite.TRANS_ROT270);
                break;
            case 3:
                graphics.drawImage(cursorImage, px - 5, py - 4, 0);
                break;
        }
        // The clip is reset first so the three nested rectangles, from 1 to 3 pixels outside the
        // box, are not cut off; the four corner images are mirrored or rotated to fit each corner.
        graphics.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
        graphics.setColor(0);
        graphics.drawRect(screenX - 1, screenY - 1, clipWidth + 1, clipHeight + 1);
        graphics.setColor(16692816);
        graphics.drawRect(screenX - 2, screenY - 2, clipWidth + 3, clipHeight + 3);
        graphics.setColor(0);
        graphics.drawRect(screenX - 3, screenY - 3, clipWidth + 5, clipHeight + 5);
        graphics.drawImage(cornerImage, screenX - 3, screenY - 3, 0);
        ImageUtil.drawImage(graphics, cornerImage, screenX + clipWidth - 9, screenY - 3, 0, Sprite.TRANS_MIRROR);
        ImageUtil.drawImage(graphics, cornerImage, screenX - 3, screenY + clipHeight - 9, 0, Sprite.TRANS_MIRROR_ROT180);
        ImageUtil.drawImage(graphics, cornerImage, screenX + clipWidth - 9, screenY + clipHeight - 9, 0, Sprite.TRANS_ROT180);
        graphics.setColor(16711680);
        // Arrows appear only on axes wider than the view, and only on a side with more map beyond
        // it. tickCount % 3 moves them 0 to 2 pixels per frame, and anchors 10 and 6 centre them
        // vertically against the right and left sides.
        if (layers[walkabilityLayer].cols > 16) {
            if (viewX > 0) {
                graphics.drawImage(MathUtil.scrollArrowImage, screenX - 6 - GameState.tickCount % 3, GameState.screenHeight >> 1, 10);
            }
            if (viewX < layers[walkabilityLayer].cols * 12 - clipWidth) {
                ImageUtil.drawImage(graphics, MathUtil.scrollArrowImage, screenX + clipWidth + 6 + GameState.tickCount % 3, GameState.screenHeight >> 1, 6, Sprite.TRANS_MIRROR);
            }
        }
        graphics.setColor(16711680);
        if (layers[walkabilityLayer].rows > 20) {
            if (viewY > 0) {
                ImageUtil.drawImage(graphics, MathUtil.scrollArrowImage, GameState.screenWidth >> 1, screenY - 6 - GameState.tickCount % 3, 33, Sprite.TRANS_ROT90);
            }
            if (viewY < layers[walkabilityLayer].rows * 12 - clipHeight) {
                ImageUtil.drawImage(graphics, MathUtil.scrollArrowImage, GameState.screenWidth >> 1, screenY + clipHeight + 6 + GameState.tickCount % 3, 17, Sprite.TRANS_ROT270);
            }
        }
    }

    /**
     * Sets only the dirty flag, so calling this before any buffer exists has no effect; a new
     * buffer starts dirty anyway.
     */
    public static void invalidateBuffer() {
        if (mapBuffer != null) {
            mapBuffer.dirty = true;
        }
    }

    /**
     * Paints the world view in three parts: the floor from the shared scroll buffer, the exit
     * arrows, and then map objects and actors merged by depth. With a nonzero overlayMode it then
     * darkens the screen and draws the secondary objects over everything. The arrow animation is
     * loaded on the first call.
     */
    public final void paintScene(Graphics graphics) {
        if (arrowAnim == null) {
            arrowAnim = AnimationSet.load("/jiantou0.ct");
            arrowFrames = AnimationSet.loadFrames(arrowAnim, "/jiantou0.pkg", "jiantou0");
        }
        // While paused both buffer references are dropped and nothing is drawn; the next unpaused
        // frame builds a new full-screen buffer, marked dirty, that refers back to this map.
        if (GameState.pauseCount > 0) {
            mapBuffer = null;
            SceneBuffer.shared = null;
            return;
        }
        if (mapBuffer == null) {
            short width = screenWidth;
            short height = screenHeight;
            if (SceneBuffer.shared == null) {
                (SceneBuffer.shared = new SceneBuffer()).image = Image.createImage(width, height);
                SceneBuffer.shared.map = this;
                SceneBuffer.shared.width = width;
                SceneBuffer.shared.height = height;
                SceneBuffer.shared.graphics = SceneBuffer.shared.image.getGraphics();
                SceneBuffer.shared.dirty = true;
            }
            mapBuffer = SceneBuffer.shared;
        }
        // Scrolling sets splitX and splitY; each call below pairs one rectangle of the buffer cut
        // at that point with the opposite corner of the screen, so the wrapped image comes out in
        // order.
        mapBuffer.scrollTo(cameraX, cameraY);
        SceneBuffer scene = mapBuffer;
        // the buffer wraps around, so it is copied to the screen in four parts
        scene.drawPart(graphics, 0, 0, scene.splitX, scene.splitY, scene.width - scene.splitX, scene.height - scene.splitY);
        scene.drawPart(graphics, scene.splitX, 0, scene.width - scene.splitX, scene.splitY, 0, scene.height - scene.splitY);
        scene.drawPart(graphics, 0, scene.splitY, scene.splitX, scene.height - scene.splitY, scene.width - scene.splitX, 0);
        scene.drawPart(graphics, scene.splitX, scene.splitY, scene.width - scene.splitX, scene.height - scene.splitY, 0, 0);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Exit positions here use 24-pixel world cells from columns 3, 4 and 2, less the camera;
        // the offsets of 12 and 24 place each arrow beside the cell for its direction.
        if (GameState.instance.exitTable != null) {
            for (int idx = GameState.instance.exitTable.length - 1; idx >= 0; idx--) {
                switch (GameState.instance.exitTable[idx][11]) {
                    case 0:
                        if (upExitArrow == null) {
                            upExitArrow = new Hero();
                        }
                        upExitArrow.draw(graphics, 0, GameState.instance.exitTable[idx][3] * 24 - cameraX + 12, GameState.instance.exitTable[idx][4] * 24 - cameraY + 12, arrowAnim, arrowFrames, false, true, false);
                        break;
                    case 1:
                        if (rightExitArrow == null) {
                            rightExitArrow = new Hero();
                        }
                        rightExitArrow.draw(graphics, 1, GameState.instance.exitTable[idx][3] * 24 - cameraX - 12, GameState.instance.exitTable[idx][4] * 24 - cameraY - 12, arrowAnim, arrowFrames, true, false, false);
                        break;
                    case 2:
                        if (downExitArrow == null) {
                            downExitArrow = new Hero();
                        }
                        downExitArrow.draw(graphics, 0, GameState.instance.exitTable[idx][3] * 24 - cameraX + 12, GameState.instance.exitTable[idx][2] * 24 - cameraY, arrowAnim, arrowFrames, false, false, false);
                        break;
                    case 3:
                        if (leftExitArrow == null) {
                            leftExitArrow = new Hero();
                        }
                        leftExitArrow.draw(graphics, 1, GameState.instance.exitTable[idx][3] * 24 - cameraX + 24, GameState.instance.exitTable[idx][4] * 24 - cameraY - 12, arrowAnim, arrowFrames, false, false, false);
                        break;
                }
            }
        }
        // drawables is walked from its last index down, so it must be ordered with the nearest
        // actor first, i.e. posY falling as the index rises.
        short unitIdx = (short) (GameState.instance.drawables.length - 1);
        // map objects and actors are interleaved by their baseline so nearer ones are drawn on top
        if (mainEntries != null) {
            short entryIdx = 0;
            while (entryIdx < mainEntries.length) {
                if (unitIdx < 0) {
                    paintEntry(graphics, entryIdx);
                    entryIdx++;
                } else {
                    // An entry drawn before an actor ends up behind it. E.g. entry bottoms 48 and
                    // 96 with one actor at posY 72: entry 48, then the actor, then entry 96 over
                    // the actor. On equal bottoms the entry goes first when its x is not right of
                    // the actor.
                    if (mainEntries[entryIdx][2] < GameState.instance.drawables[unitIdx].posY) {
                        paintEntry(graphics, entryIdx);
                        entryIdx++;
                    } else {
                        if (mainEntries[entryIdx][2] == GameState.instance.drawables[unitIdx].posY && mainEntries[entryIdx][1] <= GameState.instance.drawables[unitIdx].posX) {
                            paintEntry(graphics, entryIdx);
                            entryIdx++;
                        } else {
                            GameState.instance.drawables[unitIdx].paint(graphics);
                            unitIdx--;
                        }
                    }
                }
            }
        }
        // Actors nearer than every map object are painted last, so they end up on top.
        if (unitIdx >= 0) {
            for (short idx = unitIdx; idx >= 0; idx--) {
                GameState.instance.drawables[idx].paint(graphics);
            }
        }
        if (overlayMode != 0) {
            graphics.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
            // Tiles the darkening image on a 19-pixel grid, 13 across and 17 down, with the clip
            // opened to the whole screen.
            for (byte tileX = 0; tileX < 13; tileX++) {
                for (byte tileY = 0; tileY < 17; tileY++) {
                    graphics.drawImage(BattleCanvas.black50Image, tileX * 19, tileY * 19, 0);
                }
            }
            // Unlike paintEntry, this loop does not cull off-screen images, and it draws the
            // entries from last to first.
            if (secondaryEntries != null) {
                for (int idx = secondaryEntries.length - 1; idx >= 0; idx--) {
                    setTileIndex(secondaryEntries[idx][0]);
                    screenX = secondaryEntries[idx][1] - cameraX;
                    screenY = secondaryEntries[idx][2] - cameraY;
                    switch (secondaryEntries[idx][3]) {
                        case 0:
                            graphics.drawImage(tileImages[currentTileIndex], screenX, screenY, 36);
                            break;
                        case 1:
                            ImageUtil.drawImage(graphics, tileImages[currentTileIndex], screenX, screenY, 36, Sprite.TRANS_MIRROR);
                            break;
                        case 2:
                            ImageUtil.drawImage(graphics, tileImages[currentTileIndex], screenX, screenY, 36, Sprite.TRANS_MIRROR_ROT180);
                            break;
                        case 3:
                            ImageUtil.drawImage(graphics, tileImages[currentTileIndex], screenX, screenY, 36, Sprite.TRANS_ROT180);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Fills a rectangle of the scene buffer from layer 0 at 24 pixels per cell. Later
     * colour settings override earlier ones: tint 4 beats overlayMode 1, which beats map 0.
     */
    public final void paintRegion(Graphics graphics, int srcX, int srcY, int width, int height, int destX, int destY) {
        // Cells from srcX / 24 to (srcX + width) / 24 cover partial cells at both ends, e.g. srcX
        // 50 and width 100 give columns 2..6, with column 2 starting at destX - 2.
        startCol = srcX / 24;
        endCol = (srcX + width) / 24;
        this.startRow = srcY / 24;
        endRow = (srcY + height) / 24;
        if (startCol < 0) {
            startCol = 0;
        }
        if (endCol >= layers[0].cols) {
            endCol = layers[0].cols - 1;
        }
        if (this.startRow < 0) {
            this.startRow = 0;
        }
        if (endRow >= layers[0].rows) {
            endRow = layers[0].rows - 1;
        }
        drawCol = 0;
        drawRow = 0;
        graphics.setClip(destX, destY, width, height);
        graphics.setColor(0);
        if (mapId == 0) {
            graphics.setColor(1707814);
        }
        if (overlayMode == 1) {
            graphics.setColor(2633051);
        }
        if (tint == 4) {
            graphics.setColor(6049582);
        }
        // Cells with value 0, and cells whose transform is not 0..3, leave this fill colour
        // showing.
        graphics.fillRect(destX, destY, width, height);
        for (int row = this.startRow; row <= endRow; row++) {
            drawCol = 0;
            for (int col = startCol; col <= endCol; col++) {
                cellValue = (short) (layers[0].cells[row][col] - 1);
                if (cellValue >= 0) {
                    switch (layers[0].transforms[row][col]) {
                        case 0:
                            graphics.drawImage(MapLayer.floorImages[cellValue], destX + drawCol * 24 - srcX % 24, destY + drawRow * 24 - srcY % 24, 0);
                            break;
                        case 1:
                            ImageUtil.drawImage(graphics, MapLayer.floorImages[cellValue], destX + drawCol * 24 - srcX % 24, destY + drawRow * 24 - srcY % 24, 20, Sprite.TRANS_MIRROR);
                            break;
                        case 2:
                            ImageUtil.drawImage(graphics, MapLayer.floorImages[cellValue], destX + drawCol * 24 - srcX % 24, destY + drawRow * 24 - srcY % 24, 20, Sprite.TRANS_MIRROR_ROT180);
                            break;
                        case 3:
                            ImageUtil.drawImage(graphics, MapLayer.floorImages[cellValue], destX + drawCol * 24 - srcX % 24, destY + drawRow * 24 - srcY % 24, 20, Sprite.TRANS_ROT180);
                            break;
                    }
                }
                drawCol++;
            }
            drawRow++;
        }
        // The clip is put back to the whole screen so later drawing is not limited to this
        // rectangle.
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws one object with its bottom-left at its world position less the camera (anchor 36 is
     * left-bottom). The image rectangle therefore starts one image height above screenY, and an
     * image wholly off screen is skipped.
     */
    private void paintEntry(Graphics graphics, short entry) {
        setTileIndex(mainEntries[entry][0]);
        screenX = mainEntries[entry][1] - cameraX;
        screenY = mainEntries[entry][2] - cameraY;
        if (!rectsOverlap(screenX, screenY - tileImages[currentTileIndex].getHeight(), tileImages[currentTileIndex].getWidth(), tileImages[currentTileIndex].getHeight(), 0, 0, GameState.screenWidth, GameState.screenHeight)) {
            return;
        }
        switch (mainEntries[entry][3]) {
            case 0: {
                graphics.drawImage(tileImages[currentTileIndex], screenX, screenY, 36);
                return;
            }
            case 1: {
                ImageUtil.drawImage(graphics, tileImages[currentTileIndex], screenX, screenY, 36, Sprite.TRANS_MIRROR);
                return;
            }
            case 2: {
                ImageUtil.drawImage(graphics, tileImages[currentTileIndex], screenX, screenY, 36, Sprite.TRANS_MIRROR_ROT180);
                return;
            }
            case 3: {
                ImageUtil.drawImage(graphics, tileImages[currentTileIndex], screenX, screenY, 36, Sprite.TRANS_ROT180);
                return;
            }
        }
    }

    /**
     * Parses the layered map format and sets walkabilityLayer, mainLayer and secondaryLayer along
     * with the object cell counts. Any read error is printed and leaves the layers read so far.
     * With a wrong header it returns before allocating, so layers keeps its previous value.
     */
    public final void loadMap(String path) {
        mainCount = 0;
        secondaryCount = 0;
        mainLayer = 0;
        secondaryLayer = 0;
        walkabilityLayer = 0;
        Class owner = new Object().getClass();
        InputStream stream = null;
        Object unused = null;
        stream = BattleCanvas.getResourceStream(owner, path);
        DataInputStream reader = new DataInputStream(stream);
        try {
            if (!reader.readUTF().equals("MAP2DV1.0.0")) {
                return;
            }
            reader.readUTF();
            byte layerCount = reader.readByte();
            layers = new MapLayer[layerCount];
            for (int layerIdx = 0; layerIdx < layerCount; layerIdx++) {
                layers[layerIdx] = new MapLayer();
                layers[layerIdx].index = layerIdx;
                // The high nibble is the layer type and the low nibble is the cell encoding; the
                // palette and the two skipped shorts are not used in this file.
                byte layerFlags = reader.readByte();
                layers[layerIdx].type = (byte) (layerFlags >>> 4);
                layers[layerIdx].encoding = (byte) (layerFlags & 0xf);
                layers[layerIdx].paletteSize = reader.readShort();
                layers[layerIdx].palette = new short[layers[layerIdx].paletteSize];
                for (int entryIdx = 0; entryIdx < layers[layerIdx].paletteSize; entryIdx++) {
                    layers[layerIdx].palette[entryIdx] = reader.readShort();
                }
                reader.readShort();
                reader.readShort();
                layers[layerIdx].rows = reader.readShort();
                layers[layerIdx].cols = reader.readShort();
                layers[layerIdx].tileWidth = reader.readShort();
                layers[layerIdx].tileHeight = reader.readShort();
                // Type 3 is the walkability layer read by isWalkableCell; one signed byte per cell
                // and no transform table.
                if (layers[layerIdx].type == 3) {
                    walkabilityLayer = (byte) layerIdx;
                    layers[layerIdx].cells = new short[layers[layerIdx].rows][layers[layerIdx].cols];
                    // Cells are stored from the last row and last column backwards, so both loops
                    // count down.
                    for (int row = layers[layerIdx].rows - 1; row >= 0; row--) {
                        for (int col = layers[layerIdx].cols - 1; col >= 0; col--) {
                            layers[layerIdx].cells[row][col] = reader.readByte();
                        }
                    }
                } else {
                    layers[layerIdx].transforms = new byte[layers[layerIdx].rows][layers[layerIdx].cols];
                    layers[layerIdx].cells = new short[layers[layerIdx].rows][layers[layerIdx].cols];
                    // the top two bits of each cell hold the transform, the rest the tile id
                    switch (layers[layerIdx].encoding) {
                        case 0:
                            for (int row = layers[layerIdx].rows - 1; row >= 0; row--) {
                                for (int col = layers[layerIdx].cols - 1; col >= 0; col--) {
                                    byte packed = reader.readByte();
                                    // The byte is sign-extended before the shift, but masking with
                                    // 3 still yields bits 6-7; e.g. 0x85 gives transform 2 and
                                    // tile 5, so one-byte ids run 0..63 and two-byte ids 0..16383.
                                    layers[layerIdx].transforms[row][col] = (byte) (packed >>> 6 & 3);
                                    layers[layerIdx].cells[row][col] = (short) (packed & 0x3f);
                                    if (layers[layerIdx].type == 2 && layers[layerIdx].cells[row][col] > 0) {
                                        if (layers[layerIdx].index == 1) {
                                            mainCount++;
                                        } else {
                                            secondaryCount++;
                                        }
                                    }
                                }
                            }
                            break;
                        case 1:
                            for (int row = layers[layerIdx].rows - 1; row >= 0; row--) {
                                for (int col = layers[layerIdx].cols - 1; col >= 0; col--) {
                                    short packedShort = reader.readShort();
                                    layers[layerIdx].transforms[row][col] = (byte) (packedShort >>> 14 & 3);
                                    layers[layerIdx].cells[row][col] = (short) (packedShort & 0x3fff);
                                    if (layers[layerIdx].type == 2 && layers[layerIdx].cells[row][col] > 0) {
                                        if (layers[layerIdx].index == 1) {
                                            mainCount++;
                                        } else {
                                            secondaryCount++;
                                        }
                                    }
                                }
                            }
                            break;
                    }
                    // Only a type-2 layer at index 1 becomes mainLayer and only one at index 3
                    // becomes secondaryLayer; an encoding other than 0 or 1 leaves all its cells
                    // at 0.
                    if (layers[layerIdx].type == 2) {
                        if (layers[layerIdx].index == 1) {
                            mainLayer = (byte) layerIdx;
                        } else if (layers[layerIdx].index == 3) {
                            secondaryLayer = (byte) layerIdx;
                        }
                    }
                }
            }
            reader.close();
            System.gc();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Turns each non-empty cell of mainLayer into {id - 1, col * 24, row * 24 + 24, transform},
     * e.g. row 2, col 5, value 7 gives {6, 120, 72, t}. It must follow loadMap, and it works only
     * once per load because it frees the layer at the end.
     */
    public final void buildMainEntries() {
        if (mainLayer == 0 || mainCount == 0) {
            mainCount = 0;
            mainEntries = null;
            return;
        }
        mainEntries = new short[mainCount][4];
        mainCount = 0;
        for (int row = 0; row < layers[mainLayer].rows; row++) {
            for (int col = 0; col < layers[mainLayer].cols; col++) {
                if (layers[mainLayer].cells[row][col] > 0) {
                    mainEntries[mainCount][0] = (short) (layers[mainLayer].cells[row][col] - 1);
                    mainEntries[mainCount][1] = (short) (col * 24);
                    mainEntries[mainCount][2] = (short) (row * 24 + 24);
                    mainEntries[mainCount][3] = layers[mainLayer].transforms[row][col];
                    mainCount++;
                }
            }
        }
        layers[mainLayer] = null;
    }

    /**
     * Builds entries the same way as buildMainEntries, for secondaryLayer, and then frees that
     * layer too.
     */
    public final void buildSecondaryEntries() {
        if (secondaryLayer == 0 || secondaryCount == 0) {
            secondaryCount = 0;
            secondaryEntries = null;
            return;
        }
        secondaryEntries = new short[secondaryCount][4];
        secondaryCount = 0;
        for (int row = 0; row < layers[secondaryLayer].rows; row++) {
            for (int col = 0; col < layers[secondaryLayer].cols; col++) {
                if (layers[secondaryLayer].cells[row][col] > 0) {
                    secondaryEntries[secondaryCount][0] = (short) (layers[secondaryLayer].cells[row][col] - 1);
                    secondaryEntries[secondaryCount][1] = (short) (col * 24);
                    secondaryEntries[secondaryCount][2] = (short) (row * 24 + 24);
                    secondaryEntries[secondaryCount][3] = layers[secondaryLayer].transforms[row][col];
                    secondaryCount++;
                }
            }
        }
        layers[secondaryLayer] = null;
    }

    /**
     * Reads a short row count and column count, then every cell row by row into
     * GameState.instance.exitTable. The path resolves against java.lang.Object's class, so it
     * needs a leading slash. On an error after allocation the table stays partly filled.
     */
    public static void loadExitTable(String path) {
        try {
            InputStream resourceAsStream = new Object().getClass().getResourceAsStream(path);
            DataInputStream stream;
            short rowCount = (stream = new DataInputStream(resourceAsStream)).readShort();
            short colCount = stream.readShort();
            GameState.instance.exitTable = new short[rowCount][colCount];
            for (int row = 0; row < rowCount; row++) {
                for (int col = 0; col < colCount; col++) {
                    GameState.instance.exitTable[row][col] = stream.readShort();
                }
            }
            stream.close();
            System.gc();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Centres the world camera on a point while keeping the screen inside layer 0. With screen
     * width 240 and 30 columns (720 pixels): pixelX 100 gives 0, 300 gives 180, and 600 gives 480.
     * It returns without change when BattleCanvas.verifyCodeB() is true.
     */
    public final void centerCamera(int pixelX, int pixelY) {
        Object unused = null;
        if (BattleCanvas.verifyCodeB()) {
            return;
        }
        if (pixelX <= screenWidth >> 1) {
            cameraX = 0;
        } else if (pixelX >= layers[0].cols * 24 - (screenWidth >> 1)) {
            cameraX = layers[0].cols * 24 - screenWidth;
        } else {
            cameraX = pixelX - (screenWidth >> 1);
        }
        if (pixelY <= screenHeight >> 1) {
            cameraY = 0;
        } else if (pixelY >= layers[0].rows * 24 - (screenHeight >> 1)) {
            cameraY = layers[0].rows * 24 - screenHeight;
        } else {
            cameraY = pixelY - (screenHeight >> 1);
        }
    }

    /**
     * Integer division truncates toward zero, so -5 maps to 0, not -1; callers that can pass
     * negatives must test them first.
     */
    public static int pixelToTile(int pixel) {
        return pixel / 24;
    }

    public static int pixelToCell(int pixel) {
        return pixel / 24;
    }

    /**
     * Negative pixels are rejected before dividing, because -5 / 24 is 0 and would otherwise read
     * cell 0.
     */
    public final boolean isWalkable(int pixelX, int pixelY) {
        Object unused = null;
        if (BattleCanvas.verifyCodeB()) {
            return false;
        }
        if (pixelX < 0 || pixelY < 0) {
            return false;
        }
        return isWalkableCell(pixelY / 24, pixelX / 24);
    }

    /**
     * True where a unit may stand: cells of the walkability layer valued 0 or above 10. Cells valued
     * 1..10 block, and so do coordinates outside the map, so border checks in paintMap never index
     * out of range.
     */
    public final boolean isWalkableCell(int row, int col) {
        Object unused = null;
        if (BattleCanvas.verifyCodeA()) {
            return false;
        }
        short value;
        // Bounds come from layer 0 while the cells come from the walkability layer, so both layers must
        // have the same size.
        if (col < layers[0].cols && row < layers[0].rows && col >= 0 && row >= 0) {
            if ((value = layers[walkabilityLayer].cells[row][col]) != 0 && value <= 10) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Writes outside the map are ignored, with the same layer 0 bounds as isWalkableCell.
     */
    public final void setTile(int row, int col, short value) {
        // The value is stored as given, so the next isWalkableCell call and the next paintMap
        // frame see it.
        if (col < layers[0].cols && row < layers[0].rows && col >= 0 && row >= 0) {
            layers[walkabilityLayer].cells[row][col] = value;
        }
    }

    /**
     * Edges are exclusive and empty sizes never overlap, e.g. (0,0,10,10) and (10,0,5,5) touch but
     * do not overlap.
     */
    public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return w1 > 0 && h1 > 0 && w2 > 0 && h2 > 0 && x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    /**
     * Searches tileSets[mapId] for the id and stores its position; an id with no image falls back
     * to index 0, e.g. mapId 4 id 3 gives 2 and id 9 gives 0. When verifyCodeA() is true it
     * returns early and keeps the previous index.
     */
    private void setTileIndex(short tileId) {
        Object unused = null;
        if (BattleCanvas.verifyCodeA()) {
            return;
        }
        currentTileIndex = 0;
        for (int idx = tileSets[mapId].length - 1; idx >= 0; idx--) {
            if (tileId == tileSets[mapId][idx]) {
                currentTileIndex = (short) idx;
                return;
            }
        }
    }
}
