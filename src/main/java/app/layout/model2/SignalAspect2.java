package app.layout.model2;

/**
 * The aspects of British signals. Each aspect shows the lamps of its SignalAspect; NONE shows none and ALL shows every
 * lamp.
 */
public enum SignalAspect2 implements RouteSegment {
    NONE(SignalAspect.getUndefined()),
    ADV_DIVERG(SignalAspect.getGreenYellow()),
    CAUTION(SignalAspect.getYellowA()),
    CLEAR(SignalAspect.getGreen()),
    DANGER(SignalAspect.getStopAspect()),
    DIVERG(SignalAspect.getGreenYellow()),
    DIVERG_CAUTION(SignalAspect.getYellowA()),
    DIVERG_PRE_CAUTION(SignalAspect.getYellowA()),
    DIVERG_PRE_DIVERG(SignalAspect.getGreenYellow()),
    PRE_CAUTION(SignalAspect.getYellowA()),
    PRE_DIVERG(SignalAspect.getGreenYellow()),
    _DIVERG(SignalAspect.getGreenYellow()),
    ALL(SignalAspect.getBlocked());

    private final SignalAspect kind;

    SignalAspect2(SignalAspect kind) {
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
        return SignalStandard.UK;
    }
}
