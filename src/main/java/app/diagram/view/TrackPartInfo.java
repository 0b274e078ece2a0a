/*
 * Positionable that also exposes an element layout state and transfer settings.
 */
package app.diagram.view;

import app.layout.model2.TransferTable;

public interface TrackPartInfo extends Positionable {
	public ElementLayout getState();
	
	public TransferTable getSettings();
}
