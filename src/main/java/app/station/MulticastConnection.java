/*
 * Opens a multicast link for a command station. It resolves the target host, sends through a new
 * MulticastSocket and receives through a MulticastInputStream framed by the shared PacketFraming.
 * Both streams go back to the caller as one DuplexStream and are also kept here so that isOpen and
 * close can act on them. A named network scope, when given and found, selects the interface for
 * both sending and receiving.
 */
package app.station;

import app.io.DatagramOutputStream;
import app.io.MulticastInputStream;
import app.io.PacketFraming;
import app.net.DatagramTarget;
import app.net.NamedHost;
import network.DiscoveredHost;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.logging.Logger;

public final class MulticastConnection extends NetworkConnection
{
    private static final Logger LOG = Logger.getLogger(MulticastConnection.class.getName());

    /** Multicast send stream. */
    private OutputStream  output;
    /** Multicast receive stream. */
    private InputStream  input;
    /** Used to know how to construct the packets in the stream. */
    private final PacketFraming config;

    /**
     * Constructor.
     *
     * @param config    The framing settings.
     */
    public MulticastConnection(PacketFraming config)
    {
        this.config = config;
    }

    /**
     * Close the input stream.
     *
     * @throws IOException  if the stream cannot be closed.
     */
    private synchronized void closeInput() throws IOException
    {
        if (input != null)
        {
            input.close();
            // Clearing the field makes isOpen report false and makes a second close do nothing.
            input = null;

            LOG.fine("Receive socket closed");
        }
    }

    /**
     * Close the output stream.
     *
     * @throws IOException  if the stream cannot be closed.
     */
    private synchronized void closeOutput() throws IOException
    {
        if (output != null)
        {
            output.close();
            output = null;

            LOG.fine("Send socket closed");
        }
    }

    @Override
    public final synchronized boolean isOpen()
    {
        // Both streams must be present, so after either close helper has run the connection counts
        // as closed.
        return input != null && output != null;
    }

    @Override
    public final DuplexStream open(ConnectionSettings params) throws IOException
    {
        // Throws IOException when the address is null or is not a network target.
        DatagramTarget info   = super.asNetworkInfo(params.getAddress());
        DiscoveredHost address = NamedHost.byName(info.getHost());

        // An unresolved host fails here, before any socket is created.
        if (address == null)
            throw new IOException("No network address specified");

        MulticastSocket socket = new MulticastSocket();

        String        scope = info.getScope();
        NetworkInterface interf = null;

        // An empty scope, an unknown interface name or a SocketException leaves interf null. The
        // error is only logged, so opening continues on the default interface.
        if (!scope.isEmpty()) try
        {
            interf = NetworkInterface.getByName(scope);

            if (interf != null)
                socket.setNetworkInterface(interf);
        }
        catch (SocketException e)
        {
            LOG.severe(e.getLocalizedMessage());
        }

        InetAddress   target = address.getAddress();
        int           port   = info.getPort();
        int           packet = params.getMaxPacketSize();
        OutputStream  output = new DatagramOutputStream(socket, target, port, packet);
        MulticastInputStream input  = new MulticastInputStream(target, interf, port, packet, config);
        DuplexStream streams = DuplexStream.ofStream(output, input);

        // The socket and streams are built outside the lock and then published together, so isOpen
        // and close never see only one of them set.
        synchronized (this)
        {
            this.output = output;
            this.input  = input;
        }

        return streams;
    }

    @Override
    public final synchronized void close() throws IOException
    {
        closeOutput();
        closeInput();
    }
}
