package app.draw;

/**
 * A timer source that hands its ticks on through defer.
 */
public interface Ticker extends Deferrer {
}
