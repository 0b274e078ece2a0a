/*
 * Models a turnout whose settings live in the inherited property store, while its current position
 * is held separately in an atomic reference. The constructor seeds options, category, empty lanes
 * and a transition time of 2. Every position change goes through accepts. accepts swaps the state,
 * and only if the value really differed does it run the positionChanged hook and then notify
 * listeners. setPosition applies a state directly when no controller is attached. Otherwise it
 * hands the request to the controller set through attach, which, as IntersectionManager does
 * through updateStatus, calls accepts in turn.
 */
package app.signal;

import app.collect.immutable.BitEnumSet;
import app.event.listener.TurnoutListener;
import app.layout.model2.IntersectionLanes;
import app.layout.model2.IntersectionOption;
import app.layout.model2.IntersectionState;
import app.layout.model2.ItemCategory;
import app.layout.model2.ValueEnum;
import app.layout.model2.SwitchFactory;
import app.layout.model2.Turnout;
import app.layout.model2.VehicleKind;
import app.layout.model2.VehicleProperty;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Base implementation of a {@link Turnout} that stores its property values and its current state.
 */
public abstract class BaseIntersection extends AbstractTrackItem<Turnout, VehicleProperty, TurnoutListener, SignalListener2> implements Turnout {
	
	/**
	 * Starts as UNKNOWN. Because getAndSet reads and replaces in one atomic step, two callers
	 * racing with the same new state see exactly one reported change.
	 */
	private final AtomicReference<IntersectionState> state = new AtomicReference<>(IntersectionState.UNKNOWN);
	
	/**
	 * Creates a new intersection.
	 * @param name the name
	 * @param desc the description
	 * @param position the intersection type
	 */
	public BaseIntersection(String name, String desc, ItemCategory position) {
		// Defaults are written with storeValue and storeFloat here, while the public setters below
		// go through putValue and putFloat.
		super(name, desc, VehicleProperty.ALL);
		storeValue(VehicleProperty.OPTIONS, Turnout.ENTRY_TYPE);
		storeValue(VehicleProperty.TYPE, position);
		storeValue(VehicleProperty.LANES, IntersectionLanes.EMPTY);
		storeFloat(VehicleProperty.TRANSITION_TIME, 2f);
	}
	
	/**
	 * Hands a listener this turnout through its visit method; notifyListeners applies this to each
	 * dispatched listener.
	 */
	private void registerWith(TurnoutListener listener) {
		listener.visit(this);
	}

	/**
	 * Called when the state has changed, before the listeners are notified.
	 *
	 * @param value the new state
	 */
	protected void positionChanged(IntersectionState value) {
	}

	protected final void notifyListeners() {
		dispatchListenerEvent(n -> registerWith(n));
	}
	
	@Override
	public final IntersectionLanes getState() {
		return getValue2(VehicleProperty.LANES, IntersectionLanes.class);
	}

	@Override
	public boolean hasFlag(ValueEnum state) {
		return TrainChecks.canAccess(this, state);
	}
	
	@Override
	public boolean accepts(IntersectionState signal) {
		// Reports a change only when the previous state differs. For example, UNKNOWN to a new
		// state returns true, fires the hook and notifies listeners; repeating the same state
		// returns false and does neither.
		boolean changed = this.state.getAndSet(signal) != signal;
		if (changed) {
			positionChanged(signal);
			notifyListeners();
		}
		return changed;
	}

	@Override
	public final float getTransitionTime() {
		return getFloat(VehicleProperty.TRANSITION_TIME);
	}
	
	@Override
	public final ItemCategory getConfig() {
		return getValue2(VehicleProperty.TYPE, ItemCategory.class);
	}
	
	@Override
	public final IntersectionState getPosition() {
		return state.get();
	}

	@Override
	public void attach(SignalListener2 sink) {
		super.setController(sink);
	}
	
	@Override
	public final void setTransitionTime(float value) {
		putFloat(VehicleProperty.TRANSITION_TIME, value);
	}
	
	@Override
	public final void setState(IntersectionLanes type) {
		putValue(VehicleProperty.LANES, type);
	}
	
	@Override
	public final void setPosition(IntersectionState state) {
		// With no controller the state is applied locally at once. With a controller, a request
		// equal to the current position is dropped and never reaches it.
		SwitchFactory controller = getController();
		if (controller == null) {
			accepts(state);
		} else if (getPosition() != state) {
			controller.setOption(this, state);
		}
	}

	@Override
	public String toString() {
		String name = getName();
		String desc = getDescription();
		// Capacity is name plus description plus 10 spare characters for the " / " separator. For
		// example, "W1" and "north" give "W1 / north", and an empty description gives just "W1".
		StringBuilder result = new StringBuilder(name.length() + 10 + desc.length());
		result.append(name);
		if (desc.length() > 0) {
			result.append(" / ");
			result.append(desc);
		}
		return result.toString();
	}

    @Override
    public final BitEnumSet<IntersectionOption> getItems() {
        return getValue2(VehicleProperty.OPTIONS, BitEnumSet.class);
    }
    
    @Override
    public final VehicleKind getKind() {
        return VehicleKind.INTERSECTION;
    }

    @Override
    public final void setOptions(BitEnumSet<IntersectionOption> value) {
        putValue(VehicleProperty.OPTIONS, value);
    }
}
