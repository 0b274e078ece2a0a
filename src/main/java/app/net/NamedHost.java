/*
 * Pairs a resolved address with the name used to get it. byName resolves a host name or IP text
 * from the caller, and local takes the machine's own address under the fixed name "localhost".
 * Equality and hashing use only the name, so two names that resolve to one address stay distinct.
 */
package app.net;

import network.DiscoveredHost;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Defines named host.
 */
public final class NamedHost extends DiscoveredHost {

    private final String name;

    /**
     *
     * @param hostname - hostname or IP address
     * @return the host, or <code>null</code> if the hostname is null or empty
     * @throws UnknownHostException
     */
    public static NamedHost byName(String hostname) throws UnknownHostException {
        // Empty input is rejected here because InetAddress.getByName would otherwise return a
        // loopback address for it.
        if ((hostname == null) || (hostname.length() == 0)) {
            return null;
        }
        // May perform a name lookup, and throws UnknownHostException when resolution fails.
        InetAddress host = InetAddress.getByName(hostname);
        return new NamedHost(hostname, host);
    }

    /**
     *
     * @return info about local host
     */
    public static NamedHost local() {
        try {
            InetAddress host = InetAddress.getLocalHost();
            return new NamedHost("localhost", host);
        } catch (UnknownHostException ex) {
            // A failure is printed to standard error and becomes a null result instead of an
            // exception.
            ex.printStackTrace();
            return null;
        }
    }

    private NamedHost(String name, InetAddress host) {
        super(host);
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        NamedHost that = (NamedHost) obj;
        return name.equals(that.name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name + " -> " + getHostAddress();
    }

}
