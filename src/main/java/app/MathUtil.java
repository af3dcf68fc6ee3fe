package app;

public final class MathUtil {

    /** value limited to min .. max; min wins when max is below it. */
    public static int clamp(int value, int min, int max) {
        if (value > max) {
            value = max;
        }
        return value < min ? min : value;
    }
}
