package nl.gallafen.communication.serial.network;

import app.collect.immutable.EnumValueMap;
import app.collect.immutable.ValueLookup;

/**
 * The numbers are the wire codes and must match the server's.
 */
public enum Command implements ValueLookup<Command> {

    /**
     * None.
     */
    NOP(0),

    /**
     * Available serial ports request identifier.
     */
    PORTS(1),

    /**
     * Open serial port identifier.
     */
    OPEN(2),

    /**
     * Configure serial port identifier.
     */
    CONNECT(3),

    /**
     * Specify pin identifier.
     */
    PIN(4),

    /**
     * Bytes available on serial port.
     */
    AVAILABLE(5),

    /**
     * Data transport identifier.
     */
    DATA(6),

    /**
     * Flush pending bytes.
     */
    FLUSH(7),

    /**
     * Closing connection identifier.
     */
    CLOSE(8),

    /**
     * Information about build.
     */
    INFO(10),

    /**
     * Unknown command identifier.
     */
    UNKNOWN(-1);

    private static final EnumValueMap<Command> LOOKUP = EnumValueMap.of(Command.values());

    private final int value;

    Command(final int value) {
        this.value = value;
    }

    public static Command fromCode(final int value) {
        // Any code without a constant maps to UNKNOWN, which dispatch ignores.
        return LOOKUP.getOr(value, UNKNOWN);
    }

    @Override
    public int getValue() {
        return value;
    }

    /**
     * These two get the 8-second reply timeout in ServerConnection.request.
     */
    public boolean isPortsOrOpen() {
        return this == PORTS || this == OPEN;
    }

    @Override
    public Command fromValue(final int value) {
        // Falls back to this constant rather than to UNKNOWN.
        return LOOKUP.getOr(value, this);
    }

}
