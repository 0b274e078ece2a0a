package app.station;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Map;
import standin.serial.SerialServer;

/**
 * Test helper: the stand-in serial server serving one port NAME that is joined to a stand-in
 * device on loopback; the network serial-port client is pointed at it (serial.port.network), so
 * an interface element opens it as {@code <serial port="@127.0.0.1:NAME"/>}.
 */
public final class SerialStandIn implements AutoCloseable {

  private final ServerSocket socket;

  public SerialStandIn(String name, int devicePort) throws IOException {
    socket = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
    Thread server = new Thread(() -> {
      try {
        new SerialServer(Map.of(name, "127.0.0.1:" + devicePort)).serve(socket);
      } catch (IOException ignored) { }
    });
    server.setDaemon(true);
    server.start();
    System.setProperty("serial.port.network", "127.0.0.1:" + socket.getLocalPort());
  }

  @Override
  public void close() throws IOException {
    socket.close();
  }
}
