package app.station;

import app.collect.immutable.EnumValueMap;
import app.collect.immutable.Messages;
import app.collect.immutable.ValueLookup;

/**
 * Represents a connection type.
 */
public enum ConnectionType implements ValueLookup<ConnectionType> {

	NONE(0, NullConnection.class),
	FILE(1, FileTransport.class),
	SERIAL(2, SerialDevice.class),
	SOCKET(3, SocketConnection.class),
	DATAGRAM(4, UdpConnector.class),
	MULTICAST(5, MulticastConnection.class);

	private final int value;
	private final String displayName;
	private final Class<? extends Transport> handlerClass;

	private ConnectionType(int value, Class<? extends Transport> handlerClass) {
		this.value = value;
		// The display name comes from the key "interface." plus the lowercase constant name, for
		// example "interface.datagram". Renaming a constant changes which message is looked up.
		this.displayName = Messages.translate("interface." + name().toLowerCase());
		this.handlerClass = handlerClass;
	}

	@Override
	public int getValue() {
		return value;
	}

	/**
	 * Checks if a file transport
	 * @return {@code true} for file
	 */
	public boolean isFile() {
		return this == FILE;
	}

	/**
	 * Returns the connection type for a numeric value
	 * @param bits the numeric value
	 * @return a ConnectionType instance, or NONE if unknown
	 */
	@Override
	public ConnectionType fromValue(int bits) {
		// Unknown values map to NONE whichever constant this is called on, unlike
		// Protocol.fromValue.
		return byValue.getOr(bits, NONE);
	}

	/**
	 * Checks if through network
	 * @return a boolean value
	 */
	public boolean isNetwork() {
		// NONE, FILE and SERIAL are the only non-network types.
		return this == SOCKET || this == DATAGRAM || this == MULTICAST;
	}

	/**
	 * Checks if a multicast connection
	 * @return {@code true} for multicast
	 */
	public boolean isMulticast() {
		return this == MULTICAST;
	}

	/**
	 * Checks if a serial connection
	 * @return {@code true} for serial
	 */
	public boolean isSerial() {
		return this == SERIAL;
	}

	@Override
	public String toString() {
		return displayName;
	}

	private static final EnumValueMap<ConnectionType> byValue = EnumValueMap.of(values());
}
