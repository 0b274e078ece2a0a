/*
 * Callback that receives a Drawing passed to its listeners.
 */
package app.diagram.view;

public interface ItemListener {
	void onDrawing(Drawing drawing);
}
