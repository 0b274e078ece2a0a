/*
 * Receives datagrams from a multicast group as a stream. The socket is bound to the port,
 * optionally tied to one network interface, and joined to the group before the shared datagram
 * stream base class takes it. Any sender counts as a peer, and closing leaves the group before the
 * socket closes.
 */
package app.io;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.logging.Logger;

public final class MulticastInputStream extends AbstractDatagramInputStream<MulticastSocket>
{
	private static final Logger LOG4 =
		Logger.getLogger(MulticastSocket.class.getName());

	private final InetAddress group;

	public MulticastInputStream(
		InetAddress group,
		NetworkInterface iface,
		int port,
		int streamBufferSize,
		PacketFraming packetFormat
	)
		throws IOException
	{
		super(
			openSocket(group, iface, port),
			streamBufferSize,
			streamBufferSize,
			packetFormat,
			"Multicast input stream"
		);

		this.group = group;
	}

	/**
	 * Static because the socket must exist before the superclass constructor runs; the group field
	 * is stored only after that.
	 */
	private static MulticastSocket openSocket(InetAddress group, NetworkInterface iface, int port)
		throws IOException
	{
		final MulticastSocket result;

		result = new MulticastSocket(port);

		if (iface != null)
			{ result.setNetworkInterface(iface); }

		result.joinGroup(group);

		return result;
	}

	/**
	 * Every sender is accepted; group membership is the only filter.
	 */
	@Override
	protected boolean isFromPeer(InetAddress source)
		{ return true; }

	/**
	 * Leaving is tried only while the socket is open. A failure to leave is logged and the socket
	 * is still closed.
	 */
	@Override
	protected void closeSocket(MulticastSocket socket)
	{
		if (!socket.isClosed())
		{
			try
				{ socket.leaveGroup(group); }
			catch (IOException ex)
				{ LOG4.warning("Cannot leave group: " + ex); }

			socket.close();
		}
	}
}
