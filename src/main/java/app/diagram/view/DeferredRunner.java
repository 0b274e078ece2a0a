/*
 * Extends the tick scheduler with defer, which takes a Runnable, and flush.
 */
package app.diagram.view;

public interface DeferredRunner extends TickScheduler {

    public void flush();

    public void defer(Runnable r);
}
