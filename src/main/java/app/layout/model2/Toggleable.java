package app.layout.model2;

/**
 * A direction setting of a block or lane: one way only (on, e.g. BlockDirection.SINGLE), both ways
 * (off, BOTH) or neither fixed nor free (e.g. PREFERRED).
 */
public interface Toggleable {

    boolean isOn();

    boolean isOff();

    /**
     * One way only: the switchboard draws a single arrow.
     */
    default boolean isFixed() {
        return isOn();
    }

    /**
     * Both ways alike: the switchboard draws both arrows in the line stroke.
     */
    default boolean isBothWays() {
        return isOff();
    }
}
