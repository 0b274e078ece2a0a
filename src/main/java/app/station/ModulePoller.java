package app.station;

import app.collect.immutable.ImmutableList;
import app.collect.immutable.ListDeque;
import app.packet.PacketListener;
import app.packet.TypedPacket;

import java.io.IOException;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Communication channel to a bus of devices, using polling.
 */

public abstract class ModulePoller<P extends TypedPacket,R,M extends MessageQueue<P,R>> extends EventQueueDevice<P> {

	/**
	 * Logger for module management events
	 */
	private static final Logger logger = Logger.getLogger(ModulePoller.class.getName());

	/**
	 * Module array
	 */
	private final M[] modules;

	/**
	 * Tracks the served modules
	 */
	private volatile ImmutableList<M> moduleList;

	/**
	 * The source of requests to the bus
	 */
	private final StreamReader<P> requestSource;

	/**
	 * Bus scanning scheduler
	 */
	private final TaskScheduler timer;

	/**
	 * Interval delay between steps
	 */
	private final int intervalMillis;

	/**
	 * Creation
	 * @param name     A name to be used in logging
	 * @param stream   The stream providing data communication with the bus
	 * @param handler  The handler for errors
	 * @param listener The listener to detected (changed) messages provided by modules on the bus
	 * @param reader   The message reader, providing request messages to be sent to the bus
	 * @param source   The list of data cells to hold module states
	 * @param interval The time interval between module checks
	 */
	public ModulePoller(String name, DuplexStream stream, ErrorHandler handler, PacketListener<P> listener, StreamReader<P> reader, M[] source, int interval) {
		super(name, stream, handler, listener);
		this.modules = source;
		this.moduleList = ImmutableList.empty();
		requestSource = reader;
		timer = new TaskScheduler(name + " transmission timer");
		intervalMillis = interval;
	}

	/**
	 * Abstract creation of a message (request) for the bus
	 * @param type The targeted unit
	 * @param hard The flag of the current scanning pass
	 * @return A message for the specified unit
	 */
	protected abstract P createRequest(int type, boolean hard);

	/**
	 * Abstract creation of a module representation
	 * @param typeId The type of unit to create
	 * @param found An initial notification
	 * @return A module with the specified type
	 */
	protected abstract M createModule(int typeId, boolean found);

	/**
	 * Constructs and sends requests for all possible module types, to detect available modules.
	 * @throws IOException  If communication with the module was prevented
	 */
	private void scanModules() throws IOException {
		// Every index from 0 to the array length is probed as a module type. A reply counts only
		// when its type equals the probed id, so a reply to the wrong request is not taken as a
		// module.
		int count = moduleCount();
		ListDeque<M> found = ListDeque.withCapacity(count);
		boolean[] marked = new boolean[count];
		boolean hard = false;
		boolean first = true;
		int repeater = 0;
		int id;
		P request;
		// Two passes are made: the first with hard false, the second with hard true. Ids that
		// answered in the first pass are skipped in the second because of marked.
		for ( ; repeater<2; ++repeater ) {
			for ( id=0; id<count; ++id ) {
				// This break leaves only the inner loop. The outer loop then ends almost at once,
				// and the modules found so far are still stored.
				if ( isClosed() ) {
					break;
				}
				if ( !marked[id] ) {
					// Zero retries means one send and one 60 ms wait per id. Discovery therefore
					// takes up to about 2 × ids × 60 ms, for example 16 ids take about 1.9 s.
					request = requestWithRetry(createRequest(id,hard),0); // No retry
					if ( request != null && request.getType() == id ) {
						// Only modules found in the first pass get found=true.
						found.add(createModule(id,first)); // flag is set in the first pass only
						marked[id] = true;
					}
				}
			}
			hard=!hard; // repeat in second pass on false flags
			first=false;
		}
		storeModules(found);
		if ( logger.isLoggable(Level.CONFIG) ) {
			logger.config("Number of "+getName()+" modules found: " + found.size());
		}
	}

	/**
	 * Registers identified modules
	 * @param found The list of found modules
	 */
	private void storeModules(Collection<M> found) {
		// The array is cleared before it is refilled, so slots from an earlier scan do not linger.
		// Each module's getSlot() must lie within the array length.
		ImmutableList<M> list = ImmutableList.copyOfCollection(found);
		int count = moduleCount();
		synchronized (modules) {
			for (int i = 0; i < count; ++i) {
				modules[i] = null;
			}
			for (M module : list) {
				modules[module.getSlot()] = module;
			}
		}
		// The list is published only after the array is filled. Because the field is volatile,
		// readers of getModules() see a complete list.
		moduleList = list;
	}

	/**
	 * Synchronized accessor to modules
	 * @param slot The module identifier
	 * @return The specified module, possibly null
	 */
	public final M getModule(int slot) {
		M m = null;
		synchronized (modules) {
			// A slot out of range yields null rather than an exception.
			if ( slot>=0 && slot<modules.length ) {
				m = modules[slot];
			}
		}
		return m;
	}

	/**
	 * Sends a control notification to the given module, if such a module exists
	 * @param id   The module identifier
	 * @param message The control state to signal
	 */
	public final void notifyModule(int id, R message) {
		if ( isClosed() ) {
			return;
		}
		M m = getModule(id);
		if ( m != null ) {
			m.offer(message);
		}
		else if ( logger.isLoggable(Level.FINE) ) {
			logger.fine("No module "+id+" defined.");
		}
	}

	/**
	 * Broadcast of a control message to all units
	 * @param message The message to be sent
	 */
	public final void broadcast(R message) {
		// This iterates the immutable list read once at the start, so a concurrent rescan does not
		// change this loop.
		for ( M device : getModules() ) {
			if ( isClosed() ) {
				break;
			}
			device.offer(message);
		}
	}

	/**
	 * Provides the message to be fetched from the request queue
	 * @return The next request for the bus, or null if no message is queued.
	 */
	@Override
	protected final synchronized P readMessage() throws IOException {
		return requestSource.read();
	}

	/**
	 * Provides the number of served modules
	 * @return The count of found modules
	 */
	public final int getModuleCount() {
		return moduleList.size();
	}

	/**
	 * Accessor to the currently served modules
	 * @return The list of found modules
	 */
	public final ImmutableList<M> getModules() {
		return moduleList;
	}

	/**
	 * Returns the number of modules to be considered during discovery
	 * @return The maximum count of modules
	 */
	private int moduleCount() {
		return modules.length;
	}

	/**
	 * Synchronized sending of a request to the track
	 * @param request  The request to be transmitted
	 * @throws IOException  If sending failed, e.g. due to a closed stream.
	 */
	protected final synchronized void sendRequest(P request) throws IOException {
		writeMessage(request);
		if ( logger.isLoggable(Level.FINER) ) {
			if ( request.getSize2() > 0 ) {
				logger.finer("Request: "+request);
			}
		}
	}

	@Override
	public void close() {
		// The polling timer is shut down before the device is stopped, because transmitAll sends
		// through the device.
		timer.shutdown(intervalMillis);
		super.close();
	}

	@Override
	public void flushInput() throws IOException {
		// The device is started first, because discovery sends and receives through its stream.
		// The scan runs synchronously on the calling thread.
		super.flushInput();
		scanModules();
		if ( getModuleCount() == 0 ) {
			if ( logger.isLoggable(Level.CONFIG) ) {
				logger.config("No "+ getName() +" modules found");
			}
		}
		// Polling is scheduled only after discovery, so transmitAll iterates the found modules.
		timer.scheduleWithDelay(intervalMillis,this::transmitAll);
	}

	@Override
	protected final boolean hasData(P message) {
		// A null packet, or one whose getSize2() is not positive, is rejected. sendRequest uses
		// the same size test for its logging.
		return message != null && message.getSize2() > 0;
	}

	/**
	 * Recurring action for querying all modules
	 */
	final void transmitAll() {
		// Each module supplies one request per round through take(), with up to 3 resends. An
		// IOException goes to onError. Any other throwable is printed, and the loop goes on with
		// the remaining modules.
		for ( M module : getModules() ) {
			if ( isClosed() ) {
				if ( logger.isLoggable(Level.FINE) ) {
					logger.fine("Transmission closed while checking");
				}
				break; // Switch stopped
			}
			P request = module.take();
			try {
				P response = requestWithRetry(request, 3);
				if ( response != null ) {
					// The module is paused whenever the response is extended.
					module.setPaused(response.isExtended());
					enqueue(response);
				}
			}
			catch ( IOException e ) {
				logger.warning("IOException in writing of message "+request);
				onError(e);
			}
			catch ( Throwable t ) {
				logger.warning("Exception in writing of message "+request);
				t.printStackTrace();
			}
		}
	}

	/**
	 * Performs a request to the bus, and waiting for a reply
	 * @param request The request to send
	 * @param retries The retry count in case of missing responses
	 * @return The corresponding response, or null if the timeout period was exceeded.
	 */
	private synchronized P requestWithRetry(P request, int retries) throws IOException {
		// The total number of sends is 1 + retries, each followed by a 60 ms wait, so 3 retries
		// means up to 4 sends and about 240 ms. This method shares its monitor with sendRequest
		// and nextMessage, so only one exchange runs at a time.
		final long timeoutMillis = 60L;
		P response;
		sendRequest(request);
		response = readWithTimeout(System.currentTimeMillis() + timeoutMillis);
		if ( response == null && retries != 0 ) {
			int trial = 0;
			// If the device stops during the resend loop, the method returns null.
			while ( response == null && !isClosed() ) {
				if ( trial >= retries ) {
					logger.warning("Total timeout on request after "+trial+" retries : "+request);
					return null;
				}
				if ( logger.isLoggable(Level.FINE) ) {
					logger.fine("Resending request: "+request);
				}
				sendRequest(request);
				response = readWithTimeout(System.currentTimeMillis()+timeoutMillis);
				++trial;
			}
		}
		return response;
	}
}
