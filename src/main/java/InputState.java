/*
 * The tile path finder that enemies chase and return with. It searches the current TileMap's
 * object layer breadth first over the four neighbours, with the same passability the movers use.
 */
public final class InputState {
    /**
     * A path from one tile to another as {column, row} nodes ending on the target, without the
     * start tile. No route, or a target that cannot be entered, gives an empty path.
     */
    public int[][] findPath(int fromX, int fromY, int toX, int toY) {
        TileMap map = TileMap.getInstance();
        int cols = map.layers[0].cols;
        int rows = map.layers[0].rows;
        if (fromX < 0 || fromY < 0 || fromX >= cols || fromY >= rows || !map.isWalkable(toX * 24 + 12, toY * 24 + 12)) {
            return new int[0][];
        }
        int[] cameFrom = new int[cols * rows];
        for (int i = 0; i < cameFrom.length; i++) {
            cameFrom[i] = -1;
        }
        int[] queue = new int[cols * rows];
        int head = 0;
        int tail = 0;
        int start = fromY * cols + fromX;
        int goal = toY * cols + toX;
        cameFrom[start] = start;
        queue[tail++] = start;
        int[][] steps = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}};
        while (head < tail && cameFrom[goal] < 0) {
            int cell = queue[head++];
            for (int d = 0; d < 4; d++) {
                int x = cell % cols + steps[d][0];
                int y = cell / cols + steps[d][1];
                if (x >= 0 && y >= 0 && x < cols && y < rows && cameFrom[y * cols + x] < 0 && map.isWalkable(x * 24 + 12, y * 24 + 12)) {
                    cameFrom[y * cols + x] = cell;
                    queue[tail++] = y * cols + x;
                }
            }
        }
        if (cameFrom[goal] < 0 || goal == start) {
            return new int[0][];
        }
        int length = 0;
        for (int cell = goal; cell != start; cell = cameFrom[cell]) {
            length++;
        }
        int[][] path = new int[length][];
        for (int cell = goal; cell != start; cell = cameFrom[cell]) {
            path[--length] = new int[]{cell % cols, cell / cols};
        }
        return path;
    }
}
