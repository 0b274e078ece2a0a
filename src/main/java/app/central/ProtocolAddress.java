/*
 * Payload that holds a module, port, number and selectable protocol, set once in the constructor
 * and read through plain getters, with no checks on any value.
 */
package app.central;

import app.station.Payload;
import loco.protocol.SelectableProtocol;

final class ProtocolAddress implements Payload {
	private final int module;
	private final int port;
	private final int number;
	private final SelectableProtocol protocol;

	public ProtocolAddress(int module, int port, int number, SelectableProtocol protocol) {
		this.module = module;
		this.port = port;
		this.number = number;
		this.protocol = protocol;
	}

	public int getNumber() {
		return number;
	}

	public int getModule() {
		return module;
	}

	public int getPort() {
		return port;
	}

	public SelectableProtocol getProtocol() {
		return protocol;
	}
}
