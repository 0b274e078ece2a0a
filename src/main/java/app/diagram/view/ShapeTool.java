package app.diagram.view;

/** Widget that draws a background shape */
public final class ShapeTool extends AbstractInteractiveTile<TrackElement> implements SelectableLayer {

    @Override
    public void draw(ControlVisitor v) {
        // The shape is the element's track, drawn as the other track tiles draw it (locomotiveFor);
        // restoreStyle then completes the shape for this visitor.
        v.locomotiveFor(this);
        v.restoreStyle();
    }

}
