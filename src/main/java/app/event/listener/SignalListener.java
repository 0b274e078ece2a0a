package app.event.listener;

import app.layout.model2.Address4;
import app.layout.model2.Signal2;

/**
 * Listener of signal start, stop and update on a port.
 */
public interface SignalListener extends BaseListener {
  void onStart(Signal2 source, int port, Address4 address);

  void onStop(Signal2 source, int port, Address4 address);

  void onUpdate(Signal2 source, int port, Address4 address);
}
