package app.layout.model2;

/**
 * Single level crossing event
 */
public final class IntersectionEvent extends ObjectRef<Turnout> {
    private final IntersectionState state;

    /**
     * Create object pair
     *
     * @param element  intersection element
     * @param state    crossing state
     * @param targetId target identifier
     */
    public IntersectionEvent(Turnout element, IntersectionState state, int targetId) {
        super(element, targetId);
        this.state = state;
    }

    @Override
    public final ActionType createState() {
        return ActionType.INTERSECTION_STATE;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o)
            return true;
        if ((o == null) || (IntersectionEvent.class != o.getClass()))
            return false;

        IntersectionEvent e = (IntersectionEvent) o;
        return sameIntersection(e);
    }

    @Override
    public final int hashCode() {
        return super.hashCode() * 31 + state.hashCode();
    }

    /**
     * Compare state
     *
     * @param e state
     * @return {@code true} for same state
     */
    public final boolean sameIntersection(IntersectionEvent e) {
        return isSameRef(e) && state.equals(e.state);
    }

    /**
     * Get crossing state to initiate
     *
     * @return crossing state
     */
    public final IntersectionState getState() {
        return state;
    }

    /**
     * The target is an intersection.
     */
    @Override
    public VehicleKind getPath() {
        return VehicleKind.INTERSECTION;
    }
}
