/*
 * Tests the network serial-port client against a SerialServer run on a loopback daemon thread,
 * whose single port TEST is mapped to "loop" so written bytes come back. One test opens TEST
 * through NetworkPortLibrary, writes three bytes and reads them back. The other opens an unknown
 * port 256 times on one ServerConnection, each attempt failing with IOException, and then checks
 * that TEST still opens.
 */
package nl.gallafen.communication.serial.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import app.net.NamedHost;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Map;
import nl.gallafen.communication.serial.PortType;
import org.junit.Test;
import standin.serial.SerialServer;

/** A serial port opened through the network serial-port client reaches a port of a serial server. */
public class NetworkSerialPortTest {

  /** Starts the stand-in serial server with one looped-back port, TEST. */
  private static ServerSocket startSerialServer() throws IOException {
    ServerSocket socket = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
    Thread server = new Thread(() -> {
      try { new SerialServer(Map.of("TEST", "loop")).serve(socket); } catch (Exception ignored) { }
    });
    server.setDaemon(true);
    server.start();
    return socket;
  }

  @Test
  public void portOfSerialServerCarriesBytesBothWays() throws Exception {
    ServerSocket socket = startSerialServer();
    // The library reads its servers from this setting when it loads.
    System.setProperty("serial.port.network", "127.0.0.1:" + socket.getLocalPort());
    NetworkPortLibrary library = NetworkPortLibrary.getInstance();
    NetworkSerialPort port = library.openPort("@127.0.0.1:TEST", PortType.RS232, "test", 2000);
    try {
      port.open();
      OutputStream out = port.getOutputStream();
      out.write(new byte[] {0x60, 0x01, 0x7f});
      out.flush();
      InputStream in = port.getInputStream();
      byte[] echo = new byte[3];
      int n = 0;
      long end = System.currentTimeMillis() + 5000;
      // Reads until all three bytes arrive or 5 s pass; a read may return fewer bytes than asked,
      // and a non-positive return sleeps 10 ms before retrying.
      while (n < 3 && System.currentTimeMillis() < end) {
        int r = in.read(echo, n, 3 - n);
        if (r > 0) n += r; else Thread.sleep(10);
      }
      assertEquals(3, n);
      assertArrayEquals(new byte[] {0x60, 0x01, 0x7f}, echo);
    } finally {
      port.close();
      library.closeAll();
      socket.close();
    }
  }

  @Test
  public void refusedOpensLeaveNoSlotTaken() throws Exception {
    ServerSocket socket = startSerialServer();
    ServerConnection connection = new ServerConnection(NamedHost.byName("127.0.0.1"), socket.getLocalPort(), 2000);
    try {
      // As many refused opens as there are channel slots.
      for (int i = 0; i < 256; i++) {
        try {
          // NONE is not mapped on the server, so each open must throw IOException; a return is a
          // failure.
          connection.open("@127.0.0.1:NONE", PortType.RS232, "test", 2000);
          fail("open of an unknown port succeeded");
        } catch (IOException expected) {
        }
      }
      // A successful open after 256 refusals shows that each refused open gave back its channel
      // slot.
      assertNotNull(connection.open("@127.0.0.1:TEST", PortType.RS232, "test", 2000));
    } finally {
      connection.close();
      socket.close();
    }
  }
}
