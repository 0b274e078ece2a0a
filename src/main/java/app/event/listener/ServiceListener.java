package app.event.listener;

import app.net.transport.ServiceBase;

/**
 * Listener of a transport service.
 */
public interface ServiceListener extends BaseListener {
  void serviceChanged(ServiceBase source);
}
