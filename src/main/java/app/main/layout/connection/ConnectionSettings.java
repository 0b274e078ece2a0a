/*
 * Holds the mode, port, host and file name that ConnectionManager reads when it builds a
 * connection. The factories produce only MASTER or CLIENT modes, each with the root path.
 */
package app.main.layout.connection;

import app.io.FilePath;
import app.layout.model2.ConnectionType;
import app.layout.model2.ControlRole;

public final class ConnectionSettings {

    /**
     * A SLAVE role gives CLIENT mode on port 7120.
     */
    public static ConnectionSettings createSlave(String host, String file) {
        return create(ControlRole.SLAVE, 7120, host, file);
    }

    public static ConnectionSettings create(ControlRole kind, int port, String host, String file) {
        // A master role maps to MASTER mode; any other role maps to CLIENT.
        ConnectionType type = kind.isMaster() ? ConnectionType.MASTER : ConnectionType.CLIENT;
        return new ConnectionSettings(type, port, host, file, FilePath.ROOT);
    }

    private final ConnectionType mode;
    private final int port;
    private final String host;
    private String file;
    private FilePath pathFormat;

    private ConnectionSettings(ConnectionType mode, int port, String host, String file, FilePath path) {
        this.mode = mode;
        this.port = port;
        this.host = host;
        this.file = file;
        pathFormat = path;
    }

    public String getHost() {
        return host;
    }

    public ConnectionType getMode() {
        return mode;
    }

    public int getPort() {
        return port;
    }

    /**
     * @return the file
     */
    public String getFile() {
        return file;
    }

    /**
     * The host appears only when it is non-empty, and the port is left out for modes that report
     * isNone. The file part comes from the path, joined with "/", not from the file string.
     */
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Mode=").append(mode);
        if (host.length() > 0) {
            b.append("\nhost=").append(host);
        }
        if (!mode.isNone()) {
            b.append("\nport=").append(port);
        }
        if (pathFormat != null) {
            b.append("\nFile=");
            pathFormat.appendTo(b, "/");
        }
        return b.toString();
    }
}
