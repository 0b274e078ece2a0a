/*
 * Pairs a FeedbackMode2 with an int threshold and tests TimedValue readings against that pair. The
 * OFF and ON modes are each backed by one shared instance, and every other mode gets a new
 * instance per call. `matches` picks its test by mode, and equals compares both mode and value.
 */
package app.layout.model2;

public final class ChangeType {
    
    private static final ChangeType OFF = new ChangeType(FeedbackMode2.OFF, TimedValue.FALSE_VALUE);
    private static final ChangeType ON = new ChangeType(FeedbackMode2.ON, TimedValue.TRUE_VALUE);
    
    private final FeedbackMode2 type;
    private final int value;
    
    private ChangeType(FeedbackMode2 type, int value) {
        this.type = type;
        this.value = value;
    }

    /**
     * For OFF and ON the value argument is dropped. For example, of(ON, 5) returns the shared ON
     * instance, whose getValue is TimedValue.TRUE_VALUE and not 5.
     */
    public static ChangeType of(FeedbackMode2 type, int value) {
        switch (type) {
        
        case OFF:
            return OFF;
            
        case ON:
            return ON;
            
        default:
            return new ChangeType(type, value);
        }
    }

    public static final ChangeType of(boolean value) {
        return value ? ON : OFF;
    }

    public FeedbackMode2 getType() {
        return type;
    }
    
    public int getValue() {
        return value;
    }
    
    public boolean isActive() {
        return type.isComparison();
    }
    
    @Override
    public boolean equals(Object obj) {
        var result = true;
        if (this != obj) {
            result = false;
            if (obj == null) {
            } else if (ChangeType.class != obj.getClass()) {
            } else {
                var type = (ChangeType)obj;
                if (this.type != type.type) {
                } else if (this.value != type.value) {
                } else {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * OFF and ON ignore this.value and test the reading for zero or for being positive. The
     * comparison modes test the reading against this.value: with GREATER and a value of 3, a
     * reading of 4 matches but 3 does not. Any mode not listed returns false.
     */
    public boolean matches(TimedValue timedValue) {
        var value = timedValue.getValue();
        switch (type) {
            
        case OFF:
            return value == 0;
            
        case EQUAL:
            return value == this.value;
            
        case GREATER:
            return value > this.value;
            
        case LESS:
            return value < this.value;
            
        case NOT:
            return value != this.value;
            
        case ON:
            return value > 0;
            
        default:
            return false;
        }
    }
    
    @Override
    public int hashCode() {
        // Combines the mode hash and the int value, so instances that are equal under equals also
        // hash equally.
        return 31*(type.hashCode() + 31) + value;
    }
    
    @Override
    public String toString() {
        return "Change type=" + type + ", value=" + value;
    }
}
