/*
 * Holds a CurrentValue and keeps itself registered with its TickScheduler only while that value
 * reports a short circuit, which is also what isEnabled returns. While the inherited isOn is true,
 * getEffectiveState hides the short-circuit flag.
 */
package app.diagram.view;

import app.layout.model2.CurrentValue;

public final class DelayedStateControl extends PhaseTimer {
	private CurrentValue state;

	public DelayedStateControl(final TickScheduler owner) {
		this(owner, CurrentValue.NAN_OFF);
	}

	public DelayedStateControl(final TickScheduler owner,
			final CurrentValue value) {
		super(owner, 500);
		this.state = value;
	}

	private static boolean isActive(final CurrentValue value) {
		return value.isShortCircuit();
	}

	@Override
	protected boolean isEnabled() {
		return isActive(state);
	}

	public CurrentValue getEffectiveState() {
		final CurrentValue state;
		if (isOn()) {
			state = this.state.withShortCircuit(false);
		} else {
			state = this.state;
		}
		return state;
	}

	public void setState(final CurrentValue newState) {
		if (state.isSameAs(newState)) {
			return;
		}
		// Registration changes only when the short-circuit flag flips, so no listener is added or
		// removed twice.
		final boolean oldActive = isActive(this.state);
		final boolean newActive = isActive(newState);
		this.state = newState;
		if (newActive != oldActive) {
			final TickScheduler owner = this.owner;
			if (newActive) {
				owner.addListener(this);
			} else {
				owner.removeListener(this);
			}
		}
	}
}
