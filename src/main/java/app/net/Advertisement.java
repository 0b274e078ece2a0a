/*
 * Describes how this process can be reached: a host name, a port and the non-loopback addresses of
 * the local network adapters. discover reads these from the running machine, while create wraps
 * values that the caller supplies.
 */
package app.net;

import app.collect.immutable.ImmutableList;
import app.collect.immutable.ArrayBuilder;
import app.collect.immutable.SystemInfo;
import network.NetworkAdapter;

import java.net.InetAddress;

public final class Advertisement implements Addressable {

    private final String host;
    private final int port;
    private final ImmutableList<InetAddress> addresses;

    /**
     * Assembles advertisement with global (non-loopback) IP addresses
     */
    public static Advertisement discover(int port) {
        String hostname = SystemInfo.hostName();
        ImmutableList<NetworkAdapter> adapters = NetworkAdapter.listAll();
        // Starting capacity sized for two addresses per adapter.
        ArrayBuilder<InetAddress> addresses = ArrayBuilder.createWithCapacity(adapters.size() * 2);
        adapters.forEach((adapter) -> {
            adapter.getAddresses().forEach((address) -> {
                if (!address.isLoopbackAddress()) {
                    // Skips an address that was already added through another adapter, so each
                    // address appears once.
                    if (!addresses.contains(address)) {
                        addresses.add(address);
                    }
                }
            });
        });
        return create(hostname, port, addresses.build());
    }

    public static Advertisement create(String hostname, int port, ImmutableList<InetAddress> addresses) {
        return new Advertisement(hostname, port, addresses);
    }

    private Advertisement(String hostname, int port, ImmutableList<InetAddress> addresses) {
        this.host = hostname;
        this.port = port;
        this.addresses = addresses;
    }

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public String toString() {
        return host + ":" + port + ", " + addresses;
    }

}
