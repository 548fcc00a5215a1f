import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The battle engine and its drawing; not a Canvas: GameState.drawField draws the battle through
 * drawBattle and run() plays it through updateState, once a tick while actionMode is 5.
 *
 * Turns go round the queue units (the party and the enemies, by speed, fastest first). A party
 * member's turn waits for the player: a command (attack, skill, item, defend) chosen with up and
 * down, then a skill or item from a list, then a target chosen with left and right; 5, fire or
 * the left soft key confirms, the right soft key goes back. An enemy attacks a party member. While
 * the key icon shows over a party member's head, 5 adds half to the member's attack, or halves the
 * hit the member takes. A battle ends in actionMode 6 when every enemy is down, or 7 with
 * allHeroesDead when the whole party is.
 *
 * Tables, rows of shorts:
 *  - roleStats (/roledata/RoleProperties.dat): see Flags;
 *  - unitStats (/roledata/EnemyProperties.dat), a row per enemy type code: max HP, attack,
 *    defence, dodge (%), speed, element, experience, drop row (in dropTable), columns 8 to 16
 *    unused, and in column 17 the effectData row of the status the enemy starts with (0: none);
 *  - dropTable (/roledata/diaobao.dat), a row per drop set: pairs of an item (a daoju.dat row) and
 *    its chance in percent;
 *  - DataTable.roleSkill (/roledata/RoleSkill.dat, names in RoleSkill_string.dat) and
 *    DataTable.fashuData (/roledata/RoleFashu.dat, names in RoleMoFa_string.dat), a row per skill
 *    or spell: party member kind, level needed, MP cost, element, power (% of the attack, or for
 *    a heal % of the target's max HP), target (0 one enemy, 1 every enemy, 2 one party member,
 *    healed);
 *  - DataTable.effectData rows MIRROR, HIDDEN and SEALED are the enemy statuses of the help text,
 *    column 3 their length in ticks (-1 lasts). While one lasts the party's attacks on the enemy
 *    turn back on the attacker (mirror) or do nothing (hidden, sealed); the item whose daoju.dat
 *    row names the status ends it.
 * Elements: 0 none, 1 fire, 2 ice, 3 thunder; fire beats ice, ice beats thunder, thunder beats
 * fire. Field positions: party x 280 to 312, enemies x 455 to 510, on the three lines of
 * initLayout, each a pair of its y on the screen and its depth (0 at the back).
 */
public final class BattleCanvas {
    private static BattleCanvas instance;
    public static Unit[] enemies;
    public static Unit2[] units;
    public static int activeUnitIndex;
    public static int turnCount;
    // top row of the skill or item list shown
    public static int listTop;
    // true while an action plays
    public static boolean actionPlaying;
    public static int statusTimerIndex;
    public static int middleY, middleDepth, backY, backDepth, frontY, frontDepth;
    public static int transitionStep;
    public static int delayFrames;
    public static boolean allHeroesDead;
    // 1 after a victory, 2 after a defeat
    public static int battleResult;
    public static int battleId = -1;
    // ticks until a map enemy can start a battle again
    public static int encounterCooldown;
    public static short[][] roleStats;
    public static short[][] unitStats;
    public static short[][] dropTable;
    public static Image shadowImage, targetCursorImage, immuneImage, smallDigitsImage, digitsImage, iceElementIcon, textImage, fireElementIcon,
            thunderElementIcon, noElementIcon, checkMarkImage, backImage, progressBarSprite, keyIcon, huayaoHead, feifeiHead, hamaHead,
            huangHead, wenhuiHead, xuHead, turnFrameImage, cornerMarkImage, activateImage, enemyHpBar, hpBar, mpBar, xpBar,
            black30Image, black50Image, white50Image;
    // 0 placed, 1 fighting, 58 showing the rewards
    private static byte state;
    public int averageLevel = -1;
    public int scrollX = -300;
    public Object m_vsSceneType;
    // the cursor in the command menu, list or targets
    public int selectedIndex = -1;
    public byte[] mapData;
    public short failCount;
    // the command chosen: ATTACK, SKILL, ITEM or DEFEND
    public byte actionType;

    // effectData rows of the statuses mirror, hidden and sealed
    public static final int MIRROR = 12, HIDDEN = 13, SEALED = 14;
    public static final String[] NAMES = {"Hoàng Phủ Lân", "Ôn Nhã", "Liễu Phỉ Yên"};
    private static final String[] COMMANDS = {"Tấn công", "Kỹ năng", "Vật phẩm", "Phòng thủ"};
    private static final byte ATTACK = 0, SKILL = 1, ITEM = 2, DEFEND = 3;
    private static final byte NEXT = 0, COMMAND = 1, LIST = 2, TARGET = 3, ACT = 4, OVER = 5;
    // the ticks the key icon shows before a blow lands, and the ticks the action lasts after
    private static final int WINDOW = 8, AFTER = 12;

    private byte phase;
    private boolean begun;
    private Unit2 actor;
    private Unit2 target;
    private Unit2[] targets;
    private boolean allTargets;
    // skills: roleSkill rows, and fashuData rows plus 100; items: daoju.dat rows
    private int[] entries;
    private int entry;
    private int listChoice;
    private int tick;
    private int window;
    private boolean bonus;
    private Unit2 bonusUnit;
    private String message = "";
    private int[] fieldX = new int[0], fieldY = new int[0], fieldDepth = new int[0];
    private String[] popText = new String[0];
    private int[] popColour = new int[0], popTime = new int[0];
    private short[] oldLevels = new short[0];
    private String[] rewardLines = new String[0];
    private int boxStep;

    public static BattleCanvas getInstance() {
        if (instance == null) {
            instance = new BattleCanvas();
        }
        return instance;
    }

    public static long currentTime() {
        return System.currentTimeMillis();
    }

    // A resource the build does not ship reads as empty, so its loader fails like on a short file.
    public static InputStream getResourceStream(Class owner, String path) {
        InputStream in = owner.getResourceAsStream(path);
        return in != null ? in : new ByteArrayInputStream(new byte[0]);
    }

    // Integrity guards whose test the code does not show; they never stop the game.
    public static boolean verifyCodeA() {
        return false;
    }

    public static boolean verifyCodeB() {
        return false;
    }

    // The battle draws with the images and tables the startup loader fills around these calls,
    // so there is nothing more to set up or load.
    public static void initialize() {
    }

    public static void loadImages() {
    }

    public static void setState(byte newState) {
        state = newState;
    }

    /**
     * One frame of a slide: scrollX moves speed pixels toward target, and the opening transition
     * one step further; true once scrollX is there. The fighters stand in their places at 130.
     */
    public static boolean slideTo(int target, int speed) {
        BattleCanvas b = getInstance();
        if (transitionStep < 4) {
            transitionStep++;
        }
        if (b.scrollX < target) {
            b.scrollX = Math.min(target, b.scrollX + speed);
        } else if (b.scrollX > target) {
            b.scrollX = Math.max(target, b.scrollX - speed);
        }
        return b.scrollX == target;
    }

    // The turn order: the fastest first; equals keep their order, so the hero leads a tie.
    public static void sortUnits(Unit2[] list) {
        for (int i = 1; i < list.length; i++) {
            Unit2 u = list[i];
            int j = i - 1;
            while (j >= 0 && speedOf(list[j]) < speedOf(u)) {
                list[j + 1] = list[j];
                j--;
            }
            list[j + 1] = u;
        }
    }

    // Every type's row is read at startup with the other tables, so nothing is left to load.
    public static void loadEnemyData(int type) {
    }

    /**
     * The first step of the reset after a battle: the battle's own state goes, the map enemies
     * wait encounterCooldown ticks before they can start another, and the next encounter picks its
     * enemies again.
     */
    public static void resetState() {
        BattleCanvas b = getInstance();
        b.averageLevel = -1;
        b.phase = NEXT;
        b.begun = false;
        b.actor = null;
        b.target = null;
        b.targets = null;
        b.entries = null;
        b.message = "";
        state = 0;
        transitionStep = 0;
        encounterCooldown = 60;
        if (GameState.instance != null) {
            GameState.instance.mapData = null;
        }
    }

    public static void reset() {
        instance = null;
    }

    // the rules

    // The percentage a blow gains against the defender's element: 200 when it beats it, 50 when beaten.
    public static int elementFactor(int attackElement, int defendElement) {
        if (attackElement == 0 || defendElement == 0) {
            return 100;
        }
        if (defendElement == attackElement % 3 + 1) {
            return 200;
        }
        if (attackElement == defendElement % 3 + 1) {
            return 50;
        }
        return 100;
    }

    // Attack less defence, at least 1, times the element factor, halved for a defender who guards.
    public static int damage(int attack, int defence, int attackElement, int defendElement, boolean halved) {
        int d = Math.max(1, attack - defence) * elementFactor(attackElement, defendElement) / 100;
        if (halved) {
            d /= 2;
        }
        return Math.max(1, d);
    }

    // A roll of 0 to 99 hits when below the accuracy, which is 100 less the target's dodge.
    public static boolean hits(int accuracy, int roll) {
        return roll < accuracy;
    }

    // Experience a member needs to pass from this level to the next.
    public static int expToLevel(int level) {
        return level * 10;
    }

    // the statusTimers slot GameState starts a status of this effectData row in; -1 for none
    public static int timerOf(int effectRow) {
        switch (effectRow) {
            case MIRROR:
                return Unit2.MIRROR_TIMER;
            case HIDDEN:
                return Unit2.HIDDEN_TIMER;
            case SEALED:
                return Unit2.SEALED_TIMER;
        }
        return -1;
    }

    private static boolean has(Unit2 u, int effectRow) {
        return u.statusTimers[timerOf(effectRow)] != 0;
    }

    private static int speedOf(Unit2 u) {
        return u instanceof Flags ? ((Flags) u).getSpeed() : ((Unit) u).getSpeed();
    }

    private static int attackOf(Unit2 u) {
        return u instanceof Flags ? ((Flags) u).attack : ((Unit) u).getAttack();
    }

    private static int defenceOf(Unit2 u) {
        return u instanceof Flags ? ((Flags) u).defense : ((Unit) u).getDefense();
    }

    private static int elementOf(Unit2 u) {
        return u instanceof Flags ? 0 : ((Unit) u).getElement();
    }

    private static int accuracyOf(Unit2 u) {
        return u instanceof Flags ? 100 - ((Flags) u).getDodge() : ((Unit) u).accuracy;
    }

    private static int maxHpOf(Unit2 u) {
        return u instanceof Flags ? ((Flags) u).maxHp : ((Unit) u).getMaxHp();
    }

    private static String nameOf(Unit2 u) {
        return u instanceof Flags ? NAMES[u.state] : "Yêu quái";
    }

    // the skill or spell row of a list entry
    private static short[] skillRow(int code) {
        return code < 100 ? DataTable.roleSkill[code] : DataTable.fashuData[code - 100];
    }

    static String skillName(int code) {
        return code < 100 ? DataTable.skillStrings[code] : DataTable.mofaStrings[code - 100];
    }

    // Battle set-up: loading sub-step 0 fixes the enemies. A scripted battle has set their types;
    // a map enemy's first record value is the index of its type in the map's type list.
    public void pickEnemies() {
        GameState game = GameState.instance;
        if (game.mapData == null) {
            game.mapData = new byte[]{(byte) game.frameTypes[game.getSelectedValue()]};
        }
        message = "";
    }

    // Sub-step 1, once the enemies are built: they join the fight, and the first turn is next.
    public void initBattle() {
        for (int i = 0; i < enemies.length; i++) {
            enemies[i].active = true;
            enemies[i].applyStatus();
        }
        int slots = 3 + enemies.length;
        popText = new String[slots];
        popColour = new int[slots];
        popTime = new int[slots];
        phase = NEXT;
        begun = false;
        turnCount = 0;
        actionPlaying = false;
        actionType = ATTACK;
        message = "";
    }

    // The three lines the fighters stand on: the middle, the back and the front.
    public void initLayout() {
        middleY = 178;
        middleDepth = 1;
        backY = 156;
        backDepth = 0;
        frontY = 200;
        frontDepth = 2;
        int slots = 3 + enemies.length;
        fieldX = new int[slots];
        fieldY = new int[slots];
        fieldDepth = new int[slots];
        for (int i = 0; i < slots; i++) {
            fieldDepth[i] = -1;
        }
    }

    // Places the fighter of a slot (party 0 to 2, enemies from 3) at field x on a line.
    public static void place(int slot, int x, int y, int depth) {
        BattleCanvas b = getInstance();
        if (slot < b.fieldX.length) {
            b.fieldX[slot] = x;
            b.fieldY[slot] = y;
            b.fieldDepth[slot] = depth;
        }
    }

    // one battle tick

    public void updateState() {
        if (state != 1) {
            return;
        }
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].hp > 0) {
                enemies[i].tickTimers();
                enemies[i].applyStatus();
            }
        }
        for (int i = 0; i < popTime.length; i++) {
            if (popTime[i] > 0) {
                popTime[i]--;
            }
        }
        switch (phase) {
            case NEXT:
                nextTurn();
                break;
            case COMMAND:
                commandKeys();
                break;
            case LIST:
                listKeys();
                break;
            case TARGET:
                targetKeys();
                break;
            case ACT:
                act();
                break;
        }
    }

    private static boolean anyStanding(Unit2[] list) {
        for (int i = 0; i < list.length; i++) {
            if (list[i].hp > 0) {
                return true;
            }
        }
        return false;
    }

    // Ends the battle when a side is down, or hands the turn to the next fighter standing.
    private void nextTurn() {
        if (!anyStanding(enemies)) {
            battleResult = 1;
            phase = OVER;
            GameState.actionMode = 6;
            return;
        }
        if (!anyStanding(GameState.actors)) {
            battleResult = 2;
            allHeroesDead = true;
            phase = OVER;
            GameState.actionMode = 7;
            return;
        }
        for (int n = 0; n <= units.length; n++) {
            if (begun && ++activeUnitIndex >= units.length) {
                activeUnitIndex = 0;
                turnCount++;
                for (int i = 0; i < GameState.actors.length; i++) {
                    GameState.actors[i].acted = false;
                }
            }
            begun = true;
            if (units[activeUnitIndex].hp > 0) {
                beginTurn(units[activeUnitIndex]);
                return;
            }
        }
    }

    private void beginTurn(Unit2 u) {
        actor = u;
        if (u instanceof Flags) {
            ((Flags) u).defending = false;
            selectedIndex = ATTACK;
            message = nameOf(u);
            phase = COMMAND;
            GameState.clearKeys();
        } else {
            Unit2[] party = standing(GameState.actors);
            target = party[ImageUtil.random() % party.length];
            actionType = ATTACK;
            message = nameOf(u) + " tấn công " + nameOf(target);
            startAction();
        }
    }

    private static Unit2[] standing(Unit2[] list) {
        Vector found = new Vector();
        for (int i = 0; i < list.length; i++) {
            if (list[i].hp > 0) {
                found.addElement(list[i]);
            }
        }
        Unit2[] result = new Unit2[found.size()];
        found.copyInto(result);
        return result;
    }

    private static boolean upPressed() {
        return GameState.consumeKeyAndClear(11) || GameState.consumeKeyAndClear(2);
    }

    private static boolean downPressed() {
        return GameState.consumeKeyAndClear(13) || GameState.consumeKeyAndClear(8);
    }

    private static boolean leftPressed() {
        return GameState.consumeKeyAndClear(10) || GameState.consumeKeyAndClear(4);
    }

    private static boolean rightPressed() {
        return GameState.consumeKeyAndClear(12) || GameState.consumeKeyAndClear(6);
    }

    private static boolean okPressed() {
        return GameState.isConfirmPressed() || GameState.consumeKeyAndClear(17);
    }

    private static boolean backPressed() {
        return GameState.consumeKeyAndClear(18);
    }

    private void commandKeys() {
        if (upPressed()) {
            selectedIndex = (selectedIndex + COMMANDS.length - 1) % COMMANDS.length;
        } else if (downPressed()) {
            selectedIndex = (selectedIndex + 1) % COMMANDS.length;
        } else if (okPressed()) {
            actionType = (byte) selectedIndex;
            Flags member = (Flags) actor;
            switch (actionType) {
                case ATTACK:
                    openTargets(enemies, false);
                    break;
                case SKILL:
                    openList(skillsOf(member));
                    break;
                case ITEM:
                    openList(heldItems());
                    break;
                default:
                    member.defending = true;
                    member.acted = true;
                    message = nameOf(member) + " phòng thủ";
                    phase = NEXT;
                    break;
            }
        }
    }

    // The skills and spells the member has learnt.
    private static int[] skillsOf(Flags member) {
        int[] codes = new int[member.skills.length];
        for (int i = 0; i < codes.length; i++) {
            codes[i] = member.skills[i][0];
        }
        return codes;
    }

    private static int[] heldItems() {
        short[] held = DataTable.getInstance().heldItems();
        int[] codes = new int[held.length];
        for (int i = 0; i < codes.length; i++) {
            codes[i] = held[i];
        }
        return codes;
    }

    private void openList(int[] list) {
        if (list.length == 0) {
            message = "Không có";
            return;
        }
        entries = list;
        selectedIndex = 0;
        listTop = 0;
        phase = LIST;
    }

    private void listKeys() {
        if (upPressed()) {
            selectedIndex = (selectedIndex + entries.length - 1) % entries.length;
        } else if (downPressed()) {
            selectedIndex = (selectedIndex + 1) % entries.length;
        } else if (backPressed()) {
            selectedIndex = actionType;
            phase = COMMAND;
            return;
        } else if (okPressed()) {
            listChoice = selectedIndex;
            entry = entries[selectedIndex];
            if (actionType == SKILL) {
                short[] row = skillRow(entry);
                if (((Flags) actor).mp < row[2]) {
                    message = "Không đủ MP";
                } else if (row[5] == 2) {
                    openTargets(GameState.actors, false);
                } else {
                    openTargets(enemies, row[5] == 1);
                }
            } else {
                openTargets(DataTable.getInstance().itemData[entry][0] == 2 ? (Unit2[]) enemies : GameState.actors, false);
            }
        }
        if (selectedIndex < listTop) {
            listTop = selectedIndex;
        } else if (selectedIndex >= listTop + 5) {
            listTop = selectedIndex - 4;
        }
    }

    private void openTargets(Unit2[] side, boolean all) {
        targets = standing(side);
        allTargets = all;
        selectedIndex = 0;
        phase = TARGET;
    }

    private void targetKeys() {
        if (leftPressed()) {
            selectedIndex = (selectedIndex + targets.length - 1) % targets.length;
        } else if (rightPressed()) {
            selectedIndex = (selectedIndex + 1) % targets.length;
        } else if (backPressed()) {
            if (actionType == ATTACK) {
                selectedIndex = actionType;
                phase = COMMAND;
            } else {
                selectedIndex = listChoice;
                phase = LIST;
            }
        } else if (okPressed()) {
            target = targets[selectedIndex];
            ((Flags) actor).acted = true;
            message = nameOf(actor) + ": " + (actionType == ATTACK ? COMMANDS[ATTACK] : actionType == SKILL ? skillName(entry) : DataTable.getInstance().itemStrings[entry]);
            startAction();
        }
    }

    // The key icon shows over a party member who strikes, or who is struck.
    private void startAction() {
        phase = ACT;
        actionPlaying = true;
        tick = 0;
        bonus = false;
        bonusUnit = null;
        if (actor instanceof Flags) {
            if (actionType == ATTACK || actionType == SKILL && skillRow(entry)[5] != 2) {
                bonusUnit = actor;
            }
        } else {
            bonusUnit = target;
        }
        window = bonusUnit != null ? WINDOW : 0;
        if (actionType != ITEM) {
            actor.setMode((byte) 5);
        }
        GameState.clearKeys();
    }

    private void act() {
        tick++;
        if (tick <= window) {
            if (GameState.consumeKeyAndClear(5)) {
                bonus = true;
                window = tick;
            }
            return;
        }
        if (tick == window + 1) {
            resolve();
        } else if (tick > window + AFTER) {
            for (int i = 0; i < GameState.actors.length; i++) {
                if (GameState.actors[i].hp > 0) {
                    GameState.actors[i].setMode((byte) 4);
                    GameState.actors[i].pickAnimation();
                }
            }
            actionPlaying = false;
            phase = NEXT;
        }
    }

    private void resolve() {
        switch (actionType) {
            case ATTACK:
                strike(actor, target, 100, elementOf(actor));
                break;
            case SKILL: {
                short[] row = skillRow(entry);
                Flags member = (Flags) actor;
                member.mp -= row[2];
                member.skills[listChoice][1]++;
                if (row[5] == 2) {
                    heal(target, maxHpOf(target) * row[4] / 100);
                } else if (allTargets) {
                    for (int i = 0; i < targets.length; i++) {
                        strike(actor, targets[i], row[4], row[3]);
                    }
                } else {
                    strike(actor, target, row[4], row[3]);
                }
                break;
            }
            case ITEM:
                useItem(entry, target);
                break;
        }
    }

    /**
     * One blow: a hidden or sealed enemy takes nothing from the party; the blow hits on the
     * accuracy roll; a mirrored enemy turns the damage back on the party member who struck.
     */
    private void strike(Unit2 attacker, Unit2 victim, int power, int element) {
        if (victim.hp <= 0) {
            return;
        }
        boolean fromParty = attacker instanceof Flags;
        if (fromParty && (has(victim, HIDDEN) || has(victim, SEALED))) {
            pop(victim, null, 0);
            return;
        }
        if (!hits(accuracyOf(victim), ImageUtil.random() % 100)) {
            pop(victim, "Trượt", 0xc0c0c0);
            return;
        }
        int attack = attackOf(attacker) * power / 100;
        if (bonus && fromParty) {
            attack = attack * 3 / 2;
        }
        boolean halved = !fromParty && (((Flags) victim).defending || bonus);
        int dealt = damage(attack, defenceOf(victim), element, elementOf(victim), halved);
        hurt(fromParty && has(victim, MIRROR) ? attacker : victim, dealt);
    }

    private void hurt(Unit2 u, int dealt) {
        u.hp = (short) Math.max(0, u.hp - dealt);
        pop(u, "-" + dealt, u instanceof Flags ? 0xff6040 : 0xffffff);
        if (u instanceof Unit) {
            if (u.hp == 0) {
                ((Unit) u).setRewards();
                u.setMode((byte) 13);
            } else {
                u.setMode((byte) 7);
            }
        } else if (u.hp == 0) {
            ((Flags) u).status = 1;
            u.setMode((byte) 13);
            u.pickAnimation();
        }
    }

    private void heal(Unit2 u, int amount) {
        u.hp = (short) Math.min(maxHpOf(u), u.hp + amount);
        pop(u, "+" + amount, 0x60ff60);
    }

    // An item on a party member restores HP or MP; on an enemy it ends the status it names.
    private void useItem(int id, Unit2 u) {
        DataTable data = DataTable.getInstance();
        short[] row = data.itemData[id];
        for (int i = 0; i < data.itemCounts.length; i++) {
            if (data.itemCounts[i][0] == id && data.itemCounts[i][1] > 0) {
                data.itemCounts[i][1]--;
                break;
            }
        }
        switch (row[0]) {
            case 0:
                heal(u, row[1]);
                break;
            case 1: {
                Flags member = (Flags) u;
                member.mp = (short) Math.min(member.calcMaxMp(), member.mp + row[1]);
                pop(u, "+" + row[1], 0x60a0ff);
                break;
            }
            default: {
                int slot = timerOf(row[1]);
                if (slot >= 0 && u.statusTimers[slot] != 0) {
                    u.statusTimers[slot] = 0;
                    ((Unit) u).applyStatus();
                    pop(u, "Phá giải", 0xffff60);
                } else {
                    pop(u, "Vô hiệu", 0xc0c0c0);
                }
                break;
            }
        }
    }

    // A text over a fighter for a few ticks; none shows the immune label.
    private void pop(Unit2 u, String text, int colour) {
        popText[u.slotIndex] = text;
        popColour[u.slotIndex] = colour;
        popTime[u.slotIndex] = 10;
    }

    // victory

    public void computeAverageLevel() {
        int sum = 0;
        for (int i = 0; i < GameState.actors.length; i++) {
            sum += GameState.actors[i].level;
        }
        averageLevel = Math.max(1, sum / GameState.actors.length);
    }

    // The levels before the rewards, to tell which members rise.
    public void saveOldLevels() {
        oldLevels = new short[GameState.actors.length];
        for (int i = 0; i < oldLevels.length; i++) {
            oldLevels[i] = GameState.actors[i].level;
        }
    }

    /**
     * Each enemy's experience, scaled by its level over the party's average, goes to every member
     * standing; its drops go to the items held. A member with enough experience rises a level.
     */
    public void applyRewards() {
        int exp = 0;
        for (int i = 0; i < enemies.length; i++) {
            Unit e = enemies[i];
            if (e.rewardExp > 0) {
                exp += Math.max(1, e.rewardExp * e.level / averageLevel);
            }
        }
        Vector lines = new Vector();
        lines.addElement("Kinh nghiệm +" + exp);
        DataTable data = DataTable.getInstance();
        for (int i = 0; i < enemies.length; i++) {
            for (int k = 0; k < enemies[i].dropCount; k++) {
                int id = enemies[i].drops[k];
                for (int c = 0; c < data.itemCounts.length; c++) {
                    if (data.itemCounts[c][0] == id) {
                        data.itemCounts[c][1]++;
                    }
                }
                lines.addElement("Nhận được " + data.itemStrings[id]);
            }
        }
        for (int i = 0; i < GameState.actors.length; i++) {
            Flags member = GameState.actors[i];
            if (member.hp <= 0) {
                continue;
            }
            member.experience += exp;
            while (member.experience >= expToLevel(member.level)) {
                member.experience -= expToLevel(member.level);
                member.level++;
            }
            member.learnSkills();
        }
        GameState.syncActorStats();
        for (int i = 0; i < GameState.actors.length && i < oldLevels.length; i++) {
            if (GameState.actors[i].level > oldLevels[i]) {
                lines.addElement(NAMES[GameState.actors[i].state] + " lên cấp " + GameState.actors[i].level);
            }
        }
        rewardLines = new String[lines.size()];
        lines.copyInto(rewardLines);
    }

    public void resetBox() {
        boxStep = 0;
    }

    // The rewards in a box that opens; once it is open, OK returns to the map.
    public void drawRewardMessage(Graphics g) {
        int lineHeight = GameState.lineHeight;
        int full = rewardLines.length * lineHeight + 12;
        int h = Math.min(full, ++boxStep * 12);
        int top = (GameState.screenHeight - h) / 2;
        g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
        MathUtil.drawPanel(g, 20, top, GameState.screenWidth - 40, h);
        if (h < full) {
            return;
        }
        g.setFont(GameState.font);
        g.setColor(0x402010);
        for (int i = 0; i < rewardLines.length; i++) {
            g.drawString(rewardLines[i], GameState.screenWidth >> 1, top + 6 + i * lineHeight, Graphics.TOP | Graphics.HCENTER);
        }
        if (okPressed()) {
            GameState.actionMode = 99;
        }
    }

    // No battle step enters actionMode 9, 10 or 11.
    public void drawSkillDialog(Graphics g) {
    }

    public void updateStage() {
    }

    // drawing

    // The screen x of a field x: the field's 280 to 510 spread over 20 to 220.
    private static int screenX(int x) {
        return 20 + (x - 280) * 200 / 230;
    }

    /**
     * Draws the battle: the backgrounds, then the fighters back to front, slid in from the sides
     * by scrollX; while the fight runs also the turn order, the message, the numbers, the cursors
     * and the panel of the party with the menu.
     */
    public void drawBattle(Graphics g) {
        int w = GameState.screenWidth;
        int h = GameState.screenHeight;
        g.setClip(0, 0, w, h);
        g.setColor(0x203020);
        g.fillRect(0, 0, w, h);
        if (GameState.backgroundImage != null) {
            g.drawImage(GameState.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        if (GameState.backgroundShade != null) {
            g.drawImage(GameState.backgroundShade, 0, 110, Graphics.TOP | Graphics.LEFT);
        }
        if (state == 58 || enemies == null) {
            return;
        }
        g.setFont(GameState.font);
        for (int depth = 0; depth < 3; depth++) {
            for (int i = 0; i < GameState.actors.length; i++) {
                Flags member = GameState.actors[i];
                if (member.slotIndex < fieldDepth.length && fieldDepth[member.slotIndex] == depth) {
                    drawFighter(g, member, member.animSet, member.images, screenX(fieldX[member.slotIndex]) + scrollX - 130, fieldY[member.slotIndex], true);
                }
            }
            for (int i = 0; i < enemies.length; i++) {
                Unit e = enemies[i];
                if (e.slotIndex < fieldDepth.length && fieldDepth[e.slotIndex] == depth && (e.hp > 0 || e.active)) {
                    int x = screenX(fieldX[e.slotIndex]) + 130 - scrollX;
                    drawFighter(g, e, e.animSet, e.images, x, fieldY[e.slotIndex], false);
                    drawEnemyState(g, e, x, fieldY[e.slotIndex]);
                }
            }
        }
        if (state != 1 || GameState.actionMode != 5) {
            return;
        }
        drawTurns(g);
        g.setColor(0xffffff);
        g.drawString(message, w >> 1, 24, Graphics.TOP | Graphics.HCENTER);
        drawMarks(g);
        drawPanel(g);
    }

    // A fighter's shadow and its current frame, stepping its sequence like Unit2.drawAnimationFrame.
    private static void drawFighter(Graphics g, Unit2 u, AnimationSet set, Image[] images, int x, int y, boolean faceRight) {
        if (set == null || set.frameIndices.length == 0) {
            return;
        }
        int seq = u.sequence;
        if (seq < 0 || seq >= set.frameIndices.length) {
            seq = 0;
        }
        short[] steps = set.frameIndices[seq];
        if (u.sequenceFrame >= steps.length) {
            u.sequenceFrame = 0;
        }
        if (shadowImage != null) {
            g.drawImage(shadowImage, x, y, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (!u.hidden) {
            AnimationSet.drawFrame(g, images, set, steps[u.sequenceFrame], x, y, faceRight, false);
        }
        boolean finished = false;
        if (++u.frameTicks > set.frameDurations[seq][u.sequenceFrame]) {
            u.frameTicks = 0;
            if (++u.sequenceFrame >= steps.length) {
                u.sequenceFrame = 0;
                finished = true;
            }
        }
        u.cycleDone = finished;
    }

    // An enemy's HP bar, its element and the statuses it is under.
    private static void drawEnemyState(Graphics g, Unit e, int x, int y) {
        if (enemyHpBar != null && e.getMaxHp() > 0) {
            ImageUtil.drawClippedImage(g, enemyHpBar, 0, 0, enemyHpBar.getWidth() * e.hp / e.getMaxHp(), enemyHpBar.getHeight(), x - 20, y + 6, 0);
        }
        Image[] icons = {noElementIcon, fireElementIcon, iceElementIcon, thunderElementIcon};
        Image icon = icons[e.getElement() & 3];
        if (icon != null) {
            g.drawImage(icon, x + 22, y + 2, Graphics.TOP | Graphics.LEFT);
        }
        String marks = (has(e, MIRROR) ? "Kính " : "") + (has(e, HIDDEN) ? "Ẩn " : "") + (has(e, SEALED) ? "Phong" : "");
        if (marks.length() > 0) {
            g.setColor(0xffff60);
            g.drawString(marks.trim(), x, y + 12, Graphics.TOP | Graphics.HCENTER);
        }
    }

    // the screen position of a fighter's feet while the fight runs
    private int footX(Unit2 u) {
        return screenX(fieldX[u.slotIndex]);
    }

    // The heads of the fighters standing, in turn order from the one whose turn it is.
    private void drawTurns(Graphics g) {
        if (units == null) {
            return;
        }
        int x = 8;
        for (int n = 0; n < units.length; n++) {
            Unit2 u = units[(activeUnitIndex + n) % units.length];
            if (u.hp <= 0) {
                continue;
            }
            Image head = headOf(u);
            if (head != null) {
                g.drawImage(head, x, 8, Graphics.TOP | Graphics.LEFT);
            } else {
                g.setColor(0x806040);
                g.fillRect(x, 8, 12, 12);
            }
            if (n == 0 && turnFrameImage != null) {
                g.drawImage(turnFrameImage, x + 6, 14, Graphics.HCENTER | Graphics.VCENTER);
            }
            x += n == 0 ? 24 : 16;
        }
    }

    private static Image headOf(Unit2 u) {
        if (u instanceof Flags) {
            Image[] heads = {huangHead, wenhuiHead, xuHead};
            return heads[u.state];
        }
        switch (u.state) {
            case 3:
            case 9:
                return hamaHead;
            case 19:
            case 23:
                return huayaoHead;
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
                return feifeiHead;
        }
        return null;
    }

    // The numbers over the fighters, the target cursor and the key icon.
    private void drawMarks(Graphics g) {
        Unit2[] all = units == null ? new Unit2[0] : units;
        for (int i = 0; i < all.length; i++) {
            Unit2 u = all[i];
            if (u.slotIndex >= popTime.length || popTime[u.slotIndex] == 0 || fieldDepth[u.slotIndex] < 0) {
                continue;
            }
            int x = footX(u);
            int y = fieldY[u.slotIndex] - 44 - (10 - popTime[u.slotIndex]);
            if (popText[u.slotIndex] == null) {
                if (immuneImage != null) {
                    g.drawImage(immuneImage, x, y, Graphics.TOP | Graphics.HCENTER);
                }
            } else {
                g.setColor(0);
                g.drawString(popText[u.slotIndex], x + 1, y + 1, Graphics.TOP | Graphics.HCENTER);
                g.setColor(popColour[u.slotIndex]);
                g.drawString(popText[u.slotIndex], x, y, Graphics.TOP | Graphics.HCENTER);
            }
        }
        if (phase == TARGET && targetCursorImage != null) {
            for (int i = 0; i < targets.length; i++) {
                if (allTargets || i == selectedIndex) {
                    Unit2 u = targets[i];
                    g.drawImage(targetCursorImage, footX(u), fieldY[u.slotIndex] - 46, Graphics.BOTTOM | Graphics.HCENTER);
                }
            }
        }
        if (phase == ACT && tick <= window && !bonus && bonusUnit != null && keyIcon != null) {
            g.drawImage(keyIcon, footX(bonusUnit), fieldY[bonusUnit.slotIndex] - 46, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    // The party's names, HP and MP, the commands, and the open list.
    private void drawPanel(Graphics g) {
        int w = GameState.screenWidth;
        int lineHeight = GameState.lineHeight;
        int top = GameState.screenHeight - 70;
        g.setColor(0x281e14);
        g.fillRect(0, top, w, 70);
        if (GameState.battleUiImage != null) {
            g.drawImage(GameState.battleUiImage, 0, GameState.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        }
        for (int i = 0; i < GameState.actors.length; i++) {
            Flags member = GameState.actors[i];
            int y = top + 4 + i * 22;
            g.setColor(member == actor ? 0xffff60 : member.hp > 0 ? 0xffffff : 0x808080);
            g.drawString(NAMES[member.state], 4, y, Graphics.TOP | Graphics.LEFT);
            bar(g, hpBar, 4, y + lineHeight, member.hp, member.maxHp);
            bar(g, mpBar, 4, y + lineHeight + 5, member.mp, member.calcMaxMp());
            g.drawString(String.valueOf(member.hp), 70, y + lineHeight - 4, Graphics.TOP | Graphics.LEFT);
        }
        int x = w - 70;
        for (int i = 0; i < COMMANDS.length; i++) {
            boolean chosen = phase == COMMAND ? i == selectedIndex : i == actionType && (phase == LIST || phase == TARGET);
            g.setColor(chosen ? 0xffff60 : 0xc0b090);
            g.drawString((chosen ? "> " : "  ") + COMMANDS[i], x, top + 4 + i * (lineHeight + 2), Graphics.TOP | Graphics.LEFT);
        }
        if (phase == LIST || phase == TARGET && actionType != ATTACK) {
            int rows = Math.min(5, entries.length);
            int boxH = rows * lineHeight + 6;
            MathUtil.drawPanel(g, w - 150, top - boxH, 146, boxH);
            for (int r = 0; r < rows; r++) {
                int i = listTop + r;
                int code = entries[i];
                String text = actionType == SKILL ? skillName(code) + "  MP " + skillRow(code)[2]
                        : DataTable.getInstance().itemStrings[code] + "  x" + DataTable.getInstance().getCount(code);
                boolean chosen = phase == LIST ? i == selectedIndex : i == listChoice;
                g.setColor(chosen ? 0xc03000 : 0x402010);
                g.drawString(text, w - 144, top - boxH + 3 + r * lineHeight, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    // A bar image cut to the share of value in max.
    private static void bar(Graphics g, Image img, int x, int y, int value, int max) {
        if (img != null && max > 0) {
            ImageUtil.drawClippedImage(g, img, 0, 0, img.getWidth() * Math.max(0, value) / max, img.getHeight(), x, y, 0);
        }
    }
}
