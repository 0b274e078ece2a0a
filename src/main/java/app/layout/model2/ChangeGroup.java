/*
 * Immutable triple of an owning track section, a side and a group state. sameAs compares owner and
 * side by reference and state with equals. equals and hashCode build on those same three fields.
 */
package app.layout.model2;

public class ChangeGroup<G extends TrackSection> {
    
    private final G owner;
    private final TrackSide side;
    private final GroupState state;
    
    public ChangeGroup(G owner, TrackSide side, GroupState a) {
        this.owner = owner;
        this.side = side;
        this.state = a;
    }
    
    /**
     * object2 must not be null, because its fields are read directly.
     */
    public final boolean sameAs(ChangeGroup<?> object2) {
        return owner == object2.owner
                && side == object2.side
                && state.equals(object2.state);
    }
    
    public final G getOwner() {
        return owner;
    }
    
    public final TrackSide getSide() {
        return side;
    }
    
    public final GroupState getState() {
        return state;
    }
    
    @Override
    public final boolean equals(Object obj) {
        // The exact-class check means an instance of a subclass equals only itself.
        return this == obj
                || (obj != null
                && ChangeGroup.class == obj.getClass()
                && sameAs((ChangeGroup<?>) obj));
    }

    @Override
    public final int hashCode() {
        int result = 31 + owner.hashCode();
        result = 31 * result + side.hashCode();
        return 31 * result + state.hashCode();
    }

    @Override
    public String toString() {
        return "Change group=" + owner.getName() + ", side=" + side + ", state=" + state;
    }
}
