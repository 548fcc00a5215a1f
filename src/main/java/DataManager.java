/*
 * Skeleton.
 */
public final class DataManager {
    private static DataManager instance;
    public int m_loc_state;

    public static DataManager getInstance() {
        if (instance == null) {
            instance = new DataManager();
        }
        instance.m_loc_state = TileMap.getInstance().mapId;
        return instance;
    }
}
