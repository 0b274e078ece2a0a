/*
 * Binds each German signal aspect to the SignalAspect lamp group it lights and answers the
 * RouteSegment queries from that binding. Visibility and activity depend only on whether the
 * constant is NONE, and every constant reports the DB_HV standard.
 */
package app.layout.model2;

/**
 * The aspects of German signals (H/V, Ks, Hl systems and their additional indicators). Each aspect shows the lamps of its SignalAspect; NONE shows none and ALL shows every
 * lamp.
 */
public enum GermanAspect implements RouteSegment {
    /**
     * NONE maps to the undefined lamp group and is also what getOpposite returns, so it serves as
     * the "no aspect" value.
     */
    NONE(SignalAspect.getUndefined()),
    HL1(SignalAspect.getYellowA()),
    HL10(SignalAspect.getYellowA()),
    HL11(SignalAspect.getGreenYellow()),
    HL12A(SignalAspect.getGreenYellow()),
    HL12B(SignalAspect.getGreenYellow()),
    HL13(SignalAspect.getStopAspect()),
    HL13E(SignalAspect.getStopAspect()),
    HL13_RA12(SignalAspect.getRestricted()),
    HL13_ZS1(SignalAspect.getRestricted()),
    HL2(SignalAspect.getGreenYellow()),
    HL3A(SignalAspect.getGreenYellow()),
    HL3B(SignalAspect.getGreenYellow()),
    HL4(SignalAspect.getYellowA()),
    HL5(SignalAspect.getGreenYellow()),
    HL6A(SignalAspect.getGreenYellow()),
    HL6B(SignalAspect.getGreenYellow()),
    HL7(SignalAspect.getYellowA()),
    HL8(SignalAspect.getGreenYellow()),
    HL9A(SignalAspect.getGreenYellow()),
    HL9B(SignalAspect.getGreenYellow()),
    /**
     * Several constants share one group, so getNode cannot tell them apart: HP0, HP00 and KE all
     * give the stop aspect.
     */
    HP0(SignalAspect.getStopAspect()),
    HP00(SignalAspect.getStopAspect()),
    /**
     * A stop base with an added indicator (HP0_SH1, HP0_ZS1, HP0_ZS7) maps to the restricted
     * group, not to stop.
     */
    HP0_SH1(SignalAspect.getRestricted()),
    HP0_ZS1(SignalAspect.getRestricted()),
    HP0_ZS7(SignalAspect.getRestricted()),
    HP1(SignalAspect.getGreen()),
    HP2(SignalAspect.getGreenYellow()),
    KE(SignalAspect.getStopAspect()),
    KS1(SignalAspect.getGreen()),
    KS1_ZS3(SignalAspect.getGreenYellow()),
    KS1_ZS3V(SignalAspect.getGreenYellow()),
    KS1_ZS3_ZS3V(SignalAspect.getGreenYellow()),
    KS2(SignalAspect.getYellowA()),
    KS2_ZS3(SignalAspect.getGreenYellow()),
    SH0(SignalAspect.getRestricted()),
    SH1(SignalAspect.getRestricted()),
    VR0(SignalAspect.getYellowA()),
    VR1(SignalAspect.getGreen()),
    VR2(SignalAspect.getGreenYellow()),
    HL_100(SignalAspect.getRestricted()),
    HL_40(SignalAspect.getRestricted()),
    HL_60(SignalAspect.getRestricted()),
    ZS3(SignalAspect.getRestricted()),
    ZS3V(SignalAspect.getRestricted()),
    ZS3_ZS3V(SignalAspect.getRestricted()),
    /**
     * ALL maps to the blocked group and still counts as active, because isActive excludes only
     * NONE.
     */
    ALL(SignalAspect.getBlocked());

    /**
     * Set once per constant and returned unchanged by getNode; HP1, KS1 and VR1 all hold the green
     * group.
     */
    private final SignalAspect kind;

    GermanAspect(SignalAspect kind) {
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
        // isHidden and isActive are exact complements: HP1 gives false and true, NONE gives true
        // and false.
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
        // The Ks and Hl aspects also report DB_HV.
        return SignalStandard.DB_HV;
    }
}
