package app.station;

/**
 * The simple or complex data transferred with a
 * user or device instruction involving a switch
 */

public final class SwitchData implements Payload {

    /**
     * Numeric value
     */
    private final int value;

    /**
     * Constant constructor
     * @param val The value to store
     */
    private SwitchData(int val) {
        value = val;
    }

    /**
     * Factory for a numeric value
     * @param datum The value to store
     * @return A corresponding value container
     */
    public static SwitchData of(int datum) {
        // A new instance is made on every call, so compare with equals, not ==.
        return new SwitchData(datum);
    }

    /**
     * Accessor to the state
     * @return The numeric identifier
     */
    public int getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if ( this == o) return true;
        // The class is final, so this getClass test matches what an instanceof test would accept.
        if ( o == null || getClass() != o.getClass() ) return false;
        SwitchData that = (SwitchData) o;
        return value == that.value;
    }

    @Override
    public int hashCode() {
        // Hashing by value stays consistent with equals, which compares only value.
        return value;
    }

    @Override
    public String toString() {
        return "Switch data="+value;
    }
}
