/*
 * Declares no members; it binds a planner to a Marker result type.
 */
package app.pathing;

import app.layout.model2.Marker;

public interface RoutePlanner<R extends Marker> {
}
