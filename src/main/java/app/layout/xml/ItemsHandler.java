package app.layout.xml;

import app.layout.model2.AccessoryChangeEvent;
import app.layout.model2.AccessoryState;
import app.layout.model2.AccessoryState2;
import app.layout.model2.Accessory;
import app.layout.model2.ActionItemList;
import app.layout.model2.Address2;
import app.layout.model2.Block;
import app.layout.model2.BlockActiveElement;
import app.layout.model2.BlockActualElement;
import app.layout.model2.BlockHolder;
import app.layout.model2.CarFunction;
import app.layout.model2.CarPermission;
import app.layout.model2.CarRoute;
import app.layout.model2.CarShuntElement;
import app.layout.model2.CommandLineItem;
import app.layout.model2.ControlAction;
import app.layout.model2.CrossingState;
import app.layout.model2.FunctionCatalog;
import app.layout.model2.FunctionState;
import app.layout.model2.IdentifiedElement;
import app.layout.model2.IntersectionEvent;
import app.layout.model2.IntersectionState;
import app.layout.model2.LaneActiveElement;
import app.layout.model2.LaneActualElement;
import app.layout.model2.LaneSpeedState;
import app.layout.model2.LayoutClock;
import app.layout.model2.LightItem;
import app.layout.model2.LightState;
import app.layout.model2.Locomotive;
import app.layout.model2.Locomotive2;
import app.layout.model2.Locomotive4;
import app.layout.model2.LocomotiveFunction;
import app.layout.model2.LocomotiveItem;
import app.layout.model2.ObjectType;
import app.layout.model2.Permission;
import app.layout.model2.Platform2;
import app.layout.model2.RailDevice;
import app.layout.model2.RelayState;
import app.layout.model2.RollingStock;
import app.layout.model2.RollingStockType;
import app.layout.model2.RouteDistance;
import app.layout.model2.RouteLink;
import app.layout.model2.RoutePhase;
import app.layout.model2.RouteSegment;
import app.layout.model2.SectionSpec;
import app.layout.model2.DecouplerState;
import app.layout.model2.ShuntRoute;
import app.layout.model2.ShuntTrainRoute;
import app.layout.model2.Signal;
import app.layout.model2.SoundState;
import app.layout.model2.Speed;
import app.layout.model2.SpeedLimit2;
import app.layout.model2.StationState;
import app.layout.model2.StationStateKey;
import app.layout.model2.SystemAction;
import app.layout.model2.TimeEvent;
import app.layout.model2.Train;
import app.layout.model2.TrackPiece2;
import app.layout.model2.TrackRouteState;
import app.layout.model2.TrackRouteState2;
import app.layout.model2.TrackSide;
import app.layout.model2.TrackStep;
import app.layout.model2.TrainBlockRoute;
import app.layout.model2.TrainCommand;
import app.layout.model2.TrainController;
import app.layout.model2.TrainFunction;
import app.layout.model2.TrainPermissionEvent;
import app.layout.model2.TrainRoute;
import app.layout.model2.TrainShunt;
import app.layout.model2.TrainType;
import app.layout.model2.TransferTable;
import app.layout.model2.TurntablePosition;
import app.layout.model2.Turnout;
import app.layout.model2.TypedConnection;
import app.layout.model2.TypedElement;
import app.layout.model2.VehicleControl;
import app.layout.model2.WagonFunctionState;
import app.collect.immutable.ArrayBuilder;
import app.collect.immutable.DurationUnit;
import app.collect.immutable.ListDeque;
import app.collect.immutable.TimeFormat;
import app.collect.immutable.Weekday;
import app.xml.XmlErrors;
import app.xml.XmlUtil;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parser that builds command-line items ({@link ActionItemList}).
 */
public final class ItemsHandler extends BaseElementParser<ActionItemList> {
  
  /**
   * The current parsing state.
   */
  private enum ParseState {
    /**
     * The initial parsing state.
     */
    NONE,

    /**
     * Parsing a delay element.
     */
    DELAY,

    /**
     * Parsing an function item (function, a. o.).
     */
    FUNCTION,
    
    /**
     * Parsing block related items (route, shunt).
     */
    BLOCK,
    
    /**
     * Parsing shunting play.
     */
    SHUNT,

    /**
     * Parsing actual state of block or lane.
     */
    ACTUAL,
    
    /**
     * Parsing active state of block or lane.
     */
    ACTIVE,
    
    /**
     * Parsing speed state of lane.
     */
    SPEED,
    
    /**
     * Parsing time event.
     */
    TIME,

    /**
     * Parsing block permission item.
     */
    PERMISSION,
    
    /**
     * Parsing device state item.
     */
    STATE,

    /**
     * Parsing accessory state item.
     */
    ACCESSORY,
    
    /**
     * Parsing track route states.
     */
    TRACK_ROUTE,
    
    /**
     * Parsing route item.
     */
    ROUTE,
    
    /**
     * Parsing system action item.
     */
    SYSTEM,
    
    /**
     * Parsing command line item.
     */
    COMMAND,
    
    /**
     * Parsing train type item.
     */
    TRAIN_TYPE,
    
    /**
     * Parsing an item name.
     */
    ITEM,
    
    /**
     * Parsing a block or lane name.
     */
    GROUP
  }

  /**
   * Name of the actual element. 
   */
  private String elementName;

  /**
   * Active parsing state.
   */
  private final ListDeque<ParseState> stateStack = ListDeque.withCapacity(4);

  /**
   * Stepping to a function.
   */
  private TrackStep function;
  
  /**
   * Active state.
   */
  private RelayState activeState;
  
  /**
   * A lane speed.
   */
  private Speed speed;

  /**
   * Shunting speed limit.
   */
  private SpeedLimit2 shunt;
  
  /**
   * Route action.
   */
  private RoutePhase route;
  
  /**
   * Permission action.
   */
  private Permission permission;
  
  /**
   * Temporary name of an device (block, lane, locomotive).
   */
  private String itemName = "";
  
  /**
   * Temporary train type name.
   */
  private String trainType = "";
  
  /**
   * Temporary route name.
   */
  private String routeName = "";
  
  /**
   * Temporary block name (empty if not set).
   */
  private String blockName = "";

  /**
   * A value determining which side to modify.
   */
  private TrackSide side = TrackSide.NONE;

  /**
   * Control mode for block actions.
   */
  private VehicleControl control = VehicleControl.AUTOMATIC;

  /**
   * A time collected as milliseconds.
   */
  private int delayTotal;
  
  /**
   * Is the action delayed?
   */
  private boolean delayed;
  
  /**
   * Commands collected so far.
   */
  private final ArrayBuilder<IdentifiedElement> commands =
      ArrayBuilder.create();
  
  /**
   * Creates a new instance.
   * @param d the parsing context.
   */
  public ItemsHandler(ParseContext d) {
    super(d);
  }
  
  /**
   * The delay signed by the delayed flag.
   * @return the signed delay.
   */
  private int signedDelay() {
    // A waiting or negative delay is carried as a negative number, so one int holds both the
    // amount and the flag; 500 ms with delayed set becomes -500.
    return delayed ? -delayTotal : delayTotal;
  }

  /**
   * Picks the function catalog from the tag prefix, so "wagon-function" searches the wagon
   * catalog. Tags without a car, wagon or locomotive prefix, such as plain "function", use the
   * locomotive catalog.
   */
  private FunctionCatalog resolveVehicle(String tag) {
    final RollingStockType result;
    if (tag.startsWith("car")) {
      result = RollingStockType.CAR;
    } else if (tag.startsWith("wagon")) {
      result = RollingStockType.WAGON;
    } else if (tag.startsWith("locomotive")) {
      result = RollingStockType.LOCOMOTIVE;
    } else {
      return FunctionCatalog.getLocomotiveCatalog();
    }
    return FunctionCatalog.forType(result);
  }

  /**
   * Retrieves the current parsing state.
   * @return the parsing state ({@code NONE} if the stack is empty).
   */
  private ParseState currentState() {
    // Child elements push a state on their start and pop it on their end, so an empty stack means
    // the next element is a direct child of the collection.
    return stateStack.isEmpty() ? ParseState.NONE : stateStack.lastElement();
  }
  
  /**
   * Parses a delay attribute and converts it to milliseconds.
   * @param tag the actual XML tag.
   * @param attributes the attributes of the actual tag.
   * @param name the name of the attribute holding the time value.
   * @return the parsed delay.
   * @throws SAXException if the attribute contains a non number text.
   */
  private int readDelay(String tag, Attributes attributes, String name)
      throws SAXException {
    // The value is read in the unit parsed from the tag's attributes, which defaults to
    // milliseconds, and is then rounded to whole milliseconds. For example, 1.5 seconds gives
    // 1500, and a missing attribute gives 0.
    final DurationUnit mill = DurationUnit.MS;
    final DurationUnit unit = BaseElementParser.parseTimeUnit(
        tag, attributes, mill);
    final float time = XmlUtil.floatAttribute(
        tag, attributes, name, 0F);
    return Math.round(unit.convertTo(mill, time));
  }

  /**
   * Reads a function state from XML.
   * @param tag current XML tag.
   * @param attributes the attributes of the current XML tag.
   * @return the read function state.
   * @throws SAXException if the state has an invalid value.
   */
  private TrackStep readFunction(String tag, Attributes attributes)
      throws SAXException {
    // find the function
    final String idText = FunctionCatalog.normalizeName(
        XmlUtil.requiredStringAttribute(tag, attributes, "id"));
    // The id is normalized before lookup. An id unknown to the chosen catalog fails the parse
    // rather than producing an empty action.
    final FunctionCatalog catalog = resolveVehicle(tag);
    final Platform2 function = catalog.find(idText);
    if (function == null) {
      throw XmlErrors.invalidAttributeValue(tag, "id", idText);
    }
    final FunctionState value = XmlUtil.requiredEnumAttribute(
        FunctionState.class, tag, attributes, "state");
    // Without a duration attribute, the function's own number is used as the duration.
    final int duration = XmlUtil.intAttribute(
        tag, attributes, "duration", function.getNumber());
    // Only the plain "function" tag carries its own delay, and it adds to any delay already
    // collected from preceding delay elements.
    if ("function".equals(tag)) {
      delayTotal += readDelay(tag, attributes, "delay");
    }
    return TrackStep.ofIndexed(function, value, duration);
  }
  
  /**
   * Reads a permission value from XML.
   * @param tag the XML tag currently read.
   * @param attributes the attributes of the current XML tag.
   * @return the read permission.
   * @throws SAXException if the state has an invalid value.
   */
  private Permission readPermission(String tag, Attributes attributes)
      throws SAXException {
    return XmlUtil.requiredEnumAttribute(
        Permission.class, tag, attributes, "action");
  }
  
  /**
   * Reads a route action from XML.
   * @param tag the current XML tag.
   * @param attributes the attributes of the current XML tag.
   * @return the read route action.
   */
  private RoutePhase readRouteAction(String tag, Attributes attributes) {
    return XmlUtil.enumAttributeOrDefault(
        tag, attributes, "action", RoutePhase.START);
  }
  
  /**
   * Reads a shunting play data from XML.
   * @param tag the XML tag currently read.
   * @param attributes the attributes of the current XML tag.
   * @return the read shunting play.
   * @throws SAXException if the state has an invalid value.
   */
  private SpeedLimit2 readShunt(String tag, Attributes attributes)
      throws SAXException {
    // A missing value yields NaN, which is passed on as it is.
    return SpeedLimit2.of(
        XmlUtil.requiredEnumAttribute(
        TrainCommand.class, tag, attributes, "action"),
        XmlUtil.floatAttribute(tag, attributes, "value", Float.NaN));
  }
  
  /**
   * Reads a flag for a block side state.
   * @param tag the current XML tag.
   * @param attributes the attributes of the current XML tag.
   * @return the read flag.
   */
  private TrackSide readSide(String tag, Attributes attributes) {
    // An absent side attribute means both sides.
    return XmlUtil.<TrackSide>enumAttributeOrDefault(
        tag, attributes, "side", TrackSide.BOTH);
  }
  

  /**
   * Reads a system action from XML.
   * @param tag the XML tag currently read.
   * @param attributes the attributes of the current XML tag.
   * @return the read action.
   * @throws SAXException if the state has an invalid value.
   */
  private ControlAction readSystem(String tag, Attributes attributes)
      throws SAXException {
    return XmlUtil.requiredEnumAttribute(
        ControlAction.class, tag, attributes, "action");
  }

  /**
   * Check if an array of strings contains a certain text.
   * @param test the text to search.
   * @param options the searched options.
   * @return {@code true} if the text is contained in the list of options.
   */
  private static boolean containsAny(final String test, final String... options) {
    // Matches exactly only, unlike the prefix and suffix tests used elsewhere to pick the state.
    for (String k : options) {
      if (k.equals(test)) {
        return true;
      }
    }
    return false;
  }
  
  /*
   * Handler methods.
   */

  /**
   * Clears the parser state {@code delay} and {@code delayed}.
   */
  public void reset() {
    // Only the delay is cleared. Pending names and actions are cleared by the end handler that
    // emitted them.
    delayTotal = 0;
    delayed = false;
  }
  
  /**
   * Creates the resulting control list.
   * @return a new instance.
   */
  public ActionItemList createResult() {
    // Each call builds a new list from the commands collected so far.
    return ActionItemList.of(commands.build());
  }

  /**
   * @return the result of this parser.
   */
  @Override
  public ActionItemList result() {
    return createResult();
  }

  public void beginCollection(final String tag, final Attributes attributes)
      throws SAXException {
    // A missing count is taken as 0.
    final int count = XmlUtil.intAttribute(tag, attributes, "count", 0);
    // Remembered so that tagName reports the tag this collection was opened with.
    elementName = tag;
    commands.reset(count);
    reset();
    // Drops states left from an earlier collection, so the first child is read at the top level.
    stateStack.clear();
  }

  @Override
  public String registryKey() {
    return "items";
  }

  @Override
  public void startChildElement(final String tag,
      final Attributes attributes) throws SAXException {
    switch (currentState()) {
      case NONE:
        if ("delay".equals(tag)) {
          stateStack.add(ParseState.DELAY);
          // Delays from consecutive delay elements add up until the next action consumes them. A
          // negative value adds its magnitude and marks the action as delayed, so -200 adds 200.
          int extra = readDelay(tag, attributes, "value");
          if (extra < 0) {
            delayTotal -= extra;
          } else {
            delayTotal += extra;
            if (!XmlUtil.optionalBoolean(tag, attributes, "wait", false)) {
              // A positive delay without wait returns before delayed is set. The time is still
              // added to the total.
              return;
            }
          }
          // a negative or waiting delay marks the next action as delayed
          delayed = true;
          return;
        } else if (tag.endsWith("function")) {
          stateStack.add(ParseState.FUNCTION);
          function = readFunction(tag, attributes);
          return;
        } else if (tag.endsWith("block")) {
          stateStack.add(ParseState.BLOCK);
          blockName = XmlUtil.stringAttribute(tag, attributes, "name",
              blockName);
          side = readSide(tag, attributes);
          control = XmlUtil.<VehicleControl>enumAttributeOrDefault(
              tag, attributes, "control", VehicleControl.AUTOMATIC);
          return;
        } else if (tag.endsWith("shunt")) {
          stateStack.add(ParseState.SHUNT);
          shunt = readShunt(tag, attributes);
          return;
        } else if (tag.endsWith("speed")) {
          stateStack.add(ParseState.SPEED);
          speed = Speed.of(
              XmlUtil.requiredFloatAttribute(tag, attributes, "value"));
          return;
        } else if (tag.endsWith("actual")) {
          stateStack.add(ParseState.ACTUAL);
          return;
        } else if (tag.endsWith("active")) {
          stateStack.add(ParseState.ACTIVE);
          activeState = RelayState.fromBoolean(
              XmlUtil.optionalBoolean(tag, attributes, "value", false));
          return;
        } else if (tag.endsWith("route")) {
          stateStack.add(ParseState.ROUTE);
          routeName = XmlUtil.stringAttribute(tag, attributes, "name", routeName);
          route = readRouteAction(tag, attributes);
          return;
        } else if (tag.endsWith("permission")) {
          stateStack.add(ParseState.PERMISSION);
          permission = readPermission(tag, attributes);
          return;
        } else if ("system".equals(tag)) {
          // System and time actions are complete on their start tag and are added at once. Their
          // end tag only pops the state.
          stateStack.add(ParseState.SYSTEM);
          final ControlAction action = readSystem(tag, attributes);
          commands.add(new SystemAction(
              getContext(), action, signedDelay()));
          reset();
          return;
        } else if ("time".equals(tag)) {
          stateStack.add(ParseState.TIME);
          // The day defaults to Monday when absent.
          Address2 d = Address2.fromTrack(
              XmlUtil.enumAttributeOrDefault(
                  tag, attributes, "day", Weekday.MONDAY),
              TimeFormat.parseTime(XmlUtil.requiredStringAttribute(
                  tag, attributes, "value")));
          LayoutClock clock = getContext().getSchedule().getClock();
          commands.add(new TimeEvent(clock, d, signedDelay()));
          reset();
          return;
        } else if ("command".equals(tag)) {
          stateStack.add(ParseState.COMMAND);
          return;
        } else if ("track".equals(tag)) {
          // The track, station and intersection branches fall through to the reset below. The
          // collected delay is therefore consumed even when the name is empty or not found and
          // nothing is added.
          stateStack.add(ParseState.TRACK_ROUTE);
          final String name = XmlUtil.requiredStringAttribute(tag, attributes, "name");
          final TrainController station = name.isEmpty() ? null : findTrack(name);
          if (station != null) {
            final TrackRouteState state = XmlUtil.requiredEnumAttribute(
                TrackRouteState.class, tag, attributes, "state");
            commands.add(new TrackRouteState2(station, state, signedDelay()));
          }
        } else if ("station".equals(tag)) {
          stateStack.add(ParseState.ITEM);
          final String name = XmlUtil.requiredStringAttribute(tag, attributes, "name");
          final Accessory station = name.isEmpty() ? null : findStation(name);
          if (station != null) {
            final StationState state = XmlUtil.<StationState>enumAttributeOrDefault(tag, attributes, "state", StationState.UNKNOWN);
            commands.add(new StationStateKey(station, state, signedDelay()));
          }
        } else if ("intersection".equals(tag)) {
          stateStack.add(ParseState.ITEM);
          final String name = XmlUtil.requiredStringAttribute(tag, attributes, "name");
          final Turnout intersection = name.isEmpty() ? null : findIntersection(name);
          if (intersection != null) {
            final IntersectionState state = XmlUtil.<IntersectionState>enumAttributeOrDefault(tag, attributes, "state", IntersectionState.UNKNOWN);
            commands.add(new IntersectionEvent(intersection, state, signedDelay()));
          }
        } else if ("accessory".equals(tag)) {
          stateStack.add(ParseState.ACCESSORY);
          addAccessory(tag, attributes);
          return;
        } else if ("aspect".equals(tag)) {
          stateStack.add(ParseState.ACCESSORY);
          addAccessoryOfType(tag, attributes, AccessoryState2.class);
          return;
        } else if ("turnout".equals(tag)) {
          stateStack.add(ParseState.ACCESSORY);
          addAccessoryOfType(tag, attributes, SectionSpec.class);
          return;
        } else if ("signal".equals(tag)) {
          stateStack.add(ParseState.ACCESSORY);
          addAccessoryOfType(tag, attributes, RouteSegment.class);
          return;
        } else if ("decoupler".equals(tag)) {
          stateStack.add(ParseState.ACCESSORY);
          addAccessoryOfType(tag, attributes, DecouplerState.class);
          return;
        } else if ("relay".equals(tag)) {
          stateStack.add(ParseState.ACCESSORY);
          addAccessoryOfType(tag, attributes, AccessoryState.class);
          return;
        } else if ("light".equals(tag)) {
          stateStack.add(ParseState.ACCESSORY);
          addLight(tag, attributes);
          return;
        } else if ("sound".equals(tag)) {
          stateStack.add(ParseState.ACCESSORY);
          addAccessoryOfType(tag, attributes, SoundState.class);
          return;
        } else if ("crossing".equals(tag)) {
          stateStack.add(ParseState.ACCESSORY);
          addAccessoryOfType(tag, attributes, CrossingState.class);
          return;
        } else if ("turntable".equals(tag)) {
          stateStack.add(ParseState.ACCESSORY);
          addAccessoryOfType(tag, attributes, TurntablePosition.class);
          return;
        } else if ("transfer-table".equals(tag)) {
          stateStack.add(ParseState.ACCESSORY);
          addAccessoryOfType(tag, attributes, TransferTable.class);
          return;
        } else {
          break;
        }
        reset();
        return;
      case SHUNT:
      case FUNCTION:
        // Inside an action, only the listed target elements are allowed. Each pushes ITEM, which
        // takes no children, and any other tag is rejected after the switch.
        if (containsAny(tag, "train", "locomotive", "wagon", "car")) {
          stateStack.add(ParseState.ITEM);
          itemName = XmlUtil.requiredStringAttribute(
              tag, attributes, "name");
          return;
        }
        break;
      case ACTUAL:
        if (containsAny(tag, "block", "lane")) {
          stateStack.add(ParseState.ITEM);
          itemName = XmlUtil.requiredStringAttribute(
              tag, attributes, "name");
          return;
        }
        break;
      case ACTIVE:
        if (containsAny(tag, "block", "lane")) {
          stateStack.add(ParseState.ITEM);
          itemName = XmlUtil.requiredStringAttribute(
              tag, attributes, "name");
          return;
        }
        break;
      case SPEED:
        if ("lane".equals(tag)) {
          stateStack.add(ParseState.ITEM);
          itemName = XmlUtil.requiredStringAttribute(
              tag, attributes, "name");
          return;
        }
        break;
      case ROUTE:
        // A route may name a train type in addition to its target. Both are kept until the route
        // element ends.
        if ("train-type".equals(tag)) {
          stateStack.add(ParseState.TRAIN_TYPE);
          trainType = XmlUtil.requiredStringAttribute(tag, attributes, "name");
          return;
        } else if (containsAny(tag, "train", "car")) {
          stateStack.add(ParseState.ITEM);
          itemName = XmlUtil.requiredStringAttribute(
              tag, attributes, "name");
          return;
        }
        break;
      case BLOCK:
        if ("train".equals(tag)) {
          stateStack.add(ParseState.ITEM);
          itemName = XmlUtil.requiredStringAttribute(
              tag, attributes, "name");
          return;
        }
        break;
      case PERMISSION:
        if (containsAny(tag, "train", "car")) {
          stateStack.add(ParseState.ITEM);
          itemName = XmlUtil.requiredStringAttribute(
              tag, attributes, "name");
          return;
        } else if (containsAny(tag, "block", "lane")) {
          // A block or lane inside a permission fills blockName rather than itemName, so the end
          // handler can pair the target with the place.
          stateStack.add(ParseState.GROUP);
          blockName = XmlUtil.requiredStringAttribute(
              tag, attributes, "name");
          return;
        }
        break;
    }
    // Reached for every tag the current state does not accept, including any child of ITEM, GROUP,
    // TRAIN_TYPE and the other states that take no children.
    unexpectedChild(tag);
  }

  @Override
  public void clear() {
    // The stack is not cleared here; beginCollection does that when the next collection opens.
    elementName = registryKey();
    commands.clear();
    reset();
  }

  @Override
  public void endElement(final String tag, final CharSequence text)
      throws SAXException {
    ArrayBuilder<IdentifiedElement> handler;
    IdentifiedElement element;
    switch (currentState()) {
      case NONE:
        // With an empty stack, this end tag closes the collection itself.
        closeIfMatches(tag);
        return;
      case FUNCTION:
        if (function != null) {
          IdentifiedElement control;
          // The element's own tag prefix selects the vehicle kind, and any other prefix targets a
          // train. An empty name passes a null target.
          if (tag.startsWith("locomotive")) {
            final Train item = itemName.isEmpty() ? null
                : findLocomotive(itemName);
            control = new LocomotiveFunction(item, function, signedDelay());      
          } else if (tag.startsWith("wagon")) {
            final RouteLink item = itemName.isEmpty() ? null
                : findWagon(itemName);
            control = new WagonFunctionState(item, function, signedDelay());
          } else if (tag.startsWith("car")) {
            final TrackPiece2 item = itemName.isEmpty() ? null
                : findCar(itemName);
            control = new CarFunction(item, function, signedDelay());
          } else {
            final RollingStock stock = itemName.isEmpty() ? null
                : findTrain(itemName);
            control = new TrainFunction(stock, function, signedDelay());
          }
          commands.add(control);
          // Cleared so the next action does not inherit this target or function.
          itemName = "";
          function = null;
          reset();
        }
        break;
      case SHUNT:
        if (shunt != null) {
          TypedConnection control;
          if (tag.startsWith("locomotive")) {
            final Train item = itemName.isEmpty() ? null
                : findLocomotive(itemName);
            control = new LocomotiveItem(item, shunt, signedDelay());      
          } else if (tag.startsWith("wagon")) {
            final RouteLink item = itemName.isEmpty() ? null
                : findWagon(itemName);
            control = new ShuntRoute(item, shunt, signedDelay());
          } else if (tag.startsWith("car")) {
            final TrackPiece2 item = itemName.isEmpty() ? null
                : findCar(itemName);
            control = new CarShuntElement(item, shunt, signedDelay());
          } else {
            final RollingStock stock = itemName.isEmpty() ? null
                : findTrain(itemName);
            control = new TrainShunt(stock, shunt, signedDelay());
          }
          commands.add(control);
          itemName = "";
          shunt = null;
          reset();
        }
        break;
      case ACTUAL:
        // A tag with neither prefix adds nothing, but the name and delay are still cleared.
        if (tag.startsWith("block")) {
          final Locomotive4 block = itemName.isEmpty() ? null
              : findBlock(itemName);
          commands.add(new BlockActualElement(block, signedDelay()));
        } else if (tag.startsWith("lane")) {
          final RailDevice lane = itemName.isEmpty() ? null
              : findLane(itemName);
          commands.add(new LaneActualElement(lane, signedDelay()));
        }
        itemName = "";
        reset();
        break;
      case ACTIVE:
        if (activeState != null) {
          if (tag.startsWith("block")) {
            final Locomotive4 block = itemName.isEmpty() ? null
                : findBlock(itemName);
            commands.add(new BlockActiveElement(block,
                activeState, signedDelay()));
          } else if (tag.startsWith("lane")) {
            final RailDevice lane = itemName.isEmpty() ? null
                : findLane(itemName);
            commands.add(new LaneActiveElement(lane,
                activeState, signedDelay()));
          }
          itemName = "";
          activeState = null;
          reset();
        }
        break;
      case SPEED:
        if (speed != null) {
          if (tag.startsWith("lane")) {
            final RailDevice lane = itemName.isEmpty() ? null
                : findLane(itemName);
            element = new LaneSpeedState(lane, speed, signedDelay());
            commands.add(element);
          }
          itemName = "";
          speed = null;
          reset();
        }
        break;
      case ROUTE:
        if (route != null) {
          if (tag.startsWith("car")) {
            final TrackPiece2 car = itemName.isEmpty() ? null
                : findCar(itemName);
            final Locomotive2 route2 = routeName.isEmpty() ? null
                : findCarRoute(routeName);
            element = new CarRoute(car, route2,
                route, signedDelay());
          } else {
            final RollingStock train = itemName.isEmpty() ? null
                : findTrain(itemName);
            final TrainType type = trainType.isEmpty() ? null
                : findTrainType(trainType);
            final Locomotive route3 = routeName.isEmpty() ? null
                : findRoute(routeName);
            element = new TrainRoute(train, type, route3, route, signedDelay());
          }
          commands.add(element);
          itemName = "";
          trainType = "";
          routeName = "";
          route = null;
          reset();
        }
        break;
      case BLOCK:
        // While side does not report set, nothing is emitted and the names and delay stay pending.
        // Only the "route" and "shunt" prefixes add an action.
        if (side.isSet()) {
          final RollingStock train = itemName.isEmpty() ? null
              : findTrain(itemName);
          final Locomotive4 block = blockName.isEmpty() ? null
              : findBlock(blockName);
          if (tag.startsWith("route")) {
            handler = commands;
            element = new TrainBlockRoute(train, block, side, control, signedDelay());
            handler.add(element);
          } else if (tag.startsWith("shunt")) {
            handler = commands;
            element = new ShuntTrainRoute(train, block, side, control, signedDelay());
            handler.add(element);
          }
          itemName = "";
          blockName = "";
          side = TrackSide.NONE;
          reset();
        }
        break;
      case PERMISSION:
        if (permission != null) {
          // A car permission resolves blockName as a lane, and every other permission resolves it
          // as a block. Only the car and train prefixes add an action.
          if (tag.startsWith("car")) {
            final TrackPiece2 car = itemName.isEmpty() ? null
                : findCar(itemName);
            final RailDevice lane = blockName.isEmpty() ? null
                : findLane(blockName);
            element = new CarPermission(car, lane, permission, signedDelay());
            commands.add(element);
          } else {
            final Locomotive4 lane = blockName.isEmpty() ? null
                : findBlock(blockName);
            if (tag.startsWith("train")) {
              final RollingStock train = itemName.isEmpty() ? null
                  : findTrain(itemName);
              commands.add(new TrainPermissionEvent(train, lane, permission, signedDelay()));
            }
          }
          itemName = "";
          blockName = "";
          permission = null;
          reset();
        }
        break;
      case COMMAND:
        // The command text is the element's content, and the delay collected before it applies to
        // it.
        final String cmdText = XmlUtil.toText(tag, text);
        commands.add(new CommandLineItem(cmdText, signedDelay()));
        reset();
        break;
    }
    // Pops the state pushed by the matching start tag. States with no case above, such as ITEM,
    // GROUP, SYSTEM and TIME, only pop.
    stateStack.removeTail();
  }

  @Override
  public String tagName() {
    return elementName;
  }

  @Override
  public void begin(final Attributes attributes) throws SAXException {
    // Opens the collection under its registry key.
    beginCollection(registryKey(), attributes);
  }

  /**
   * Parses and adds an action on an accessory.
   * @param tag the XML tag currently parsed.
   * @param attributes its attributes.
   * @throws SAXException in case of parsing errors.
   */
  public void addAccessory(final String tag, final Attributes attributes)
      throws SAXException {
    final String id = XmlUtil.requiredStringAttribute(tag, attributes, "name");
    // An unknown name fails the parse. Any accessory type is accepted here.
    final Block accessory = findAccessory(id);
    if (accessory == null) {
      throw XmlErrors.invalidAttributeValue(tag, "name", id);
    }
    commands.add(new AccessoryChangeEvent(accessory, signedDelay()));
    reset();
  }

  /**
   * Parses and adds an action on an accessory.
   * @param tag the XML tag currently parsed.
   * @param attributes its attributes.
   * @param expected a base class of the expected accessory type.
   * @throws SAXException in case of parsing errors.
   */
  public void addAccessoryOfType(final String tag, final Attributes attributes,
      final Class<? extends ObjectType> expected) throws SAXException {
    final String id = XmlUtil.requiredStringAttribute(tag, attributes, "name");
    final Block accessory = findAccessory(id);
    if (accessory == null) {
      throw XmlErrors.invalidAttributeValue(tag, "name", id);
    }
    // The accessory's own node type must fit the expected type; otherwise the name is reported
    // invalid, just as if it were unknown. The state is then parsed for the actual type, not the
    // expected one.
    final Class<? extends ObjectType> actual = accessory.getNodeType();
    if (!expected.isAssignableFrom(actual)) {
      throw XmlErrors.invalidAttributeValue(
          tag, "name", id);
    }
    ObjectType state = parseAccessory(actual, tag, attributes);
    commands.add(new TypedElement(
        accessory, state, signedDelay()));
    reset();
  }

  /**
   * Parses and adds an action on a light.
   * @param tag the XML tag currently parsed.
   * @param attributes its attributes.
   * @throws SAXException in case of parsing errors.
   */
  public void addLight(final String tag, final Attributes attributes)
      throws SAXException {
    final String id = XmlUtil.requiredStringAttribute(tag, attributes, "name");
    final Block accessory = findAccessory(id);
    // Rejects any name that does not resolve to a Signal, including one that resolves to nothing.
    if (!(accessory instanceof Signal)) {
      throw XmlErrors.invalidAttributeValue(tag, "name", id);
    }
    LightState state = parseTrackState(tag, attributes);
    final float time = XmlUtil.floatAttribute(
        tag, attributes, "duration", Float.NaN);
    BlockHolder action;
    // Without a duration, the light simply changes state; with one, it becomes a timed LightItem.
    if (Float.isNaN(time)) {
      action = new TypedElement(accessory, state, signedDelay());
    } else {
      final RouteDistance time2 = new RouteDistance(state, time);
      action = new LightItem((Signal) accessory, time2, signedDelay());
    }
    commands.add(action);
    reset();
  }
}
