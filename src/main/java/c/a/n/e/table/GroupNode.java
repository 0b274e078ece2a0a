/*
 * A node that stands for one group: its track section, side and route choice, ordered against
 * other groups.
 */
package c.a.n.e.table;

import app.layout.model2.RouteChoice;
import app.layout.model2.TrackSection;
import app.layout.model2.TrackSide;

public interface GroupNode extends TrackNode, Comparable<GroupNode> {

    RouteChoice getChoice();

    TrackSide getSide();

    boolean isTerminal();

    TrackSection getElement();

}
