/*
 * Stand-in for the throttle-device SDK's availability check. There is no such device here: whether
 * one is present comes from the system property "train.throttle.device" (true or false, default
 * false).
 */
package b.a.a.a;

public final class c_2 {
    private c_2() {
    }

    /** Whether a throttle device is present. */
    public static boolean a() {
        return Boolean.getBoolean("train.throttle.device");
    }
}
