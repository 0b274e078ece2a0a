package app.event.listener;

import app.net.transport.ConnectionManager;

/**
 * Listener of the transport connection list.
 */
public interface ConnectionListener extends BaseListener {
  void connectionsChanged(ConnectionManager source);
}
