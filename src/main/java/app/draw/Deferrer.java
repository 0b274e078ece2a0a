package app.draw;

/**
 * Runs work later on the thread that owns the drawing.
 */
public interface Deferrer {
    public void defer(Runnable run);
}
