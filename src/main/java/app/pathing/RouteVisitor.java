package app.pathing;

/**
 * A visitor of route hosts
 */
public interface RouteVisitor {

	/**
	 * Visits the host.
	 *
	 * @param h a host to accept
	 */
	void accept(RouteHost h);
}
