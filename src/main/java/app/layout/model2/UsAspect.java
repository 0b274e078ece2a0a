/*
 * Ties each US signal aspect to the SignalAspect whose lamps it shows, and reports all of them as
 * route segments of the US signal standard. The mapping is many-to-one: ADV_APP, APP_DIV, DIV_CLR
 * and several others all show getGreenYellow(), so an aspect cannot be recovered from its lamps.
 * NONE is the one hidden, inactive constant, and getOpposite gives NONE for every aspect.
 */
package app.layout.model2;

/**
 * The aspects of US signals. Each aspect shows the lamps of its SignalAspect; NONE shows none and ALL shows every
 * lamp.
 */
public enum UsAspect implements RouteSegment {
    NONE(SignalAspect.getUndefined()),
    ADV_APP(SignalAspect.getGreenYellow()),
    APP(SignalAspect.getYellowA()),
    APP_ADV(SignalAspect.getGreenYellow()),
    APP_DIV(SignalAspect.getGreenYellow()),
    APP_LIM(SignalAspect.getGreenYellow()),
    APP_RES(SignalAspect.getRestricted()),
    CLR(SignalAspect.getGreen()),
    DIV_ADV_APP(SignalAspect.getGreenYellow()),
    DIV_APP(SignalAspect.getGreenYellow()),
    DIV_APP_DIV(SignalAspect.getGreenYellow()),
    DIV_CLR(SignalAspect.getGreenYellow()),
    DIV_CLR_LIM(SignalAspect.getGreenYellow()),
    RES(SignalAspect.getRestricted()),
    STP(SignalAspect.getStopAspect()),
    APP_OFF(SignalAspect.getInactive()),
    OFF(SignalAspect.getInactive()),
    _OFF(SignalAspect.getInactive()),
    __OFF(SignalAspect.getInactive()),
    ALL(SignalAspect.getBlocked());

    /**
     * The lamps of the aspect, fixed per constant when the enum is loaded and returned by getNode.
     */
    private final SignalAspect kind;

    UsAspect(SignalAspect kind) {
        this.kind = kind;
    }

    /**
     * No aspect has an opposite of its own.
     */
    @Override
    public RouteSegment getOpposite() {
        return NONE;
    }

    @Override
    public boolean isHidden() {
        return this == NONE;
    }

    @Override
    public boolean isActive() {
        // The exact complement of isHidden: every constant but NONE, ALL included, is active.
        return this != NONE;
    }

    @Override
    public SignalAspect getNode() {
        return kind;
    }

    @Override
    public SignalStandard getTrack() {
        return SignalStandard.US;
    }
}
