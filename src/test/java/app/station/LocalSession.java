package app.station;

import app.archive.ProjectFile;
import app.collect.immutable.Status;
import app.layout.model2.LayoutEditor;
import app.layout.model2.Train;
import app.main.layout.connection.ConnectionListener;
import app.main.layout.connection.ConnectionManager;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helper: a project with one interface element loaded into a local session, as the program loads it. */
public final class LocalSession implements AutoCloseable {

  private final ConnectionManager manager;

  private LocalSession(ConnectionManager manager) {
    this.manager = manager;
  }

  /**
   * Loads a project whose interfaces section is {@code interfaceXml} and which has one DCC loco
   * "L" (address {@code address}) on that interface, then starts the interfaces.
   */
  public static LocalSession start(String interfaceXml, int address) throws Exception {
    return start(interfaceXml, "<decoder protocol=\"DCC\" steps=\"28\"/>", address);
  }

  /** As {@link #start(String, int)}, with the loco's decoder element given. */
  public static LocalSession start(String interfaceXml, String decoderXml, int address) throws Exception {
    return start(interfaceXml, decoderXml, address, "");
  }

  /** As {@link #start(String, String, int)}, with more control items (e.g. accessories) after the loco. */
  public static LocalSession start(String interfaceXml, String decoderXml, int address, String itemsXml)
      throws Exception {
    return start(interfaceXml, decoderXml, address, "", itemsXml);
  }

  /** As {@link #start(String, String, int, String)}, with more locos ({@code locosXml}) after "L" in its section. */
  public static LocalSession start(String interfaceXml, String decoderXml, int address, String locosXml,
      String itemsXml) throws Exception {
    String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><train-control><control-items><interfaces>"
        + interfaceXml + "</interfaces><locomotives><locomotive name=\"L\" type=\"DIESEL\">"
        + decoderXml + "<interface name=\"i\" address=\"" + address + "\"/>"
        + "</locomotive>" + locosXml + "</locomotives>" + itemsXml + "</control-items></train-control>";
    File file = File.createTempFile("session", ".xml");
    file.deleteOnExit();
    Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
    List<String> errors = new ArrayList<>();
    ConnectionManager manager = ConnectionManager.createDefault(null, new ConnectionListener() {
      @Override public void showStatus(Status status) { }
      @Override public void showError(String text) { System.err.println(text); errors.add(text); }
    });
    LocalSession session = new LocalSession(manager);
    manager.connect(); // the program's order: connect (registries reset for a run), then load
    if (!manager.load(ProjectFile.forFile(file))) {
      session.close();
      // the cause holds the errors the program showed
      throw new IllegalStateException("project not loaded", new Exception(String.join("\n", errors)));
    }
    manager.getTool().start();
    return session;
  }

  public LayoutEditor editor() {
    return manager.getTool();
  }

  public Train loco() {
    return editor().getRegistry().findByName("L");
  }

  /** A stand-in's serving loop on a listening socket. */
  public interface Server {
    void serve(ServerSocket server) throws Exception;
  }

  /** Opens a loopback port and serves the stand-in on it in a daemon thread until the port closes. */
  public static ServerSocket serve(Server device) throws IOException {
    ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
    Thread t = new Thread(() -> {
      try {
        device.serve(server);
      } catch (Exception ignored) { }
    });
    t.setDaemon(true);
    t.start();
    return server;
  }

  /** Polls the condition for up to 10 s. */
  public static boolean await(BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        return false;
      }
      Thread.sleep(20);
    }
    return true;
  }

  @Override
  public void close() {
    manager.shutdown();
  }
}
