package app.station;

import app.net.DatagramTarget;
import app.net.Target;

import java.io.IOException;

/**
 * Base class for interfaces that connect to a Network interface.
 */
public abstract class NetworkConnection implements Transport
{
    /**
     * Constructor.
     */
    protected NetworkConnection()
    { /* Nothing to do */ }

    /**
     * Get the info to connect to a network receiver.
     *
     * @param address      the connection parameters.
     * @return  The network info.
     * @throws IOException  if there is no network info available
     */
    protected final DatagramTarget asNetworkInfo(Target address) throws IOException
    {
        // A null target or one without a network protocol is rejected before the cast to
        // DatagramTarget.
        if (address == null || !address.getProtocol().isNetwork())
            throw new IOException("No network info specified");

        return (DatagramTarget) address;
    }
}
