/*
 * Decides whether a signal aspect passes a filter.
 */
package app.layout.model2;

public interface ModeFilter {

    boolean matches(SignalAspect aspect);

}
