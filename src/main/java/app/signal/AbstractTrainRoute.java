/*
 * Stores all state of a car route as properties keyed by ActionProperty. The constructor seeds
 * four keys: OPTIONS, ACTIVE, REPEAT_COUNT set to 1, and ITEMS set to CarRoute3.EMPTY. Each getter
 * reads one key back as a typed value, and each setter writes it with put.
 */
package app.signal;

import app.event.listener.PropertyListener;
import app.collect.immutable.BitEnumSet;
import app.layout.model2.ActionProperty;
import app.layout.model2.CarRoute3;
import app.layout.model2.Locomotive2;
import app.layout.model2.RouteStatus;
import app.layout.model2.ValueEnum;
import app.layout.model2.VehicleKind;

/**
 * Abstract base class for car routes.
 */
public abstract class AbstractTrainRoute extends AbstractTrackItem<Locomotive2, ActionProperty, PropertyListener<Locomotive2, ActionProperty>, ShiftTableView> implements Locomotive2 {

    /**
     * Constructor for the concrete subclass
     *
     * @param name the key or name of the item.
     * @param summary the summary
     * @param active the active state
     */
    protected AbstractTrainRoute(String name, String summary, boolean active) {
        super(name, summary, ActionProperty.KEY_SET);
        // OPTIONS starts as Locomotive2.TYPE; getItems reads it back as a BitEnumSet.
        storeValue(ActionProperty.OPTIONS, Locomotive2.TYPE);
        storeBoolean(ActionProperty.ACTIVE, active);
        storeInt(ActionProperty.REPEAT_COUNT, 1);
        storeValue(ActionProperty.ITEMS, CarRoute3.EMPTY);
    }

    @Override
    public final BitEnumSet<RouteStatus> getItems() {
        return getValue2(ActionProperty.OPTIONS, BitEnumSet.class);
    }

    @Override
    public final VehicleKind getKind() {
        return VehicleKind.CAR_ROUTE;
    }

    @Override
    public final void setAddress(int index) {
        // The address is stored under REPEAT_COUNT, so setAddress and getAddress share the value
        // that starts at 1.
        putInt(ActionProperty.REPEAT_COUNT, index);
    }

    @Override
    public final CarRoute3 getFunctions() {
        return getValue2(ActionProperty.ITEMS, CarRoute3.class);
    }

    @Override
    public boolean hasFlag(ValueEnum options) {
        // Access checks are left to TrainChecks.canAccess, which gets this route.
        return TrainChecks.canAccess(this, options);
    }

    @Override
    public final int getAddress() {
        return getInt(ActionProperty.REPEAT_COUNT);
    }

    @Override
    public final boolean isLocked() {
        // The locked state is stored under ACTIVE, the same key the constructor's active flag
        // fills.
        return getBoolean(ActionProperty.ACTIVE);
    }

    @Override
    public final void setLocked(boolean active) {
        putBoolean(ActionProperty.ACTIVE, active);
    }

    @Override
    public void setSpeedTable(ShiftTableView columnSet) {
        // Sets the controller; CarRouteCollection calls this with itself when it takes a route.
        super.setController(columnSet);
    }

    @Override
    public final void setOptions(BitEnumSet<RouteStatus> items) {
        putValue(ActionProperty.OPTIONS, items);
    }

    @Override
    public final void setFunctions(CarRoute3 columnKeys) {
        putValue(ActionProperty.ITEMS, columnKeys);
    }
}
