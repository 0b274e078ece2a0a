/*
 * Takes a snapshot of this machine's network interfaces that are up, each with its name and the
 * addresses bound to it, held in immutable lists. listAll walks the platform enumeration, checks
 * each interface's state and builds an adapter through of. Errors are logged and skipped, so
 * callers get a list in every case, possibly empty.
 */
package network;

import app.collect.immutable.ArrayBuilder;
import app.collect.immutable.ImmutableList;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.logging.Logger;

/**
 * A network interface of this machine that is up, with its addresses.
 */
public final class NetworkAdapter {

    private static final Logger LOG = Logger.getLogger(NetworkAdapter.class.getName());

    private final String name;
    private final ImmutableList<InetAddress> addresses;

    private NetworkAdapter(String name, ImmutableList<InetAddress> addresses) {
        this.name = name;
        this.addresses = addresses;
    }

    /**
     * Lists the interfaces that are up; an interface that can't be read is left out.
     */
    public static ImmutableList<NetworkAdapter> listAll() {
        ArrayBuilder<NetworkAdapter> result = ArrayBuilder.create();
        try {
            Enumeration<NetworkInterface> all = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces can return null when no interfaces are found; the null check
            // turns that case into an empty result.
            while ((all != null) && all.hasMoreElements()) {
                NetworkInterface ni = all.nextElement();
                // isUp can throw for a single interface; catching the exception here drops only
                // that interface and the loop goes on with the rest.
                try {
                    if (ni.isUp()) {
                        result.add(of(ni));
                    }
                } catch (SocketException ex) {
                    LOG.warning(ni.getName() + ": " + ex);
                }
            }
        } catch (SocketException ex) {
            // Reached when the enumeration itself cannot be obtained; nothing was added before, so
            // the returned list is empty.
            LOG.warning(ex.toString());
        }
        return result.build();
    }

    private static NetworkAdapter of(NetworkInterface ni) {
        ArrayBuilder<InetAddress> addresses = ArrayBuilder.create();
        // Keeps only the address of each InterfaceAddress, leaving out its prefix length and
        // broadcast address.
        for (InterfaceAddress address : ni.getInterfaceAddresses()) {
            addresses.add(address.getAddress());
        }
        return new NetworkAdapter(ni.getName(), addresses.build());
    }

    public ImmutableList<InetAddress> getAddresses() {
        return addresses;
    }

    @Override
    public String toString() {
        return name + " " + addresses;
    }

}
