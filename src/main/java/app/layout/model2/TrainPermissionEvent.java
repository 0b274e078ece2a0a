package app.layout.model2;

/**
 * Train permission element
 */
public final class TrainPermissionEvent extends PanelElement<RollingStock> {
    /**
     * Create instruction
     *
     * @param element  train item
     * @param movement train movement
     * @param kind     train permission
     * @param id       instruction id
     */
    public TrainPermissionEvent(RollingStock element, Locomotive4 movement, Permission kind, int id) {
        super(element, movement, kind, id);
    }

    @Override
    public final ActionType createState() {
        return ActionType.TRAIN_PERMISSION;
    }

    /**
     * Fixed to TRAIN whatever element is passed in.
     */
    @Override
    public final VehicleKind getPath() {
        return VehicleKind.TRAIN;
    }
}
