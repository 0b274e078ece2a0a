/*
 * Marker type for lane elements; it adds nothing to Prioritized.
 */
package app.diagram.view;

public interface LaneModel 
    extends Prioritized {

}
