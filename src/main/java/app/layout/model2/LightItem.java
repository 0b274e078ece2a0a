/*
 * Couples a signal with its route distance configuration as a light device at an address.
 */
package app.layout.model2;

/**
 * A light item with its configuration.
 */
public final class LightItem extends BlockHolder<Signal> {

	private final RouteDistance config;
	
	public LightItem(Signal signal, RouteDistance config, int address) {
		super(signal, DeviceType.LIGHT, address);
		this.config = config;
	}

	@Override
	public ActionType createState() {
		return ActionType.LIGHT_STATE;
	}

	@Override
	public boolean equals(Object obj) {
		// Equality needs the exact same class plus matches, that is, isSameRef from the holder and
		// an equal configuration. hashCode folds the configuration into the holder's hash, so it
		// stays consistent with equals.
		return this == obj || (obj != null && getClass() == obj.getClass() && matches((LightItem) obj));
	}

	@Override
	public int hashCode() {
		return super.hashCode() * 31 + config.hashCode();
	}
	
	public boolean matches(LightItem other) {
		return isSameRef(other) && config.equals(other.config);
	}

	/**
	 * Returns the configuration of this item.
	 */
	public RouteDistance getConfig() {
		return config;
	}
	
}
