/*
 * Four callbacks a PointListener sends about its RailDevice lanes: one added, removed or redefined
 * with its PropertyKey3 and value, or all lanes changed.
 */
package app.event.listener;

import app.layout.model2.PointListener;
import app.layout.model2.PropertyKey3;
import app.layout.model2.RailDevice;

/**
 * Listener of the lane registry.
 */
public interface LaneListener extends BaseListener {
  void onLaneAdded(PointListener source, RailDevice lane);

  void onLaneDefinitionChanged(PointListener source, RailDevice lane, PropertyKey3 key, Object value);

  void onLaneRemoved(PointListener source, RailDevice lane);

  void onLanesChanged(PointListener source);
}
