/*
 * Wraps a DCC address as a feedback message whose protocol, zero bitmask, true release flag and
 * inactive state never vary; only the address number comes from the wrapped address.
 */
package app.control.feedback;

import app.layout.model2.Address4;
import loco.protocol.SelectableProtocol;

public final class DccFeedback implements FeedbackMessage {

	private final Address4 address;
	
	public DccFeedback(Address4 address) {
		this.address = address;
	}
	
	public Address4 getSource() {
		return address;
	}

	@Override
	public SelectableProtocol getProtocol() {
		return SelectableProtocol.DCC;
	}

	@Override
	public int getBitmask() {
		return 0;
	}

	@Override
	public boolean needsRelease() {
		return true;
	}

	@Override
	public boolean isActive() {
		return false;
	}

	@Override
	public int getAddress() {
		return address.getNumber();
	}

}
