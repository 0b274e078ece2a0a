package app.layout.model2;

/**
 * The state of a countdown timer: disabled, expired, or running with a remaining value.
 */
public interface TimerState {

    boolean isDisabled();

    boolean isExpired();

    /**
     * The remaining value of the running timer.
     */
    int getValue();
}
