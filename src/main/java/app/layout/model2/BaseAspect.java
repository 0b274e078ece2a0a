package app.layout.model2;

/**
 * The aspects of a general signal, without a national standard. Each aspect shows the lamps of its SignalAspect; NONE shows none and ALL shows every
 * lamp.
 */
public enum BaseAspect implements RouteSegment {
    NONE(SignalAspect.getUndefined()),
    SIGHT(SignalAspect.getSight()),
    EXPECT_GO(SignalAspect.getGreen()),
    EXPECT_RESTRICTED(SignalAspect.getRestricted()),
    EXPECT_STOP(SignalAspect.getYellowA()),
    GO(SignalAspect.getGreen()),
    PRE_EXPECT_RESTRICTED(SignalAspect.getRestricted()),
    PRE_EXPECT_STOP(SignalAspect.getYellowA()),
    RESTRICTED(SignalAspect.getRestricted()),
    RESTRICTED_EXPECT_RESTRICTED(SignalAspect.getRestricted()),
    RESTRICTED_EXPECT_STOP(SignalAspect.getRestricted()),
    RESTRICTED_PRE(SignalAspect.getRestricted()),
    RESTRICTED_PRE_EXPECT_RESTRICTED(SignalAspect.getRestricted()),
    RESTRICTED_PRE_EXPECT_STOP(SignalAspect.getRestricted()),
    SHUNT(SignalAspect.getGreenYellow()),
    STOP(SignalAspect.getStopAspect()),
    ALL(SignalAspect.getBlocked());

    private final SignalAspect kind;

    BaseAspect(SignalAspect kind) {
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
        return this != NONE;
    }

    @Override
    public SignalAspect getNode() {
        return kind;
    }

    @Override
    public SignalStandard getTrack() {
        return SignalStandard.GENERAL;
    }
}
