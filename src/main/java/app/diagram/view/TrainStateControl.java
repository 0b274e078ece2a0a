/*
 * Shows and drives a SignalSource2 item that is set through setSource. Input goes through
 * ControlCycler: shift with the primary button calls activateMode, and without shift setActive
 * takes the primary flag, but only while the source's direction is inactive. When online, drawing
 * takes the impulse mode and activation from the source, and adds a RESERVED marker when the
 * source's direction is active.
 */
package app.diagram.view;

import app.layout.model2.DecouplerState;
import app.layout.model2.ControlCycler;
import app.layout.model2.ImpulseType;
import app.layout.model2.ObjectType;
import app.layout.model2.SignalSource2;

public final class TrainStateControl extends Widget<TrackElement, SignalSource2>
		implements SelectableLayer {

	@Override
	public boolean handleInput(final InputEvent trigger) {
		final SignalSource2 signalSource = getSignal();
		if (signalSource != null) {
			if (trigger.isShiftDown()) {
				if (trigger.isPrimary()) {
					ControlCycler.activateMode(signalSource);
				}
			} else if (!signalSource.getDirection().isActive()) {
				ControlCycler.setActive(signalSource, trigger.isPrimary());
			}
		}
		// Input is consumed even when there is no source or nothing changes.
		return true;
	}

	public SignalSource2 getSignal() {
		return getItem();
	}

	/**
	 * Returns ACTIVE when the state differs from the fallback. Otherwise it returns the state
	 * itself if that is an DecouplerState, and ALL for null or any other state.
	 */
	public final DecouplerState activationOf(final SignalSource2 signal) {
		if (signal != null) {
			final ObjectType state = signal.getHead();
			if (state != signal.getFirstNode()) {
				return DecouplerState.ACTIVE;
			}
			if (state instanceof DecouplerState) {
				return (DecouplerState) state;
			}
		}
		return DecouplerState.ALL;
	}

	public void setSource(final SignalSource2 device) {
		replaceItem(device);
	}

	@Override
	public void draw(final ControlVisitor visitor) {
		final MarkerStyle marker;
		final ImpulseType signal;
		final DecouplerState activation;
		final SignalSource2 signalSource = getSignal();
		// Offline or without a source, ON_OFF and ALL are drawn with no marker. For example, an
		// online source whose head equals its first node and is not a DecouplerState also draws
		// ALL.
		if (signalSource == null || !visitor.getMode().isOnline()) {
			signal = ImpulseType.ON_OFF;
			activation = DecouplerState.ALL;
			marker = null;
		} else {
			signal = signalSource.getSignal();
			activation = activationOf(signalSource);
			marker = signalSource.getDirection().isActive() ? MarkerStyle.RESERVED
					: null;
		}
		visitor.locomotiveFor(this);
		visitor.rotateTo(getDirection());
		visitor.setImpulseMode(signal, activation);
		if (marker != null) {
			visitor.drawMarker(marker);
		}
	}
}
