import java.io.DataInputStream;
import java.io.IOException;

/*
 * The game's tables and the party's progress. The tables are rows of shorts:
 *  - equipData (/roledata/zhuangbei.dat), a row per piece of equipment: slot (0 weapon, 1 armour,
 *    2 accessory), attack, defence and HP that it adds;
 *  - itemData (/roledata/daoju.dat), a row per item: what it does (0 restores HP, 1 restores MP,
 *    2 ends the status named by an effectData row) and its amount or that row;
 *  - effectData (/roledata/xiaoguo.dat), a row per effect or status, column 3 its length in ticks;
 *    rows 12, 13 and 14 are the battle statuses mirror, hidden and sealed;
 *  - roleSkill (/roledata/RoleSkill.dat) and fashuData (/roledata/RoleFashu.dat), a row per skill
 *    and spell, in the columns BattleCanvas describes.
 * The progress is what a save and an upload keep: the counts of the items and equipment held,
 * each row {id, count}, the skill levels, quest, shop and event states as {id, value} pairs, and
 * the switches.
 */
public final class DataTable {
    private static DataTable instance;
    public static String[] mofaStrings;
    public static String[] skillStrings;
    public static short[][] effectData;
    public static short[][] roleSkill;
    public static short[][] fashuData;
    public static int playerId;
    public short[][] equipData;
    public short[][] itemData;
    public String[] equipStrings;
    public String[] itemStrings;
    public short[] switches = new short[18];
    public short[][] itemCounts = new short[12][2];
    public short[][] weaponCounts = new short[14][2];
    public short[][] armorCounts = new short[15][2];
    public short[][] accessoryCounts = new short[12][2];
    public short[][] skillLevels = new short[19][2];
    public short[][] questStates = new short[26][2];
    public short[][] shopStates = new short[14][2];
    public short[][] eventStates = new short[18][2];

    private DataTable() {
        reset();
    }

    public static DataTable getInstance() {
        if (instance == null) {
            instance = new DataTable();
        }
        return instance;
    }

    // A count and then that many strings.
    public static String[] loadStrings(String path) throws IOException {
        DataInputStream data = new DataInputStream(BattleCanvas.getResourceStream(new Object().getClass(), path));
        String[] strings = new String[data.readShort()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = data.readUTF();
        }
        data.close();
        return strings;
    }

    /**
     * Clears the progress for a new game: nothing held, every state 0, and a new player id. The
     * tables loaded at start stay.
     */
    public void reset() {
        number(itemCounts, 0);
        // equipment ids are equipData rows: the weapons, then the armour, then the accessories
        number(weaponCounts, 0);
        number(armorCounts, weaponCounts.length);
        number(accessoryCounts, weaponCounts.length + armorCounts.length);
        number(skillLevels, 0);
        number(questStates, 0);
        number(shopStates, 0);
        number(eventStates, 0);
        for (int i = 0; i < switches.length; i++) {
            switches[i] = 0;
        }
        playerId = ImageUtil.random();
    }

    // Gives the rows the ids first, first + 1, and so on, each with a count of 0.
    private static void number(short[][] rows, int first) {
        for (int i = 0; i < rows.length; i++) {
            rows[i][0] = (short) (first + i);
            rows[i][1] = 0;
        }
    }

    /**
     * Reads a record in the layout GameState.buildSaveData writes: the player id, the level, max
     * HP, attack, defence and experience of the hero and the two companions, the switches, the
     * item, equipment, skill, quest, shop and event pairs, then each member's skills and equipment.
     */
    public static void readRecord(DataInputStream in, Flags hero, Flags second, Flags third) throws IOException {
        playerId = in.readInt();
        Flags[] party = {hero, second, third};
        for (int i = 0; i < party.length; i++) {
            party[i].level = in.readShort();
            party[i].maxHp = in.readShort();
            party[i].attack = in.readShort();
            party[i].defense = in.readShort();
            party[i].experience = in.readShort();
        }
        DataTable table = getInstance();
        for (int i = 0; i < table.switches.length; i++) {
            table.switches[i] = in.readShort();
        }
        short[][][] lists = {table.itemCounts, table.weaponCounts, table.armorCounts, table.accessoryCounts, table.skillLevels, table.questStates, table.shopStates, table.eventStates};
        for (int l = 0; l < lists.length; l++) {
            for (int i = 0; i < lists[l].length; i++) {
                lists[l][i][0] = in.readShort();
                lists[l][i][1] = in.readShort();
            }
        }
        for (int i = 0; i < party.length; i++) {
            party[i].skills = readPairs(in);
        }
        for (int i = 0; i < party.length; i++) {
            party[i].equipment = readPairs(in);
        }
    }

    private static short[][] readPairs(DataInputStream in) throws IOException {
        short[][] pairs = new short[in.readShort()][2];
        for (int i = 0; i < pairs.length; i++) {
            pairs[i][0] = in.readShort();
            pairs[i][1] = in.readShort();
        }
        return pairs;
    }

    // How many of the item the party holds; 0 for any item it has none of.
    public int getCount(int id) {
        for (int i = 0; i < itemCounts.length; i++) {
            if (itemCounts[i][0] == id) {
                return itemCounts[i][1];
            }
        }
        return 0;
    }

    // The ids of the items the party holds, in the order of itemCounts.
    public short[] heldItems() {
        return held(itemCounts);
    }

    // The ids of the pieces held for an equipment slot: 0 weapons, 1 armour, 2 accessories.
    public short[] heldEquipment(int slot) {
        return held(equipmentLists()[slot]);
    }

    // How many of the piece of equipment the party holds.
    public int equipmentCount(int id) {
        short[][][] lists = equipmentLists();
        for (int l = 0; l < lists.length; l++) {
            for (int i = 0; i < lists[l].length; i++) {
                if (lists[l][i][0] == id) {
                    return lists[l][i][1];
                }
            }
        }
        return 0;
    }

    // Adds n (less than 0 takes away) to the count of an item.
    public void addItem(int id, int n) {
        add(itemCounts, id, n);
    }

    // Adds n (less than 0 takes away) to the count of a piece of equipment.
    public void addEquipment(int id, int n) {
        short[][][] lists = equipmentLists();
        for (int l = 0; l < lists.length; l++) {
            add(lists[l], id, n);
        }
    }

    private short[][][] equipmentLists() {
        return new short[][][] {weaponCounts, armorCounts, accessoryCounts};
    }

    private static void add(short[][] counts, int id, int n) {
        for (int i = 0; i < counts.length; i++) {
            if (counts[i][0] == id) {
                counts[i][1] += n;
            }
        }
    }

    // The ids of the rows whose count is above 0.
    private static short[] held(short[][] counts) {
        int n = 0;
        for (int i = 0; i < counts.length; i++) {
            if (counts[i][1] > 0) {
                n++;
            }
        }
        short[] ids = new short[n];
        n = 0;
        for (int i = 0; i < counts.length; i++) {
            if (counts[i][1] > 0) {
                ids[n++] = counts[i][0];
            }
        }
        return ids;
    }
}
