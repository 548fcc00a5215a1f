import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * A party member: kind (state) 0 is the hero, 1 and 2 the two companions. On the map only the
 * member the player leads is present (onMap) and takes the keys; the others wait off the map
 * until party switching hands them its place. Stats grow with the level from the member's row of
 * /roledata/RoleProperties.dat: HP base and per level, attack base and per level, defence base
 * and per level, MP base and per level; the equipment adds its bonuses. Columns 8 and 9 are the
 * member's dodge (%) and speed in battle. In a battle status is 1 while the member is down.
 */
public final class Flags extends Unit2 {
    // the set and frames the member is drawn with
    public AnimationSet animSet;
    public Image[] images;
    public byte status;
    public short[] buffIds = {-1, -1, -1, -1};
    public short[] debuffIds = {-1, -1, -1, -1};
    public boolean hitFlag;
    public boolean defending;
    public boolean keepSelected;
    public boolean acted;
    public short targetIndex = -1;
    public boolean needsDraw;
    public boolean flagged;
    public boolean hovered;
    public boolean enabled;
    public short maxHp;
    public short attack;
    public short defense;
    public short experience;
    public short mp;
    // {skill id, times used}
    public short[][] skills = new short[0][2];
    // {slot, equipment id or -1}: weapon, armour, accessory
    public short[][] equipment = {{0, -1}, {1, -1}, {2, -1}};

    /**
     * Makes this member of the given kind, standing on tile (row, col) at the given level and
     * facing dir, with full HP and MP.
     */
    public void setup(short kind, int row, int col, int startLevel, byte dir) {
        state = kind;
        setFrames();
        boundX = 10;
        boundY = 5;
        pad = 43;
        switch (kind) {
            case 0:
                animSet = GameState.huangAnim;
                images = GameState.huangFrames;
                break;
            case 1:
                animSet = GameState.huiAnim;
                images = GameState.huiImages;
                break;
            default:
                animSet = GameState.xuAnim;
                images = GameState.xuFrames;
                break;
        }
        setTile(row, col);
        level = (short) startLevel;
        setDirection(dir);
        setMode((byte) 0);
        pickAnimation();
        maxHp = (short) calcMaxHp();
        attack = (short) calcAttack();
        defense = (short) calcDefense();
        hp = maxHp;
        mp = (short) calcMaxMp();
        learnSkills();
    }

    /**
     * Adds to skills, with no uses yet, every skill and spell of this member's kind that its level
     * allows and that it lacks: a skill by its roleSkill row, a spell by its fashuData row plus 100.
     */
    public void learnSkills() {
        short[][][] tables = {DataTable.roleSkill, DataTable.fashuData};
        for (int t = 0; t < tables.length; t++) {
            for (int r = 0; r < tables[t].length; r++) {
                if (tables[t][r][0] == state && tables[t][r][1] <= level && !knows(t * 100 + r)) {
                    short[][] more = new short[skills.length + 1][];
                    System.arraycopy(skills, 0, more, 0, skills.length);
                    more[skills.length] = new short[]{(short) (t * 100 + r), 0};
                    skills = more;
                }
            }
        }
    }

    private boolean knows(int code) {
        for (int i = 0; i < skills.length; i++) {
            if (skills[i][0] == code) {
                return true;
            }
        }
        return false;
    }

    /**
     * The member the player leads walks with the arrows or 2, 4, 6 and 8, and stands in mode 20
     * while 5 or fire is held, which is what the story scripts wait for to open a talk.
     */
    public void update() {
        if (this != GameState.activeActor || !onMap) {
            return;
        }
        if (GameState.consumeKey(14) || GameState.consumeKey(5)) {
            if (getMode() != 20) {
                setMode((byte) 20);
                pickAnimation();
            }
            return;
        }
        byte dir = -1;
        if (GameState.consumeKey(11) || GameState.consumeKey(2)) {
            dir = 0;
        } else if (GameState.consumeKey(13) || GameState.consumeKey(8)) {
            dir = 2;
        } else if (GameState.consumeKey(10) || GameState.consumeKey(4)) {
            dir = 3;
        } else if (GameState.consumeKey(12) || GameState.consumeKey(6)) {
            dir = 1;
        }
        if (dir < 0) {
            if (getMode() != 0) {
                setMode((byte) 0);
                pickAnimation();
            }
            return;
        }
        if (dir != direction || getMode() != 1) {
            setDirection(dir);
            setMode((byte) 1);
            pickAnimation();
        }
        short step = MAX_STEPS[speedRow][0];
        moveStep((short) (dir == 1 ? step : dir == 3 ? -step : 0), (short) (dir == 2 ? step : dir == 0 ? -step : 0));
        syncTile();
    }

    // After a level load this member is the one on the map.
    public void placeOnMap() {
        onMap = true;
        dirty = true;
        setMode((byte) 0);
        pickAnimation();
    }

    // The member's status timers run down once a battle tick.
    public void battleTick() {
        tickTimers();
    }

    // Into the battle stance, with nothing left of the last battle's commands.
    public void prepareForBattle() {
        defending = false;
        acted = false;
        hitFlag = false;
        targetIndex = -1;
        setMode((byte) 4);
        pickAnimation();
    }

    // The battle place: field x on the line at screen y with its depth; the map position stays.
    public void setPosition(int x, int y, int depth) {
        BattleCanvas.place(slotIndex, x, y, depth);
    }

    public void setHp(int value) {
        hp = (short) value;
    }

    public int getDodge() {
        return BattleCanvas.roleStats[state][8];
    }

    public int getSpeed() {
        return BattleCanvas.roleStats[state][9];
    }

    public int calcMaxHp() {
        return grow(0) + bonus(3);
    }

    public int calcAttack() {
        return grow(2) + bonus(1);
    }

    public int calcDefense() {
        return grow(4) + bonus(2);
    }

    public int calcMaxMp() {
        return grow(6);
    }

    // base plus growth per level, from the member's RoleProperties row
    private int grow(int column) {
        short[] row = BattleCanvas.roleStats[state];
        return row[column] + row[column + 1] * level;
    }

    // what the worn equipment adds, from its rows of zhuangbei.dat
    private int bonus(int column) {
        int sum = 0;
        for (int i = 0; i < equipment.length; i++) {
            if (equipment[i][1] >= 0) {
                sum += DataTable.getInstance().equipData[equipment[i][1]][column];
            }
        }
        return sum;
    }

    // Takes the member off the map and out of any battle state, for a session that ends.
    public void clear() {
        onMap = false;
        dirty = false;
        for (int i = 0; i < statusTimers.length; i++) {
            statusTimers[i] = 0;
        }
        setMode((byte) 0);
    }

    public void paint(Graphics g) {
        if (onMap) {
            drawAnimationFrame(g, animSet, images);
            drawOverlay(g);
        }
    }

    // The piece worn in the slot (0 weapon, 1 armour, 2 accessory), or -1.
    public int worn(int slot) {
        for (int i = 0; i < equipment.length; i++) {
            if (equipment[i][0] == slot) {
                return equipment[i][1];
            }
        }
        return -1;
    }

    /**
     * Wears the piece id (-1 for none) in the slot: the piece worn there goes back to the party's
     * stock and the new one leaves it. The stats then follow the equipment (syncActorStats), and HP
     * stays within the new maximum.
     */
    public void equip(int slot, int id) {
        DataTable table = DataTable.getInstance();
        for (int i = 0; i < equipment.length; i++) {
            if (equipment[i][0] == slot) {
                if (equipment[i][1] >= 0) {
                    table.addEquipment(equipment[i][1], 1);
                }
                if (id >= 0) {
                    table.addEquipment(id, -1);
                }
                equipment[i][1] = (short) id;
            }
        }
        GameState.syncActorStats();
        if (hp > maxHp) {
            hp = maxHp;
        }
    }

    /**
     * Uses one of the party's items on this member, by its row of daoju.dat: kind 0 restores HP and
     * kind 1 MP by the amount, up to the maximum, and spends the item. Kind 2 ends a status, which
     * only a battle gives, so the map's menu leaves it unused.
     */
    public void useItem(int id) {
        DataTable table = DataTable.getInstance();
        short[] item = table.itemData[id];
        if (item[0] == 0) {
            hp = (short) Math.min(maxHp, hp + item[1]);
        } else if (item[0] == 1) {
            mp = (short) Math.min(calcMaxMp(), mp + item[1]);
        } else {
            return;
        }
        table.addItem(id, -1);
    }
}
