/*
 * Callbacks one Signal3 feedback sends, beside PropertyListener's FeedbackProperty changes.
 * Feedback and selection each carry a TimedValue, current a CurrentValue, info a VehicleState, and
 * onWiredChanged carries only the source.
 */
package app.event.listener;

import app.layout.model2.CurrentValue;
import app.layout.model2.FeedbackProperty;
import app.layout.model2.Signal3;
import app.layout.model2.TimedValue;
import app.layout.model2.VehicleState;

/**
 * Listener of one feedback: requested and selected state, current, info and wiring.
 */
public interface Listener extends PropertyListener<Signal3, FeedbackProperty> {
  void onFeedbackChanged(Signal3 source, TimedValue value);

  void onSelected(Signal3 source, TimedValue value);

  void onCurrentChanged(Signal3 source, CurrentValue current);

  void onInfoChanged(Signal3 source, VehicleState info);

  void onWiredChanged(Signal3 source);
}
