package app.diagram.view;

/** Widget that draws a background shape */
public final class ShapeTool extends AbstractInteractiveTile<TrackElement> implements SelectableLayer {

    @Override
    public void draw(ControlVisitor v) {
        // drawShape must run before restoreStyle, which completes the shape for this visitor.
        v.drawShape(this);
        v.restoreStyle();
    }

}
