/*
 * One running action row of a story script. Column 0 says whether the script waits for it: 0
 * runs it alongside the next rows, anything else holds the script until the action is done, when
 * the action moves the script on (nextRow); a row run alongside is followed by one the script
 * waits for, since drawHud looks for the end marker only between such rows. Column 1 is the
 * action and the rest its arguments:
 *  1 talk: show script strings [2] .. [2]+[3]-1, one page each, turned with OK
 *  2 screen: black screen on (1) or off (0) in [2], cinema bars eased to [3] (3 pixels a unit)
 *  3 camera: pan to pixel ([2], [3]) at [4] pixels a frame
 *  4 wait: [2] frames
 *  5 party: party member of kind [2] joins (1 in [3]) or leaves (0)
 *  6 flags: GameState.setBits([2], [3], [4], [5])
 *  7 show: the unit found by findEntity([2], [3]) is shown (1 in [4]) or taken away (0)
 *  8 walk: the unit found by findEntity([2], [3]) walks to tile row [4], column [5]
 *  9 battle: a battle against the enemy types [2] onwards
 * 10 end of the part: the closing message and the record upload (state 25)
 * 11 give: [3] more of item [2], or of the piece of equipment [2] when [4] is 1
 * 12 stats: the party's stats are worked out again
 */
public final class Effect {
    public boolean finished;
    private short[] row;
    private int frames;

    public void setData(short[] data) {
        row = data;
    }

    // Runs one frame of the action, unless the pause menu is up.
    public void update(boolean paused) {
        if (paused || finished) {
            return;
        }
        GameState game = GameState.instance;
        boolean done = true;
        switch (row[1]) {
            case 1:
                if (frames == 0) {
                    String[] pages = new String[row[3]];
                    System.arraycopy(game.getCurrentScript().lines, row[2], pages, 0, pages.length);
                    game.hud.openDialog(pages);
                }
                done = !GameState.dialogOpen;
                break;
            case 2:
                game.blackScreen = row[2] == 1;
                if (game.barHeight != row[3]) {
                    game.barHeight += game.barHeight < row[3] ? 1 : -1;
                }
                done = game.barHeight == row[3];
                break;
            case 3:
                done = game.moveToward(row[2], row[3], row[4]);
                break;
            case 4:
                done = frames >= row[2];
                break;
            case 5:
                if (row[3] == 1) {
                    game.addPartyMember(row[2]);
                } else {
                    GameState.removePartyMember(row[2]);
                }
                break;
            case 6:
                game.setBits(row[2], row[3], row[4], row[5]);
                break;
            case 7:
                GameState.findEntity(row[2], row[3]).onMap = row[4] == 1;
                break;
            case 8:
                done = walk(GameState.findEntity(row[2], row[3]), row[5] * 24 + 12, row[4] * 24 + 12);
                break;
            case 9:
                game.mapData = new byte[row.length - 2];
                for (int i = 2; i < row.length; i++) {
                    game.mapData[i - 2] = (byte) row[i];
                }
                GameState.actionMode = 1;
                break;
            case 10:
                GameState.setState((byte) 25);
                break;
            case 11:
                if (row.length > 4 && row[4] == 1) {
                    DataTable.getInstance().addEquipment(row[2], row[3]);
                } else {
                    DataTable.getInstance().addItem(row[2], row[3]);
                }
                break;
            case 12:
                GameState.syncActorStats();
                break;
        }
        frames++;
        if (done) {
            finished = true;
            if (row[0] != 0) {
                game.getCurrentScript().nextRow();
            }
        }
    }

    // One walking step of unit toward the pixel (x, y); true once it stands there.
    private static boolean walk(Unit2 unit, int x, int y) {
        int dx = Math.max(-4, Math.min(4, x - unit.posX));
        int dy = Math.max(-4, Math.min(4, y - unit.posY));
        if (dx == 0 && dy == 0) {
            unit.setMode((byte) 0);
            unit.pickAnimation();
            return true;
        }
        byte facing = unit.direction;
        unit.steerToward(dx, dy);
        if (unit.getMode() != 1 || facing != unit.direction) {
            unit.setMode((byte) 1);
            unit.pickAnimation();
        }
        unit.posX += dx;
        unit.posY += dy;
        unit.syncTile();
        return false;
    }
}
