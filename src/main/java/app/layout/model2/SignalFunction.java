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
     * Only HOMED and WARNINGD are double-sided. ALL is not.
     */
    public boolean isDoubleSided() {
        switch (this) {
            case HOMED:
            case WARNINGD:
                return true;
            default:
                return false;
        }
    }

    /**
     * ALL counts as both switchable (home) and subsidiary (warning). NONE and SHUNT count as neither.
     */
    public boolean isSwitchable() {
        switch (this) {
            case HOME:
            case HOMED:
            case ALL:
                return true;
            default:
                return false;
        }
    }

    public boolean isSubsidiary() {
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
