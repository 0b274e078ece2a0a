/*
 * Deferred runner that accepts a RailDevice and exposes its lane item.
 */
package app.diagram.view;

import app.layout.model2.RailDevice;

public interface ItemOwner extends DeferredRunner {
	void setDevice(RailDevice marker);

	LaneItem getLaneItem();
}
