/*
 * A diagram widget bound to at most one Booster. setBooster moves an inner observer from the old
 * booster to the new one and marks the widget changed. Property, metrics and details events from
 * the booster mark it changed again. When the booster reports release, unbinding is deferred and
 * clears the binding only if that booster is still the bound one. Single input either raises an
 * alarm or toggles power. Drawing falls back to unknown state, default limits and an empty reading
 * when nothing is bound.
 */
package app.diagram.view;

import app.collect.immutable.Messages;
import app.event.listener.BoosterObserver;
import app.layout.model2.Booster;
import app.layout.model2.BoosterLimits;
import app.layout.model2.BoosterProperty;
import app.layout.model2.BoosterState;
import app.layout.model2.ControlCycler;
import app.layout.model2.PowerReading;

/**
 * <strong>BoosterItem</strong> - draws and handles control commands for a {@link Booster}
 *
 */
public final class BoosterItem extends DirectionBase implements InputHandler {

	private static final String	STATE_KEY	= Messages.translate("booster.state");
	private Booster				booster;
	private final BoosterObserver	boosterListener;

	public BoosterItem() {
		super();
		this.boosterListener = new BoosterObserver() {

			private void detach(Booster handle) {
				onBoosterRemoved(handle);
			}

			@Override
			public void propertyChanged(Booster booster, BoosterProperty key, Object oldValue) {
				notifyChanged();
			}

			@Override
			public void onMetrics(Booster booster) {
				notifyChanged();
			}

			@Override
			public void released(Booster booster) {
				// The unbinding is deferred rather than done inside the callback; onBoosterRemoved
				// then ignores a booster that is no longer the bound one.
				defer(() -> detach(booster));
			}

			@Override
			public void onDetails(Booster booster) {
				notifyChanged();
			}
		};
	}

	/** {@inheritDoc} */
	@Override
	public boolean handleInput(InputEvent act) {
		boolean handled;
		// Any single event counts as handled, even when no booster is bound and nothing changes.
		if (handled = act.isSingle()) {
			Booster booster = getBooster();
			if (booster != null) {
				// A direct release sets ALARM; every other single event toggles the booster on or
				// off.
				if (act.isDirect() && act.isRelease()) {
					booster.setState(BoosterState.ALARM);
				} else {
					ControlCycler.toggleOnOff(booster);
				}
			}
		}
		return handled;
	}

	/**
	 * Model notification.
	 *
	 * @param booster the {@link Booster} having been deleted
	 */
	void onBoosterRemoved(Booster booster) {
		if (this.booster == booster) {
			setBooster(null);
		}
	}

	public Booster getBooster() {
		return this.booster;
	}

	public void setBooster(Booster booster) {
		final Booster current = this.booster;
		// The same instance is a no-op, so the observer is not added twice and no change is
		// reported.
		if (current != booster) {
			if (current != null) {
				current.removeListener(this.boosterListener);
			}
			this.booster = booster;
			if (booster != null) {
				booster.addListener(this.boosterListener);
			}
			notifyChanged();
		}
	}

	/** {@inheritDoc} */
	@Override
	public void close() {
		final Booster current = this.booster;
		// Unlike setBooster, close drops the binding without calling notifyChanged.
		if (current != null) {
			current.removeListener(this.boosterListener);
			this.booster = null;
		}
		super.close();
	}

	/** {@inheritDoc} */
	@Override
	public DrawOrder getType() {
		return DrawOrder.BOOSTER;
	}

	/** {@inheritDoc} */
	@Override
	public void draw(ControlVisitor g) {
		// The three values are filled from the booster or, when unbound, from fixed defaults, so
		// drawBooster always gets non-booster values it can show.
		BoosterState type;
		BoosterLimits limits;
		PowerReading reading;
		Booster booster = getBooster();
		if (booster == null) {
			type = BoosterState.UNKNOWN;
			limits = BoosterLimits.DEFAULT;
			reading = PowerReading.EMPTY;
		} else {
			type = booster.getState();
			limits = booster.getLimits();
			reading = booster.getPowerReading();
		}
		g.drawBooster(getBounds(), type, limits, reading);
	}
}
