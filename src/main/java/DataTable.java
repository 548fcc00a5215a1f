import java.io.DataInputStream;
import java.io.IOException;

/*
 * Skeleton.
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

    public static DataTable getInstance() {
        if (instance == null) {
            instance = new DataTable();
        }
        return instance;
    }

    public static String[] loadStrings(String path) throws IOException {
        DataInputStream data = new DataInputStream(BattleCanvas.getResourceStream(new Object().getClass(), path));
        String[] strings = new String[data.readShort()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = data.readUTF();
        }
        data.close();
        return strings;
    }

    public void reset() {
    }

    public int getCount(int id) {
        return 0;
    }
}
