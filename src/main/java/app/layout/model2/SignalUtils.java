/*
 * Static helpers for route segments; two of them return fixed values whatever the input, and
 * getRoot returns the result of getAllSet on the segment's track.
 */
package app.layout.model2;

public final class SignalUtils {

    public static ContactMode getDefaultAspect(RouteSegment node) {
        return ContactMode.NONE;
    }

    public static RouteSegment getRoot(RouteSegment mSection) {
        return (mSection.getTrack().getAllSet());
    }

    public static DeviceType getSignalType(RouteSegment section) {
        return DeviceType.SIGNAL;
    }

}
