package driver.v4;

import app.packet.PacketListener;
import app.station.AbstractReadDevice;
import app.station.DuplexStream;
import app.station.ErrorHandler;
import app.collect.immutable.ImmutableList;
import app.xml.XmlNode;

import java.io.IOException;
import java.util.logging.Logger;

/**
 * The message exchange of the DSI protocol.
 */
public final class DsiClient extends AbstractReadDevice<DsiMessage> {
	/** The logger for errors. */
	private static final Logger LOGGER = Logger.getLogger(DsiClient.class.getName());
	
	/** The message reader. */
	private final DsiMessageReader reader;

	/**
	 * Creates a session with a control.
	 * @param conn the communication stream
	 * @param errorHandler the error handler for I/O errors
	 * @param handler the message handler for events
	 */
	public DsiClient(DuplexStream conn, ErrorHandler errorHandler, PacketListener<DsiMessage> handler) {
		super("DSI 2", conn, errorHandler, handler);
		this.reader = DsiMessageReader.create(conn.getInput());
	}
	
	@Override
	protected final synchronized DsiMessage readMessage() throws IOException {
		return reader.read();
	}
	
	/**
	 * Sends the request and reads messages until a response arrives,
	 * other messages are passed to the listener.
	 * @param req the request message
	 * @return the response message, or <code>null</code> on timeout
	 * @throws IOException on stream errors
	 */
	protected final synchronized DsiMessage readResponse(DsiMessage req) throws IOException {
		// Each wait allows one second and restarts after every event, so a steady stream of events
		// keeps extending the wait; null means a second passed with no message.
		write(req);
		long endTime = System.currentTimeMillis() + 1000L;
		DsiMessage resp = readWithTimeout(endTime);
		while(resp != null && !resp.isResponse()) {
			// Messages that are not a response are events and go to the listener rather than being
			// dropped.
			enqueue(resp);
			endTime = System.currentTimeMillis() + 1000L;
			resp = readWithTimeout(endTime);
		}
		return resp;
	}

	/**
	 * Sends a DSI message and waits for its response. 
	 * @param req the request message
	 * @return the result of the response, or <code>null</code>
	 * @throws IOException on stream errors
	 */
	public final DsiResult request(DsiMessage req) throws IOException {
		DsiMessage resp = readResponse(req);
		if (resp == null)
			return null;
		XmlNode node = resp.getNode();
		if (node == null) {
			LOGGER.fine("No node in message: " + resp.getText());
			return null;
		}
		// A missing System attribute gives -1; zero or absent Errors gives error id 0, which
		// DsiResult treats as success.
		int sys = node.getIntAttribute("System", -1);
		boolean hasError = node.getIntAttribute("Errors", 0) > 0;
		int errId = -1;
		String errMsg = "";
		ImmutableList<XmlNode> nested = node.getChildren();
		if (!hasError)
			return new DsiResult(sys, 0, "", nested);
		// With errors, a Message child carries the error details and is removed from the nested
		// list; otherwise the id stays -1, which still counts as an error.
		if (!nested.isEmpty() && "Message".equals(nested.getFirst().getName())) { 
			errId = nested.getFirst().getIntAttribute("Id", -1);
			errMsg = nested.getFirst().getText();
			nested = nested.removeFirst();
		} else
			errMsg = "Unknown error";
		return new DsiResult(sys, errId, errMsg, nested);
	}

	/**
	 * Sends the message to the control.
	 * @param message the message to send
	 * @throws IOException on sending error
	 */
	protected final synchronized void write(DsiMessage message) throws IOException {
		// Each DSI message ends with a line feed, which the reader uses as the message delimiter.
		writeMessageAndFlag(message, '\n');
	}
	
}
