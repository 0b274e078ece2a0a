package app.layout.model2;

/**
 * The aspects of French signals. Each aspect shows the lamps of its SignalAspect; NONE shows none and ALL shows every
 * lamp.
 */
public enum FrenchAspect implements RouteSegment {
    NONE(SignalAspect.getUndefined()),
    A(SignalAspect.getYellowA()),
    C(SignalAspect.getStopAspect()),
    CV(SignalAspect.getStopAspect()),
    D(SignalAspect.getStopAspect()),
    J(SignalAspect.getYellowA()),
    R(SignalAspect.getRestricted()),
    RA(SignalAspect.getRestricted()),
    RC(SignalAspect.getRestricted()),
    RCA(SignalAspect.getRestricted()),
    RR(SignalAspect.getRestricted()),
    RRA(SignalAspect.getRestricted()),
    RRC(SignalAspect.getRestricted()),
    RRCA(SignalAspect.getRestricted()),
    S(SignalAspect.getStopAspect()),
    VL(SignalAspect.getGreen()),
    AC(SignalAspect.getYellowA()),
    ALL(SignalAspect.getBlocked());

    private final SignalAspect kind;

    FrenchAspect(SignalAspect kind) {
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
        return SignalStandard.SNCF;
    }
}
