package app.diagram.view;

import app.board.item.Direction;
import app.signal.aspect.SignalHead;
import app.draw.Point;
import app.layout.model2.Alignment;
import app.layout.model2.Block;
import app.layout.model2.DecoderProperty;
import app.layout.model2.Junction;
import app.layout.model2.RouteSegment;
import app.layout.model2.SignalType;
import app.layout.model2.StateMapping;

/**
 * Displays combined signal lamps.
 */
public final class CombinedSignal
    extends ConnectedItemBase <TrackElement, Junction> 
    implements SelectableLayer, InputHandler, 
               TickScheduler {


  //
  // nested classes
  //

  /** signal targets */
  public static enum SignalTarget {
    /**
     * NONE is produced for a direction without a case, and no signal handles that input.
     */
    NONE,
    HOME,
    WARNING;
  }


  //
  // variables
  //


  /** checks signal distance */
  private boolean distanceEnabled = true;

  /** head signal type */
  private final ShapeStyleTool headSignal;

  /** warning signal type */
  private final ShapeStyleTool  tailSignal;


  //
  // constructors
  //

  /**
   * Creates a new item.
   */
  public CombinedSignal (final SignalType head, final SignalType warning) {

    this.headSignal = new ShapeStyleTool (this,    head);
    this.tailSignal = new ShapeStyleTool (this,    warning);
  }
  
  //
  // private methods
  //

  /**
   * Returns the signal target for the specified point.
   */
  private SignalTarget classifyPoint (final Point p) {

    //
    // calculate relative co-ordinates
    //
    final double x = p.x - getCenterX();
    // Coordinates are relative to the centre.
    final double y = p.y - getCenterY();

    //
    // test position of input by direction
    //
    final Direction d = getDirection();
    switch (d) {
      case NORTH_WEST:
        // Diagonal cases split the tile along a diagonal and straight cases along an axis. Points
        // on the dividing line count as HOME.
        return -y >= x ? SignalTarget.HOME : SignalTarget.WARNING;
      case SOUTH_WEST:
        return y >= x ? SignalTarget.HOME : SignalTarget.WARNING;
      case SOUTH_EAST:
        return -y <= x ? SignalTarget.HOME : SignalTarget.WARNING;
      case NORTH_EAST:
        return y <= x ? SignalTarget.HOME : SignalTarget.WARNING;
      case NORTH:
        return y <= 0 ? SignalTarget.HOME : SignalTarget.WARNING;
      case SOUTH:
        return y >= 0 ? SignalTarget.HOME : SignalTarget.WARNING;
      case WEST:
        return x <= 0 ? SignalTarget.HOME : SignalTarget.WARNING;
      case EAST:
        return x >= 0 ? SignalTarget.HOME : SignalTarget.WARNING;
      default:
        return SignalTarget.NONE;
    }
  }


  //
  // InputHandler interface
  //

  /**
   * Passes input to the signal under the point.
   */
  @Override
  public boolean handleInput(final InputEvent e) {

    //
    // consume unused events
    //
    if (!e.isPrimary()) {
      // Non-primary input is left for other handlers.
      return false;
    }

    //
    // get the active signal
    //
    final SignalTarget   type   = classifyPoint (e.getPoint());
    final Junction signal = signalFor (type);
    if (signal != null) {

      //
      // handle signal input request
      //
      SignalItemBase.applyInput (signal, e);
    }

    // Consumed even when no signal is bound for the clicked half.
    return true;
  }
  
  @Override
  protected boolean acceptsEvent (final DecoderProperty type) {
    
    // Only signal display changes concern this item.
    return type == DecoderProperty.SIGNAL_DISPLAY;
  }
  
  @Override
  public void close() {
    
    // Both style tools are disposed before the base close.
    headSignal.stop();
    tailSignal.stop();

    super.close();
  }
  
  @Override
  protected final void onItemUpdated (final Block w) {
   
    //
    // update double configuration
    //
    Junction s = getMainSignal();
    // The head config follows the main signal only when that signal is double-sided. Otherwise
    // there is no notification.
    if (s == w) {
      final SignalType type = s.getOrientation();
      if (type.isDoubleSided()) {
        setHeadConfig (type);
        notifyChanged();
      }
    }

    //
    // update subsidiary configuration
    //
    s = getTailSignal();
    // Checked independently, so one block bound as both signals updates both.
    if (s == w) {
      final SignalType type = s.getOrientation();
      if (type.isSubsidiary()) {
        setTailConfig (type);
        notifyChanged();
      }
    }
  }

  /**
   * Returns true if the point hits the item.
   */
  @Override
  public boolean isInside (final Point p) {

    //
    // check boundary of diagonal signal
    //
    final double xx, yy;

    // The enlarged hit area applies only to diagonal directions with a non-centred alignment. Left
    // alignment uses the opposite direction.
    if (distanceEnabled) {
      final Direction d = getDirection();
      if (d.isDiagonal()) {

        //
        // fetch configuration
        //
        final Alignment align = getHeadConfig().getDirection();
        if (!align.isCenter()) {

          //
          // get the effective direction
          //
          final Direction h = align.isLeft() ? d.opposite() : d;
         
          //
          // test the effective direction
          //

          switch (h) {
            case NORTH_WEST:
              xx = p.x;
              yy = p.y;
              // Grows the right and top edges by 4.2. Each case grows the two edges on its
              // corner's side.
              return (xx >= getLeft() && xx < getRight() + 4.2
                      && yy >= getTop() - 4.2 && yy <= getBottom());
            case SOUTH_WEST:
              xx = p.x;
              yy = p.y;
              return (xx >= getLeft() - 4.2 && xx < getRight()
                      && yy >= getTop() - 4.2 && yy <= getBottom());
            case SOUTH_EAST:
              xx = p.x;
              yy = p.y;
              return (xx >= getLeft() - 4.2 && xx < getRight()
                      && yy >= getTop() && yy <= getBottom() + 4.2);
            case NORTH_EAST:
              xx = p.x;
              yy = p.y;
              return (xx >= getLeft() && xx < getRight() + 4.2
                      && yy >= getTop() && yy <= getBottom() + 4.2);
            default:
            break;
          }
        }
      }
    }

    // All other cases use the plain bounds.
    return super.isInside (p);
  }

  
  //
  // ConnectedItemBase methods
  //
  
  /**
   * Returns the item to be drawn for the main signal.
   */
  public Junction getMainSignal() {
    
    return getItem();
  }
  
  
  /**
   * Returns the complete signal configuration.
   */
  public SignalType getHeadConfig() {
   
    return headSignal.getStyle();
  }
  
  
  //
  // ElementWidget methods
  //
  
  @Override
  public final DrawOrder getType() {
  
    return DrawOrder.COMBI_SIGNAL;
  }
  
  @Override
  public void draw (final ControlVisitor put) {
    
    //
    // draw the track receiver
    //
    put.locomotiveFor (this);
    
    //
    // fetch the device configurations
    //
    final SignalType headConfig = getHeadConfig();
    final SignalHead paint1 = SignalHead.forType (headConfig);
    final SignalType tailConfig = getTailConfig();
    final SignalHead paint2 = SignalHead.forType (tailConfig);
    
    RouteSegment seg1;
    RouteSegment seg2;
    boolean li1 = false;
    boolean li2 = false;
    
    //
    // check for active status
    //
    if (put.getMode().isOnline()) {
      
      //
      // fetch the head lamp
      //
      final Junction h1 = getMainSignal();
      if (h1 != null) {
        // A bound signal supplies its own state and lamp style. Otherwise the config defaults are
        // used.
        seg1 = SignalItemBase.renderState (h1, headConfig);
        paint1.setLampStyle(h1.getStyle());
        li1 = h1.isEnabled();
        
      } else {
        seg1 = headConfig.getDefaultAspect();
        paint1.setLampStyle(headConfig.getRule());
      }
      
      //
      // fetch the subsidiary lamp
      //
      Junction h2 = getTailSignal();
      if (h2 != null) {

        // A subsidiary warning signal shows its own aspect. Otherwise its resolved colour is
        // blended with seg1, which is assigned above on both branches.
        final boolean consider1 = h2.getOrientation().isSubsidiary();

        //
        // use the subsidiary aspect directly
        //
        if (consider1) {

          seg2 = SignalItemBase.renderState (h2, tailConfig);

        //
        // combine main and warning aspects
        //
        } else {

          //
          // resolve internal colour of lamp
          //
          final RouteSegment raw = SignalItemBase.renderState (h2, tailConfig);
          final StateMapping source = tailConfig.getKind();
          final RouteSegment color = raw.getNode()
              .buildDrawing (tailConfig, source);

          //
          // blend with main signal requirements
          //
          seg2 = tailConfig.getEffectiveAspect (seg1.getNode(), color, source);
        }

        // The enabled flag is taken only from a bound signal, so an unbound one stays false.
        li2 = h2.isEnabled();
        paint2.setLampStyle(h2.getStyle());

      //
      // use the default segment
      //
      } else {
        
        seg2 = tailConfig.getDefaultAspect();
        paint2.setLampStyle(tailConfig.getRule());
      }
      
    //
    // use default segments for inactive case
    //
    } else {
      
      // When inactive, both lamps use config defaults and their enabled flags stay false.
      seg1 = headConfig.getDefaultAspect();
      paint1.setLampStyle(headConfig.getRule());
      seg2 = tailConfig.getDefaultAspect();
      paint2.setLampStyle(tailConfig.getRule());
    }
    
    //
    // set signal distance if required
    //
    final double distance = distanceEnabled 
        ? SignalItemBase.linkScale (headConfig, paint1) : 0D;
        
    //
    // update effective handle styles
    //
    this.headSignal.setLineStyle (seg1);
    // Stored on the tools because drawSignalPair reads them back through getLineStyle.
    this.tailSignal.setLineStyle (seg2);

    //
    // draw signal
    //
    put.orient (getDirection(), distance);
    // The distance is 0 when distance checking is disabled.
    put.drawSignalPair (paint1, headSignal.getLineStyle(), li1, 
                 paint2, tailSignal.getLineStyle(),   li2);
  }
  
  
  //
  // additional methods
  //
  
  /**
   * Returns the signal for the specified target.
   */
  public Junction signalFor (final SignalTarget type) {
    switch (type) {
      case HOME: return getItem();
      // HOME maps to the first item and WARNING to the second. NONE maps to no signal.
      case WARNING: return getItem2();
      default: return null;
    }
  }
  
  /**
   * Returns the item to be drawn for the warning signal.
   */
  public Junction getTailSignal() {
    
    return getItem2();
  }
  
  
  /**
   * Returns the complete signal configuration.
   */
  public SignalType getTailConfig() {
   
    return tailSignal.getStyle();
  }


  /**
   * Assign a signal to the item.
   */
  public void setMainSignal(final Junction signal) {

    //
    // fetch the signal type
    //
    if (signal != null) {
      final SignalType type = signal.getOrientation();
      if (type.isDoubleSided()) {
        // The head config is replaced only for double-sided types, before the signal is bound.
        setHeadConfig (type);
      }
    }
    
    replaceItem (signal);
  }


  /**
   * Sets the signal type for the item.
   */
  public void setHeadConfig (final SignalType config) {
    
    headSignal.setStyle (config);
  }


  /**
   * Assign warning signal.
   */
  public void setWarningSignal(final Junction signal) {
    
    if (signal != null) {
      final SignalType type = signal.getOrientation();
      if (type.isSubsidiary()) {
        // The tail config is replaced only for subsidiary types.
        setTailConfig (type);        
      }
    }
    
    setItem2 (signal);
  }
  
  
  /**
   * Sets the warning type for the item.
   */
  public void setTailConfig (final SignalType config) {
    
    tailSignal.setStyle (config);
  }
}
