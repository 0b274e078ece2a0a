/*
 * Lists the supported baud rates, each with its numeric rate and a display label, and maps raw
 * integers back to constants through a shared lookup.
 */
package nl.gallafen.communication.serial;

import app.collect.immutable.EnumValueMap;
import app.collect.immutable.ValueLookup;

public enum BaudRate implements ValueLookup<BaudRate> {

    B2400(2400),
    B4800(4800),
    B9600(9600),
    B19200(19200),
    B38400(38400),
    B57600(57600),
    B115200(115200),
    B230400(230400),
    B500000(500000),
    B1000000(1000000, "1 MBaud");

    private static final EnumValueMap<BaudRate> lookup = EnumValueMap.of(values());

    /**
     * Unknown values fall back to B9600, not to the B19200 that AbstractSerialPort starts with;
     * for example, forValue(1234) gives B9600.
     */
    public static BaudRate forValue(final int value) {
        return lookup.getOr(value, B9600);
    }

    private final int value;

    private final String label;

    /**
     * The label is built from the number, so B4800 shows as "4800 Baud"; only B1000000 supplies
     * its own.
     */
    private BaudRate(final int value) {
        this.value = value;
        this.label = value + " Baud";
    }

    private BaudRate(final int value, final String label) {
        this.value = value;
        this.label = label;
    }

    @Override
    public int getValue() {
        return value;
    }

    /**
     * Instance form of forValue whose fallback is the receiver itself.
     */
    @Override
    public BaudRate fromValue(int value) {
        return lookup.getOr(value, this);
    }

    @Override
    public String toString() {
        return label;
    }
}
