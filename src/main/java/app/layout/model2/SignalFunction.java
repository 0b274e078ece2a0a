package app.layout.model2;

public enum SignalFunction {
    NONE,
    HOME,
    HOMED,
    WARNING,
    WARNINGD,
    SHUNT,
    ALL;

    /**
     * Only HOMED and WARNINGD are final. ALL is not.
     */
    public boolean isFinal() {
        switch (this) {
            case HOMED:
            case WARNINGD:
                return true;
            default:
                return false;
        }
    }

    /**
     * ALL counts as both homing and warning. NONE and SHUNT count as neither.
     */
    public boolean isHoming() {
        switch (this) {
            case HOME:
            case HOMED:
            case ALL:
                return true;
            default:
                return false;
        }
    }

    public boolean isWarning() {
        switch (this) {
            case WARNING:
            case WARNINGD:
            case ALL:
                return true;
            default:
                return false;
        }
    }
}
