package app.station;

import loco.protocol.SelectableProtocol;
import app.layout.model2.Address4;

/**
 * The type holds a {@link SelectableProtocol} which identifies the protocol of this instance,
 * and the {@link Address4} of this instance.
 */
public final class AccessoryBinding implements Payload {

	private final SelectableProtocol		protocol;

	private final Address4	config;

	/**
	 * Both values are stored as given, without checks.
	 */
	public AccessoryBinding(SelectableProtocol protocol, Address4 config) {
		this.protocol = protocol;
		this.config = config;
	}
	
	public Address4 getConfig() {
		return this.config;
	}

	public SelectableProtocol getProtocol() {
		return this.protocol;
	}
	
	@Override
	public String toString() {
		// Shows the protocol and address config, separated by " : ".
		return this.protocol + " : " + this.config;
	}
}
