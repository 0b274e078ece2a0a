/*
 * Contract for a train type: a property store keyed by TrainProperty with item events, an item
 * source of train options and a lockable item. It exposes priority, speed limit, reservation
 * counts and permissions.
 */
package app.layout.model2;

import app.event.listener.ItemEvent;
import app.collect.immutable.ClearableHolder;
import app.collect.immutable.BitEnumSet;
import app.signal.ItemSource;
import app.signal.LayoutListener;

public interface TrainType extends PropertyStore<TrainType, TrainProperty, ItemEvent>, ItemSource<TrainOption>, Lockable {
    /**
     * Shared set holding only PLATFORM_ALIGN.
     */
    BitEnumSet<TrainOption> PLATFORM_ALIGN_SET = BitEnumSet.of(TrainOption.PLATFORM_ALIGN);

    /**
     * Returns the same Priority type that setPriority takes.
     */
    Priority getStyle();

    void setSpeedLimit(SpeedLimit priority);

    int getReservationCount();

    int getReservedStartCount();

    void setOptions(LayoutListener set);

    @Override
    ClearableHolder<TrainType> getElements();

    ActionSet getPermissions();

    SpeedLimit getSpeedLimit();

    void setReservationCount(int i);

    void setPermissions(ActionSet actionSet);

    void setPriority(Priority priority);

    void setReservedStartCount(int i);
}
