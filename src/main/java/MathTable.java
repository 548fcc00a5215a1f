/*
 * Integer trigonometry for movement: angles go in as radians times 4096 (a full turn is 25736) and
 * sines and cosines come out times 4096. angle returns degrees for a y difference measured
 * downward on screen, so a target straight below is 270.
 */
public final class MathTable {
    // plain integer square root, used for pixel distances
    public static int sqrt(int n) {
        return n <= 0 ? 0 : (int) Math.sqrt(n);
    }

    public static int angle(int dy, int dx) {
        int deg = (int) Math.round(Math.toDegrees(Math.atan2(-dy, dx)));
        return deg < 0 ? deg + 360 : deg;
    }

    public static int cos(int rad4096) {
        return (int) Math.round(Math.cos(rad4096 / 4096.0) * 4096);
    }

    public static int sin(int rad4096) {
        return (int) Math.round(Math.sin(rad4096 / 4096.0) * 4096);
    }
}
