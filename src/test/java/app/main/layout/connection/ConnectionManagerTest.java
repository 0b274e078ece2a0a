package app.main.layout.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.board.item.Board;
import app.capability.DemoCapabilities;
import app.collect.immutable.Status;
import app.event.listener.BaseSignalHandler;
import app.layout.model2.ControlRole;
import app.layout.model2.Train;
import app.license.LicenseStatus;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import standin.server.LayoutServer;

/**
 * The client's session from its own start (ConnectionManager.createDefault + connect) against the
 * stand-in layout server on this machine, the unavailable server, and the MASTER role behind the
 * licence check (no licence: demo capabilities, which refuse it).
 */
public class ConnectionManagerTest {

  /**
   * Every error text the client shows, in order; JUnit 4 makes a new test object per test method,
   * so each test starts with an empty list.
   */
  private final List<String> errors = new CopyOnWriteArrayList<>();
  /**
   * Status updates are dropped; only errors are asserted on.
   */
  private final ConnectionListener listener = new ConnectionListener() {
    @Override
    public void showStatus(Status status) {
    }

    @Override
    public void showError(String text) {
      errors.add(text);
    }
  };

  /**
   * Binding port 0 lets the OS pick a free port; the socket closes on return, leaving the number
   * unbound for the server to take, or for a connect to fail on when no server is started.
   */
  private static int freePort() throws Exception {
    try (ServerSocket free = new ServerSocket(0)) {
      return free.getLocalPort();
    }
  }

  /** The stand-in server in this JVM on a free port; waits until it accepts. */
  private static int startServer() throws Exception {
    int port = freePort();
    String portArg = String.valueOf(port);
    // The server runs on a daemon thread so it cannot keep the JVM alive after the tests; its
    // exceptions are swallowed, so a failed start shows up only as the wait below timing out.
    Thread server = new Thread(() -> {
      try { LayoutServer.main(new String[] {"stubs/standin/server/layout.xml", portArg}); } catch (Exception ignored) { }
    });
    server.setDaemon(true);
    server.start();
    // A plain TCP connect succeeds only once the server listens, so this returns only when the
    // server is ready for the client.
    waitFor("the server", () -> {
      try (java.net.Socket probe = new java.net.Socket("127.0.0.1", port)) {
        return true;
      } catch (java.io.IOException notYet) {
        return false;
      }
    });
    return port;
  }

  /**
   * Checks before each 20 ms sleep, so a condition that already holds returns at once; after 10
   * 000 ms the assertion fails with the name passed in.
   */
  private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
    long end = System.currentTimeMillis() + 10_000;
    while (!done.getAsBoolean()) {
      assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
      Thread.sleep(20);
    }
  }

  /**
   * Returns the client after connect whether or not it reached a server; a failure is seen only
   * through errors and the tool's state.
   */
  private ConnectionManager connect(ControlRole role, int port) {
    ConnectionManager client = ConnectionManager.createDefault(
        ConnectionSettings.create(role, port, "127.0.0.1", ""), listener);
    client.connect();
    return client;
  }

  @Test
  public void clientShowsTheServersLayoutAndItsAnswerToASpeedChange() throws Exception {
    ConnectionManager client = connect(ControlRole.SLAVE, startServer());
    assertEquals("Stand-in layout", client.getTool().getBuildInfo().getName());
    // The locos and boards arrive after the build info, so their counts (two locos, one board) are
    // waited for rather than asserted at once.
    waitFor("the locos and boards", () -> client.getTool().getRegistry().size() == 2
        && client.getModel().getBoards().size() == 1);
    assertEquals("Steam express loco", client.getTool().getRegistry().findByName("BR 01").getDescription());
    Board board = client.getModel().getBoards().get(0);
    assertEquals("Station", board.getTitle());

    Train loco = client.getTool().getRegistry().findByName("V 200");
    List<Float> events = new CopyOnWriteArrayList<>();
    loco.addListener(new BaseSignalHandler() {
      @Override
      public void onSpeedChanged(Train source, float previous) {
        events.add(source.getSpeed());
      }
    });
    // The listener records the speed on each change, so finding 40 in events shows the change
    // event fired, and the assert below checks that the speed stayed at exactly 40.
    loco.setSpeed(40f);
    waitFor("the server's speed event", () -> events.contains(40f));
    assertEquals(40f, loco.getSpeed(), 0f);
    assertTrue(errors.isEmpty());
  }

  @Test
  public void withNoServerAnsweringTheClientReportsItUnavailable() throws Exception {
    int port = freePort();
    ConnectionManager client = connect(ControlRole.SLAVE, port);
    // Exactly one error, naming the host and the port nothing listens on; the summary stays
    // disabled and no build info is set.
    assertEquals(List.of("Could not connect to the server 127.0.0.1 on port " + port + "."), errors);
    assertFalse(client.getTool().getSummary().isEnabled());
    assertNull(client.getTool().getBuildInfo());
  }

  @Test
  public void withoutALicenceTheMasterRoleIsRefused() throws Exception {
    ConnectionManager client = connect(ControlRole.MASTER, startServer());
    // With no licence data the editor gets demo capabilities, and the summary shows SLAVE even
    // though MASTER was asked for.
    assertEquals(LicenseStatus.NO_DATA, client.getEditor().getLicenseStatus());
    assertTrue(client.getEditor().getCapabilities() instanceof DemoCapabilities);
    assertEquals(ControlRole.SLAVE, client.getTool().getSummary());
  }
}
