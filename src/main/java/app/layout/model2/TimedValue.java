package app.layout.model2;

/**
 * An immutable feedback value (0 is off, any other value on, or an aspect number) with the time
 * in milliseconds at which it was taken; 0 when the time is unknown.
 */
public final class TimedValue {

    public static final int FALSE_VALUE = 0;

    public static final int TRUE_VALUE = 1;

    public static final TimedValue FALSE = new TimedValue(FALSE_VALUE, 0L);

    public static final TimedValue TRUE = new TimedValue(TRUE_VALUE, 0L);

    private final int value;

    private final long timestamp;

    private TimedValue(int value, long timestamp) {
        this.value = value;
        this.timestamp = timestamp;
    }

    public static TimedValue of(int value) {
        return value == FALSE_VALUE ? FALSE : value == TRUE_VALUE ? TRUE : new TimedValue(value, 0L);
    }

    /**
     * A value with its timestamp (ItemReader.readFeedbackValue, the mirror of
     * ProtocolWriter.writeTimedValue).
     */
    public static TimedValue of(int value, long timestamp) {
        return new TimedValue(value, timestamp);
    }

    public static TimedValue ofBoolean(boolean value) {
        return value ? TRUE : FALSE;
    }

    /**
     * A null value counts as false.
     */
    public static TimedValue ofBoolean(Boolean value) {
        return ofBoolean(value != null && value.booleanValue());
    }

    public static TimedValue ofState(boolean value) {
        return ofBoolean(value);
    }

    public static TimedValue ofAspect(int aspect) {
        return of(aspect);
    }

    public static TimedValue ofBooleanAt(boolean value, long timestamp) {
        return new TimedValue(value ? TRUE_VALUE : FALSE_VALUE, timestamp);
    }

    public static TimedValue ofBooleanNow(boolean value) {
        return ofBooleanAt(value, System.currentTimeMillis());
    }

    public static TimedValue ofNow(int value) {
        return new TimedValue(value, System.currentTimeMillis());
    }

    public static TimedValue ofIntNow(int value) {
        return ofNow(value);
    }

    public int getValue() {
        return value;
    }

    public int intValue() {
        return value;
    }

    /**
     * The value as a state code: 0 for off, 1 for on, the aspect number above that.
     */
    public int toCode() {
        return value;
    }

    /**
     * The same value stamped ms later (from now when the time is unknown).
     */
    public TimedValue withDelay(int ms) {
        long base = timestamp != 0L ? timestamp : System.currentTimeMillis();
        return new TimedValue(value, base + ms);
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isNonZero() {
        return value != FALSE_VALUE;
    }

    public boolean isHigh() {
        return isNonZero();
    }

    public boolean isOn() {
        return isNonZero();
    }

    public boolean isLocked() {
        return isNonZero();
    }

    /**
     * The value with the given bits flipped, taken at the same time.
     */
    public TimedValue xor(int mask) {
        return mask == 0 ? this : new TimedValue(value ^ mask, timestamp);
    }

    /**
     * Compares the values only, not the times.
     */
    public boolean sameValue(TimedValue other) {
        return other != null && value == other.value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TimedValue)) {
            return false;
        }
        TimedValue other = (TimedValue) o;
        return value == other.value && timestamp == other.timestamp;
    }

    @Override
    public int hashCode() {
        return value * 31 + Long.hashCode(timestamp);
    }

    @Override
    public String toString() {
        return value + "@" + timestamp;
    }
}
