package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.collect.immutable.ImmutableList;
import java.net.DatagramSocket;
import network.BroadcastScanner;
import org.junit.Test;
import standin.server.LayoutServer;

/** Discovery: the client's broadcast finds the stand-in layout server and keeps its build info. */
public class BroadcastProbeTest {

  /** Starts the stand-in server with the data file on a free port and points discovery at this machine. */
  private static int startServer(String dataFile) throws Exception {
    int port;
    try (DatagramSocket free = new DatagramSocket(0)) {
      port = free.getLocalPort();
    }
    String portArg = String.valueOf(port);
    Thread server = new Thread(() -> {
      try { LayoutServer.main(new String[] {dataFile, portArg}); } catch (Exception ignored) { }
    });
    server.setDaemon(true);
    server.start();
    System.setProperty(BroadcastScanner.TARGET_PROPERTY, "127.0.0.1");
    return port;
  }

  @Test
  public void searchFindsServerOnThisMachine() throws Exception {
    int port = startServer("stubs/standin/server/layout.xml");
    ImmutableList<BroadcastProbe> found = ImmutableList.empty();
    for (int i = 0; i < 20 && found.isEmpty(); i++) {
      found = BroadcastProbe.search(BuildInfo.current(), port, 500, 1);
    }
    assertEquals(1, found.size());
    assertEquals("Stand-in layout@127.0.0.1", found.get(0).toString());
  }

  @Test
  public void searchLeavesOutAServerOfAnotherVersion() throws Exception {
    int port = startServer("src/test/resources/app/net/other-version-server.xml");
    // The server answers discovery once it accepts TCP (its datagram socket is bound first).
    for (int i = 0; ; i++) {
      try (java.net.Socket probe = new java.net.Socket("127.0.0.1", port)) {
        break;
      } catch (java.io.IOException notYet) {
        assertTrue("stand-in server did not start", i < 200);
        Thread.sleep(50);
      }
    }
    assertTrue(BroadcastProbe.search(BuildInfo.current(), port, 1000, 1).isEmpty());
  }
}
