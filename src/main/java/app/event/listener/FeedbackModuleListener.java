package app.event.listener;

import app.signal.FeedbackModule;
import app.signal.FeedbackModuleManager;

/**
 * Listener of the feedback modules that are added or removed.
 */
public interface FeedbackModuleListener extends BaseListener {
  void moduleAdded(FeedbackModuleManager source, FeedbackModule module);

  void moduleRemoved(FeedbackModuleManager source, FeedbackModule module);
}
