/*
 * Booster device model that keeps its configuration in the inherited property store, and its live
 * state and power reading in two atomic references outside that store. Setters for stored
 * properties go through putValue, and onValueChanged hands address and interface changes to the
 * attached LocomotiveHandler before the inherited handling runs. setState and setPowerReading
 * forward a request to the controller when one is attached, and update locally when none is. The
 * update methods swap the value atomically and queue an observer event only when the new value
 * differs from the one they replaced.
 */
package app.signal;

import app.collect.immutable.BitEnumSet;
import app.event.listener.BoosterObserver;
import app.layout.model2.AddressChain;
import app.layout.model2.Booster;
import app.layout.model2.BoosterLimits;
import app.layout.model2.BoosterMode;
import app.layout.model2.BoosterProperty;
import app.layout.model2.BoosterState;
import app.layout.model2.BoosterType;
import app.layout.model2.ControlType;
import app.layout.model2.ItemIndexes;
import app.layout.model2.PowerReading;
import app.layout.model2.Signal3;
import app.layout.model2.SignalSource;
import app.layout.model2.ValueEnum;
import app.layout.model2.VehicleKind;
import app.station.Accessory;

import java.util.concurrent.atomic.AtomicReference;

public abstract class BoosterBase extends BasePanelDevice<Booster, BoosterProperty, BoosterObserver, LocomotiveHandler>
		implements Booster
{
	/**
	 * Live state, held outside the property store; it starts as UNKNOWN and only changes through
	 * updateState.
	 */
	private final AtomicReference<BoosterState> connectionState;
	/**
	 * Latest power reading; it starts as PowerReading.EMPTY and only changes through
	 * updatePowerReading.
	 */
	private final AtomicReference<PowerReading> linkStatus;

	public BoosterBase(String name, String title)
	{
		super(name, title, BoosterProperty.NONE);

		// Seeds defaults so OPTIONS, ADDRESS, TYPE and LIMITS have stored values before any setter
		// runs; RELAY and FEEDBACK are not seeded here.
		storeValue(BoosterProperty.OPTIONS, Booster.DEFAULT_OPTIONS);
		storeValue(BoosterProperty.ADDRESS, AddressChain.EMPTY);
		storeValue(BoosterProperty.TYPE, BoosterType.OTHER);
		storeValue(BoosterProperty.LIMITS, BoosterLimits.EMPTY);

		this.connectionState = new AtomicReference<>(BoosterState.UNKNOWN);
		this.linkStatus = new AtomicReference<>(PowerReading.EMPTY);
	}

	private void notifyDetails(BoosterObserver l)
	{
		l.onDetails(this);
	}

	private void notifyMetrics(BoosterObserver l)
	{
		l.onMetrics(this);
	}

	@Override
	public final ControlType getCategory()
	{
		return ControlType.BOOSTERS;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see app.layout.model2.Booster#setType(app.layout.model2.BoosterType)
	 */
	@Override
	public final void setType(BoosterType type)
	{
		putValue(BoosterProperty.TYPE, type);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see app.layout.model2.Booster#setAddress(app.layout.model2.AddressChain)
	 */
	@Override
	public final void setAddress(AddressChain address)
	{
		putValue(BoosterProperty.ADDRESS, address);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see app.layout.model2.Booster#setFeedback(app.layout.model2.Signal3)
	 */
	@Override
	public final void setFeedback(Signal3 feedback)
	{
		putValue(BoosterProperty.FEEDBACK, feedback);
	}

	/**
	 * @param status the previous power reading
	 */
	protected final void fireSpeedChanged(PowerReading status)
	{
		// Each observer receives onDetails through notifyDetails; by the time this is queued,
		// updatePowerReading has already stored the new reading.
		queueListenerEvent(l -> notifyDetails(l));
	}

	/**
	 * @param mode the previous state
	 */
	protected final void fireStateChanged(BoosterState mode)
	{
		// Each observer receives onMetrics through notifyMetrics; by the time this is queued,
		// updateState has already stored the new state.
		queueListenerEvent(l -> notifyMetrics(l));
	}

	@Override
	protected void onValueChanged(BoosterProperty key, Object oldValue)
	{
		// forward address and interface changes to the controller
		if (key == BoosterProperty.ADDRESS)
		{
			// oldValue is the previous ADDRESS value and is cast to AddressChain, so only
			// AddressChain values may be stored under that key; the controller rebinds from the
			// old chain to this booster.
			LocomotiveHandler c = getController();

			if (c != null)
				c.applyBinding((AddressChain) oldValue, this);
		}
		else if (key == BoosterProperty.INTERFACE)
		{
			// The previous Accessory goes to applyLocation; with no controller attached nothing is
			// forwarded, but the inherited handling below still runs.
			LocomotiveHandler c = getController();

			if (c != null)
				c.applyLocation((Accessory) oldValue, this);
		}

		// Runs for every key, including ADDRESS and INTERFACE, and only after the controller has
		// been told.
		super.onValueChanged2(key, oldValue);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see app.layout.model2.Booster#getLimits()
	 */
	@Override
	public final BoosterLimits getLimits()
	{
		return getValue2(BoosterProperty.LIMITS, BoosterLimits.class);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see app.layout.model2.Booster#getFeedback()
	 */
	@Override
	public final Signal3 getFeedback()
	{
		return getValue2(BoosterProperty.FEEDBACK, Signal3.class);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see app.layout.model2.Booster#canHandle(app.layout.model2.ValueEnum)
	 */
	@Override
	public boolean hasFlag(ValueEnum mode)
	{
		return TrainChecks.canAccess(this, mode);
	}

	/**
	 * @return the relay
	 */
	@Override
	public final SignalSource getRelay()
	{
		return getValue2(BoosterProperty.RELAY, SignalSource.class);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see app.layout.model2.Booster#getCount()
	 */
	@Override
	public int getCount()
	{
		return ItemIndexes.countOf(this);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see app.layout.model2.Booster#isSelectable()
	 */
	@Override
	public final boolean isSelectable()
	{
		// Selectable exactly when the stored TYPE reports itself as digital; the constructor seeds
		// OTHER, so the answer before setType depends on that constant.
		return getType().isDigital();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see app.layout.model2.Booster#getType()
	 */
	@Override
	public final BoosterType getType()
	{
		return getValue2(BoosterProperty.TYPE, BoosterType.class);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see app.layout.model2.Booster#getState()
	 */
	@Override
	public final BoosterState getState()
	{
		return connectionState.get();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see
	 * app.layout.model2.Booster#updatePowerReading(app.layout.model2.PowerReading)
	 */
	@Override
	public final boolean updatePowerReading(PowerReading status)
	{
		// getAndSet returns the reading it displaced, and status must be non-null because equals
		// is called on it. Example: storing the same reading twice returns true and then false,
		// and fires only once.
		PowerReading old = linkStatus.getAndSet(status);
		boolean result = !status.equals(old);

		if (result)
			fireSpeedChanged(old);

		return result;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see
	 * app.layout.model2.Booster#updateState(app.layout.model2.BoosterState)
	 */
	@Override
	public boolean updateState(BoosterState mode)
	{
		// Same swap-and-compare as updatePowerReading: a null mode fails on equals, and an
		// unchanged state returns false without queuing an event.
		BoosterState old = connectionState.getAndSet(mode);
		boolean result = !mode.equals(old);

		if (result)
			fireStateChanged(old);

		return result;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see app.layout.model2.Booster#getPowerReading()
	 */
	@Override
	public final PowerReading getPowerReading()
	{
		return linkStatus.get();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see app.layout.model2.Booster#setPowerReading(app.layout.model2.PowerReading)
	 */
	@Override
	public final void setPowerReading(PowerReading status)
	{
		// When a controller is attached, nothing is stored here; the controller receives the
		// request through applyState, and a reading equal to the current one sends no request.
		LocomotiveHandler c = getController();

		if (c == null)
		{
			// no controller: update locally
			updatePowerReading(status);
		}
		else
		{
			// otherwise let the controller apply the change
			if (!getPowerReading().equals(status))
				c.applyState(this, status);
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see app.layout.model2.Booster#setRelay(app.layout.model2.SignalSource)
	 */
	@Override
	public final void setRelay(SignalSource relay)
	{
		putValue(BoosterProperty.RELAY, relay);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see app.layout.model2.Booster#setState(app.layout.model2.BoosterState)
	 */
	@Override
	public final void setState(BoosterState q)
	{
		// Same split as setPowerReading, except the current state is compared by identity before
		// applyControl is asked.
		LocomotiveHandler c = getController();

		if (c == null)
		{
			// no controller: update locally
			updateState(q);
		}
		else
		{
			// otherwise let the controller apply the change
			if (getState() != q)
				c.applyControl(this, q);
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see app.layout.model2.Booster#getAddress()
	 */
	@Override
	public AddressChain getAddress()
	{
		return getValue2(BoosterProperty.ADDRESS, AddressChain.class);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see app.layout.model2.Booster#getItems()
	 */
	@Override
	public final BitEnumSet<BoosterMode> getItems()
	{
		// The raw BitEnumSet class token means the BoosterMode element type is not checked on this
		// read.
		return getValue2(BoosterProperty.OPTIONS, BitEnumSet.class);
	}

	/**
	 * Sets the controller that handles the requests of this booster.
	 * 
	 * @param c the controller to set
	 */
	@Override
	public void attach(LocomotiveHandler c)
	{
		super.setController(c);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see app.layout.model2.Booster#getKind()
	 */
	@Override
	public final VehicleKind getKind()
	{
		return VehicleKind.BOOSTER;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see app.layout.model2.Booster#setLimits(app.layout.model2.BoosterLimits)
	 */
	@Override
	public final void setLimits(BoosterLimits limits)
	{
		putValue(BoosterProperty.LIMITS, limits);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see
	 * app.layout.model2.Booster#setOptions(app.collect.immutable.BitEnumSet
	 * )
	 */
	@Override
	public final void setOptions(BitEnumSet<BoosterMode> options)
	{
		putValue(BoosterProperty.OPTIONS, options);
	}
}
