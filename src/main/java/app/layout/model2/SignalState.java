/*
 * Lists road-standard signal states. Each is bound to a SignalAspect whose bits give the numeric
 * value, a translated label, and a ContactMode segment. SIGHT is the only constant with
 * ContactMode.SINGLE; the others get NONE through the two-argument constructor. getOpposite always
 * yields NONE, and getTrack always reports SignalStandard.ROAD.
 */
package app.layout.model2;

import app.collect.immutable.Messages;

public enum SignalState implements RouteSegment {

    NONE(SignalAspect.getUndefined(), Messages.translate("accessory.state.none")),
    STOP(SignalAspect.getRestricted(), Messages.translate("signal.state.stop")),
    GO(SignalAspect.getRedAspect(), Messages.translate("signal.state.go")),
    EXPECT_STOP(SignalAspect.getGreenShort(), Messages.translate("signal.state.stop.expected")),
    EXPECT_GO(SignalAspect.getStopAspect(), Messages.translate("signal.state.go.expected")),
    /**
     * The label appends a space and the sun character U+2600 to the translated text.
     */
    SIGHT(SignalAspect.getSight(), Messages.translate("signal.state.sight") + " \u2600", ContactMode.SINGLE),
    ALL(SignalAspect.getBlocked(), Messages.translate("accessory.state.all"));

    private final SignalAspect route;
    private final String label;
    private final ContactMode flag;

    SignalState(SignalAspect route, String label) {
        // Two-argument form used by every constant except SIGHT, defaulting the segment to
        // ContactMode.NONE.
        this(route, label, ContactMode.NONE);
    }

    SignalState(SignalAspect route, String label, ContactMode flag) {
        this.route = route;
        this.label = label;
        this.flag = flag;
    }

    @Override
    public RouteSegment getOpposite() {
        // Every state answers NONE here, whereas GermanSignalState asks SignalUtils.
        return NONE;
    }

    @Override
    public boolean isHidden() {
        return this == NONE;
    }

    @Override
    public DeviceType getCategory() {
        return SignalUtils.getSignalType(this);
    }

    @Override
    public ContactMode getSegment() {
        return flag;
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public int getValue() {
        return route.getBits();
    }

    @Override
    public SignalAspect getNode() {
        return route;
    }

    @Override
    public boolean matches(ObjectType other) {
        return ObjectEquality.isSame(this, other);
    }

    @Override
    public SignalStandard getTrack() {
        return SignalStandard.ROAD;
    }

    @Override
    public String toString() {
        return label;
    }
}
