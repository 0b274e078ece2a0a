/*
 * Adds a GroupState to a bindable item. hashCode mixes it into the parent hash, and isSameKind
 * requires sameAs plus the identical GroupState instance.
 */
package app.layout.model2;

public abstract class TrackPiece<T extends SortableObject, G extends TrackSection> extends BindableItem<T, G> {

    private final GroupState kind2;

    public TrackPiece(T ID, G section, TrackSide side, GroupState kind2) {
        super(ID, section, side);
        this.kind2 = kind2;
    }
    @Override public int hashCode() {
        return super.hashCode() * 31 + kind2.hashCode();
    }
    protected final boolean isSameKind(TrackPiece<?, ?> other) {
        return sameAs(other) && kind2 == other.kind2;
    }
    public final GroupState getKind3() {
        return kind2;
    }
}
