/*
 * Marker interface that adds nothing to ControlElement and only tags elements with a type.
 */
package app.layout.model2;

public interface ItemMarker extends ControlElement {
	
}
