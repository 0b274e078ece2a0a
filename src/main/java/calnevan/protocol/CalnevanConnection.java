package calnevan.protocol;

import app.packet.PacketListener;
import app.station.AbstractReadDevice;
import app.station.DuplexStream;
import app.station.ErrorHandler;

import java.io.IOException;

/**
 * Standard CalneVan connection using default message format.
 */
public final class CalnevanConnection extends AbstractReadDevice<CalnevanMessage> implements NodeHost {
	private final CalnevanMessageReader reader;
	private final MessageWriter writer;
	private final NodeRegistry nodes;

	/**
	 * Connection to device supporting standard message format
	 * 
	 * @param stream duplex stream to handle messages
	 * @param errorHandler exception handler
	 * @param receiver receiver of devices message
	 */
	public CalnevanConnection(DuplexStream stream, ErrorHandler errorHandler, PacketListener<CalnevanMessage> receiver) {
		super("CalneVan", stream, errorHandler, receiver);
		this.reader = new CalnevanMessageReader(stream.getInput());
		this.writer = new MessageWriter(stream.getOutput());
		this.nodes = new NodeRegistry();
	}

	@Override
	public final NodeRegistry getNodeRegistry() {
		return nodes;
	}

	@Override
	public final MessageWriter getSender() {
		return writer;
	}

	/**
	 * Add/insert message delimiter this way closing the last interrupted message
	 * 
	 * @throws IOException in case of an IO error of the stream
	 */
	@Override
	public final void flushInput() throws IOException {
		super.flushInput();
		writer.writeDelimiter();
	}

	@Override
	protected final boolean hasData(CalnevanMessage message) {
		if (message == null) {
			return false;
		}

		Node node = getNode(message);
		if (node == null) {
			// No node found to handle message, process in this connection
			return true;
		}

		return !node.accept(message);
	}

	/**
	 * Return receiver node for given message
	 * 
	 * @param message the message to process
	 * @return calnevan node
	 */
	public final Node getNode(CalnevanMessage message) {
		NodeAddress nodeAddr = message.getHeader();
		return nodes.findNode(nodeAddr);
	}

	@SuppressWarnings("resource")
	@Override
	protected final synchronized CalnevanMessage readMessage() throws IOException {
		return reader.read();
	}
}
