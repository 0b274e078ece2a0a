package calnevan.protocol;

import app.layout.model2.LayoutEditor;
import app.net.transport.MessageDispatcher;
import app.net.transport.MessageStreamServer;

import java.io.IOException;
import java.net.Socket;

/**
 * Serial CalneVan receiver accepts incoming TCP connections. Each connection handles a full message communication from one
 * client.
 */
public final class SerialReceiver extends MessageStreamServer<CalnevanMessage> implements MessageReceiver {

	public SerialReceiver(LayoutEditor owner, int port, MessageDispatcher<CalnevanMessage> receiver) {
		super(owner, port, receiver);
	}

	@Override
	protected final SerialConnection createConnection(Socket socket) throws IOException {
		return new SerialConnection(this, socket);
	}

	@Override
	public final String describe() {
		return "CalneVan";
	}
}
