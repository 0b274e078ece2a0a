package app.layout.model2;

import java.util.List;

/**
 * Cycles the active mode or state of an object between consecutive actions.
 */
public class ControlCycler {

  /**
   * The first matching type wins, so an object that implements several of these types only takes
   * the earliest branch. Only the Controllable branch uses forward, and passes it on as move;
   * every other branch cycles with backward false.
   */
  public static void advance(Block obj, boolean forward) {
    if (obj instanceof ItemMarker pm) {
      advanceSwitch(pm, false, true);
    } else if (obj instanceof SignalSource2 m) {
      activateMode(m);
    } else if (obj instanceof SignalSource source) {
      advanceDirection(source, false);
    } else if (obj instanceof Controllable bl) {
      advanceBlockTarget(bl, false, true, false, forward);
    } else if (obj instanceof Junction junction) {
      advanceRouteIndex(junction, 1, false, true);
    } else if (obj instanceof Signal signal) {
      toggleLevel(signal);
    } else if (obj instanceof Decoder vt) {
      advanceSpeedStep(vt, false);
    } else if (obj instanceof Junction2 junction2) {
      advanceSignalAspect(junction2, false);
    } else if (obj instanceof RouteElement tr) {
      advanceTerminal(tr, false);
    } else if (obj instanceof Layout layout) {
      advanceLevel(layout, false);
    } else if (obj instanceof ShiftTableControl shiftControl) {
      advanceOrientation(shiftControl, false);
    }
  }

  /**
   * The first matching type wins. Blocks are handed on to advance with forward false, so the
   * Controllable branch never sets its target without asking.
   */
  public static void advanceOther(SortableObject obj) {
    if (obj instanceof TrainController controller) {
      toggleEnabled(controller);
    } else if (obj instanceof Block bo) {
      advance(bo, false);
    } else if (obj instanceof Signal3 l) {
      updateLimit(l);
    } else if (obj instanceof Booster bm) {
      toggleOnOff(bm);
    } else if (obj instanceof Locomotive4 p) {
      toggleInverted(p);
    } else if (obj instanceof RailDevice device) {
      toggleReverse(device);
    } else if (obj instanceof Accessory accessory) {
      cycleStage(accessory);
    } else if (obj instanceof Turnout turnout) {
      cycleAutoMode(turnout);
    }
  }

  /**
   * Advances the item marker to the next state.
   *
   * @param pm       the item marker
   * @param backward true if advancing backwards
   * @param all      true to skip states that are not active in the state mapping
   * @return true if the state was changed
   */
  public static boolean advanceSwitch(ItemMarker pm, boolean backward, boolean all) {
    // Candidates come from DeviceKinds.ALL, not from the mapping. The mapping only decides which
    // candidates are skipped and how many steps the skip loop may take.
    var current = (AccessoryState2) pm.getHead();
    var states = DeviceKinds.ALL.getAll();
    var mapping = pm.getStateMapping();
    int count = mapping.size();
    // An empty mapping leaves the state as it is.
    if (count == 0) return false;
    var next = nextInCycle(states, current, backward);
    if (all) {
      // This bounds the skip to size - 1 steps, so the loop ends even when no state is active.
      // With a mapping of 3, at most 2 more candidates are tried.
      while (--count > 0 && !mapping.isActive(next)) {
        next = nextInCycle(states, next, backward);
      }
    }
    return (next != current) && applyIfChanged(pm, next);
  }

  /**
   * Toggles the locked status.
   *
   * @param p the locomotive to invert
   * @return true if an execution was done
   */
  public static boolean toggleInverted(Locomotive4 p) {
    p.setLocked(p.isLocked() == false);
    return true;
  }

  /**
   * Toggle on/off.
   *
   * @param bm the Booster to modify
   * @return true if an execution was done
   */
  public static boolean toggleOnOff(Booster bm) {
    // OFF, UNKNOWN and ALARM all switch to ON. Any other state leaves the booster unchanged and
    // returns false.
    var newState = switch (bm.getState()) {
      case ON -> BoosterState.OFF;
      case OFF, UNKNOWN, ALARM -> BoosterState.ON;
      default -> null;
    };
    if (newState == null) {
      return false;
    } else {
      bm.setState(newState);
      return true;
    }
  }

  /**
   * Advances a junction to the next state.
   *
   * @param x        the junction
   * @param backward true if advancing backwards
   * @return true if the state changed, otherwise false
   */
  public static boolean advanceSignalAspect(Junction2 x, boolean backward) {
    var current = (CrossingState) x.getHead();
    var values = x.getHandler().getStates();
    var state = nextInCycle(values, current, backward);
    return state != current && applyIfChanged(x, state);
  }

  /**
   * Toggles the active state.
   *
   * @param m the signal source to toggle
   * @return true if the state changed, otherwise false
   */
  public static boolean activateMode(SignalSource2 m) {
    // An all-active mode becomes INACTIVE; every other mode becomes ACTIVE.
    return setActive(m, ((DecouplerState) m.getHead()).isAll() == false);
  }

  public static boolean setActive(SignalSource2 m, boolean on) {
    return applyIfChanged(m, on ? DecouplerState.ACTIVE : DecouplerState.INACTIVE);
  }

  public static boolean updateLimit(Signal3 l) {
    var assigned = l.getAccessory();
    // The secondary route is only recomputed while no accessory is assigned or the assigned one is
    // inactive. Otherwise nothing changes.
    if (assigned == null || assigned.isActive() == false) {
      l.setSecondaryRoute(l.getStatus().select(l.getAspect().toCode()));
      return true;
    }
    return false;
  }

  /**
   * Cycles the auto mode status.
   *
   * @param turnout the Turnout to modify
   * @return true indicating the call was handled
   */
  public static boolean cycleAutoMode(Turnout turnout) {
    // The cycle is AUTO, BLOCKED, MANUAL, AUTO. BLOCKED and any other state fall to MANUAL.
    var next = switch (turnout.getPosition()) {
      case AUTO -> IntersectionState.BLOCKED;
      case MANUAL -> IntersectionState.AUTO;
      default -> IntersectionState.MANUAL;
    };
    turnout.setPosition(next);
    return true;
  }

  /**
   * Toggles the locked status.
   *
   * @param device the rail device to modify
   * @return true if an execution was done
   */
  public static boolean toggleReverse(RailDevice device) {
    device.setLocked(!device.isLocked());
    return true;
  }

  /**
   * Toggles the light state of the signal.
   *
   * @param signal the Signal to toggle
   * @return true if the state changed, otherwise false
   */
  public static boolean toggleLevel(Signal signal) {
    var state = signal.getHead();
    var next = state.isLit() ? LightState.UNLIT : LightState.LIT;
    return (state != next) && applyIfChanged(signal, next);
  }

  public static boolean advanceDirection(SignalSource source, boolean backward) {
    var current = source.getHead();
    var state = nextInCycle(source.getAspect().getStates(), current, backward);
    return state != current && applyIfChanged(source, state);
  }

  public static boolean advanceOrientation(ShiftTableControl shiftControl, boolean forward) {
    var state = shiftControl.getCurrentState();
    var next = state.deactivate();
    return next != state && shiftControl.isReachable(next) && applyIfChanged(shiftControl, next);
  }

  public static boolean advanceRouteIndex(Junction junction, int mode, boolean backward, boolean all) {
    var state = junction.getHead();
    var values = junction.getOrientation().getAspects();
    var mapping = junction.getStateMapping();
    int count = mapping.size();
    if (count == 0)
      return false;
    final RouteSegment next;
    // Mode 1 from a non-stop aspect jumps straight to the first mapped segment that shows a stop
    // aspect. That segment is set without the reachability check.
    if (state.getNode().isStopType() == false && mode == 1) {
      // prefer a segment that shows a stop aspect
      for (var s : mapping.getStates()) {
        // With all set, states that are not positive are never chosen here.
        if (all && s.isPositive() == false) {
          continue;
        }
        RouteSegment child = (RouteSegment) s.getSource();
        if (child.getNode().isStopType()) {
          junction.switchToState(child);
          return true;
        }
      }
    }
    next = nextInCycle(values, state, backward);
    var tmp = next;
    if (all) {
      // As in advanceSwitch, the skip takes at most size - 1 steps.
      while (--count > 0
          && mapping.isActive(tmp) == false) {
        tmp = nextInCycle(values, tmp, backward);
      }
    }
    return (tmp != state) && applyIfChanged(junction, tmp);
  }

  public static boolean advanceSpeedStep(Decoder vt, boolean backward) {
    var state = vt.getHead();
    // Playing: forward with a sound file pauses, anything else stops. Paused resumes playing. Any
    // other state starts PLAY.
    var state2 = state.isPlay()
        ? (!backward && vt.getSpeedLimit().isFile()
        ? state.toPause() : SoundState.STOP) : (state.isPause()
        ? state.toPlay() : SoundState.PLAY);
    return applyIfChanged(vt, state2);
  }

  /**
   * Sets the new state of the object if the object accepts it.
   *
   * @param x the Block
   * @param q the new state
   * @return true if an execution was done, otherwise false
   */
  private static boolean applyIfChanged(Block x, ObjectType q) {
    // Only reachability is checked here, so callers compare with the current state first.
    if (x.isReachable(q)) {
      x.switchToState(q);
      return true;
    }
    return false;
  }

  public static boolean cycleStage(Accessory accessory) {
    // The cycle is NORMAL, FINISH, PASS, NORMAL; any other state restarts at NORMAL.
    accessory.setState(switch (accessory.getState()) {
      case NORMAL -> StationState.FINISH;
      case FINISH -> StationState.PASS;
      default -> StationState.NORMAL;
    });
    return true;
  }

  public static boolean toggleEnabled(TrainController controller) {
    controller.setRouteState(controller.getStatus().isActive()
        ? TrackRouteState.INACTIVE : TrackRouteState.ACTIVE);
    return true;
  }

  public static boolean advanceLevel(Layout layout, boolean backward) {
    var state = layout.getHead();
    var next = state.deactivate();
    return next == state ? false : applyIfChanged(layout, next);
  }

  /**
   * Advances the target of a controllable element.
   *
   * @param control  the element
   * @param backward true if advancing backwards
   * @param all      true to skip states that are not active in the state mapping
   * @param add      true to add the new target to the element
   * @param move     true to set the new target without asking the element
   * @return true if the target was changed
   */
  public static boolean advanceBlockTarget(Controllable control, boolean backward, boolean all, boolean add, boolean move) {
    // A fixed element, or a restricted one when move is false, changes nothing.
    if (hasBlockingConflict(control, move))
      return false;
    var current = (SectionSpec) control.getHead();
    var mapping = control.getStateMapping();
    // In manual mode without add, the only candidate is the first node. It is taken when it is
    // active and differs from the current state.
    if (add == false && control.hasFlag(DecoderOptions.MANUAL)) {
      ObjectType tmp = control.getFirstNode();
      if (tmp != current && mapping.isActive(tmp)) {
        // With move set, the target is written directly, skipping the reachability check.
        if (move) {
          control.switchToState(tmp);
          return true;
        }
        return applyIfChanged(control, tmp);
      }
      return false;
    }
    var values = control.getSignalAspect().asList();
    int count = mapping.size();
    var next = nextInCycle(values, current, backward);
    if (all) {
      while (--count > 0
          && mapping.isActive(next) == false) {
        next = nextInCycle(values, next, backward);
      }
    }
    // Count is 0 here when the mapping is empty or when the skip loop used up all its steps. In
    // both cases the target stays unchanged.
    if (count != 0 && next != current) {
      // The new target is added before it is set or applied.
      if (add)
        control.addNode(next);
      if (move) {
        control.switchToState(next);
        return true;
      }
      return applyIfChanged(control, next);
    }
    return false;
  }

  /**
   * Moves the route element by half of its options.
   *
   * @param tr       the route element
   * @param backward true if advancing backwards
   * @return true if the state was changed
   */
  public static boolean advanceTerminal(RouteElement tr, boolean backward) {
    var ops = tr.getOptions();
    int count = ops.size();
    var state = tr.getHead();
    // The index jumps half the option count, wrapping around. For 6 options at index 4: (4 + 3) %
    // 6 = 1. An empty option list makes % throw ArithmeticException. A single option maps to
    // itself and returns false.
    var next = state.withCount((state.getCount() + count / 2) % count);
    if (next == state)
      return false;
    return applyIfChanged(tr, next);
  }

  //| List Utilities |----------------------------------------------------------

  public static <S extends ObjectType> S nextInCycle(List<S> list, S current, boolean backward) {
    int count = list.size();
    int index = list.indexOf(current);
    // A current value not in the list starts at the first entry, or at the last when backward.
    // floorMod wraps, so index 0 backward in a list of 4 gives 3. The list must not be empty, or
    // get throws.
    index = index < 0 ? (backward ? count - 1 : 0)
        : Math.floorMod(backward ? index - 1 : index + 1, count);
    return list.get(index);
  }

  /**
   * Returns whether the element or another element on its addresses is fixed or restricted.
   *
   * @param control the element to check
   * @param move    true to ignore restricted elements
   * @return true if there is a conflict, otherwise false
   */
  public static boolean hasBlockingConflict(Controllable control, boolean move) {
    AddressOptions target = control.getDirection();
    // Fixed always blocks; restricted blocks only when move is false.
    if (target.isFixed()
        || (target.isRestricted() && move == false)) {
      return true;
    }
    // Other elements are only checked when the output device has wide addresses (the
    // ones the editor's address lookup registers) and the editor,
    // accessory and lookup are all present. Any missing one means no conflict.
    if (control.getStateObject().hasWideAddress() == false) {
      return false;
    }
    LayoutEditor editor = control.getLayoutEditor();
    if (editor == null) {
      return false;
    }
    var p = control.getInterface();
    if (p == null) {
      return false;
    }
    var pm = editor.getBuffer().getLink(p);
    if (pm == null) {
      return false;
    }
    Address routeMask = control.getSwitchState();
    // Each address in the mask is walked, then every entry listed under that number and direction.
    while (routeMask != null) {
      Address4 route = routeMask.getHead();
      var routeList = pm.getElement(route.getNumber(), route.getDirection());
      while (routeList != null) {
        var bo = routeList.getItem();
        // The element itself is skipped by reference.
        if (routeList.getItem() != control) {
          // another element on the same address
          AddressOptions target2 = bo.getDirection();
          if (target2.isFixed() || (target2.isRestricted() && move == false)) {
            return true;
          }
        }
        routeList = routeList.getNext();
      }
      routeMask = routeMask.getTail();
    }
    return false;
  }
}
