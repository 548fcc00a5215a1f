/*
 * mapId picks the battle backgrounds in GameState.drawField: the tile set group of the map
 * (TileMap.mapId), so a battle shows the ground of the place where it starts.
 */
public final class DataManager {
    private static DataManager instance;
    public int mapId;

    public static DataManager getInstance() {
        if (instance == null) {
            instance = new DataManager();
        }
        instance.mapId = TileMap.getInstance().mapId;
        return instance;
    }
}
