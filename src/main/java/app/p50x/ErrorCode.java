/*
 * Programming track result codes mapped to their messages, with a map from the numeric value back
 * to each constant. fromValue5 maps any code that has no constant to UNKNOWN, while fromValue
 * falls back to the constant it is called on. isError treats NONE and the positive probe reply
 * QD_OK as success.
 */
package app.p50x;

import app.collect.immutable.EnumValueMap;
import app.collect.immutable.ValueLookup;

public enum ErrorCode implements ValueLookup<ErrorCode> {

    NONE(0x00, ""),
    UNKNOWN(0xf0, "Unknown error"),
    
    CANNOT_TERM(0xf2, "Cannot terminate task"),
    NO_TASK(0xf3, "No task to terminate"),
    TERMINATED(0xf4, "Task terminated"),
    QD_ERROR(0xf6, "Not Ok (direct bit read mode is (probably) not supported)"),
    QD_OK(0xf7, "Ok (direct bit read mode is (probably) supported)"),
    SLX_READ(0xf8, "Error during Brarevan read"),
    PAGE_ERROR(0xf9, "No acknowledge to paged operation"),
    BIT_ERROR(0xfa, "Error during DCC direct bit mode operation"),
    GENERIC_ERR(0xfb, "Generic error"),
    NO_DECODER(0xfc, "No decoder detected"),
    SHORT(0xfd, "Short on Programming track"),
    NO_ACK(0xfe, "No acknowledge from decoder"),
    TIMEOUT(0xff, "Timeout");
    
    /**
     * Built once from all constants, so each value must be unique for a lookup to name a single
     * constant.
     */
    private static final EnumValueMap<ErrorCode> BY_VALUE = EnumValueMap.of(values());
    private final int value;
    private final String message;

    private ErrorCode(int value, String message) {
        this.value = value;
        this.message = message;
    }

    public static ErrorCode fromValue5(int value) {
        // UNKNOWN is the fallback for getOr, so a code missing from the table, such as 0xf1, gives
        // UNKNOWN.
        return BY_VALUE.getOr(value, UNKNOWN);
    }

    @Override
    public int getValue() {
        return value;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "(" + value + ") : " + message;
    }

    public boolean isError() {
        // Every other constant, including UNKNOWN and TERMINATED, counts as an error.
        return this != NONE && this != QD_OK;
    }

    @Override
    public ErrorCode fromValue(int code) {
        // The receiver is the fallback, so TIMEOUT.fromValue(0x01) gives TIMEOUT.
        return BY_VALUE.getOr(code, this);
    }
}
