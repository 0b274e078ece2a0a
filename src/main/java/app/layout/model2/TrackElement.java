/*
 * Base for plan entries that cover both track sides and carry a Permission anchor. Hashing and the
 * protected matches check both add the anchor to the inherited entry comparison.
 */
package app.layout.model2;

public abstract class TrackElement<R extends ModeHolder, G extends TrackSection> extends PlanEntry<R, G> {

    public abstract VehicleKind getCategory();

    private final Permission anchor;

    public TrackElement(R pRoot, G pTrack, Permission pTarget, int pDelay) {
        super(pRoot, pTrack, TrackSide.BOTH, pDelay);
        this.anchor = pTarget;
    }

    @Override
    public final int hashCode() {
        return super.hashCode() * 31 + anchor.hashCode();
    }

    protected final boolean matches(TrackElement<?, ?> other) {
        return isSameEntry(other) && anchor.equals(other.anchor);
    }

    public Permission getAnchor() {
        return anchor;
    }

}
