package app.diagram.view;

/** Widget that draws a background shape */
public final class ShapeTool extends AbstractInteractiveTile<ObjectType> implements SelectableLayer {

    @Override
    public void draw(ControlVisitor v) {
        // drawShape must run before finishShape, which completes the shape for this visitor.
        v.drawShape(this);
        v.finishShape();
    }

}
