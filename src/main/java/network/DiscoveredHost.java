package network;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * A host on the network, known by its resolved address.
 */
public abstract class DiscoveredHost {

    private final InetAddress host;

    protected DiscoveredHost(InetAddress host) {
        this.host = host;
    }

    public final InetAddress getAddress() {
        return host;
    }

    /**
     * The address in its textual form, e.g. "192.168.1.5".
     */
    public final String getHostAddress() {
        return host.getHostAddress();
    }

    /**
     * The textual address, as a connection settings host.
     */
    public final String address() {
        return getHostAddress();
    }

    /**
     * The address to connect to; fails when the host had no address.
     */
    public final InetAddress resolve() throws UnknownHostException {
        if (host == null) {
            throw new UnknownHostException(toString());
        }
        return host;
    }

}
