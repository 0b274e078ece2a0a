/*
 * Reaches serial ports hosted on remote serial servers. Each server is a ServerEntry holding one
 * lazily opened ServerConnection, and the shared instance loads its server list from the
 * "serial.port.network" property at class load. listPorts asks every known server for its ports.
 * openPort finds the server from a port name of the form "@host:..." and asks that server to open
 * the port. With autoCreate set, a host named in a port name but not yet known is parsed and added
 * on first use.
 */
package nl.gallafen.communication.serial.network;

import app.net.BuildInfo;
import app.net.NamedHost;
import app.collect.immutable.ImmutableList;
import app.collect.immutable.ParseUtil;
import nl.gallafen.communication.serial.AbstractPortGroup;
import nl.gallafen.communication.serial.PortInfo;
import nl.gallafen.communication.serial.PortType;

import java.io.IOException;
import java.util.logging.Logger;

public final class NetworkPortLibrary extends AbstractPortGroup {

  static final Logger LOG = Logger.getLogger(NetworkPortLibrary.class.getName());

  private static final String networkSpec = System.getProperty("serial.port.network", "").trim();

  private static final NetworkPortLibrary INSTANCE;

  static {
    int timeout = 2000;
    boolean autoConnect = true;
    var instance = new NetworkPortLibrary(timeout, autoConnect);
    // Runs against an empty list, so nothing is closed; an empty property gives no servers.
    instance.replaceConnections(instance.parseServers(networkSpec));
    INSTANCE = instance;
  }

  /**
   * Internal data structure for connections.
   */
  static final class ServerEntry {

    private final NamedHost host;
    private final int port;
    private final int timeout;

    /**
     * Opened on first use by getConnection and replaced once closed; closeConnection closes it but
     * keeps the reference.
     */
    private ServerConnection connection;

    public ServerEntry(NamedHost host, int port, int timeout) {
      this.host = host;
      this.port = port;
      this.timeout = timeout;
    }

    public synchronized void closeConnection() {
      if (connection != null) {
        try {
          connection.close();
        } catch (IOException x) {
          LOG.warning(x.getMessage());
        }
      }
    }

    public boolean matches(NamedHost host, int port) {
      return this.host.equals(host) && this.port == port;
    }

    public NamedHost getHost() {
      return host;
    }

    /**
     * Opens a new connection when none exists or the old one is closed, and sends the current
     * build info on each new connection before returning it.
     */
    public synchronized ServerConnection getConnection() throws IOException {
      if (connection == null || connection.isClosed()) {
        connection = new ServerConnection(host, port, timeout);
        connection.sendBuildInfo(BuildInfo.current());
      }
      return connection;
    }

    /**
     * An unreachable server is logged and contributes an empty list, so one failing server does
     * not stop listPorts.
     */
    public ImmutableList<PortInfo> getPortInfos() {
      try {
        return getConnection().listPorts();
      } catch (IOException x) {
        LOG.warning(x.getMessage());
        return ImmutableList.empty();
      }
    }

    @Override
    public boolean equals(Object obj) {
      boolean result;
      if (this == obj) {
        result = true;
      } else if (obj == null || getClass() != obj.getClass()) {
        result = false;
      } else {
        var entry = (ServerEntry) obj;
        // Equality and hash use host and port only, so contains and replaceConnections treat
        // entries for the same address as one, whatever their timeout or open connection.
        result = matches(entry.host, entry.port);
      }
      return result;
    }

    @Override
    public int hashCode() {
      return port ^ host.hashCode();
    }

    @Override
    public String toString() {
      return host.getName() + ":" + port;
    }

  }

  private ImmutableList<ServerEntry> connections = ImmutableList.empty();
  private final int timeout;
  private final boolean autoCreate;

  public NetworkPortLibrary(int timeout, boolean autoCreate) {
    super(PortType.RS232, PortType.FTDI, PortType.NETWORK);
    this.timeout = timeout;
    // Create a server entry on demand for a host that is not yet known
    this.autoCreate = autoCreate;
  }

  /**
   * Refuses null and duplicates. Appending builds a new list, so readers holding the old list are
   * unaffected.
   */
  private synchronized boolean addConnection(ServerEntry entry) {
    var array = connections;
    if (entry == null || array.contains(entry)) return false;
    connections = array.withAppended(entry);
    return true;
  }

  private synchronized ServerEntry findOrCreate(String spec) {
    var result = parseServer(spec);
    // Returns null when the parsed server was already present, and also when the spec cannot be
    // parsed.
    if (! addConnection(result)) result = null;
    return result;
  }

  private ServerEntry getOrCreateEntry(NamedHost host, int port) {
    // Reusing a known entry keeps its open connection; a new entry is returned without being added
    // to the list.
    var entry = getConnections().findAnyMatch(x -> x.matches(host, port));
    return entry == null ? new ServerEntry(host, port, timeout) : entry;
  }

  private ServerEntry findEntry(String portSpec) {
    ServerEntry result;
    // Only names that start with "@" and contain ':' are network ports. For "@box:COM1" the host
    // name "box" is matched against known host names before any entry is created.
    if (portSpec.isEmpty() || portSpec.charAt(0) != '@') {
      result = null;
    } else {
      int s = portSpec.indexOf(':');
      if (s < 0) {
        result = null;
      } else {
        var addr = portSpec.substring(1, s);
        synchronized (this) {
          result = connections.findAnyMatch(x -> x.getHost().getName().equals(addr));
          if (result == null && autoCreate) {
            // Only the host part is parsed, so an auto-created server gets the default port 7127.
            result = findOrCreate(addr);
          }
        }
      }
    }
    return result;
  }

  /**
   * Returns the shared network port library.
   *
   * @return The shared implementation of PortLibrary.
   */
  public static final NetworkPortLibrary getInstance() {
    return INSTANCE;
  }

  /*
   * Find server entry for host:port or [host]:port syntax.
   */
  private ServerEntry findServer(String portSpec) {
    portSpec = portSpec.trim();
    return parseServer(portSpec);
  }

  private synchronized ImmutableList<ServerEntry> parseServers(String servers) {
    return servers.length() == 0 ? ImmutableList.empty() :
        ImmutableList.mapArrayNonNull(servers.split(",\\s*"), this::findServer);
  }

  /**
   * Accepts "host", "host:port" and "[host]:port". A spec with two or more colons and no brackets
   * is taken whole as the host with port 7127, so "fe80::1" keeps its colons, while
   * "[fe80::1]:9000" gives port 9000.
   */
  private synchronized ServerEntry parseServer(String spec) {
    var host = spec;
    int port = 7127;
    int s = spec.lastIndexOf(']');
    if (s < 0) {
      s = spec.lastIndexOf(':');
      if (s >= 0 && s == spec.indexOf(':')) {
        host = spec.substring(0, s);
        port = ParseUtil.parseInt(spec.substring(s + 1), port);
      }
    } else {
      int open = spec.indexOf('[');
      int t = spec.indexOf(':', s + 1);
      host = spec.substring(open + 1, s);
      if (t >= 0) {
        port = ParseUtil.parseInt(spec.substring(t + 1), port);
      }
    }
    try {
      // Any host starting with "local" resolves to the local host; a lookup failure is logged and
      // the spec yields null.
      var local = host.startsWith("local") ? NamedHost.local() : NamedHost.byName(host);
      if (local != null) return getOrCreateEntry(local, port);
    } catch (IOException x) {
      LOG.config("Could not find serial server: " + spec);
      x.printStackTrace();
    }
    return null;
  }

  /**
   * Set a new set of server connections for this library.
   * Connections may be contained in both the old and the new list.
   *
   * @param connections A new list of servers.
   * @return True if no connection was closed and the number of servers is unchanged.
   */
  private synchronized boolean replaceConnections(ImmutableList<ServerEntry> connections) {
    // Closes the connections of old entries missing from the new list. For old A,B and new A,B,C
    // nothing closes, but the sizes differ, so the result is false.
    boolean result = true;
    int count = 0;
    for (var e : getConnections()) {
      if (! connections.contains(e)) {
        e.closeConnection();
        ++count;
      }
    }
    if (count != 0 || this.connections.size() != connections.size()) {
      result = false;
    }
    this.connections = connections;
    return result;
  }

  @Override
  public boolean accepts(String portName) {
    return findEntry(portName) != null;
  }

  @Override
  public ImmutableList<PortInfo> listPorts() {
    return getConnections().flatMap(ServerEntry::getPortInfos);
  }

  public synchronized ImmutableList<ServerEntry> getConnections() {
    return connections;
  }

  @Override
  public NetworkSerialPort openPort(String portName,
                                    PortType type, String appName,
                                    int openTimeoutMillis) throws IOException {
    var entry = findEntry(portName);
    if (entry == null) throw new IOException("Cannot find entry for portname '" + portName + "'");
    // The full port name, including the "@host:" prefix, goes to the server, and the returned
    // channel backs the NetworkSerialPort streams.
    var channel = entry.getConnection().open(portName, type, appName, openTimeoutMillis);
    return new NetworkSerialPort(channel, appName, openTimeoutMillis);
  }

  /**
   * Close all connections.
   */
  public synchronized void closeAll() {
    // Closes every server connection and forgets all servers; later port names can re-create them
    // only through autoCreate.
    connections.forEach(ServerEntry::closeConnection);
    connections = ImmutableList.empty();
  }

}
