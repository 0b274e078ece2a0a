/*
 * Six callbacks a FeedbackManager sends: a Signal3 feedback added, removed, redefined with its
 * FeedbackProperty and value, or rewired; the whole list changed; or the module controls changed.
 * The last two name no feedback.
 */
package app.event.listener;

import app.layout.model2.FeedbackProperty;
import app.layout.model2.Signal3;
import app.signal.FeedbackManager;

/**
 * Listener of the feedback registry.
 */
public interface FeedbackListener extends BaseListener {
  void feedbackAdded(FeedbackManager source, Signal3 feedback);

  void feedbackRemoved(FeedbackManager source, Signal3 feedback);

  void feedbacksChanged(FeedbackManager source);

  void moduleControlsChanged(FeedbackManager source);

  void feedbackWiredChanged(FeedbackManager source, Signal3 feedback);

  void definitionChanged(FeedbackManager source, Signal3 feedback, FeedbackProperty key, Object value);
}
