/*
 * Forwards each route state change to its controller when one is set; with none, the event is
 * dropped.
 */
package app.signal;

import app.layout.model2.TrackRouteState;

public final class NamedEntity extends TrackRouteBase {

	public NamedEntity(String name, String displayName) {
		super(name, displayName);
	}

	@Override
	public void setRouteState(TrackRouteState event) {
		TrainTracker listener = getController();
		if (listener != null)
			listener.onUpdate(this, event);
	}

}
