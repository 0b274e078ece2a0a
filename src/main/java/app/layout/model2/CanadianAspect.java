/*
 * Lists the aspects of the CA signal standard, each tied to the SignalAspect whose lamps it shows,
 * returned by getNode. Many aspects share one SignalAspect, so an aspect cannot be recovered from
 * its lamps alone. NONE is the only hidden aspect and the only inactive one, and getTrack reports
 * SignalStandard.CA for every constant.
 */
package app.layout.model2;

/**
 * The aspects of Canadian signals. Each aspect shows the lamps of its SignalAspect; NONE shows none and ALL shows every
 * lamp.
 */
public enum CanadianAspect implements RouteSegment {
    /**
     * NONE must stay the marker value, because isHidden and isActive compare against it by
     * identity; every other constant, ALL included, counts as active.
     */
    NONE(SignalAspect.getUndefined()),
    ADV_CLR_DIV(SignalAspect.getGreenYellow()),
    ADV_CLR_LIM(SignalAspect.getGreenYellow()),
    ADV_CLR_MED(SignalAspect.getGreenYellow()),
    ADV_CLR_SLW(SignalAspect.getGreenYellow()),
    ADV_CLR_STP(SignalAspect.getYellowA()),
    CLR(SignalAspect.getGreen()),
    CLR_DIV(SignalAspect.getGreenYellow()),
    CLR_LIM(SignalAspect.getGreenYellow()),
    CLR_MED(SignalAspect.getGreenYellow()),
    CLR_RES(SignalAspect.getRestricted()),
    CLR_SLW(SignalAspect.getGreenYellow()),
    CLR_STP(SignalAspect.getYellowA()),
    DIV(SignalAspect.getGreenYellow()),
    DIV_CLR(SignalAspect.getGreenYellow()),
    DIV_DIV(SignalAspect.getGreenYellow()),
    DIV_LIM(SignalAspect.getGreenYellow()),
    DIV_MED(SignalAspect.getGreenYellow()),
    DIV_STP(SignalAspect.getYellowA()),
    LIM_CLR(SignalAspect.getGreenYellow()),
    LIM_DIV(SignalAspect.getGreenYellow()),
    LIM_LIM(SignalAspect.getGreenYellow()),
    LIM_MED(SignalAspect.getGreenYellow()),
    LIM_RES(SignalAspect.getRestricted()),
    LIM_SLW(SignalAspect.getGreenYellow()),
    LIM_STP(SignalAspect.getYellowA()),
    MED_CLR(SignalAspect.getGreenYellow()),
    MED_DIV(SignalAspect.getGreenYellow()),
    MED_LIM(SignalAspect.getGreenYellow()),
    MED_MED(SignalAspect.getGreenYellow()),
    MED_RES(SignalAspect.getRestricted()),
    MED_SLW(SignalAspect.getGreenYellow()),
    MED_STP(SignalAspect.getYellowA()),
    RES(SignalAspect.getRestricted()),
    SLW_CLR(SignalAspect.getGreenYellow()),
    SLW_LIM(SignalAspect.getGreenYellow()),
    SLW_MED(SignalAspect.getGreenYellow()),
    SLW_SLW(SignalAspect.getGreenYellow()),
    SLW_STP(SignalAspect.getYellowA()),
    STP(SignalAspect.getStopAspect()),
    TL_SID(SignalAspect.getGreenYellow()),
    /**
     * This constant and the ones after it, up to ALL, all map to getInactive(), yet isActive still
     * returns true for them because it only checks for NONE.
     */
    OFF(SignalAspect.getInactive()),
    OFF_MED(SignalAspect.getInactive()),
    OFF_OFF(SignalAspect.getInactive()),
    OFF_TO(SignalAspect.getInactive()),
    TO_OFF(SignalAspect.getInactive()),
    TO__OFF(SignalAspect.getInactive()),
    _MED_OFF(SignalAspect.getInactive()),
    _OFF(SignalAspect.getInactive()),
    _OFF_MED(SignalAspect.getInactive()),
    _OFF_OFF(SignalAspect.getInactive()),
    _TO_OFF(SignalAspect.getInactive()),
    __OFF(SignalAspect.getInactive()),
    ALL(SignalAspect.getBlocked());

    /**
     * The lamp pattern is fixed per constant when the enum loads, and the enum holds no other
     * state.
     */
    private final SignalAspect kind;

    CanadianAspect(SignalAspect kind) {
        this.kind = kind;
    }

    /**
     * No aspect has an opposite of its own.
     */
    @Override
    public RouteSegment getOpposite() {
        // Every aspect gives NONE here, NONE included, so taking the opposite twice of CLR ends at
        // NONE rather than back at CLR.
        return NONE;
    }

    @Override
    public boolean isHidden() {
        return this == NONE;
    }

    @Override
    public boolean isActive() {
        return this != NONE;
    }

    @Override
    public SignalAspect getNode() {
        return kind;
    }

    @Override
    public SignalStandard getTrack() {
        // The standard belongs to the enum rather than to each constant, so it does not depend on
        // kind.
        return SignalStandard.CA;
    }
}
