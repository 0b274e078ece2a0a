/*
 * Base for route tasks tied to one data object, giving access to the layout editor's provider,
 * display options and a scheduler. Progress goes to an optional listener: report and its helpers
 * call onInit, and reportState calls onDone.
 */
package app.pathing;

import app.event.listener.ObjectSet;
import app.layout.model2.ControlOption;
import app.layout.model2.LayoutEditor;
import app.layout.model2.Marker;
import app.layout.model2.ModeHolder;
import app.layout.model2.CancelCallback;
import app.layout.model2.TaskScheduler;

public abstract class RouteTask<V extends ModeHolder, R extends Marker> implements RoutePlanner<R> {
	private final LayoutEditor environment;
	private final TaskScheduler scheduler;
	private final ObjectSet<V> reporter;
	private final V data;
	
	protected RouteTask(TaskScheduler scheduler, LayoutEditor env, V data, ObjectSet<V> mgr) {
		this.scheduler = scheduler;
		this.environment = env;
		this.data = data;
		this.reporter = mgr;
	}
	
	public final void notifyFailure() {
		environment.resume();
	}
	protected final void notifyEmpty() {
		report(RouteInfo.EMPTY);
	}
	public final ReservationManager getState() {
		return environment.getProvider();
	}
	public final V getData() {
		return data;
	}
	public final TaskScheduler getScheduler() {
		return scheduler;
	}
	public final boolean isAllowed(ControlOption option) {
		return environment.getDisplay().getStates().contains(option);
	}
	
	protected final void reportInfo(String text) {
		report(RouteInfo.ofInfo(text));
	}
	/**
	 * With no listener, reports are dropped.
	 */
	protected final void report(RouteInfo state) {
		if (reporter != null) {
			reporter.onInit(data, state);
		}
	}
	protected final void reportState(RouteState state) {
		if (reporter != null) {
			reporter.onDone(data, state);
		}
	}
	/**
	 * Without a scheduler, the action runs at once on the calling thread and null is returned, so
	 * callers must accept a null handle.
	 */
	protected final CancelCallback schedule(Runnable action, long waitTime) {
		CancelCallback taskId;
		if (scheduler != null) {
			taskId = scheduler.schedule(action, waitTime);
		} else {
			action.run();
			taskId = null;
		}
		return taskId;
	}
	
	protected final void waitFor(String text) {
		report(RouteInfo.ofLevel(RouteInfo.Level.WAIT, text));
	}
	protected final void waitFormatted(String text, Object... params) {
		report(RouteInfo.ofFormatted(RouteInfo.Level.WAIT, text, params));
	}
}
