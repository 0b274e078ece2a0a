/*
 * A route control element with a display mode, an enabled flag, a content style, a feedback
 * signal, head and tail segments, and a signal orientation. The style, mode, feedback and
 * orientation can be set.
 */
package app.layout.model2;

public interface Junction extends ControlElementRoute {

    public DisplayMode getMode();

    public boolean isEnabled();

    public ContentState getStyle();

    public Signal3 getFeedback();

    public void setFeedback(Signal3 s);

    public RouteSegment getHead();

    public RouteSegment getTail();

    public void setStyle(ContentState s);

    public void setMode(DisplayMode s);
    
    SignalType getOrientation();

    void setOrientation(SignalType signal);

    SignalType getSignalType();
}
