package app.layout.model2;

/**
 * A lane in access rules, on one side or both.
 */
public final class ReferenceItem extends PermissionGroup<RailDevice, ReferenceItem> {

    /**
     * A null lane yields null instead of an entry.
     */
    public static ReferenceItem create(RailDevice lane, TrackSide side) {
        return lane != null ? new ReferenceItem(lane, side) : null;
    }

    public static ReferenceItem of(RailDevice lane) {
        return create(lane, TrackSide.BOTH);
    }

    private ReferenceItem(RailDevice lane, TrackSide side) {
        super(lane, side);
    }
}
