package calnevan.protocol;

import app.layout.model2.LayoutEditor;
import app.net.transport.MessageDispatcher;

/**
 * Create a CalneVan receiver of the type given by the system property calnevan.receiver.type.
 */
public final class ReceiverFactory {
	private static final String receiverType = System.getProperty("calnevan.receiver.type", "serial");

	/**
	 * Create receiver for CalneVan messages
	 * 
	 * @param owner the owning layout
	 * @param port the port to listen to
	 * @param receiver the message holder
	 * @return receiver instance or null for an unsupported type
	 */
	public static MessageReceiver create(LayoutEditor owner, int port, MessageDispatcher<CalnevanMessage> receiver) {
		String type = receiverType.toLowerCase();
		if (type.startsWith("seri")) {
			return new SerialReceiver(owner, port, receiver);
		} else if (type.startsWith("tcp") || type.startsWith("stream")) {
			return new TcpReceiver(owner, port, receiver);
		} else if (type.startsWith("udp") || type.startsWith("data")) {
			return new UdpReceiver(owner, port, receiver);
		} else {
			return null;
		}
	}
}
