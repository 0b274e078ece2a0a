/*
 * Manages one command-station connection and a set of attached InterfaceDevice listeners. start
 * opens the transport, builds a handler from it and makes that handler the current state. stop,
 * close and onError all go through disconnect, which clears the state and closes the transport.
 * Clearing the state starts the protocol session through flushProtocol. The queue receives a
 * supplier that returns the current handler, or the protocol session when there is none, plus
 * onError as its error callback. Property changes reach listeners here, and control-type changes
 * attach or release them.
 */
package app.station;

import app.collect.immutable.BitEnumSet;
import app.collect.immutable.ImmutableList;
import app.io.ChecksumException;
import app.io.StreamException;
import app.layout.model2.ControlType;
import app.layout.model2.LayoutEditor;
import app.layout.model2.InterfaceDevice;
import app.layout.model2.SupplierQueue;
import app.signal.InterfaceListener;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class SessionManager extends AbstractAccessory implements DeviceController {

	private final static Logger LOG5 = Logger.getLogger(SessionManager.class.getName());

	private final static BitEnumSet<ControlType> CONTROL_TYPES_DEFAULT = BitEnumSet.noneOf(ControlType.class);

	/**
	 * queue and listeners2 are assigned before createModel. createModel sets connection from
	 * action.newInterface() before running the superclass model setup.
	 */
	public SessionManager(String id, String name, CommandStation action, boolean active) {
		super(id, name, action, active);
		final SessionManager self = this;
		queue = new SupplierQueue(id, () -> self.getCurrentOrProtocol(), self::onError);
		listeners2 = new HashSet<>();
		createModel(action);
	}

	private final SupplierQueue queue;
	private final Set<InterfaceDevice> listeners2;

	/**
	 * A listener without an interface (getInterface() null: detached) is attached. A listener with
	 * an interface is attached only if that interface does not support the flag.
	 */
	private void applyControlType(ControlType flag, InterfaceDevice l) {
		final Accessory receiver = l.getInterface();
		if (receiver == null || !receiver.isSupported(flag)) {
			l.setPanel(this);
		}
	}

	private <T extends InterfaceDevice> void notifyAll(ControlType flag, Iterable<T> list) {
		list.forEach((l) -> applyControlType(flag, l));
	}

	/**
	 * Only flags present in vNew but absent from vOld trigger attachment. VEHICLES covers five
	 * model lists, and each other flag covers one. Nothing happens while there is no layout
	 * editor.
	 */
	private void applyControlTypes(BitEnumSet<ControlType> vOld, BitEnumSet<ControlType> vNew) {
		final LayoutEditor model = getLayoutEditor();
		if (model == null) {
			return;
		}
		ControlType flag = ControlType.FEEDBACKS;
		if (vNew.containsBit(flag) && (!vOld.containsBit(flag))) {
			notifyAll(flag, model.getResources());
		}

		flag = ControlType.ACCESSORIES;
		if (vNew.containsBit(flag) && (!vOld.containsBit(flag))) {
			notifyAll(flag, model.getBuffer());
		}

		flag = ControlType.BOOSTERS;
		if (vNew.containsBit(flag) && (!vOld.containsBit(flag))) {
			notifyAll(flag, model.getMonitor());
		}

		flag = ControlType.VEHICLES;
		if (vNew.containsBit(flag) && (!vOld.containsBit(flag))) {
			notifyAll(flag, model.getRegistry());
			notifyAll(flag, model.getSettings());
			notifyAll(flag, model.getFilterSet());
			notifyAll(flag, model.getStatus());
			notifyAll(flag, model.getTracker());
		}
	}

	/**
	 * Listeners whose category is absent from vNew are released. The loop runs over a snapshot
	 * copied under the set's lock, so the lock is not held while onRelease runs.
	 */
	private void clearRemovedControlTypes(BitEnumSet<ControlType> vNew) {

		copyListeners().forEach((l) -> {
			if (!vNew.containsBit(l.getCategory())) {
				l.onRelease();
			}
		});

	}

	private void closeProtocol() {
		final DelayedCommandListener p = protocol;
		if (p != null) {
			p.close();
		}
	}

	/**
	 * A busy handler is neither closed nor reset, but the state is cleared and the transport
	 * closed on every path. forceOff resets through forceClose instead of close.
	 */
	private void disconnect(boolean forceOff) throws IOException {
		AccessoryHandler v = getCurrentState();
		if (v != null) {
			try {
				if (!v.isBusy()) {
					if (forceOff) {
						LOG5.info("Force a close");
						v.forceClose();
					} else {
						v.close();
					}
				}
			} finally {
				setCurrentState(null);
				connection.close();
			}
		} else {
			setCurrentState(null);
			connection.close();
		}
	}

	/**
	 * currentState is read under the instance lock, and protocol is volatile. So a caller sees
	 * either the handler or the session, never a torn mix.
	 */
	private synchronized AccessoryHandler getCurrentOrProtocol() {
		final AccessoryHandler v = currentState;
		return v == null ? protocol : v;
	}

	private ImmutableList<InterfaceDevice> copyListeners() {
		synchronized (listeners2) {
			return ImmutableList.copyOfCollection(listeners2);
		}
	}

	private synchronized AccessoryHandler getCurrentState() {
		return currentState;
	}

	private void flushProtocol() {
		final DelayedCommandListener p = protocol;
		if (p != null) {
			p.onStart();
		}
	}

	@Override
	public final void onError(final IOException ex) {

		final boolean forceOff;
		// EOF and interrupted reads, checksum, stream and socket errors, and the "Host is down"
		// message all lead to a forced close. Any other exception closes normally and is logged
		// only while active.
		if ((ex instanceof EOFException) || (ex instanceof InterruptedIOException)) {
			forceOff = true;
			LOG5.warning("Receive timeout");
		} else if ((ex instanceof ChecksumException) || (ex instanceof StreamException)
		        || (ex instanceof SocketException) || "Host is down".equals(ex.getMessage())) {
			forceOff = true;
			LOG5.warning(ex.getMessage());
		} else {
			forceOff = false;
			if (isActive()) {
				LOG5.warning("Handling exception: " + ex);
			}
		}
		// A failure while disconnecting is logged and not rethrown, so the error callback never
		// throws IOException.
		try {
			disconnect(forceOff);
		} catch (final IOException ex2) {
			LOG5.severe("Could not disconnect: " + ex2);
		}

	}

	@Override
	protected void onValueChanged(AccessoryProperty pName, Object oldValue) {

		if (pName == AccessoryProperty.SPECIFICS) {
			final ChangeDetector handler = new ChangeDetector((Specifics) oldValue, getSpecifics());
			copyListeners().forEach((l) -> {
				l.onEvent(handler);
			});

		} else if (pName == AccessoryProperty.CONTROL_TYPES) {
			if (hasController()) {
				BitEnumSet<ControlType> vOld = getControlTypes();
				BitEnumSet<ControlType> vNew = (BitEnumSet<ControlType>) oldValue;
				if (!vNew.isSupersetOf(vOld)) {
					applyControlTypes(vNew, vOld);
				}
				if (!vOld.isSupersetOf(vNew)) {
					clearRemovedControlTypes(vOld);
				}
			}
		}
		super.onValueChanged(pName, oldValue);
	}

	@Override
	protected void createModel(CommandStation action) {
		connection = action.newInterface();
		super.createModel(action);
	}

	@Override
	public void setObserver(EventListener events) {
		queue.dispatch(events);
	}

	@Override
	public final void reset() {
		// Compares against an empty set, so every flag currently enabled is applied again.
		applyControlTypes(CONTROL_TYPES_DEFAULT, getControlTypes());
	}

	@Override
	protected void switchModel(CommandStation newAction) {
		super.switchModel(newAction);

		// Only an existing protocol session is replaced. The new one comes from the new behaviour
		// and is started, and listeners are refreshed afterwards.
		final DelayedCommandListener p = protocol;
		if (p != null) {
			p.close();
			protocol = getBehavior().createSession();
			protocol.onStart();
		}

		copyListeners().forEach(InterfaceDevice::refresh);

	}

	@Override
	public final void close() throws IOException {
		// The queue is cancelled in finally, so it shuts down even when stop or closeProtocol
		// throws.
		try {
			stop();
			closeProtocol();
		} finally {
			cancelQueued();
		}
	}

	private void cancelQueued() {
		// Shuts the queue down and waits up to 1000 for running work. It then drains the tasks
		// that never ran and logs them at CONFIG only.
		queue.shutdown();
		queue.awaitTermination(1000L);
		final Collection<?> l = queue.drain();
		if (!l.isEmpty()) {
			if (LOG5.isLoggable(Level.CONFIG)) {
				LOG5.config("Not executed in queue: " + l);
			}
		}
	}

	@Override
	public void refresh() {
		// The queue is cancelled before listeners are released and the superclass refresh runs.
		cancelQueued();
		copyListeners().forEach((l) -> l.onRelease());
		super.refresh();
	}

	@Override
	public final void refresh2() {
		protocol = getBehavior().createSession();
		protocol.onStart();
	}

	@Override
	public void addDevice(final InterfaceDevice l) {
		synchronized (listeners2) {
			listeners2.add(l);
		}
	}

	@Override
	public void removeDevice(InterfaceDevice l) {
		synchronized (listeners2) {
			listeners2.remove(l);
		}
	}

	/**
	 * currentState is guarded by this object's monitor. protocol and connection are volatile and
	 * are copied into a local before each use.
	 */
	private AccessoryHandler currentState;
	private volatile DelayedCommandListener protocol;
	private volatile Transport connection;

	/**
	 * The compare-and-set happens under the lock, but the controller is notified outside it.
	 * flushProtocol runs on every null assignment, even when the state was already null.
	 */
	private void setCurrentState(AccessoryHandler v) {
		boolean changed = false;
		synchronized (this) {
			final AccessoryHandler oldValue = currentState;
			if (oldValue != v) {
				currentState = v;
				changed = true;
			}
		}
		if (changed) {
			final InterfaceListener detector = getController();
			if (detector != null) {
				detector.onDecoderChanged(this, (v != null) ? TrackState.CONNECT : TrackState.OFFLINE);
			}
		}
		if (v == null) {
			flushProtocol();
		}
	}
	@Override
	public void start() throws IOException {
		if (isActive()) {
			stop();
		}
		final BaseAccessory action = getBehavior();
		// A null or busy handler is ignored, so no state becomes current. If onStart throws
		// IOException, the handler is force-closed and the state cleared before the exception
		// propagates.
		final AccessoryHandler handler = action.createHandler(connection.open(action));

		if ((handler != null) && !handler.isBusy()) {
			boolean status = true;
			try {
				closeProtocol();
				setCurrentState(handler);
				handler.onStart();
			} catch (IOException e) {
				status = false;
				throw e;
			} finally {
				if (!status) {
					handler.forceClose();
					setCurrentState(null);
				}
			}
		}
	}

	@Override
	public void stop() throws IOException {
		// The transport is force-closed when it is no longer open, and closed normally otherwise.
		disconnect(!connection.isOpen());
	}

}
