/*
 * Base for layout items that keep a set of listeners and reach the rest of the program through a
 * ComponentProvider. The editor comes from the host's getAuxiliary. The scheduler, the route store
 * and the reservation manager are then fetched from that editor on each call, and each getter
 * returns null while no editor is present. The client session and info server are taken from the
 * host directly. close removes every listener. refresh, start and open do nothing here.
 */
package app.signal;

import app.collect.immutable.ConcurrentSnapshotSet;
import app.event.listener.BaseListener;
import app.layout.model2.LayoutEditor;
import app.layout.model2.SettingsBase;
import app.layout.model2.TaskScheduler;
import app.layout.model2.TrackRouteContainer;
import app.pathing.ReservationManager;

import java.util.function.Consumer;

public abstract class ObservableItem<L extends BaseListener> implements SettingsBase<L> {

	/**
	 * Listener set shared by the two notification helpers below. They differ only in which method
	 * of the set runs the callback: forEachAsync or forEach2.
	 */
	private final ConcurrentSnapshotSet<L> listeners = ConcurrentSnapshotSet.create();
	private final ComponentProvider host;

	protected ObservableItem(ComponentProvider provider) {
		this.host = provider;
	}
	
	@Override
	public TaskScheduler getScheduler() {
		LayoutEditor editor = this.getEditor();
		// The scheduler is the display's getSettings pool, so an editor-less item has no scheduler
		// and callers must handle null.
		return editor != null? editor.getDisplay().getSettings() : null;
	}

	protected final void notifyListeners(Consumer<L> func) {
		this.listeners.forEachAsync(func);
	}

	protected final void forEachListener(Consumer<L> func) {
		this.listeners.forEach2(func);
	}

	protected final ClientSession getClientSession() {
		return this.host.getClientSession();
	}

	protected final TrackRouteContainer getStore() {
		LayoutEditor editor = this.getEditor();
		return editor != null? editor.getQueue() : null;
	}
	
	public final ReservationManager getSettings() {
		LayoutEditor editor = this.getEditor();
		return editor !=null ? editor.getProvider()
				: null;
		}
	
	protected final InfoServer getInfoServer() {
		return this.host.getInfoServer();
	}

	@Override
	public void close() {
		this.listeners.clear();
	}

	@Override
	public void refresh() {
	}

	/**
	 * Does nothing here. Subclasses attach what they track in {@link #open()}.
	 */
	@Override
	public void start() {
	}

	/**
	 * Does nothing here. Subclasses override it to attach what they track when the layout opens.
	 */
	@Override
	public void open() {
	}

	@Override
	public final LayoutEditor getEditor() {
		return this.host.getAuxiliary();
	}

	@Override
	public final void addListener(L listener) {
		this.listeners.add(listener);
	}

	@Override
	public final void removeListener(L listener) {
		this.listeners.remove(listener);
	}
}
