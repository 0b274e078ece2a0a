package app.pathing;

import app.collect.immutable.ImmutableList;
import app.collect.immutable.ListDeque;
import app.collect.immutable.MapFactory;
import app.layout.model2.Accessory;
import app.layout.model2.BlockDirection;
import app.layout.model2.BlockFlag;
import app.layout.model2.BlockSideInfo;
import app.layout.model2.BlockState;
import app.layout.model2.BlockList;
import app.layout.model2.ChangeDirection;
import app.layout.model2.Locomotive4;
import app.layout.model2.RollingStock;
import app.layout.model2.RouteLockType;
import app.layout.model2.RouteUtils2;
import app.layout.model2.StationBlock;
import app.layout.model2.TrackConnection;
import app.layout.model2.TrackRoute;
import app.layout.model2.TrackSide;
import app.layout.model2.TrainDescriptor;
import app.layout.model2.TrainType;
import app.layout.model2.VehicleSide;
import app.layout.model2.WaitPosition;
import app.layout.model2.WaitingChance;
import app.signal.LocoUtils;
import app.signal.TrackSearch;
import c.a.n.e.table.GroupNode;
import c.a.n.e.table.NodeRef;
import c.a.n.e.table.SignalGroup;
import c.a.n.e.table.TrackNode;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Finder for the arrival path of a train.
 */
public final class RoutePathFinder {

  /**
   * Special route result that indicates impossible way of travel.
   */
  private static final RouteBlock noRoute = RouteBlock.create(null, null);

  /**
   * Special route result that indicates a station that inhibits the
   * continuation of the route.
   */
  private static final RouteBlock waitRoute = RouteBlock.create(null,
      FlowInfo.ofWaiting(5f));

  /**
   * Logger for this class.
   */
  private static final Logger logger = Logger
      .getLogger(RoutePathFinder.class.getName());

  /**
   * Flags for path direction.
   */
  private static FlowInfo directionPriority = FlowInfo
      .ofOrder(SelectionMode.DIRECTION);

  /**
   * Flags for path direction, critical.
   */
  private static FlowInfo criticalPriority = directionPriority
      .addFilter(RouteLockType.CRITICAL);

  /**
   * Creates a path entry based on waiting at a station. When paths can be
   * created, the current block will be added to the front of the path.
   * 
   * @param rollingStock the mobile unit
   * @param srcConn the track side to route from
   * @param dirChange the configured direction of travel
   * @return the generated route if any or {@code null} if there's no valid
   *         path
   */
  public static RouteBlock findRoute(RollingStock rollingStock,
      TrackConnection srcConn, boolean dirChange) {
    // Each call gets a fresh finder, so the path stack, the result cache and the rolled station
    // reservations last for one search only.
    return new RoutePathFinder(rollingStock).computeRouteFor(srcConn,
        dirChange);
  }

  /**
   * Rolling stock associated with route.
   */
  private final RollingStock routeContext;

  /**
   * Layout type of train.
   */
  private final TrainType layout;

  /**
   * Length of the rolling stock.
   */
  private final float speedLimit;

  /**
   * Direction options for station stops.
   */
  private final VehicleSide options;

  /**
   * Stack of waypoints while tracing the path.
   */
  private final ListDeque<TrackConnection> pathStack;

  /**
   * Pending entries to be processed.
   */
  private final ListDeque<GroupNode> pendingEntries;

  /**
   * Planned station useage.
   */
  private final Map<Accessory, FlowInfo> stationReservations;

  /**
   * Calculated blocks for segment.
   */
  private final Map<TrackConnection, RouteBlock> resultCache;

  /**
   * Constructor for pathfinder.
   * 
   * @param routeContext the train to navigate
   */
  private RoutePathFinder(RollingStock routeContext) {

    this.routeContext = routeContext;
    this.layout = routeContext.getDriver();
    // This field holds the rolling stock length, not a speed; every length check in this class
    // compares against it.
    this.speedLimit = routeContext.getLength();
    this.options = routeContext.getLimits();
    this.pathStack = ListDeque.empty();
    this.pendingEntries = ListDeque.empty();
    // Holds one rolled wait and direction outcome per accessory, so every branch of one search
    // sees the same decision for a station.
    this.stationReservations = MapFactory.newHashMap();
    // While a connection is being computed, it maps to the noRoute marker. A connection that
    // failed or was refused also stays mapped to noRoute.
    this.resultCache = MapFactory.newHashMap();
  }

  /**
   * If the specified position belongs to a reserved station block.
   * 
   * @param loco the segment to test
   * @return {@code true} if the station is reserved
   */
  private boolean isStationReserved(Locomotive4 loco) {

    Accessory acc = loco.getAccessory();
    if (acc != null) {
      StationBlock station = acc.getGroup().find(loco);
      if (station != null && station.hasTrack()) {
        FlowInfo reserved = stationReservations.get(acc);
        if (reserved != null && reserved.isWaiting()) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * If the current path used only the specified station.
   * 
   * @param acc the location to test
   * @return {@code true} if previous path only used the specified location
   */
  private boolean onlyUsesStation(Accessory acc) {
    // Is also true on an empty path stack, because no entry then has a different location.
    return pathStack.lastIndexOfMatch(conn -> {
      return conn.getLocation() != acc;
    }) < 0;
  }

  /**
   * If the specified segment in the path is a dummy waypoint for platform usage
   * indicated by a directional side.
   * 
   * @param conn the segment to check
   * @return {@code true} if the argument is a station dummy waypoint
   */
  private boolean isAwaitingStation(TrackConnection conn) {
    // A waypoint without a location counts as a station dummy only when a waiting station sits at
    // the end of the current path.
    return conn.getLocation() == null && isPrecededByStation();
  }

  /**
   * Tries route creation on the extra side of a linked station.
   * 
   * @param signal the track side associated with the route to check
   * @param rule the general rule to apply
   * @param acc the accessory block that created the candidate route
   * @param extra extra distance if adding the specified track side
   * @return the discovered route (may be {@code null})
   */
  private RouteBlock findChainedRoute(SignalGroup signal, FlowInfo rule,
      Accessory acc, float extra) {

    // we have a link to a station side of the block
    // or a point mid-block
    Locomotive4 loco = signal.getSignal();
    // A chain continues only through blocks of the same accessory; a link without a block ends it.
    if (loco == null || loco.getAccessory() != acc) {
      return null;
    }

    // the point is part of a station block with an extra track
    StationBlock station = acc.getGroup().find(loco);
    if (station == null || !station.isExtra()) {
      return null;
    }

    // check if we can enter from the other track side
    TrackSide side = signal.getSide().opposite();
    TrackConnection conn = new TrackConnection(loco, side);
    if (!isRouteAllowed(conn)) {
      return null;
    }

    // check for immediate collision
    BlockDirection dir = loco.getDirection();
    // A single-direction block may only be entered on its next side, so entering from the previous
    // side is rejected.
    if (dir.isOn() && side.isPrev()) {
      return null;
    }
    // follow the chain only where the train cannot reverse here
    if (dir.isOn() || !allowsReverse()
        || loco.hasFlag(BlockFlag.NO_DIR_CHANGE)) {

      // there may be an extended path spanning stations
      TrackNode node = RouteUtils2.getLinkAt(loco, side);
      if (node instanceof SignalGroup) {
        // A zero extra stays zero along the whole chain; otherwise lengths accumulate, e.g. extra
        // 10 on a 20-long block passes 30 to the next level.
        float len = extra == 0f ? 0f : loco.getLength() + extra;
        RouteBlock chain = findChainedRoute((SignalGroup) node, rule, acc, len);
        if (chain != null) {
          // check length if y-connected to station
          FlowInfo linkRule = directionPriority;
          // On a flagged station, a chained path longer than the train allows is downgraded to the
          // critical rule.
          if (station.isFlagged() && !isSpeedSafe(loco, len)) {
            linkRule = criticalPriority;
          }
          return RouteBlock.createWithParent(conn, linkRule, chain);
        }
      }
    }
    // return the last segment of the train
    return RouteBlock.create(conn, rule);
  }

  /**
   * Computes the route for the option in the positive direction.
   * 
   * @param startConn the first segment
   * @return the node for starting the route (may be {@code null})
   */
  private RouteBlock computeRoute(TrackConnection startConn) {

    Locomotive4 loco = startConn.getSensorState();
    TrackSide dir = startConn.getSensor();
    BlockDirection entryMode = loco.getDirection();
    // Single-direction blocks are only routed on their next side.
    if (entryMode.isOn() && !dir.isNext()) {
      // potential path violation on single way
      return null;
    }
    FlowInfo baseRule = directionPriority;
    Accessory acc = loco.getAccessory();
    StationBlock station = null;
    boolean check = false;
    if (acc != null) {

      // check this station definition
      station = acc.getGroup().find(loco);
      if (station == null) {
        if (logger.isLoggable(Level.WARNING)) {
          logger.warning("No station block found with block " + loco.getName());
        }
        return null;
      }
      TrainDescriptor descr = acc.getMode().getEntry(layout);
      // With the station state PASS, the station can only be passed through, and only under the
      // critical rule.
      if (acc.getState().isPassed()) {
        // check if route available for this accessory
        if (!station.hasPass()) {
          return null;
        }
        if (descr == null) {
          return null;
        }
        baseRule = criticalFor(acc);
      }
      else if (onlyUsesStation(acc)) {
        // path so far only used this station
        if (!station.hasPass()) {
          return null;
        }
        baseRule = criticalFor(acc);
      }
      else if (descr == null) {
        // no train descriptor for this layout
        return null;
      }
      else if (isPrecededByOther(acc)) {
        // Stops a second station from starting directly after one that already holds a waiting
        // reservation.
        return null;
      }
      else {
        // check allowed train types
        FlowInfo info = stationPriority(acc, descr);
        // With no roll or a non-waiting roll the train does not stop here, so the station must
        // offer a pass.
        if (info == null || !info.isWaiting()) {
          // does not use station
          if (!station.hasPass()) {
            return null;
          }
          baseRule = criticalFor(acc);
          // check if loco passes without slowing down
          BlockSideInfo state = startConn.getState();
          if (state.hasThirdSideOrAngle()
              && !state.allowsValue(BlockState.CRITICAL)
              && isWithinSpeedLimit(station, dir)) {
            // With check set, the search ends at this block with a leaf route instead of
            // collecting further routes.
            check = true;
          }
        }
        else {
          if (station.allows(startConn.getSensor())) {
            // route using station
            if (station.isExtra()) {
              baseRule = info;
            }
            else {
              // direct pass without stopping
              if (!station.hasPass()) {
                return null;
              }
              baseRule = criticalFor(acc);
            }
          }
          else if (station.isExtra() && station.hasPass()) {
            baseRule = criticalFor(acc);
          }
        }
      }
    }
    else if (isPrecededByStation()) {
      // adjacent to unit assigned to a station
      return waitRoute;
    }

    // compute route
    TrackNode link = RouteUtils2.getLinkAt(loco, startConn.getSensor());
    // A dead end is accepted only as a turnaround. The block must be bidirectional and the rule
    // must wait, with no NO_DIR_CHANGE flag. Reversing must be allowed or the rule strict, and the
    // throttle must accept the reversed connection.
    boolean noExit = isEndOfPath(link);
    if (noExit) {
      // no way to drive on
      if (entryMode.isOn()) {
        return null;
      }
      if (!baseRule.isWaiting()
          || loco.hasFlag(BlockFlag.NO_DIR_CHANGE)) {
        return null;
      }
      if (!allowsReverse() && !baseRule.isStrict()) {
        return null;
      }
      if (!isReverseAllowed(startConn.reversed())) {
        return null;
      }
    }
    if (baseRule.isWaiting()) {
      // get candidate routes in both directions
      if (link instanceof SignalGroup) {
        // When the train cannot turn here, a route through the linked station sides is tried first
        // and kept only if it fits the train length.
        if (entryMode.isOn() || !allowsReverse()) {
          // try look ahead for direct route
          float len = loco.getLength();
          RouteBlock chain = findChainedRoute((SignalGroup) link, baseRule,
              acc, len);
          if (chain != null) {
            SelectionMode order = baseRule.getOrder();
            FlowInfo linkRule = directionPriority;
            if (station.isFlagged() && !isSpeedSafe(loco, len)) {
              linkRule = criticalPriority;
            }
            linkRule = linkRule.withOrder(order);
            RouteBlock result = RouteBlock.createWithParent(startConn, linkRule,
                chain);
            if (isFeasible(result)) {
              return result;
            }
          }
        }
      }

      // find next waiting chance or return the next routes
      if (isWithinSpeedLimit(station, dir)) {
        if (noExit) {
          // A waiting leaf at a dead end is marked strict.
          baseRule = baseRule.withStrict(noExit);
        }
        return RouteBlock.create(startConn, baseRule);
      }
      else if (!station.hasPass()) {
        return null;
      }
      baseRule = criticalFor(acc);
    }
    // A connection already on the path stack would form a loop, so it yields a leaf instead of a
    // further search.
    if (!check && !pathStack.contains(startConn)) {
      // Identity check: only the unchanged default rule takes the accessory's selection order.
      if (acc != null && baseRule == directionPriority) {
        SelectionMode stationOrder = acc.getDecoder();
        baseRule = baseRule.withOrder(stationOrder);
      }
      return collectRoutes(startConn, link, baseRule);
    }
    return RouteBlock.create(startConn, directionPriority);
  }

  /**
   * Computes a simplified alternative route.
   * 
   * @param startConn the segment to start navigation
   * @return the route or {@code null} if there's no possible way
   */
  private RouteBlock computeSimpleRoute(TrackConnection startConn) {

    Locomotive4 loco = startConn.getSensorState();
    NodeRef startRef = RouteUtils2.getPropertiesAt(loco,
        startConn.getSensor());
    if (!startRef.isValid()) {
      return null;
    }

    // use fast lookup for accessory routes
    TrackNode link = startRef.getNode();
    if (link instanceof SignalGroup) {
      Accessory acc = loco.getAccessory();
      if (acc != null) {
        RouteBlock chain = findDirectRoute((SignalGroup) link, acc);
        if (chain != null) {
          return RouteBlock.createWithParent(startConn, directionPriority,
              chain);
        }
      }
    }

    // if unsuccessful, do a full path search
    this.pathStack.clear();
    return collectRoutes(startConn, link, directionPriority);
  }

  /**
   * Find possible routes from a link currently in the right direction.
   * 
   * @param conn the connection to route from
   * @param link the link to search from
   * @param baseRule the restricting rule from origin
   * @return the choice list
   */
  private RouteBlock collectRoutes(TrackConnection conn, TrackNode link,
      FlowInfo baseRule) {

    // stop if the search was cancelled
    if (Thread.currentThread().isInterrupted()) {
      logger.config("Finding path cancelled");
      return null;
    }

    // batch process nodes
    pendingEntries.clear();
    TrackSearch.collectAll(link, pendingEntries);
    int count = pendingEntries.size();
    if (count == 0) {
      return null;
    }

    // do not go too deep for performance reason
    if (pathStack.size() > 25) {
      logger.warning("Path search to deep, drop path");
      return null;
    }
    // Must stay balanced with the removeTail below, because nested lookups read the stack as the
    // current path.
    pathStack.append(conn);

    // find resolved routes for each shunting point
    ListDeque<RouteBlock> resources = ListDeque.empty();
    Consumer<GroupNode> consume = (node) -> {
      collectFrom(resources, node);
    };
    if (count == 1) {
      // The single entry is read before recursion can overwrite the shared deque.
      consume.accept(pendingEntries.firstElement());
    }
    else {
      // Iterates over a copy, because collectFrom recurses and refills the shared deque.
      ImmutableList.copyOfIndexed(pendingEntries).forEach(consume);
    }
    TrackConnection lastConn = pathStack.removeTail();

    // return single block
    count = resources.size();
    if (count == 0) {
      return null;
    }
    RouteBlock result = resources.firstElement();
    if (count == 1) {
      // A single candidate is wrapped directly and skips sorting and merging.
      return RouteBlock.createWithParent(conn, baseRule, result);
    }
    // The sort mode comes from the first candidate's rule before any sorting.
    SelectionMode mode = result.getRule().getOrder();

    // arrange result choices
    boolean otherPrio = false;
    boolean onceOnly = false;
    boolean diffLoco = false;
    // Collects whether any candidate ends on another block, waits at a station, or is strict; the
    // scan stops once all three flags are set.
    for (RouteBlock block : resources) {
      Locomotive4 end = block.getEndPoint();
      if (end != block.getSensorState()) {
        diffLoco = true;
      }
      Accessory ref = end.getAccessory();
      if (ref != null) {
        FlowInfo prio = block.getRule();
        if (prio.isStrict()) {
          onceOnly = true;
        }
        if (prio.isWaiting()) {
          otherPrio = true;
        }
        if (onceOnly && otherPrio && diffLoco) {
          break;
        }
      }
    }
    // In the DIRECTION and RANDOM cases some flag combinations keep only the standardized element
    // order.
    BlockOrder check;
    switch (mode) {
      case DIRECTION: {
        resources.shuffleElements(); // so that equal entries keep no fixed order
        if (!otherPrio) {
          check = BlockOrder.PASS_DIRECTION;
          resources.sort(check);
        }
        else if (!onceOnly) {
          check = BlockOrder.DIRECTION;
          resources.sort(check);
        }
        break;
      }
      case ORDER:
      case FIRST: {
        check = !otherPrio ? BlockOrder.PASS_ORDER
            : !onceOnly ? BlockOrder.ORDER : BlockOrder.SHUTTLE_ORDER;
        resources.sort(check);
        break;
      }
      case RANDOM: {
        resources.shuffleElements(); // so that equal entries keep no fixed order
        if (!otherPrio) {
          check = BlockOrder.PASS;
          resources.sort(check);
        }
        else if (onceOnly) {
          check = BlockOrder.SHUTTLE;
          resources.sort(check);
        }
        break;
      }
      case PATH: {
        check = !otherPrio ? BlockOrder.PASS_DEPTH
            : onceOnly ? BlockOrder.SHUTTLE_DEPTH : BlockOrder.DEPTH;
        resources.sort(check);
        break;
      }
      case LENGTH: {
        check = !otherPrio ? BlockOrder.PASS_LENGTH
            : onceOnly ? BlockOrder.SHUTTLE_LENGTH : BlockOrder.LENGTH;
        resources.sort(check);
        break;
      }
    }

    // merge routes that share legs
    if (diffLoco) {
      PathAligner.alignSharedLegs(conn, resources);
      RouteBlock.mergeChain(resources);
    }

    // build result based on choice
    if (mode == SelectionMode.FIRST) {
      result = RouteBlock.createWithParent(conn, baseRule,
          resources.firstElement());
    }
    else {
      result = RouteBlock.createWithChildren(conn, baseRule,
          ImmutableList.copyOfIndexed(resources));
    }
    return result;
  }

  /**
   * Obtains a restricted priority for the specified accessory.
   * 
   * @param acc the accessory to query
   * @return the criterion to apply
   */
  private static FlowInfo criticalFor(Accessory acc) {
    // The critical rule still carries the accessory's own selection order.
    return FlowInfo.ofOrderAndFilter(acc.getDecoder(),
        RouteLockType.CRITICAL);
  }

  /**
   * Tries direct route creation from a link to the other side of a linked
   * station.
   * 
   * @param signal the track side associated with the route to check
   * @param acc the accessory block that created the candidate route
   * @return the discovered route (may be {@code null})
   */
  private RouteBlock findDirectRoute(SignalGroup signal, Accessory acc) {

    // we have a link to a station side of the block
    // or a point mid-block
    Locomotive4 loco = signal.getSignal();
    if (loco == null || loco.getAccessory() != acc) {
      return null;
    }

    // the point is part of a station block with an extra track
    StationBlock station = acc.getGroup().find(loco);
    if (station == null || !station.isExtra()) {
      return null;
    }

    // check if we can enter from the other track side
    TrackSide side = signal.getSide().opposite();
    TrackConnection conn = new TrackConnection(loco, side);
    if (!isRouteAllowed(conn)) {
      return null;
    }

    // check for immediate collision
    BlockDirection dir = loco.getDirection();
    if (dir.isOn() && side.isPrev()) {
      return null;
    }
    // no direct route where the train may reverse here
    if (!dir.isOn() && allowsReverse()
        && !loco.hasFlag(BlockFlag.NO_DIR_CHANGE)) {
      return null;
    }

    // there may be an extended path spanning stations
    TrackNode node = RouteUtils2.getLinkAt(loco, side);
    if (!(node instanceof SignalGroup)) {
      // A station side with no further signal group ends the chain with a waiting leaf.
      return RouteBlock.create(conn, FlowInfo.ofWaiting(3f));
    }

    // find chain of multiple blocks
    RouteBlock chain = findDirectRoute((SignalGroup) node, acc);
    if (chain == null) {
      return null;
    }
    return RouteBlock.createWithParent(conn, directionPriority, chain);
  }

  /**
   * @return {@code true} if reverse direction on a train is allowed.
   */
  private boolean allowsReverse() {
    return options.isBoth();
  }

  /**
   * If the path of a train to a specified segment has good speed.
   * 
   * @param loco the segment to check
   * @param pathLen the path length
   * @return {@code true} if driving speed is allowed
   */
  private boolean isSpeedSafe(Locomotive4 loco, float pathLen) {

    float len = RouteUtils2.getLength(loco);
    return RouteUtils2.isWithin(pathLen, speedLimit, len);
  }

  /**
   * If a station paired with an extra stop be entered with the current speed
   * limit. This allows fast bypassing.
   * 
   * @param station the station to check
   * @param side the side of the current segment
   * @return {@code true} if the station can be bypassed
   */
  private boolean isWithinSpeedLimit(StationBlock station, TrackSide side) {

    // Unflagged stations always count as long enough.
    if (!station.isFlagged()) {
      return true;
    }

    // immediate case without rolling stock
    Locomotive4 loco = station.getPlatform();
    float length = loco.getLength();
    float locoLen = RouteUtils2.getLength(loco);
    // The platform alone can hold the train.
    if (RouteUtils2.isWithin(length, speedLimit, locoLen)) {
      return true;
    }

    // check station path
    if (!station.hasTrack()) {
      return false;
    }

    // check previous station paths
    Accessory acc = loco.getAccessory();
    if (acc != null) {
      BlockList stations = acc.getGroup();
      TrackSide type = station.getType();

      // check previous station positions in path reverse
      for (int i = pathStack.size() - 1; i >= 0; i--) {

        // check if negotiable odd stations with train
        TrackConnection conn = pathStack.get(i);
        Locomotive4 nonStation = conn.getSensorState();
        StationBlock preStation = stations.find(nonStation);
        if (preStation == null || preStation.getType() != type) {
          // cannot be reached with odd station
          return false;
        }

        // check if adjacent and has passing loops
        float len = nonStation.getLength();
        // A zero-length block counts as direct adjacency and succeeds at once.
        if (len == 0f) {
          // reached good adjacency
          return true;
        }

        // include adjacent routed blocks
        TrackRoute route = RouteFinder.findRoute(nonStation, conn.getSensor(),
            loco, side);
        if (route == null) {
          return false;
        }
        length += len + route.getLength();

        // check if train is short enough
        if (RouteUtils2.isWithin(length, speedLimit, locoLen)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * If a found complex path is feasible based on the maximum route length
   * criterion.
   * 
   * @param route the route to analyze
   * @return {@code true} if the length fits
   */
  private boolean isFeasible(RouteBlock route) {

    float pathLen = route.getLength();
    float len = RouteUtils2.getLength(route.getSensorState());
    return RouteUtils2.isWithin(pathLen, speedLimit, len);
  }

  /**
   * Looks up and caches the route for the specified connection.
   * 
   * @param conn the connection of train position
   * @return the resolved route (may be {@code null})
   */
  private RouteBlock lookupRoute(TrackConnection conn) {

    RouteBlock result = resultCache.get(conn);
    if (result != null) {
      // A cached noRoute and a station dummy both give no route, whatever else is cached.
      if (result == noRoute || isAwaitingStation(conn)) {
        return null;
      }
      if (result == waitRoute) {
        // A station reserved for waiting is recomputed on every lookup, because the answer depends
        // on the current path.
        result = computeRoute(conn);
        if (result == waitRoute) {
          return null;
        }
      }
      return result;
    }
    // The marker is set before computing, so a recursive lookup of the same connection returns
    // null and breaks cycles.
    resultCache.put(conn, noRoute);
    if (!isRouteAllowed(conn)) {
      return null;
    }
    result = computeRoute(conn);
    if (result == waitRoute) {
      // do not cache, station changes between different calls
      resultCache.remove(conn);
      return null;
    }
    // A reserved station caches the waitRoute marker, yet this call still returns its fresh
    // result.
    if (isStationReserved(conn.getSensorState())) {
      resultCache.put(conn, waitRoute);
    }
    else if (result != null) {
      resultCache.put(conn, result);
    }
    return result;
  }

  /**
   * Looks up and caches the allowed train type for the specified accessory and
   * layout. The route state for all types of trains is cached for one route
   * finder call.
   * 
   * @param acc the state of the accessory
   * @param descr the train descriptor
   * @return the allowed train type
   */
  private FlowInfo stationPriority(Accessory acc, TrainDescriptor descr) {

    WaitingChance chance = descr.getTrack();
    if (!chance.hasChance()) {
      return null;
    }
    FlowInfo info = stationReservations.get(acc);
    // Rolled once per accessory per search. Automatic accessories use randomWait, others use roll.
    if (info == null) {
      // roll for station parameters
      float pause = acc.getState().isFinish() ? chance.randomWait()
          : chance.roll();
      WaitPosition position = chance.getPosition();

      // read checkpoint for route continuation
      ChangeDirection prob = descr.getExtra();
      boolean flip = prob.isForced();
      // With no forced change and no reversing, the train never flips; otherwise the outcome comes
      // from rollChance.
      if (!flip && !allowsReverse()) {
        flip = false;
      }
      else {
        flip = prob.rollChance();
      }

      // create priority from additional parameters
      info = FlowInfo.of(pause, position, flip, acc.getDecoder());
      stationReservations.put(acc, info);
    }
    return info;
  }

  /**
   * If the potential direction block waits at a station.
   * 
   * @return {@code true} if the candidate is followed by a station
   */
  private boolean isPrecededByStation() {

    int size = pathStack.size();
    // Needs at least one earlier entry to compare against the last.
    if (size < 2) {
      return false;
    }

    // check any station entry in the trail
    TrackConnection conn = pathStack.lastElement();
    Accessory acc = conn.getLocation();
    // The last entry must be a station with a waiting reservation that the path entered from
    // outside, found by searching from the second-to-last entry backwards.
    return acc != null && hasActivePriority(acc)
        && pathStack.lastIndexOfMatchFrom(size - 2, trail -> {
          return trail.getLocation() != acc;
        }) >= 0;
  }

  /**
   * If the last element preceding a block comes another station.
   * 
   * @param acc the location to check
   * @return {@code true} if an hevent reserved station directly precedes
   */
  private boolean isPrecededByOther(Accessory acc) {

    if (pathStack.isEmpty()) {
      return false;
    }
    Accessory prev = pathStack.lastElement().getLocation();
    return prev != null && prev != acc && hasActivePriority(prev);
  }

  /**
   * If a station has an active reservation.
   * 
   * @param acc the location to check
   * @return {@code true} if the station has a waiting reservation
   */
  private boolean hasActivePriority(Accessory acc) {
    FlowInfo info = stationReservations.get(acc);
    return info != null && info.isWaiting();
  }

  /**
   * Collects routes an uses a link to collect alternative paths.
   * 
   * @param results target placeholder
   * @param last the link between meeting points
   */
  private void collectFrom(ListDeque<RouteBlock> results, GroupNode last) {

    // find part for the link between two shunting points
    Locomotive4 loco = (Locomotive4) last.getElement();
    TrackSide dir = last.getSide();
    TrackConnection conn = new TrackConnection(loco, dir.opposite());
    RouteBlock result = lookupRoute(conn);
    if (result == null) {
      return;
    }
    if (result.isSimpleChain()) {
      FlowInfo flow = result.getRule();
      ImmutableList<RouteBlock> children = result.getChildren();
      for (RouteBlock block : children) {
        results.append(RouteBlock.createWithParent(conn, flow, block));
      }
    }
    else if (result != noRoute && !results.containsIdentity(result)) {
      results.append(result);
    }
  }

  /**
   * If the specified link denotes an end of path.
   * 
   * @param link the node to analyze
   * @return {@code true} if the link ends a path
   */
  private static boolean isEndOfPath(TrackNode link) {

    // A missing or invalid link ends the path.
    if (link == null || !link.isValid()) {
      return true;
    }

    // check something to drive on
    return link.findFirst(node -> {
      Locomotive4 loco = (Locomotive4) node.getElement();
      if (loco == null) {
        return null;
      }
      // A single-direction block reached on its next side is not drivable.
      if (loco.getDirection().isOn() && node.getSide().isNext()) {
        return null;
      }
      return node;
    }) == null;
  }

  /**
   * Computes the full drive path for a given direction mode.
   * 
   * @param conn the segment to check
   * @param dirChange {@code true} if a direction change is intended
   * @return the route or {@code null} if not possible
   */
  public RouteBlock computeRouteFor(TrackConnection conn, boolean dirChange) {

    // check for additional routes in reverse direction
    Locomotive4 loco = conn.getSensorState();
    BlockDirection blockDir = loco.getDirection();
    RouteBlock result = null;
    switch (blockDir) {
      case SINGLE: {
        // check single potential direction
        if (conn.getSensor().isNext() && isAcceptable(conn)) {
          result = computeSimpleRoute(conn);
        }
        else if (dirChange && allowsReverse()
            && !loco.hasFlag(BlockFlag.NO_DIR_CHANGE)) {
          // use applicable turnaround directionality
          conn = conn.reversed();
          if (isAcceptable(conn)) {
            result = computeSimpleRoute(conn);
          }
        }
        break;
      }
      default: {
        // select allowed path
        if (isAcceptable(conn)) {
          result = computeSimpleRoute(conn);
        }

        // allow turnaround for bi-directional segment
        if (dirChange && allowsReverse()
            && !loco.hasFlag(BlockFlag.NO_DIR_CHANGE)) {
          TrackConnection backward = conn.reversed();
          if (isAcceptable(backward)) {
            RouteBlock alternate = computeSimpleRoute(backward);
            if (result == null) {
              result = alternate;
            }
            else if (alternate != null) {
              // The backward route's children are appended under the forward connection and rule.
              // A backward route without children adds nothing.
              Collection<RouteBlock> backup = alternate.getChildren();
              if (!backup.isEmpty()) {
                ImmutableList<RouteBlock> children = result.getChildren();
                children = children.appendAll(backup);
                result = RouteBlock.createWithChildren(conn,
                    result.getRule(), children);
              }
            }
          }
        }
        break;
      }
    }
    return result;
  }

  /**
   * If a connection is allowed based on layout type and direction.
   * 
   * @param conn the connection to test
   * @return {@code true} if allowed
   */
  private boolean isAcceptable(TrackConnection conn) {
    return LocoUtils.isAllowedAt(routeContext, conn.getSensorState());
  }

  /**
   * If a route is possible.
   * 
   * @param conn the train end position
   * @return {@code true} if the route is possible based on train layout type
   *         and rolling stock
   */
  private boolean isRouteAllowed(TrackConnection conn) {

    if (!LocoUtils.isPermitted(layout, conn)) {
      return false;
    }
    if (!LocoUtils.isAllowed(routeContext, conn)) {
      return false;
    }

    // check the train fits where the block kind requires it
    Locomotive4 start = conn.getSensorState();
    // Blocks of a fixed kind must hold the whole train length.
    if (start.getDirection().isFixed()) {
      return RouteUtils2.checkFit(start, speedLimit).isFits();
    }
    return true;
  }

  /**
   * If reversing at the connection is possible.
   * 
   * @param conn the train end position
   * @return {@code true} if reversing is possible based on train layout type
   *         and rolling stock
   */
  private boolean isReverseAllowed(TrackConnection conn) {

    if (!LocoUtils.isPermitted(layout, conn)) {
      return false;
    }

    // check necessity for turnaround
    return routeContext.getThrottle().containsConnection(conn);
  }

}
