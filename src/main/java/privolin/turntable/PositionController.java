package privolin.turntable;

import app.collect.immutable.Sleeper;
import app.layout.model2.AccessoryState;
import app.layout.model2.Address;
import app.layout.model2.SignalFactory;
import app.layout.model2.SignalSource;
import accessory.pm32.RelayState;

import java.io.IOException;

/**
 * The PositionController handles the mapping from signals and relay settings.
 */
public final class PositionController extends RelayState {

	private final RelayControl relay;

	public PositionController(final SignalFactory factory, final RelayControl relay) {
		super(factory);
		this.relay = relay;
	}

	/**
	 * Set the relay of the signal address, or relay 0 if not activated.
	 */
	private boolean setRelayFor(final SignalSource sig, final boolean activate) throws IOException {
		// Deactivation always sends relay 0, whatever the signal's address.
		final Address addr = activate ? sig.getSwitchState() : null;
		final int pos = addr != null ? addr.getNumber() : 0;
		return this.relay.activateRelay(pos);
	}

	/**
	 * This initializes relays for an active signal when the turntable connects.
	 *
	 * @param sig
	 * @param state
	 * @throws IOException
	 */
	public void applyState2(final SignalSource sig, final AccessoryState state) throws IOException {
		if (RelayState.isActive(sig, state)) {
			// When the claim fails, the signal is set off instead of switching its relay.
			if (claim(sig)) {
				setRelayFor(sig, true);
			} else {
				setState(sig, false);
			}
		}
	}

	/**
	 * Applies the state of a signal and switches the relays accordingly.
	 *
	 * @param sig
	 * @param cmd
	 *            value of sig
	 * @param delay
	 * @throws IOException
	 */
	public void moveTo(final SignalSource sig, final AccessoryState cmd, final int delay) throws IOException {
		// Commands arriving while busy are dropped, not queued.
		if (isBusy()) {
			return;
		}
		applyOutput(sig, cmd);
		if (RelayState.isActive(sig, cmd)) {
			final SignalSource other = swap(sig);
			final boolean busy = other != null && other != sig;
			// switch off the previously selected signal
			if (busy) {
				setOutput(other, false);
				if (setRelayFor(other, false)) {
					setState(other, false);
				}
				Sleeper.sleepMillis(delay + other.getIndex());
			}
			// On a failed relay write the state is not applied.
			if (! setRelayFor(sig, true)) {
				return;
			}
		} else {
			// The relay is only released if the signal held the selection.
			if (release(sig) && ! setRelayFor(sig, false)) {
				return;
			}
		}
		applyState(sig, cmd);
	}
}
