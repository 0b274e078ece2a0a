/*
 * Lists German-style signal aspects, each tied to a SignalAspect whose bits give the constant's
 * numeric value, and to a display label. The opposite, the category and the default segment are
 * computed by SignalUtils from the constant, and getTrack always reports SignalStandard.OBB. NONE
 * is the only hidden constant, yet every constant reports itself active.
 */
package app.layout.model2;

import app.collect.immutable.Messages;

public enum GermanSignalState implements RouteSegment {

    NONE(SignalAspect.getUndefined(), Messages.translate("accessory.state.none")),
    HALT(SignalAspect.getRestricted(), "Halt"),
    FREI(SignalAspect.getRedAspect(), "Frei"),
    /**
     * FREI60 and FREI60A share a label, as do FREI40 and FREI40A; they differ only in the aspect
     * factory used.
     */
    FREI60(SignalAspect.greenAt(6), "Frei mit 60 km/h"),
    FREI40(SignalAspect.greenAt(4), "Frei mit 40 km/h"),
    VORSICHT(SignalAspect.getGreenShort(), "Vorsicht"),
    FREI60A(SignalAspect.greenYellowAt(6), "Frei mit 60 km/h"),
    FREI40A(SignalAspect.greenYellowAt(4), "Frei mit 40 km/h"),
    VERSCHUB(SignalAspect.getFlashRed(), "Verschubverbot aufgehoben"),
    ALL(SignalAspect.getBlocked(), Messages.translate("accessory.state.all"));

    private final SignalAspect route;
    private final String label;

    GermanSignalState(SignalAspect route, String label) {
        this.route = route;
        this.label = label;
    }

    @Override
    public RouteSegment getOpposite() {
        return SignalUtils.getRoot(this);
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
        return SignalUtils.getDefaultAspect(this);
    }

    @Override
    public int getValue() {
        // The value comes from the aspect's bits, not from the ordinal.
        return route.getBits();
    }

    @Override
    public boolean isActive() {
        return true;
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
        return SignalStandard.OBB;
    }

    @Override
    public String toString() {
        return label;
    }
}
