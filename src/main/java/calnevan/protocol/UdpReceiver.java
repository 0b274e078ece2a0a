/*
 * UDP server for CalneVan on the given port. Whenever the base server needs a peer for a remote
 * address and port, it creates a UdpConnection for it, and messages go to the supplied dispatcher.
 */
package calnevan.protocol;

import app.layout.model2.LayoutEditor;
import app.net.transport.BroadcastServer;
import app.net.transport.MessageDispatcher;

import java.net.InetAddress;

public final class UdpReceiver extends BroadcastServer<CalnevanMessage> implements MessageReceiver {

	public UdpReceiver(LayoutEditor owner, int port, MessageDispatcher<CalnevanMessage> receiver) {
		super(owner, port, 512, receiver);
	}

	@Override
	protected UdpConnection createPeer(InetAddress remote, int port) {
		return new UdpConnection(this, remote, port);
	}

	@Override
	public String describe() {
		return "CalneVan";
	}
}
