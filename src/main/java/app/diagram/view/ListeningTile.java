package app.diagram.view;

import app.event.listener.EmptyListener;
import app.event.listener.ItemChangeListener;
import app.layout.model2.CancelCallback;
import app.layout.model2.LayoutClock;
import app.layout.model2.LayoutEditor;
import app.layout.model2.TaskScheduler;

/**
 * Base class for a layer that listens to a [LayoutEditor].
 *
 */
public abstract class ListeningTile
		extends TickBroadcaster implements ItemLayer {
	private final LayoutEditor world ;
	private final ItemChangeListener listener ;

	/**
	 * {@summary Creates a `ListeningTile`.}
	 */
	protected ListeningTile(LayoutEditor s) {
		super() ;
		this.world = s ;
		// The inner listener holds this tile, so it stays reachable until close removes the
		// listener.
		this.listener = new EmptyListener() {
			@Override
			public void onMoved(LayoutEditor st) {
				ListeningTile.this.refresh() ;
			} // onMoved //
		} ;
		s.addItemChangeListener(this.listener) ;
	}


	private void postRunnable(Runnable r) {
		defer(r);
	}


	@Override
	protected final TaskScheduler getScheduler() {
		return this.world.getDisplay().getSettings() ;
	}


	@Override
	public void close() {
		// The listener is removed from the editor only here; a tile that is never closed keeps
		// receiving refreshes.
		super.close() ;
		this.world.removeItemChangeListener(this.listener) ;
	}


	@Override
	public final LayoutClock getClock() {
		return this.world.getSchedule().getClock() ;
	}


	@Override
	public void remove(Drawable c) {
		// Any removal triggers a full refresh; the removed item itself is not used.
		refresh() ;
	}


	@Override
	public final CancelCallback schedule(Runnable r, int delay) {
		// The scheduler only fires the delay; the runnable itself is handed to defer.
		return this.getScheduler().schedule(() -> this.postRunnable(r), delay) ;
	}

} // end of class ListeningTile //
