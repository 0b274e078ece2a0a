package app.signal;

import app.event.listener.BoosterListener;
import app.layout.model2.Address3;
import app.layout.model2.AddressChain;
import app.layout.model2.Booster;
import app.layout.model2.ItemRepository;
import app.layout.model2.BoosterProperty;
import app.layout.model2.BoosterState;
import app.layout.model2.EventListener;
import app.layout.model2.PowerReading;
import app.station.Accessory;

/**
 * Manages boosters and their states.
 */
public interface LocomotiveHandler extends ItemRepository, EventListener<Booster, BoosterProperty, BoosterListener> {

	/**
	 * Applies a changed electrical state to the booster.
	 *
	 * @param booster the identification
	 * @param value the electrical state
	 */
	public void applyState(Booster booster, PowerReading value);

	/**
	 * Applies a changed control mode to the booster.
	 *
	 * @param booster the identification
	 * @param value the control mode
	 */
	public void applyControl(Booster booster, BoosterState value);

	/**
	 * Applies an address to a booster.
	 *
	 * @param chain the address
	 * @param booster the identification
	 */
	public void applyBinding(AddressChain chain, Booster booster);

	/**
	 * Applies an interface to a booster.
	 *
	 * @param value the interface
	 * @param booster the identification
	 */
	public void applyLocation(Accessory value, Booster booster);

}
