package app.diagram.view;

import app.layout.model2.TurntablePosition;

/**
 * Defines a class to draw from a turntable description.
 */
public interface RouteSource 
    extends Positionable {


  /** 
   * Returns the offset added to connection indexes.
   */
  public int getSpan();
  
  
  /**
   * Returns the connected lane route.
   */
  public ArcRoute getRoute();
  
  
  /**
   * Returns turntable type as per position specification.
   */
  public TurntablePosition getKind();
}
