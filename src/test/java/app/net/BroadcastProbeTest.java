package app.net;

import static org.junit.Assert.assertEquals;

import app.collect.immutable.ImmutableList;
import java.net.DatagramSocket;
import network.BroadcastScanner;
import org.junit.Test;
import standin.server.LayoutServer;

/** Discovery: the client's broadcast finds the stand-in layout server and keeps its build info. */
public class BroadcastProbeTest {

  @Test
  public void searchFindsServerOnThisMachine() throws Exception {
    int port;
    try (DatagramSocket free = new DatagramSocket(0)) {
      port = free.getLocalPort();
    }
    String portArg = String.valueOf(port);
    Thread server = new Thread(() -> {
      try { LayoutServer.main(new String[] {"stubs/standin/server/layout.xml", portArg}); } catch (Exception ignored) { }
    });
    server.setDaemon(true);
    server.start();
    System.setProperty(BroadcastScanner.TARGET_PROPERTY, "127.0.0.1");
    ImmutableList<BroadcastProbe> found = ImmutableList.empty();
    for (int i = 0; i < 20 && found.isEmpty(); i++) {
      found = BroadcastProbe.search(BuildInfo.current(), port, 500, 1);
    }
    assertEquals(1, found.size());
    assertEquals("Stand-in layout@127.0.0.1", found.get(0).toString());
  }
}
