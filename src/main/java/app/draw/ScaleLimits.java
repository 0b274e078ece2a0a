package app.draw;

/**
 * The zoom range of a pannable view: a quarter of the natural size up to four times it.
 */
public final class ScaleLimits {
    private static final double MIN_SCALE = 0.25;
    private static final double MAX_SCALE = 4.0;

    private ScaleLimits() {
    }

    public static double getMinScale() {
        return MIN_SCALE;
    }

    public static double getMaxScale() {
        return MAX_SCALE;
    }
}
