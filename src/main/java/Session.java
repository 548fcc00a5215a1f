/*
 * Skeleton.
 */
public final class Session {
    public static byte[] payload;
    public static String recordId;
    public static String password;
    public static int savedId;

    public static boolean isBusy() {
        return false;
    }

    public void start() {
        GameState.fadeLevel = 2;
    }
}
