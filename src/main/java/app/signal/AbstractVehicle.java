package app.signal;

import app.collect.immutable.BitEnumSet;
import app.layout.model2.Combiner;
import app.layout.model2.ControlType;
import app.layout.model2.FeedbackSet2;
import app.layout.model2.Handler;
import app.layout.model2.IntersectionListener;
import app.layout.model2.LaneDirection;
import app.layout.model2.LaneSideInfo;
import app.layout.model2.LaneType;
import app.layout.model2.LaneType2;
import app.layout.model2.PropertyKey3;
import app.layout.model2.RailDevice;
import app.layout.model2.RouteUtils3;
import app.layout.model2.SignalAspect;
import app.layout.model2.TrackSide;
import app.layout.model2.TrackSignalSet;
import app.layout.model2.ValueEnum;
import app.layout.model2.VehicleKind;
import app.layout.model2.WaitingChance;
import app.station.Accessory;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Position and mode are guarded by this object's monitor. The front and rear aspects live in
 * atomic references and are swapped without that lock. Listener events are queued only after the
 * lock is released.
 */
public abstract class AbstractVehicle extends BasePanelDevice<RailDevice, PropertyKey3, IntersectionListener, TrainListener2> implements RailDevice
{
	private CarList position = CarList.emptyNext;
	private TrackSignalSet mode = TrackSignalSet.EMPTY;

	private final AtomicReference<SignalAspect> frontState;
	private final AtomicReference<SignalAspect> rearState;

	/**
	 * Constructor storing the default properties.
	 */

	public AbstractVehicle(String prefix, String tag) 
	{
		super(prefix, tag, PropertyKey3.SUMMARY_KEYS);

		// Every stored property gets a default here, so the getters find a value before any setter
		// runs.
		this.storeValue(PropertyKey3.OPTIONS, RailDevice.LANE_TYPES);
		this.storeBoolean(PropertyKey3.ACTIVE, true);
		this.storeValue(PropertyKey3.TYPE, LaneType.NONE);
		this.storeFloat(PropertyKey3.LENGTH, 0.0f);
		this.storeValue(PropertyKey3.DIRECTION, LaneDirection.SINGLE);
		this.storeValue(PropertyKey3.WAIT, WaitingChance.NONE);
		this.storeInt(PropertyKey3.WEIGHT, 1);
		this.storeValue(PropertyKey3.FEEDBACKS, FeedbackSet2.EMPTY);
		this.storeValue(PropertyKey3.PREV_SIDE_INFO, LaneSideInfo.DEFAULT);
		this.storeValue(PropertyKey3.NEXT_SIDE_INFO, LaneSideInfo.DEFAULT);

		// Both sides start at the sight aspect.
		this.frontState = new AtomicReference<SignalAspect>(SignalAspect.getSight());
		this.rearState = new AtomicReference<SignalAspect>(SignalAspect.getSight());
	}

	@Override
	protected void onValueChanged(PropertyKey3 key, Object oldValue) 
	{
		// On an interface change the controller is told first, then the base class handles the
		// key.
		if (key == PropertyKey3.INTERFACE) 
		{
			final TrainListener2 controller = this.getController();

			if (controller != null) 
			{
				controller.onRouteItemChanged((Accessory) oldValue, this);
			}
		}
		super.onValueChanged2(key, oldValue);
	}

	/**
	 * Notifies the change of a mode
	 */

	private void notifyMode(TrackSignalSet mode, IntersectionListener l) {
		l.onChange(this, mode);
	}

	/**
	 * Notifies a position change
	 */

	private void notifyPosition(CarList pos, IntersectionListener l) {
		l.onAction(this, pos);
	}

	/**
	 * Notifies the new event
	 */

	private void notifyEvent(TrackSide side, IntersectionListener l) {
		l.onSide(this, side);
	}

	/**
	 * {@inheritDoc}.<br>
	 * The category is {@link ControlType#VEHICLES}.
	 *
	 * @return                  The category identifier
	 */

	@Override
	public final ControlType getCategory() {
		return ControlType.VEHICLES;
	}

	@Override
	public final boolean isSelectable() {
		return false;
	}

	@Override
	public final VehicleKind getKind() {
		return VehicleKind.LANE;
	}

	/**
	 * Notifies the listeners on a mode change.
	 *
	 * @param state             The old mode
	 */

	protected final void fireModeChanged(TrackSignalSet state) {
		this.queueListenerEvent(i -> notifyMode(state, i));
	}

	/**
	 * Notifies the listeners on a position change.
	 *
	 * @param pos             The old position
	 */

	protected final void firePositionChanged(CarList pos) {
		this.queueListenerEvent(i -> notifyPosition(pos, i));
	}

	/**
	 * Notifies the listeners on an event for a side.
	 *
	 * @param pos             The side of the event
	 */

	protected final void fireEvent(TrackSide pos) {
		this.queueListenerEvent(i -> notifyEvent(pos, i));
	}

	/**
	 * Callback on position change.
	 * <p>
	 * Subclasses can override this event to add operations
	 * after a position change.
	 *
	 * @param oldPos            The old position
	 * @param newPos            The new position
	 */

	protected void onPositionChanged(CarList oldPos, CarList newPos) {
		// Do nothing
	}

	/**
	 * {@inheritDoc}.<br>
	 * If the new mode is different from the current
	 * one, the listeners are notified on the mode change.
	 *
	 * @param mode              The new mode
	 * @return                  {@code true} if the mode has changed
	 */

	@Override
	public final boolean applyMode(TrackSignalSet mode) {
		TrackSignalSet oldMode = null;
		boolean changed = false;

		// The compare and store happen under the lock. Notification happens outside it, so
		// listeners never run while the monitor is held.
		synchronized (this) 
		{
			if (!(oldMode = this.mode).equals(mode))
			{
				this.storeMode(mode);

				changed = true;
			}
		}
		if (changed) {
			// Listeners receive the previous mode, not the new one.
			this.fireModeChanged(oldMode);
		}
		return changed;
	}

	/**
	 * Stores the dynamic speed.
	 *
	 * @param scale             The new value
	 */

	@Override
	public final void setScale(float scale) {
		this.putFloat(PropertyKey3.DYNAMIC_SPEED, scale);
	}

	/**
	 * {@inheritDoc}.<br>
	 * Without a controller the action is applied directly,
	 * otherwise it is forwarded to the controller.
	 *
	 * @param action            The action producing the position
	 * @return                  The result of the update or of the controller
	 */

	@Override
	public final boolean applyAction(Handler action) 
	{
		final TrainListener2 controller = this.getController();

		// With a controller, the controller decides and the position is not updated here.
		if (controller == null) {
			return this.updatePosition(action);
		}
		return controller.canAcceptRoute(this, action);
	}

	/**
	 * {@inheritDoc}.
	 * Without a controller the action is applied directly,
	 * otherwise it is forwarded to the controller.
	 *
	 * @param action            The action set
	 * @return                  The result of the update or of the controller
	 */

	@Override
	public final boolean applyModifier(Combiner<RailDevice, TrackSignalSet> action) 
	{
		final TrainListener2 controller = this.getController();

		if (controller == null) {
			return this.updateMode(action);
		}
		return controller.canChangeRoute(this, action);
	}  

	@Override
	public final int getWeight() {
		return this.getInt(PropertyKey3.WEIGHT);
	}

	@Override
	public final void setWeight(int weight) {
		this.putInt(PropertyKey3.WEIGHT, weight);
	}

	@Override
	public final WaitingChance getLayout() {
		return this.getValue2(PropertyKey3.WAIT, WaitingChance.class);
	}

	@Override
	public final void setWait(WaitingChance layout) {
		this.putValue(PropertyKey3.WAIT, layout);
	}

	@Override
	public final int getCount() {
		return this.getInt(PropertyKey3.MAX_COUNT);
	}

	@Override
	public final void setMaxCount(int channel) {
		this.putInt(PropertyKey3.MAX_COUNT, channel);
	}

	@Override
	public final float getLength() {
		return this.getFloat(PropertyKey3.LENGTH);
	}

	@Override
	public final void setLength(float type) {
		this.putFloat(PropertyKey3.LENGTH, type);
	}

	@Override
	public final LaneType getState() {
		return this.getValue2(PropertyKey3.TYPE, LaneType.class);
	}

	@Override
	public final void setType(LaneType type)  {
		this.putValue(PropertyKey3.TYPE, type);
	}

	@Override
	public final FeedbackSet2 getOwner3() {
		return this.getValue2(PropertyKey3.FEEDBACKS, FeedbackSet2.class);
	}

	@Override
	public final void setFeedbacks(FeedbackSet2 feedbacks) {
		this.putValue(PropertyKey3.FEEDBACKS, feedbacks);
	}

	@Override
	public final TrackSide getFilter() {
		return this.getPosition2().getDirection();
	}

	@Override
	public boolean hasFlag(ValueEnum slope) {
		return TrainChecks.canAccess(this, slope);
	}

	@Override
	public final BitEnumSet<LaneType2> getItems() {
		return this.getValue2(PropertyKey3.OPTIONS, BitEnumSet.class);
	}

	@Override
	public final void setOptions(BitEnumSet<LaneType2> options) {
		this.putValue(PropertyKey3.OPTIONS, options);
	}

	@Override
	public final boolean isLocked() {
		return this.getBoolean(PropertyKey3.ACTIVE);
	}

	@Override
	public final void setLocked(boolean active) {
		this.putBoolean(PropertyKey3.ACTIVE, active);
	}

	@Override
	public final LaneDirection getPosition() {
		return this.getValue2(PropertyKey3.DIRECTION, LaneDirection.class);
	}

	@Override
	public final void setPosition(LaneDirection direction) {
		this.putValue(PropertyKey3.DIRECTION, direction);
	}

	@Override
	public final float getSpeed() {
		return this.getFloat(PropertyKey3.DYNAMIC_SPEED);
	}

	@Override
	public final LaneSideInfo getLinks() {
		return this.getValue2(PropertyKey3.PREV_SIDE_INFO, LaneSideInfo.class);
	}

	@Override
	public final void setPrevSideInfo(LaneSideInfo state) {
		this.putValue(PropertyKey3.PREV_SIDE_INFO, state);
	}

	@Override
	public final LaneSideInfo getSignalState() {
		return this.getValue2(PropertyKey3.NEXT_SIDE_INFO, LaneSideInfo.class);
	}

	@Override
	public final void setDirection(LaneSideInfo state) {
		this.putValue(PropertyKey3.NEXT_SIDE_INFO, state);
	}

	/**
	 * Sets internally the new mode.
	 *
	 * @param mode            The new mode
	 */

	protected final synchronized void storeMode(TrackSignalSet mode) {
		this.mode = mode;
	}

	/**
	 * Sets the new position and notifies the listeners
	 * if it has changed.
	 *
	 * @param newPos            The new position
	 * @return                  {@code true} if the position has changed
	 */

	@Override
	public final boolean setPosition(CarList newPos) 
	{
		CarList oldPos = null;
		boolean changed = false;

		synchronized (this) 
		{
			// Equality decides a change. An equal position is not stored and fires nothing.
			if ((changed = !(oldPos = this.position).equals(newPos))) {
				this.position = newPos;
			}
		}
		if (changed) 
		{
			// The subclass hook runs before listeners are queued.
			this.onPositionChanged(oldPos, newPos);
			this.firePositionChanged(oldPos);
		}
		return changed;
	}

	/**
	 * {@inheritDoc}.
	 * <p>
	 * Applies the action to the current position. If the position
	 * has changed, the action and the listeners are notified.
	 *
	 * @param action            The action set
	 * @return                  {@code true} if the position was changed
	 */

	@Override
	public final boolean updatePosition(Handler action) 
	{
		CarList oldPos = null;
		CarList newPos = null;

		boolean changed = false;

		synchronized (this) 
		{
			// action.apply runs while the monitor is held, so it sees a stable position. It must
			// not wait on another thread that needs this monitor.
			changed = !(newPos = action.apply(this, oldPos = this.position)).equals(oldPos);

			if (changed) {
				this.position = newPos;
			}
		}
		if (changed) 
		{
			// Order after a change: the action first, then the subclass hook, then the listeners,
			// all outside the lock.
			action.onEvent(this);

			this.onPositionChanged(oldPos, newPos);
			this.firePositionChanged(oldPos);
		}
		return changed;
	}

	/**
	 * {@inheritDoc}.
	 * <p>
	 * Without a controller the position is set through {@link #setPosition(CarList)}.
	 * Otherwise a position different from the current one is forwarded to the controller.
	 *
	 * @param next            The new position
	 */

	@Override
	public final void requestPosition(CarList next) 
	{
		final TrainListener2 controller = this.getController();

		if (controller == null) {
			this.setPosition(next);
		}
		else if (!this.getPosition2().equals(next)) {
			controller.onRoutesChanged(this, next);
		}
	}

	/**
	 * {@inheritDoc}.
	 * <p>
	 * If the new mode is different from the current one, the listeners
	 * are notified after the change takes place.<br>
	 *
	 * @param action            The action for the mode modification
	 * @return                  {@code true} if the mode was changed
	 */

	@Override
	public final boolean updateMode(Combiner<RailDevice, TrackSignalSet> action) 
	{
		TrackSignalSet oldSet = null;
		TrackSignalSet newSet = null;

		boolean changed = false;

		synchronized (this) 
		{
			// combine runs under the monitor, with the same constraint as apply in updatePosition.
			changed = !(newSet = action.apply(this, oldSet = this.mode)).equals(oldSet);

			if (changed) 
			{
				this.storeMode(newSet);
			}
		}
		if (changed) {
			this.fireModeChanged(oldSet);
		}
		return changed;
	}

	/**
	 * Stores the rear state.
	 *
	 * @param mode             The new state
	 * @return                  The previous state
	 */

	protected final SignalAspect swapRear(SignalAspect mode) {
		return this.rearState.getAndSet(mode);
	}

	/**
	 * Stores the front state.
	 *
	 * @param mode             The new state
	 * @return                  The previous state
	 */

	protected final SignalAspect swapFront(SignalAspect mode) {
		return this.frontState.getAndSet(mode);
	}

	/**
	 * Stores the state for the side of the event.
	 *
	 * @param mode             The new state
	 * @param side              The side
	 * @return                  The previous state, or the given one if no side matches
	 */

	protected final SignalAspect swapByEvent(SignalAspect mode, TrackSide side)
	{
		// A next-side event replaces the rear aspect and a prev-side event replaces the front
		// aspect.
		if (side.isNext()) {
			return this.swapRear(mode);
		}
		else if (side.isPrev()) {
			return this.swapFront(mode);
		}
		// A side that is neither next nor prev leaves both aspects untouched.
		return mode;
	}

	/**
	 * {@inheritDoc}.
	 * <p>
	 * Stores the state for the side and notifies the listeners
	 * if it differs from the previous one.
	 *
	 * @param mode             The new state
	 * @param side              The side
	 * @return                  {@code true} if the state has changed
	 */

	@Override
	public boolean handleState(SignalAspect mode, TrackSide side)
	{
		// Listeners are queued only when the replaced aspect does not match the new one.
		final boolean diff = !swapByEvent(mode, side).matchesBits(mode);

		if (diff) {
			this.fireEvent(side);
		}
		return diff;
	}

	/**
	 * {@inheritDoc}.
	 * <p>
	 * Without a controller the state is handled directly. Otherwise
	 * a state different from the current one is forwarded to the controller.
	 *
	 * @param mode              The new state
	 * @param side              The side
	 */

	@Override
	public final void requestChange(SignalAspect mode, TrackSide side) 
	{
		final TrainListener2 controller = this.getController();

		if (controller != null)
		{
			// With a controller, an aspect already matching the side's current kind is not
			// forwarded.
			if (RouteUtils3.getKindFor(this, side).matchesBits(mode) == false) {
				controller.notifyEvent(this, mode, side);
			}
		}
		else {
			// Without a controller the aspect is stored and listeners are notified directly.
			this.handleState(mode, side);
		}
	}

	@Override
	public synchronized TrackSignalSet getTrackRef() {
		return this.mode;
	}

	@Override
	public final synchronized CarList getPosition2() {
		return this.position;
	}

	@Override
	public final SignalAspect getFrontState() {
		return this.frontState.get();
	}

	@Override
	public final SignalAspect getRearState() {
		return this.rearState.get();
	}

	@Override
	public void attach(TrainListener2 controller) 
	{
		super.setController(controller);
	}
}
