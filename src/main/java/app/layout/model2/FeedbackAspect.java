package app.layout.model2;

/**
 * The aspects of Swiss signals (system L and N). Each aspect shows the lamps of its SignalAspect; NONE shows none and ALL shows every
 * lamp.
 */
public enum FeedbackAspect implements RouteSegment {
    NONE(SignalAspect.getUndefined()),
    FB(SignalAspect.getGreen()),
    FB1(SignalAspect.getGreen()),
    FB1A(SignalAspect.getGreenYellow()),
    FB2(SignalAspect.getGreenYellow()),
    FB2A(SignalAspect.getGreenYellow()),
    FB3(SignalAspect.getGreenYellow()),
    FB3A(SignalAspect.getGreenYellow()),
    FB5(SignalAspect.getGreenYellow()),
    FB5A(SignalAspect.getGreenYellow()),
    FB6(SignalAspect.getRestricted()),
    FBX(SignalAspect.getGreenYellow()),
    FBXA(SignalAspect.getGreenYellow()),
    FV(SignalAspect.getGreen()),
    GB(SignalAspect.getStopAspect()),
    HALT(SignalAspect.getStopAspect()),
    HS(SignalAspect.getStopAspect()),
    VORWARN(SignalAspect.getYellowA()),
    WARN(SignalAspect.getYellowA()),
    FB6_(SignalAspect.getRestricted()),
    ALL(SignalAspect.getBlocked());

    private final SignalAspect kind;

    FeedbackAspect(SignalAspect kind) {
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
        return SignalStandard.SBB_L;
    }
}
