package driver.v4;

/**
 * Function groups reported by a system.
 */
public enum Subsystem {

    /**
     * Names must equal the upper-cased FunctionGroup names that parseSystem passes to valueOf.
     */
    CONTROL,
    SWITCH,
    FEEDBACK,
    PROGRAM,
    POWER;

}
