package app.signal;

import app.event.listener.Listener;
import app.layout.model2.Signal3;

/**
 * Manages the attachment of signals.
 */
public final class TrainAttachment
    extends ListenerSet<Signal3, Listener> {

  public TrainAttachment(Listener listener) {
    super(listener);
  }

  @Override
  public void onAdded(Signal3 item, Listener listener) {
    item.addListener(listener);
  }

  /**
   * Called when a signal is removed.
   *
   * @param signal the signal.
   * @param listener the listener.
   */
  @Override
  public void onRemoved(Signal3 signal, Listener listener) {
    signal.removeListener(listener);
  }
}
