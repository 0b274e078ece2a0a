package app.diagram.view;

/**
 * LayerSource.
 */
public interface TrackElement extends Prioritized {
}
