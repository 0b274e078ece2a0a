package app.station;

import app.collect.immutable.Messages;
import app.io.PrefetchInputStream;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

/**
 * Serves as a base class for data packet input and output.
 */
public abstract class BaseConnection {

	private static final Logger logger = Logger.getLogger(BaseConnection.class.getName());

	private static final String timeoutMessage = Messages.translate("main.error.interface.timeout");

	/** The timeout in milliseconds */
	protected final int timeout = 1000;

	private final AtomicBoolean closed = new AtomicBoolean();
	private final String name;
	protected final OutputStream output;
	protected final PrefetchInputStream input;
	private final ErrorHandler errorHandler;

	/**
	 * Constructor
	 * @param name the connection name
	 * @param streams the DuplexStream instance
	 * @param errorHandler the ErrorHandler instance
	 */
	public BaseConnection(String name, DuplexStream streams, ErrorHandler errorHandler) {
		this.name = name;
		this.output = streams.getOutput();
		this.input = streams.getInput();
		this.errorHandler = errorHandler;
	}

	/**
	 * Closes input and output
	 */
	public void close() {
		// getAndSet lets only the first of any number of concurrent calls close the streams. Later
		// calls return at once.
		if (closed.getAndSet(true)) {
			return;
		}
		closeStreams();
	}

	@Override
	public String toString() {
		return name + " protocol";
	}

	/**
	 * Closes the output and input streams
	 */
	protected final void closeStreams() {
		// Each stream is closed in its own try block, so a failing output close still closes the
		// input. Failures are only logged. Subclasses that call this directly bypass the closed
		// flag.
		try {
			output.close();
		} catch (IOException __) {
			logger.warning("Could not close output stream");
		}
		try {
			input.close();
		} catch (IOException __) {
			logger.warning("Could not close input stream");
		}
	}

	/**
	 * Returns the connection name
	 * @return the name
	 */
	public final String getName() {
		return name;
	}

	/**
	 * Checks if there is data to process
	 * @return {@code true} if data is available
	 */
	public final boolean hasAvailable() {
		return input.available() > 0;
	}

	/**
	 * Flush the input buffer
	 * @throws IOException on I/O error
	 */
	public void flushInput() throws IOException {
		input.start();
	}

	/**
	 * Checks if this connection is closed
	 * @return a boolean value
	 */
	public final boolean isClosed() {
		return closed.get();
	}

	/**
	 * Throws a "Connection timeout" exception
	 * @throws EOFException always
	 */
	public final void throwEof() throws EOFException {
		// Despite the EOFException type, the message text is the translated timeout message.
		throw new EOFException(timeoutMessage);
	}

	/**
	 * Waits until input is available
	 * @param endTime the timeout in milliseconds
	 * @return a positive value if data is available
	 */
	public final int waitForInput(long endTime) {
		// readWithTimeout passes the remaining duration here, not a deadline.
		return input.waitAvailable(endTime);
	}

	/**
	 * Reports an I/O error
	 * @param e the exception fired
	 */
	public final void onError(IOException e) {
		errorHandler.onError(e);
	}
}
