package app.event.listener;

import app.signal.FeedbackUnitBase;

/**
 * Listener of the feedback units that are added or removed.
 */
public interface UnitListener extends BaseListener {
  void onAdded(FeedbackUnitBase source, int offset);

  void onRemoved(FeedbackUnitBase source, int offset);
}
