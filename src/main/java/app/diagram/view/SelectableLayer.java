package app.diagram.view;

/**
 * StatusHolder.
 */
public interface SelectableLayer extends ElementHolder<TrackElement> {
}
