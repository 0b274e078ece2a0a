/*
 * Identifies a UDP endpoint by host, port, integer flags and a scope string. The factories fill
 * any missing part with a default (empty host, zero flags, empty scope), and all of them reach one
 * private constructor. Equality and hashing cover all four fields.
 */
package app.net;

import app.station.ConnectionType;

/**
 * UDP connection target.
 */
public final class DatagramTarget implements Target {

    private final String host;
    private final int port;
    private final int flags;
    private final String scope;

    public static final DatagramTarget ofPort(int port) {
        // Gives an empty host, zero flags and an empty scope, via ofHost and then ofHostWithScope.
        return ofHost("", port);
    }

    public static final DatagramTarget ofPortAndFlags(int port, int flags) {
        return ofHostWithFlags("", port, flags);
    }

    public static final DatagramTarget ofHost(String host, int port) {
        return ofHostWithScope(host, port, "");
    }

    public static final DatagramTarget ofHostWithFlags(String host, int port, int flags) {
        return new DatagramTarget(host, port, flags, "");
    }

    public static final DatagramTarget of(String host, int port, int flags, String scope) {
        return new DatagramTarget(host, port, flags, scope);
    }

    public static final DatagramTarget ofHostWithScope(String host, int port, String scope) {
        return new DatagramTarget(host, port, 0, scope);
    }

    private DatagramTarget(String host, int port, int flags, String scope) {
        this.host = host;
        this.port = port;
        this.flags = flags;
        this.scope = scope;
    }

    @Override
    public ConnectionType getProtocol() {
        return ConnectionType.DATAGRAM;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        DatagramTarget that = (DatagramTarget) obj;
        return (this.host.equals(that.host))
                && (this.port == that.port)
                && (this.flags == that.flags)
                && this.scope.equals(that.scope);
    }

    public String getHost() {
        return host;
    }

    @Override
    public int hashCode() {
        // Combines the same four fields that equals checks, each step multiplying by 31, so equal
        // targets hash alike.
        int result = 31 + host.hashCode();
        result = 31 * result + port;
        result = 31 * result + flags;
        result = 31 * result + scope.hashCode();
        return result;
    }

    public String getScope() {
        return scope;
    }

    public int getPort() {
        return port;
    }

    public int getFlags() {
        return flags;
    }

    public boolean hasFlags() {
        // Zero means no flags; every factory except ofPortAndFlags, ofHostWithFlags and of sets
        // zero.
        return flags != 0;
    }

    @Override
    public String toString() {
        // Flags are not shown: host "h", port 9 and scope "s" print "Host=h:9@s", and an empty
        // scope drops the "@" part.
        String msg = "Host=" + host + ":" + port;
        if (!scope.isEmpty()) {
            msg += "@" + scope;
        }
        return msg;
    }

}
