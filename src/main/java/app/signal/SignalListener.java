/*
 * Combines a FeedbackRepository with an event listener over Signal3 items keyed by
 * FeedbackProperty. Implementations also receive callbacks through which signals report vehicle
 * parts, current values, timed aspects and responsiveness. Through further callbacks, signals are
 * bound to an address chain or let go from an accessory.
 */
package app.signal;

import app.event.listener.FeedbackListener;
import app.layout.model2.AddressChain;
import app.layout.model2.CurrentValue;
import app.layout.model2.EventListener;
import app.layout.model2.FeedbackProperty;
import app.layout.model2.Signal3;
import app.layout.model2.FeedbackRepository;
import app.layout.model2.TimedValue;
import app.layout.model2.VehicleState;
import app.station.Accessory;

/**
 * A {@link FeedbackRepository} that handles events of the {@link Signal3}s attached to it.
 */

public interface SignalListener
		extends FeedbackRepository, EventListener<Signal3,FeedbackProperty,FeedbackListener> {

	void onSignalPart(Signal3 signal, VehicleState trainPart);

	void onSignalState(Signal3 sender, CurrentValue evt);

	void setSignalFlag(Signal3 sender, boolean responsive);

	void attachSignal(AddressChain brake, Signal3 signal);

	void detachSignal(Accessory owner, Signal3 signal);

	boolean isActive();

	void onSignalAspect(Signal3 sender, TimedValue aspect);

}
