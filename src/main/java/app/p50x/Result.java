/*
 * Status byte results of station commands, each with a message and a recoverable mark.
 * P50XProtocol.toStatus logs recoverable results as warnings and other results that are not NONE
 * at config level. readResult and readSensor return the negated value for any result other than
 * NONE, so BADPRM gives -2.
 */
package app.p50x;

import app.collect.immutable.EnumValueMap;
import app.collect.immutable.ValueLookup;

public enum Result implements ValueLookup<Result> {

    /**
     * NONE is not recoverable, so a successful status is never logged.
     */
    NONE(0x00, "", false),
    BADCOM(0x01, "Not implemented command"),
    BADPRM(0x02, "Illegal parameter value"),
    XPWOFF(0x06, "Power is Off"),
    XNOTSPC(0x07, "No space in Turnout buffer"),
    XNOLSPC(0x08, "No space in Loc buffer"),
    XNODATA(0x0a, "No loc status available", false),
    XNOSLOT(0x0b, "No slot available"),
    XBADLNP(0x0c, "Loc number illegal for this protocol"),
    XLKBUSY(0x0d, "Loc already controlled by other device"),
    XBADTNP(0x0e, "Illegal turnout address for this protocol"),
    XNOISPC(0x10, "The I2C fifo is full, please try later"),
    XLOWTSP(0x40, "The buffer for turnouts is 75% full"),
    XLKHALT(0x41, "Command accepted, but in Halt mode", false),
    XLKPOFF(0x42, "Command accepted, but in Power Off", false),
    PTRELAY(0xf1, "Could not turn relay off", false),
    PTNOTERM(0xf2, "Could not terminate programming task", false),
    PTNOTASK(0xf3, "No programming task is active", false),
    /**
     * BUSY is not recoverable, so it is logged at config level rather than as a warning.
     */
    BUSY(0x80, "Busy", false),
    /**
     * UNKNOWN is recoverable, so an unmapped byte is logged as a warning together with its raw
     * code.
     */
    UNKNOWN(0xff, "Unknown error");

    private static final EnumValueMap<Result> BY_VALUE = EnumValueMap.of(values());
    private final int value;
    private final String message;
    private final boolean recoverable;

    private Result(int value, String message, boolean recoverable) {
        this.value = value;
        this.message = message;
        this.recoverable = recoverable;
    }

    private Result(int value, String message) {
        // Constants built with two arguments are recoverable.
        this(value, message, true);
    }

    public static Result fromValue6(int value) {
        // Any byte with no constant, for example 0x03, gives UNKNOWN.
        return BY_VALUE.getOr(value, UNKNOWN);
    }

    public boolean isNone() {
        return this == NONE;
    }

    @Override
    public Result fromValue(int value) {
        // The receiver is the fallback, so NONE.fromValue(0x03) gives NONE.
        return BY_VALUE.getOr(value, this);
    }

    @Override
    public int getValue() {
        return value;
    }

    public boolean isBusy() {
        return this == BUSY;
    }

    @Override
    public String toString() {
        return "(" + value + ") : " + message;
    }

    public boolean isRecoverable() {
        return recoverable;
    }

    public boolean isKnown() {
        return this != UNKNOWN;
    }
}
