/*
 * Keeps a locomotive's speed in line with its train, its tracked blocks and its decoder. Two
 * listeners watch the assigned train and the tracked blocks. A speed controller and a motion
 * updater turn requested speeds into decoder notches. onValueChanged sends each property change to
 * its handler, then to the base class. refresh stops the speed controller, cancels the updater and
 * detaches the listeners before the base class refresh runs.
 */
package app.signal;

import app.event.listener.BaseEventHandler;
import app.event.listener.BaseMessageHandler;
import app.event.listener.TrainObserver;
import app.layout.model2.ActionSet;
import app.layout.model2.Address3;
import app.layout.model2.Direction;
import app.layout.model2.Fuel;
import app.layout.model2.LocomotiveProperty;
import app.layout.model2.LocomotiveType;
import app.layout.model2.Locomotive4;
import app.layout.model2.MassSimulation;
import app.layout.model2.Odometer;
import app.layout.model2.PropertyStore;
import app.layout.model2.RollingStock;
import app.layout.model2.RouteUtils;
import app.layout.model2.SpeedProfile;
import app.layout.model2.Train;
import app.layout.model2.Train2;
import app.station.Accessory;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Model for a locomotive.
 */


public final class TrackLocation extends AbstractLocomotive
{
	private final static Logger LOG = Logger.getLogger(TrackLocation.class.getName());

	/**
	 * When a train is released, this listener passes it to onTrainRemoved, which clears the
	 * assignment only if that train is still the current one.
	 */
	private final TrainObserver trainListener = new BaseMessageHandler() 
	{
		@Override
		public void released(RollingStock train) {
			TrackLocation.this.onTrainRemoved(train);
		}
	};

	/**
	 * Fed with the current block set by onBlocksChanged; when a tracked signal is released,
	 * handleSignal drops it from the layout set.
	 */
	private final TrainListener blockTracker = new TrainListener(new BaseEventHandler() 
	{
		@Override
		public void released(Locomotive4 signal) {
			TrackLocation.this.handleSignal(signal);
		}
	});

	private final SpeedController2<Train> speedSteps = new SpeedController2<Train>(this);

	/**
	 * Converts a scale step into a length through SpeedScale for the given train; whether limits
	 * apply is decided per train by isEnabled.
	 */
	private final MotionUpdater<Train> accelerationLimits = new MotionUpdater<Train>(this) 
	{
		@Override
		protected float speedOf(Train train, int curScale) {
			return SpeedScale.getLengthAt(train, curScale);
		}
		@Override
		protected boolean isEnabled(Train train) {
			// Limits are enabled only while RouteUtils.isFree holds for the train's interface.
			return RouteUtils.isFree(train.getInterface());
		}
	};

	/**
	 * Constructor with ID, name and protocol.
	 *
	 * @param prefix               The ID
	 * @param tag                  The name
	 * @param protocol          The protocol
	 */

	public TrackLocation(String prefix, String tag, LocomotiveType protocol, boolean empty, Direction forward)
	{
		super(prefix, tag, protocol, empty, forward);
	}

	/**
	 * Executes an accceleration action for the range
	 * and the duration.
	 *
	 * @param range             The range or a negative value to stop
	 * @param brake             The deceleration to apply
	 */

	private void applySpeedLimit(float range, float brake)
	{
		final RollingStock train = this.getTrain();

		// With no train the speed is always applied; with a train, only the locomotive that
		// LocoUtils reports for it may set the speed.
		if ((train != null) && (LocoUtils.getLocoInfo(train) != this)) {
			return;
		}

		// A negative range maps to step -1, for example range -1.0f gives -1; any other range maps
		// to the nearest notch for this locomotive.
		final int step = (range < 0.0f) ? -1 : SpeedScale.getNotchForPosition(this, range);

		this.speedSteps.setSpeed(step, brake);
	}

	/**
	 * Removes this locomotive from the assigned train.
	 */

	private void removeFromTrain(RollingStock train)
	{
		final Train2 route = train.getRoute();
		final Train2 filtered = route.withoutLocomotive(this);

		// The route is written back only when withoutLocomotive returns a different instance, so a
		// train whose route is unchanged is not touched.
		if (route != filtered)
		{
			train.setRoute(filtered);

			if (LOG.isLoggable(Level.CONFIG)) {
				LOG.config("Loc '" + this.getName() + "' removed from train " + train.getId());
			}
		}
	}

	/**
	 * Detaches the listeners from the assigned objects.
	 */

	private void detachListeners()
	{
		final PropertyStore train = this.getTrain();

		if (train != null) {
			train.removeListener(this.trainListener);
		}
		this.blockTracker.clear();
	}

	/**
	 * Handles acceleration or deceleration changes by
	 * applying again the current speed.
	 *
	 * @param old               The old value
	 * @param value             The new value
	 */

	private void onSpeedChanged(MassSimulation old, MassSimulation value) {
		// Both the old and new values are ignored; the current speed is applied again with a NaN
		// deceleration.
		this.applySpeedLimit(this.getSpeed(), Float.NaN);
	}

	/**
	 * Handles blocks changes.
	 *
	 * @param old               The old blocks (ignored)
	 * @param value             The current blocks
	 */

	private void onBlocksChanged(ActionSet old, ActionSet value)
	{
		// The log entry is written only when the tracker reports that the block set changed.
		if (this.blockTracker.update(value, null)) 
		{
			if (LOG.isLoggable(Level.FINER)) {
				LOG.finer("Blocks changed for loc " + this.getName());
			}
		}
	}

	/**
	 * Updates the speed table information 
	 * with the specified new length (number of steps)
	 *
	 * @param newMax
	 */

	private void updateSpeedInfo(int newMax) 
	{
		final int notch = this.getSpeedStep();
		int curIndex = -1;

		final SpeedProfile rtable = this.findLink(Direction.BACKWARD);

		SpeedProfile bnotches = null;
		SpeedProfile fnotches = null;

		// A table is resampled only when its length differs from newMax + 1; with newMax 28, a
		// 15-entry table is resampled and a 29-entry table is kept.
		if ((rtable != null) && (rtable.length() != (newMax + 1)))
		{
			bnotches = SpeedProfile.resample(rtable, newMax);

			if (this.getDirection().isBackward()) {
				// The new decoder step is the resampled index nearest, within 5.0f, to the speed
				// at the current notch; the backward table wins when running backward.
				curIndex = bnotches.nearestIndex(rtable.speedAt(notch), 5.0f);
			}
		}

		final SpeedProfile ftable = this.findLink(Direction.FORWARD);

		if ((ftable != null) && (ftable.length() != (newMax + 1))) 
		{
			fnotches = SpeedProfile.resample(ftable, newMax);

			// The forward table decides the index only if the backward one did not; if neither
			// sets it, curIndex stays -1.
			if (curIndex < 0) {
				curIndex = fnotches.nearestIndex(ftable.speedAt(notch), 5.0f);
			}
		}

		if ((fnotches != null) || (bnotches != null))
		{
			final TrackRouteListener listener = this.getController();

			// With a controller, the tables and step go through it; otherwise they are stored on
			// this locomotive directly.
			if (listener != null)
			{
				if (fnotches != null) {
					listener.setValue(this, LocomotiveProperty.SPEED_INFO, fnotches);
				}
				if (bnotches != null) {
					listener.setValue(this, LocomotiveProperty.SPEED_INFO_BACKWARDS, bnotches);
				}
				listener.applyDecoderStep(this, curIndex);
			}
			else
			{
				if (fnotches != null) {
					this.setProperty(LocomotiveProperty.SPEED_INFO, fnotches);
				}
				if (bnotches != null) {
					this.setProperty(LocomotiveProperty.SPEED_INFO_BACKWARDS, bnotches);
				}
				this.changeDecoderStep(curIndex);
			}
		}
	}

	/**
	 * Moves the train listener from the previous train
	 * to the current one.
	 */

	private void switchTrain(RollingStock oldTrain, RollingStock train)
	{
		// Returns at once when the same train, or null twice, is passed, so no listener is removed
		// and added again.
		if (oldTrain == train) {
			return;
		}

		if (oldTrain != null) 
		{
			oldTrain.removeListener(this.trainListener);
			this.removeFromTrain(oldTrain);
		}

		if (train != null) 
		{
			train.addListener(this.trainListener);
		}
	}

	@Override
	protected final void applyLimits(int pauseIndex, int length)
	{
		// Compared with the step count held before the new limits are applied, so a change in
		// steps is detected even after setLimits.
		final boolean refresh = (pauseIndex != this.getSpeedSteps());

		final TrackRouteListener listener = this.getController();

		if (listener != null) {
			listener.updateLimits(this, pauseIndex, length);
		}
		else {
			this.setLimits(pauseIndex, length);
		}

		if (refresh) {
			this.updateSpeedInfo(pauseIndex);
		}
	}

	@Override
	protected void onSpeedChanged(float notch, float sched)
	{
		// A schedule of negative infinity stops the speed controller instead of computing a notch.
		if (sched == Float.NEGATIVE_INFINITY) {
			this.speedSteps.stop();
		}
		else {
			this.applySpeedLimit(notch, sched);
		}
	}

	@Override
	protected void onStateChanged(Odometer spec) {
		Fuel.updateLevel(this, spec);
	}

	@Override
	protected void onDecoderStepChanged(int notch) 
	{
		// The updater gets the new notch and the speed controller goes idle before the base class
		// handles the step.
		this.accelerationLimits.onDecoderSpeed(notch);
		this.speedSteps.onIdle();

		super.onDecoderStepChanged(notch);
	}

	@Override
	protected void notifyDirectionChanged(Direction value) 
	{
		// A direction change cancels pending limits and stops any speed change before listeners
		// hear of it.
		this.accelerationLimits.cancel();
		this.speedSteps.stop();

		super.notifyDirectionChanged(value);
	}

	@Override
	protected void onValueChanged(LocomotiveProperty prop, Object oldValue)
	{
		switch (prop) 
		{
		case ACCELERATION: {
			// Acceleration and deceleration both re-apply the current speed; the value read here
			// is not used further.
			this.onSpeedChanged((MassSimulation) oldValue, this.getAspect());
			break;
		}
		case DECELERATION: {
			this.onSpeedChanged((MassSimulation) oldValue, this.getSignal());
			break;
		}
		case ADDRESS:
		case DECODER: {
			this.refreshLimits();
			break;
		}
		case ID: {
			this.dispatchToParent(null, (Address3) oldValue);
			break;
		}
		case INTERFACE: {
			this.refreshLimits();
			this.dispatchToParent((Accessory) oldValue, this.getId());
			break;
		}
		case PERMISSIONS: {
			this.onBlocksChanged((ActionSet) oldValue, this.getLayout());
			break;
		}
		case TRAIN: {
			this.switchTrain((RollingStock) oldValue, this.getTrain());
			break;
		}
		default: {
			break;
		}
		}
		// Runs for every property, after the specific handling above.
		super.onValueChanged(prop, oldValue);
	}

	@Override
	public void refresh()
	{
		// Motion is stopped before the listeners are detached, so no speed update is applied after
		// the train and blocks are released.
		this.speedSteps.stop();
		this.accelerationLimits.cancel();
		this.detachListeners();

		super.refresh();
	}

	/*
	 * Callback on events
	 */

	void handleSignal(Locomotive4 signal) {
		// Stores a new layout set without the released signal, which fires the PERMISSIONS change
		// again.
		this.setLayout(this.getLayout().without(signal));
	}

	void onTrainRemoved(RollingStock train) 
	{
		if (train == this.getTrain()) {
			this.setTrain(null);
		}
	}
}
