/*
 * Plan element that ties a Locomotive4 and a delay to a BLOCK_ACTUAL_TRAIN action on the BLOCK
 * path; it adds no fields to ElementBase.
 */
package app.layout.model2;

public final class BlockActualElement extends ElementBase<Locomotive4> {

    public BlockActualElement(Locomotive4 train, int delay) {
        super(train, delay);
    }

    @Override
    public ActionType createState() {
        return ActionType.BLOCK_ACTUAL_TRAIN;
    }

    @Override
    public VehicleKind getPath() {
        return VehicleKind.BLOCK;
    }

}
