/*
 * Base for track routes that keeps the options, rhythm, route items and the two feedback
 * references in the inherited property store, and the activation status in an atomic reference.
 * updateStatus swaps the status and queues an onRouteChanged event for each listener only when the
 * value changed. The controller is a TrainTracker, set through attach.
 */
package app.signal;

import app.collect.immutable.BitEnumSet;
import app.event.listener.TrainControllerListener;
import app.layout.model2.Signal3;
import app.layout.model2.PropertyType;
import app.layout.model2.RouteOption;
import app.layout.model2.TrackRoute;
import app.layout.model2.TrackRouteState;
import app.layout.model2.TrainController;
import app.layout.model2.ValueEnum;
import app.layout.model2.VehicleKind;

import java.util.concurrent.atomic.AtomicReference;

public abstract class TrackRouteBase extends AbstractTrackItem<TrainController, PropertyType, TrainControllerListener, TrainTracker>
		implements TrainController
{
	/**
	 * Starts as INACTIVE and changes only through updateStatus.
	 */
	private final AtomicReference<TrackRouteState> status;

	public TrackRouteBase(String name, String title)
	{
		super(name, title, PropertyType.KEY_LIST);

		// Seeds options, a rhythm of 250 and an empty route; the two feedback keys are not seeded,
		// and toString allows for them being null.
		storeValue(PropertyType.OPTIONS, TrainController.classRef);
		storeInt(PropertyType.RHYTHM, 250);
		storeValue(PropertyType.ITEMS, TrackRoute.EMPTY);

		this.status = new AtomicReference<>(TrackRouteState.INACTIVE);
	}

	private void acceptHandler(TrainControllerListener l)
	{
		l.onRouteChanged(this);
	}

	@Override
	public void attach(TrainTracker c)
	{
		super.setController(c);
	}

	protected final void fireStatusChanged()
	{
		// Each listener receives onRouteChanged with this route; the event carries no old status,
		// so listeners must read getStatus.
		queueListenerEvent(l -> acceptHandler(l));
	}

	/**
	 * @return the activateFeedback
	 */
	@Override
	public final Signal3 getActivateFeedback()
	{
		return getValue2(PropertyType.ACTIVATE_FEEDBACK, Signal3.class);
	}

	/**
	 * @param activateFeedback the activateFeedback to set
	 */
	@Override
	public final void setActivateFeedback(Signal3 activateFeedback)
	{
		putValue(PropertyType.ACTIVATE_FEEDBACK, activateFeedback);
	}

	/**
	 * @param progressRate the rhythm to set
	 */
	@Override
	public final void setRhythm(int progressRate)
	{
		putInt(PropertyType.RHYTHM, progressRate);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see
	 * app.layout.model2.TrainController#setRoute(app.layout.model2.TrackRoute)
	 */
	@Override
	public final void setRoute(TrackRoute items)
	{
		putValue(PropertyType.ITEMS, items);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see app.layout.model2.TrainController#canHandle(app.layout.model2.ValueEnum)
	 */
	@Override
	public boolean hasFlag(ValueEnum mode)
	{
		return TrainChecks.canAccess(this, mode);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see app.layout.model2.TrainController#updateStatus(app.layout.model2.TrackRouteState)
	 */
	@Override
	public final boolean updateStatus(TrackRouteState newStatus)
	{
		// newStatus must be non-null since equals is called on it; an unchanged status returns
		// false and queues nothing.
		TrackRouteState oldStatus = status.getAndSet(newStatus);
		boolean result = !newStatus.equals(oldStatus);

		if (result)
			fireStatusChanged();

		return result;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see app.layout.model2.TrainController#getStatus()
	 */
	@Override
	public final TrackRouteState getStatus()
	{
		return status.get();
	}

	/**
	 * @param releaseFeedback the releaseFeedback to set
	 */
	@Override
	public final void setReleaseFeedback(Signal3 releaseFeedback)
	{
		putValue(PropertyType.RELEASE_FEEDBACK, releaseFeedback);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see app.layout.model2.TrainController#getRoute()
	 */
	@Override
	public final TrackRoute getRoute()
	{
		return getValue2(PropertyType.ITEMS, TrackRoute.class);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		// Example: with only an activate feedback set, the result is the name, a space, and its
		// address in parentheses followed by a comma; with neither set, it is the name followed by
		// " (,)".
		Signal3 feedA = getActivateFeedback();
		Signal3 feedR = getReleaseFeedback();

		StringBuilder result = new StringBuilder();

		result.append(getName());
		result.append(" (");

		if (feedA != null)
			result.append(feedA.getAddress());

		result.append(',');

		if (feedR != null)
			result.append(feedR.getAddress());

		result.append(')');

		return result.toString();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see app.layout.model2.TrainController#getItems()
	 */
	@Override
	public final BitEnumSet<RouteOption> getItems()
	{
		// The raw BitEnumSet class token means the RouteOption element type is not checked on this
		// read.
		return getValue2(PropertyType.OPTIONS, BitEnumSet.class);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see app.layout.model2.TrainController#getKind()
	 */
	@Override
	public final VehicleKind getKind()
	{
		return VehicleKind.TRACK_ROUTE;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see app.layout.model2.TrainController#getRhythm()
	 */
	@Override
	public final int getRhythm()
	{
		// Returns the seeded 250 until setRhythm stores another value.
		return getInt(PropertyType.RHYTHM);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see app.layout.model2.TrainController#setOptions(app.collect.immutable.BitEnumSet)
	 */
	@Override
	public final void setOptions(BitEnumSet<RouteOption> options)
	{
		putValue(PropertyType.OPTIONS, options);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see app.layout.model2.TrainController#getReleaseFeedback()
	 */
	@Override
	public final Signal3 getReleaseFeedback()
	{
		return getValue2(PropertyType.RELEASE_FEEDBACK, Signal3.class);
	}
}
