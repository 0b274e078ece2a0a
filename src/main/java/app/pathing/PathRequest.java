package app.pathing;

import app.layout.model2.ControlOption;
import app.layout.model2.Locomotive;
import app.layout.model2.RollingStock;
import app.layout.model2.RouteDirectionChange;
import app.layout.model2.RouteType;

/**
 * A path request.
 */
public abstract class PathRequest {
	/**
	 * Associated context.
	 */
	protected final RouteController3 context;
	/**
	 * A cancelled state.
	 */
	private volatile boolean cancelled;

	protected PathRequest(final RouteController3 context) {
		this.context = context;
	}

	/**
	 * Creates a path request for the context.
	 *
	 * @param context a path finder context to build from
	 * @param c a locomotive to build path for, or {@code null}
	 * @return a created path request
	 */
	public static PathRequest create(
			final RouteController3 context, final Locomotive c) {
		// A null locomotive yields a DependentPathFinder; otherwise a RouteIterator is created for
		// that locomotive.
		return c == null ? new DependentPathFinder(context) :
				new RouteIterator(context, c);
	}

	/**
	 * Cancels this request
	 */
	public void cancel() {
		// The flag is volatile, so a thread polling isCancelled sees the change without locking.
		cancelled = true;
	}

	/**
	 * Performs the route request.
	 */
	public abstract void execute();

	/**
	 * Retrieves the mode of this request.
	 *
	 * @return the mode, by default {@code DEPENDENT}.
	 */
	public RouteDirectionChange getMode() {
		return RouteDirectionChange.DEPENDENT;
	}

	/**
	 * Finds target node for the specified rolling stock
	 *
	 * @param request     a train for which route is being calculated
	 * @param shuffle     if it is a shuffle attempt
	 * @return target path
	 */
	public abstract RouteBlock findNode(
			final RollingStock request,
			final boolean shuffle);

	/**
	 * Retrieves path priority. By default, it is 0.
	 *
	 * @return return request priority level.
	 */
	public int getPriority() {
		return 0;
	}

	/**
	 * Retrieves limit how many items to accept.
	 *
	 * @return a limit, by default 0.
	 */
	public int getLimit() {
		return 0;
	}

	/**
	 * Retrieves request kind.
	 *
	 * @return a request kind
	 */
	public RouteType getKind() {
		return RouteType.DEFAULT;
	}

	/**
	 * Finds start node for the specified rolling stock
	 *
	 * @param request a train for which route is being calculated
	 * @return start node.
	 */
	public abstract RouteBlock findStart(
			final RollingStock request);

	/**
	 * Retrieves execution state
	 *
	 * @return {@code false} for active request, {@code true} for cancelled
	 */
	public final boolean isCancelled() {
		// Final, so subclasses cannot change how cancellation is reported.
		return cancelled;
	}

	/**
	 * Reports, whether always accessory starts should be performed
	 *
	 * @return path request should force all start accessories
	 */
	public boolean isAccessoryAlways() {
		// Read from the context on every call, so a changed flag affects later calls.
		return context.isAllowed(
				ControlOption.SET_ACCESSORY_ALWAYS);
	}
}
