package app.diagram.view;

import app.collect.immutable.Messages;
import app.board.item.Direction;
import app.draw.Bounds;
import app.draw.Point;
import app.layout.model2.Locomotive4;
import app.text.TextDirection;

public final class TrainGroupView 
  extends ElementWidget <TrackElement>
  implements SelectableLayer, InputHandler, 
             BlockHolder {
  
 
  /**
   * Train control helper
   */
  private final TrackControl binder;
  
  
  /**
   * Train block group message
   */
  private static final String TRAIN_LABEL = Messages.translate ("train");
  
  /**
   * Wait group message
   */
  private static final String WAIT_LABEL = Messages.translate ("group.state.wait");

  
  //
  // constructors 
  //
    
  /**
   * Creates a new train item
   */
  public TrainGroupView (final TextDirection dir) {

    // The binder keeps this view as its owner and holds the current train.
    this.binder = new TrackControl (this, dir);
  }
  
  
  //
  // InputHandler interface
  //
  
  /**
   * Handles command updates to the selected train markers.
   */
  @Override
  public boolean handleInput (final InputEvent e) {
    
    //
    // consume primary button events only
    //
    if (!e.isPrimary()) {
      // Only primary input is consumed.
      return false;
    }
    
    //
    // fetch current train
    //
    final Locomotive4 p = getTrainBlock();
    // Primary input is consumed even when no train is present.
    if (p != null) {
      
      //
      // apply speed and flags
      //
      binder.handleCommand (p, e);
    }
    
    return true;
  }
  
  //
  // accessors
  //

  @Override
  public BlockState getBlockState() {
    
    final TrackElement t = getElement();
    if (t instanceof BlockState) {
      return (BlockState) t;
    }
    
    // Elements other than BlockState give null.
    return null;
  }
  
  
  /**
   * Returns the train drawn at this position.
   */
  public final Locomotive4 getTrainBlock() {
   
    return binder.getCurrent();
  }
  
  @Override
  public boolean setElement (final TrackElement e) {
    
    // Read before the element changes, so the binder can refocus on the same train afterwards.
    final Locomotive4 p =  getTrainBlock();
    
    if (super.setElement (e)) {
      binder.setFocus (p);
      
      return true;
    } else {
      // A rejected element leaves the binder's focus untouched.
      return false;
    }
  }
  
  @Override
  public void close() {
    
    // The binder is disposed before the base close.
    binder.dispose();
    super.close();
  }
  
  @Override
  public void setBlock (final Locomotive4 b) {
    
    // Calls the base setElement directly, so the focus restore in this class's override does not
    // run.
    super.setElement (new BlockState (b));
  }
  
  /**
   * Returns true if the indicator text was hit.
   */
  @Override
  public final boolean isInside (final Point p) {
    
    // Hits on the binder's indicator also count, even outside the widget bounds.
    return super.isInside (p) || binder.contains (p);
  }
  
  
  //  
  // Drawable methods
  //
  
  @Override
  public DrawOrder getType() {
    
    return DrawOrder.WIDE_INFO;
  }
  
  @Override
  public void draw (final ControlVisitor put) {
    
    Locomotive4 p = put.locomotiveFor (this);
    
    //
    // set group orientation
    //
    final Direction d = getDirection();
    if (put.getMode().isEditMode()) {
      // The visitor direction is set only while editing.
      put.drawStraight (d);
    }
    
    binder.draw (put, p, d.getAngle(), getCenterX(), getCenterY());
  }
  
  @Override
  public final boolean accepts (final Bounds b) {
    
    return super.accepts (b) || binder.intersects (b);
  }
}
