package app.diagram.view;

import app.layout.model2.Block;
import app.layout.model2.Controllable;
import app.layout.model2.ControlCycler;
import app.layout.model2.DecoderOptions;
import app.layout.model2.DecoderProperty;
import app.layout.model2.ObjectType;
import app.layout.model2.SectionOptions;
import app.layout.model2.SectionSpec;

/**
 * Abstract peer for turnout items.
 */
public abstract class RouteBase <G extends Prioritized> 
    extends Widget <G, Controllable> {

  //
  // variables
  //

  /**
   * Cached turnout mode
   */
  private SectionOptions mode;

  /**
   * Index of the route
   */
  private int index2;


  //
  // constructors
  //

  /**
   * Creates a new element
   */
  protected RouteBase (SectionOptions mode, int index) {
   
    // The cached mode can be set before any block is bound, and setBlock later replaces it with
    // the block's signal aspect.
    this.mode = mode;
    this.index2 = index;
  }


  //
  // InputHandler methods
  //

  @Override
  public final boolean handleInput (InputEvent e) {
    
    //
    // consume any unused events
    //
    if (!e.isValid()) {
      // Non-action events return false so other handlers can take them. Every later path returns
      // true and consumes the event.
      return false;
    }
    
    //
    // ignore uncommitted state
    //
    final Controllable t = getBlock();
    if (t == null) {
      // With no block bound, the event is consumed and nothing changes.
      return true;
    }
    
    final boolean  secondary = e.isSecondary();
    
    //
    // check for secondary alternate mode
    //
    if (secondary && e.isAlternate()) {
      // Secondary plus alternate input only activates the block and skips all positioning.
      t.activate();
      return true;
    }
    
    //
    // fetch current state
    //
    final SectionOptions mode2 = t.getSignalAspect();
    
    //
    // resolve the input modifiers
    //
    final boolean isAlt = !e.isModified(); 
    // Strict input is primary, unmodified and alternate. Only strict input writes the first spec
    // below.
    final boolean strict = !secondary && isAlt && e.isAlternate(); 

    //
    // handle non-3 way input
    //
    if (mode2 != SectionOptions.THREE_WAY) {      
      // Any mode other than THREE_WAY is cycled by ControlCycler, so the clicked side matters only
      // for three-way turnouts.
      ControlCycler.advanceBlockTarget(t, secondary, isAlt, strict, secondary);
      return true;
    }
    
    //
    // fetch preferred switch position
    //
    final Side pos = Side.sideOfPoint(this, e.getPoint());   
    
    //
    // check suitable for preferred switch position
    //
    if (pos.isNone() || ControlCycler.hasBlockingConflict(t, secondary)) {
      // A click that maps to no side, or a blocking conflict, is consumed without a state change.
      return true;
    }
    
    //
    // default to the straight position
    //

    SectionSpec state = SectionSpec.STRAIGHT;
    final ObjectType type = t.getHead();
    
    //
    // check for straight move
    //
    if (type == SectionSpec.STRAIGHT) {
      // From straight, the clicked side picks the near branch. A far branch moves to the near
      // branch on its own side, whatever side was clicked. Any other type goes back to straight.
      state = pos.isLeft() ? SectionSpec.BRANCH_LEFT : SectionSpec.BRANCH_RIGHT;
      
    //
    // check for far branch override
    //
    } else if (type == SectionSpec.BRANCH_FAR_LEFT) {
      state = SectionSpec.BRANCH_LEFT;
      
    } else if (type == SectionSpec.BRANCH_FAR_RIGHT) {
      state = SectionSpec.BRANCH_RIGHT;
    }
    
    //
    // check request compatible with limits if required
    //
    if (!isAlt || t.getStateMapping().isActive(state)) {
      
      //
      // set local override in strict mode
      //
      if (strict) {
        // This is reached only when the input was modified, which skips the limits check, or when
        // the limits accept the state.
        t.addNode(state);
      }
      
      //
      // apply the state request
      //
      t.switchToState(state);      
    }  
    
    return true;
  }

  @Override
  protected boolean acceptsEvent (DecoderProperty type) {
    return type == DecoderProperty.STATE_MAPPING 
        || type == DecoderProperty.OPTIONS;
  }

  @Override
  protected void onItemSet() {

    final G e = getElement();
    
    //
    // keep turnout items bound to the block
    //
    if (e instanceof TurnoutItem) {
      final TurnoutItem p = (TurnoutItem) e;
      final Controllable t = getBlock();
      // The item is rebound only when it points at a different block.
      if (p.getTurnout() != t) {
        p.setTurnout (t);  
      }
    }
    
    notifyChanged();
  }
  
  @Override
  protected final void onStateChanged() {
    
    notifyChanged();
  }

  /**
   * Handle item added.
   */    
  @Override 
  protected void onItemAdded (final Block w) {
 
    notifyChanged();
  }
  
  @Override
  protected final void onItemUpdated (final Block w) {
   
    final Controllable t = getBlock();
    // Updates for other blocks are ignored, so the mode cache follows only the bound block.
    if (t != w) {
      return;
    }
    
    this.mode = t.getSignalAspect();
    
    notifyChanged();
  }
  
  /**
   * Applies the lock state of the turnout to the visitor.
   */
  protected final void applyLockState (final ControlVisitor put) {
    
    final Controllable t = getBlock();
    if (t == null) {
      return;
    }
  
    //
    // check for block capture
    //
    MarkerStyle state;
    // Precedence is reserved, then manual, then limited.
    if (put.getMode().isOnline() 
        && t.getDirection().isActive()) {
      state = MarkerStyle.RESERVED;

    //
    // check for manual override
    //
    } else if (t.hasFlag (DecoderOptions.MANUAL)) {
      state = MarkerStyle.MANUAL;

    //
    // check for restriction
    //
    } else if (t.getStateMapping().hasInactive()) {      
      state = MarkerStyle.LIMITED;

    //
    // flag uncontrollable item as none
    //
    } else {
      // A null state writes nothing to the visitor, not even beginRoute.
      state = null;
    }
    
    //
    // apply any changed status
    //
    if (state != null) {
      put.shiftForLabel (getDirection(), getMode());
      put.drawMarker (state);
    }
  }
  
  // 
  // additional methods
  //

  /**
   * Returns the active turnout block.
   */
  public final Controllable getBlock() {

    return getItem();
  }


  /**
   * Returns the section spec of specified turnout.
   */
  public final SectionSpec directionOf (final Controllable t) {
  
    if (t == null) {
      // With no turnout, every direction is allowed.
      return SectionSpec.ALL;
    }
    
    //
    // fetch the normal turnout type
    //
    final ObjectType type = t.getHead();
    
    //
    // return incompatible for non-standard types
    //
    if (type != t.getTail()) {
      // A type that differs from the default gives NONE, even when it is itself a SectionSpec.
      return SectionSpec.NONE;
    
    //
    // check for directional type
    //
    } else if (type instanceof SectionSpec) {
      return (SectionSpec) type;
    }
    
    // return all directions by default
    return SectionSpec.ALL;
  }
  
  /**
   * Returns the index of the route.
   */
  public final int getIndex2() {
   
    return index2;
  }
  
  /**
   * Returns the cached mode of the turnout.
   */
  public final SectionOptions getMode() {
   
    return mode;
  }
  
  /**
   * Resolves the effective section spec for the turnout.
   */
  protected final SectionSpec resolveDirection (final ControlVisitor put) {
    
    //
    // return all while editing
    //
    if (put.getMode().isEditMode()) {
      // While editing, ALL is returned before the block is visited, so nothing is registered.
      return SectionSpec.ALL;
    }
    
    //
    // fetch the target turnout
    //
    final Controllable t = getBlock();
    
    //
    // register item as allocated if not a turnout item
    //
    if (getElement() == null && t != null) {
      put.applyAddressColor (t.getDirection());
    }

    return directionOf (t);
  }

  /**
   * Applies a new turnout to the item.
   */
  public final void setBlock (final Controllable t) {
    
    if (t != null) {
      // A null block leaves the previously cached mode in place.
      this.mode = t.getSignalAspect();
    }
    
    replaceItem (t);
  }
}
