/*
 * Callback contract for route accessories: it joins RouteManager with an accessory event listener
 * and adds onFeedback, which receives an accessory together with its station state.
 */
package app.signal;

import app.event.listener.StationListener;
import app.layout.model2.Accessory;
import app.layout.model2.StationState;
import app.layout.model2.DecoderProperty2;
import app.layout.model2.EventListener;
import app.layout.model2.RouteManager;

public interface TrackRouteFeedbackListener extends RouteManager, EventListener<Accessory, DecoderProperty2, StationListener> {
	void onFeedback(Accessory accessory, StationState state);
}
