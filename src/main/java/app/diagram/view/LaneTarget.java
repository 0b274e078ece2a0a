/*
 * Marks element holders whose element is a LaneModel; declares no members.
 */
package app.diagram.view;

public interface LaneTarget 
    extends ElementHolder <LaneModel>  {


}
