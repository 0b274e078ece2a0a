/*
 * A 500 ms phase timer that keeps itself registered with its scheduler while its state is an
 * alarm. setStatus adds or removes it as the state moves into or out of alarm.
 */
package app.diagram.view;

import app.layout.model2.BoosterState;

/**
 * <strong>StatusItem</strong> - timer that is registered while the {@link BoosterState} is an
 * alarm
 *
 */
public final class StatusItem extends PhaseTimer {

	private BoosterState status;

	public StatusItem(TickScheduler owner) {
		this(owner, BoosterState.UNKNOWN);
	}

	public StatusItem(TickScheduler owner, BoosterState state) {
		super(owner, 500);
		this.status = state;
	}

	private static boolean isActive(BoosterState state) {
		return state.isAlarm();
	}

	/** {@inheritDoc} */
	@Override
	protected boolean isEnabled() {
		return isActive(this.status);
	}

	public BoosterState getStatus() {
		// Example: a stored alarm state reads as OFF whenever isOn is true, and as the alarm
		// otherwise.
		return isOn() ? BoosterState.OFF : this.status;
	}

	public void setStatus(BoosterState state) {
		if (!this.status.equals(state)) {
			final boolean active = isActive(this.status);
			// active holds the old state's alarm flag and wasActive holds the new one's.
			// Registration follows the new state only when the two differ. Example: UNKNOWN to an
			// alarm adds the timer, and an alarm to a non-alarm state removes it.
			final boolean wasActive = isActive(state);
			this.status = state;
			if (wasActive != active) {
				TickScheduler owner = this.owner;
				if (wasActive) {
					owner.addListener(this);
				} else {
					owner.removeListener(this);
				}
			}
		}
	}
}
