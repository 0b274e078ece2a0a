package app.signal;

import app.net.Addressable;
import app.net.Advertisement;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Manages the network resource to listen for network messages, also the network
 * resource to provide informations to requesters.
 */
public final class ListenerPair
{
	private static final Logger LOG = Logger.getLogger(ListenerPair.class.getName());

	/**
	 * Opens the server socket and the datagram info socket on the given port. If
	 * the server socket can't be opened an exception is thrown; if the info
	 * socket can't be opened this is only logged and the info socket stays
	 * <code>null</code>.
	 */
	public static ListenerPair open(int port) throws IOException
	{
		// Host and port reported by this pair come from the discovered address, not from the
		// opened sockets.
		Addressable addr = Advertisement.discover(port);

		// If the server socket fails, the exception propagates and no pair is built. A datagram
		// failure below is tolerated.
		ServerSocket infoTCP = new ServerSocket(port);

		DatagramSocket infoUDP;
		try
		{
			// TCP and UDP ports are separate, so both sockets can bind the same port number.
			infoUDP = new DatagramSocket(port);
		}
		catch (IOException ex)
		{
			// Logged only at CONFIG and without the exception, so the cause is lost. Callers must
			// handle a null datagram socket.
			if (LOG.isLoggable(Level.CONFIG))
				LOG.config("Could not create info socket on port " + port);

			infoUDP = null;
		}

		return new ListenerPair(addr, infoTCP, infoUDP);
	}

	private final Addressable peer;
	private final ServerSocket serverSocket;
	private final DatagramSocket datagramSocket;

	private ListenerPair(Addressable peer, ServerSocket serverSocket, DatagramSocket datagramSocket)
	{
		this.peer = peer;
		this.serverSocket = serverSocket;
		this.datagramSocket = datagramSocket;
	}

	/**
	 * @return the datagram socket, or <code>null</code> if it could not be opened
	 */
	public DatagramSocket getDatagramSocket()
	{
		return datagramSocket;
	}

	/**
	 * @return the host
	 */
	public String getHost()
	{
		return peer.getHost();
	}

	/**
	 * @return the port
	 */
	public int getPort()
	{
		return peer.getPort();
	}

	/**
	 * @return the serverSocket
	 */
	public ServerSocket getServerSocket()
	{
		return serverSocket;
	}

	/**
	 * @return the peer
	 */
	public Addressable getPeer()
	{
		return peer;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		return getHost() + ":" + getPort();
	}

}
