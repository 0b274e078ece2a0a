/*
 * Creates session-based accessories for an interface manager and refreshes each panel once the
 * base binding is done. On disposal the base disposal runs first, and then every panel is closed
 * on its own thread so that a slow close does not hold up the caller. A close failure only prints
 * its stack trace.
 */
package app.signal;

import app.concurrent.Threads;
import app.station.Accessory;
import app.station.CommandStation;
import app.station.SessionManager;

import java.io.IOException;
import java.util.Collection;

public final class AsyncCloseLayer extends InterfaceManager {

  public AsyncCloseLayer(ComponentProvider station) {
    super(station);
  }

  private void closeQuietly(Accessory panel) {
    try {
      panel.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  private void closeAsync(Accessory panel) {
    closeQuietly(panel);
  }

  @Override
  public Accessory createAccessory(String port, String address, CommandStation layer, boolean turbo) {
    return new SessionManager(port, address, layer, turbo);
  }

  @Override
  protected void bindInterface(Accessory panel) {
    super.bindInterface(panel);
    panel.refresh2();
  }

  @Override
  protected void disposeAll(Collection<Accessory> panels) {
    super.disposeAll(panels);
    for (var panel : panels) {
      // One thread starts per panel, and nothing waits for these threads to finish.
      Threads.newThread("Close interface", () -> closeAsync(panel)).start();
    }
  }
}
