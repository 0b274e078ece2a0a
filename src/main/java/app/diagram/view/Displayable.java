package app.diagram.view;

/**
 * A drawable that shows an element; ElementHolder and ImageWidget are displayables.
 */
public interface Displayable extends Drawable {
}
