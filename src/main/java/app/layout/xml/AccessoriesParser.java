/*
 * Reads the children of an accessories XML element into a list of layout blocks, driven by
 * SAX-style start, end and child-finished callbacks. A ParseState value tracks the nesting
 * position. Each top-level tag such as aspect, turnout, relay or turntable creates or reuses a
 * block through the signal factory and registers it in a shared cache; nested tags then change the
 * block returned by currentAccessory. Container elements for lengths, speeds, state mappings,
 * feedbacks and connections open a builder on their start tag, their children fill it, and their
 * end tag turns it into a value and drops it. Options, configuration, mappings, relay mappings and
 * display configuration go to separate handlers whose results are stored in childFinished, and
 * begin must run first to clear all per-parse state.
 */
package app.layout.xml;

import app.io.PathName;
import app.station.Accessory;
import calnevan.protocol.NodeId;
import app.layout.model2.AccessoryOutputType;
import app.layout.model2.AccessoryState;
import app.layout.model2.AccessoryState2;
import app.layout.model2.AccessoryState3;
import app.layout.model2.Address;
import app.layout.model2.Address3;
import app.layout.model2.Address4;
import app.layout.model2.AddressOptions;
import app.layout.model2.Block;
import app.layout.model2.CellRing;
import app.layout.model2.Connection;
import app.layout.model2.ConnectionSet;
import app.layout.model2.ConnectionSet2;
import app.layout.model2.ContentState;
import app.layout.model2.ControlElement;
import app.layout.model2.ControlElementRoute;
import app.layout.model2.DeviceType;
import app.layout.model2.Controllable;
import app.layout.model2.ControllerAccessory;
import app.layout.model2.CrossingState;
import app.layout.model2.CrossingType;
import app.layout.model2.Decoder;
import app.layout.model2.DecoderOptions;
import app.layout.model2.DecoderType;
import app.layout.model2.DecoderType2;
import app.layout.model2.DecoderVendor;
import app.layout.model2.Device;
import app.layout.model2.DisplayMode;
import app.layout.model2.ElementSet;
import app.layout.model2.EventBus;
import app.layout.model2.ImpulseType;
import app.layout.model2.ItemMarker;
import app.layout.model2.ItemSetHolder;
import app.layout.model2.Junction;
import app.layout.model2.Junction2;
import app.layout.model2.Layout;
import app.layout.model2.LengthModel;
import app.layout.model2.LightColor;
import app.layout.model2.LightState;
import app.layout.model2.LightType;
import app.layout.model2.ObjectType;
import app.layout.model2.ObjectType2;
import app.layout.model2.RouteSegment;
import app.layout.model2.RelayType;
import app.layout.model2.RouteElement;
import app.layout.model2.RouteOutputSet;
import app.layout.model2.Section;
import app.layout.model2.SectionOptions;
import app.layout.model2.SectionSpec;
import app.layout.model2.ShiftTableControl;
import app.layout.model2.ShiftTableState;
import app.layout.model2.SideConnection;
import app.layout.model2.SideState;
import app.layout.model2.Signal;
import app.layout.model2.Signal3;
import app.layout.model2.SignalFactory;
import app.layout.model2.SignalSource;
import app.layout.model2.SignalType;
import app.layout.model2.SoundType;
import app.layout.model2.SpeedLimits;
import app.layout.model2.SpeedRestriction;
import app.layout.model2.StateLength;
import app.layout.model2.StateMapping;
import app.layout.model2.StateSpeed;
import app.layout.model2.StopAssignment;
import app.layout.model2.TrackSide;
import app.layout.model2.TransferTable;
import app.layout.model2.TurntableDirection;
import app.layout.model2.TurntablePosition;
import loco.protocol.SelectableProtocol;
import app.signal.RouteUtils;
import app.collect.immutable.ArrayBuilder;
import app.collect.immutable.DurationUnit;
import app.collect.immutable.ImmutableList;
import app.collect.immutable.ImmutableSet;
import app.collect.immutable.LengthUnit;
import app.collect.immutable.ListDeque;
import app.collect.immutable.ParseUtil;
import app.xml.XmlElementHandler;
import app.xml.XmlErrors;
import app.xml.XmlUtil;

import java.util.Collection;
import java.util.logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * One instance keeps mutable parse state in its fields, so a parse must finish before the next
 * begin call resets it.
 */
public final class AccessoriesParser extends BaseElementParser<ImmutableList<Block>> {

    /**
     * Used only to report a feedback name that does not resolve, just before the matching
     * invalid-attribute error is thrown.
     */
    private static final Logger log = Logger.getLogger(AccessoriesParser.class.getName());

    /**
     * Taken from the context's buffer; every accessory kind in startChildElement is created
     * through it.
     */
    private final SignalFactory factory;

    /**
     * Collects addresses read from interface and address elements of the current accessory until
     * that accessory closes and flushAddresses stores them as one list.
     */
    private final ListDeque<Address4> addresses = ListDeque.empty();

    /**
     * Holds the parsed blocks by name and is shared with the relay mapping and display config
     * parsers, so both resolve names against the accessories this parser fills.
     */
    private final OptionCache accessories;
    /**
     * Parses an options element into DecoderOptions flags, which childFinished stores on the
     * current accessory.
     */
    private final OptionCollection<DecoderOptions> options;
    /**
     * The configuration, mapping, relay mapping and display config handlers are each entered with
     * enterChild from a start tag, and their results are collected in childFinished.
     */
    private final ConfigurationHandler configuration;
    private final MappingHandler mappings;
    private final RelayMappingsParser relayMappings;
    private final DisplayConfigParser displayConfig;
    /**
     * Device kind of the accessory being parsed, set by several accessory branches;
     * buildStateMapping uses it to order and complete the collected mappings, and clear resets it
     * to null.
     */
    private Device currentType;
    /**
     * Unit used for length text and for every state-length child; it comes from the length element
     * and is reset to DEFAULT by clear.
     */
    private LengthUnit unit;
    /**
     * State parsed from a state-length start tag, paired with that element's text when it closes.
     */
    private ObjectType pendingState;

    /**
     * Null unless the length element gave a count above zero or a state-length has closed; while
     * null, buildLength reads the length element's own text as a single value.
     */
    private ArrayBuilder<StateLength> lengths;
    /**
     * Present only for a speeds element with a positive count; speed children are ignored while it
     * is null.
     */
    private ArrayBuilder<StateSpeed> speeds;
    /**
     * Filled from mapping children of state-mappings, read by stateFor and buildStateMapping, and
     * set to null when state-mappings closes.
     */
    private ArrayBuilder<RouteOutputSet> stateMappings;
    private ArrayBuilder<SideState> accessoryFeedbacks;
    /**
     * One builder per table kind, opened by a connections element and built with connectionMax
     * when that element closes.
     */
    private ArrayBuilder<Connection> turntableConnections;
    private ArrayBuilder<SideConnection> transferTableConnections;
    private ArrayBuilder<StopAssignment> shiftTableConnections;
    /**
     * Required max attribute of the latest connections element, passed together with the built
     * connection list to the table object.
     */
    private int connectionMax;

    /**
     * Current position in the accessory tree; startChildElement reads it to decide which tags are
     * allowed, and endElement moves it back to the parent.
     */
    private ParseState state = ParseState.NONE;

    /**
     * Builds the sub-handlers once per parser, with the relay mapping and display config parsers
     * sharing the accessory cache.
     */
    public AccessoriesParser(ParseContext context) {
        super(context);
        this.factory = getContext().getBuffer();
        // For a name the cache must create, a relay type gets a relay in INACTIVE state with
        // ON_OFF type, an aspect type gets a crossing in state A0, and any other type gets null.
        this.accessories = new OptionCache((t, name) -> {
            if (t.isRelay()) {
                return factory.addRelay(name, "", AccessoryState.INACTIVE, RelayType.ON_OFF);
            }
            if (t.isAspect()) {
                return factory.addCrossing(name, "", AccessoryState2.A0);
            }
            return null;
        });
        this.options = new OptionCollection<DecoderOptions>(context, DecoderOptions.class) {

            @Override
            protected DecoderOptions parseValue(String name) {
                // Decoder options are looked up by constant name when the collection asks for one.
                return EnumFlagsParser.parseEnum(getEnumClass(), name);
            }
        };
        this.configuration = new ConfigurationHandler(context);
        this.mappings = new MappingHandler(context);
        this.relayMappings = new RelayMappingsParser(context, accessories);
        this.displayConfig = new DisplayConfigParser(context, accessories);
    }

    /**
     * Turns a length element into a model. When no per-state length was collected, the element's
     * own text is parsed as a number in the current unit; otherwise the collected lengths are
     * wrapped with a base value of 0. A length element with a count above zero and no state-length
     * children therefore gives an empty per-state list instead of reading its text.
     */
    private LengthModel buildLength(String tag, CharSequence charData) throws SAXException {
        ArrayBuilder<StateLength> l = lengths;
        if (l == null) {
            return LengthModel.ofLength(parseFloatWithUnit(tag, charData, unit));
        }
        return LengthModel.of(0, l.build());
    }

    /**
     * Finds the collected mapping whose source is the same object (==) as the given state, or
     * makes a new RouteOutputSet for it with the flag false. stateMappings must be non-null, which
     * holds while state-mappings is closing.
     */
    private RouteOutputSet stateFor(ObjectType source) {
        RouteOutputSet t = stateMappings.find(t2 -> t2.getSource() == source);
        if (t != null) {
            return t;
        }
        return new RouteOutputSet(source, false);
    }

    /**
     * Derives speed limits from the accessory's aspect states when a speeds element gives no
     * count. With type fast no limit is kept, with slow every state is limited to RESTRICTED, and
     * with any other type, such as the default standard, only states whose own restriction is
     * limited are kept. For three states of which one reports a limited restriction, standard
     * gives a list of that one state and slow gives all three.
     */
    private SpeedLimits buildSpeeds(Controllable t, String type) {
        if ("fast".equals(type)) {
            return SpeedLimits.EMPTY;
        }
        Collection<? extends SectionSpec> allStates = t.getSignalAspect().getAll();
        ArrayBuilder<StateSpeed> m = ArrayBuilder.createWithCapacity(allStates.size());
        if ("slow".equals(type)) {
            for (SectionSpec state : allStates) {
                m.add(new StateSpeed(state, SpeedRestriction.RESTRICTED));
            }
        } else {
            for (SectionSpec state : allStates) {
                SpeedRestriction speed = state.getSpeedRestriction();
                if (speed.isLimited()) {
                    m.add(new StateSpeed(state, speed));
                }
            }
        }
        return SpeedLimits.of(m.build());
    }

    /**
     * Swaps a default entry of the device kind for the mapping collected for the same source, so
     * buildStateMapping uses parsed values where they exist.
     */
    private RouteOutputSet normalizeState(RouteOutputSet t) {
        return stateFor(t.getSource());
    }

    /**
     * A missing value attribute, or one equal to UNRESTRICTED's own value, returns the
     * UNRESTRICTED constant without calling fromValue23.
     */
    private SpeedRestriction readSpeedRestriction(String tag, Attributes atts) throws SAXException {
        SpeedRestriction s = SpeedRestriction.UNRESTRICTED;
        final int d = s.getValue();
        int value = XmlUtil.intAttribute(tag, atts, "value", d);
        return value == d ? s : SpeedRestriction.fromValue23(value);
    }

    /**
     * Builds an address from a number attribute, 0 when absent, and an optional direction. A null
     * directionKey gives direction NONE; with a key, a missing attribute gives BOTH.
     */
    private Address4 readAddress(String tag, Attributes a, String nrKey, String directionKey) throws SAXException {
        int addr = XmlUtil.intAttribute(tag, a, nrKey, 0);
        final AccessoryState3 direction;
        if (directionKey != null) {
            direction = XmlUtil.enumAttributeOrDefault(tag, a, directionKey, AccessoryState3.BOTH);
        } else {
            direction = AccessoryState3.NONE;
        }
        return Address4.of(addr, direction);
    }

    /**
     * A missing attribute reads as -1, so it and any other negative value map to EventBus.ALL;
     * zero and positive values go through fromValue.
     */
    private EventBus readDisplayMode(String tag, Attributes atts, String name) throws SAXException {
        int value = XmlUtil.intAttribute(tag, atts, name, -1);
        return value < 0 ? EventBus.ALL : EventBus.fromValue(value);
    }

    /**
     * These three readers take an enum attribute with the enum's DEFAULT constant as the fallback.
     */
    private AccessoryOutputType readDeviceType(String tag, Attributes atts) {
        return XmlUtil.enumAttributeOrDefault(tag, atts, "device", AccessoryOutputType.DEFAULT);
    }

    private SelectableProtocol readProtocol(String tag, Attributes atts) {
        return XmlUtil.enumAttributeOrDefault(tag, atts, "protocol", SelectableProtocol.DEFAULT);
    }

    private DecoderType readDecoder(String tag, Attributes atts) {
        return XmlUtil.enumAttributeOrDefault(tag, atts, "decoder", DecoderType.DEFAULT);
    }

    /**
     * Unlike the other decoder readers, this one separates a missing attribute, which gives NONE,
     * from an unrecognised one, which gives DEFAULT instead of failing. The value is turned into a
     * constant name first, and the IllegalArgumentException that Enum.valueOf throws for a name
     * the enum lacks is caught here.
     */
    private DecoderVendor readTransferDecoder(String tag, Attributes atts) {
        String value = atts.getValue("decoder");
        if (value == null) {
            return DecoderVendor.NONE;
        }
        try {
            return Enum.valueOf(DecoderVendor.class, XmlUtil.toConstantName(value));
        } catch (IllegalArgumentException e) {
            return DecoderVendor.DEFAULT;
        }
    }

    /**
     * Stores the gathered addresses on the current accessory as one switch state, then empties the
     * deque so the next accessory starts with none. An accessory that read no address keeps the
     * switch state it had.
     */
    private void flushAddresses() {
        if (!addresses.isEmpty()) {
            currentAccessory().setSwitchState(Address.fromList(addresses));
            addresses.clear();
        }
    }

    /**
     * Without a current device kind the collected mappings are used as they stand. With one, the
     * result has one entry per state of that kind, in the kind's order, taken from the collected
     * mappings where present and from a default otherwise, so collected entries for states outside
     * the kind are left out.
     */
    private StateMapping buildStateMapping(ControlElement element) {
        DeviceType type = element.getType();
        Device d = currentType;
        ImmutableList<RouteOutputSet> allStates;
        if (d == null) {
            allStates = stateMappings.build();
        } else {
            allStates = d.getKind().getStates().map(this::normalizeState);
        }
        return StateMapping.of(type, allStates);
    }

    /**
     * Every nested element reaches the accessory it changes through this call to the cache.
     */
    private Block currentAccessory() {
        return accessories.next();
    }

    /**
     * Exposes the parsed blocks as the cache's view; result returns this same list.
     */
    public ImmutableList<Block> getAccessories() {
        return accessories.toView();
    }

    @Override
    public ImmutableList<Block> result() {
        return getAccessories();
    }

    /**
     * Handles a start tag according to the current position: at NONE it opens an accessory, at
     * ACCESSORY one of that accessory's sections, and deeper positions accept only their own child
     * tag. Tags that fit nowhere go to unexpectedChild.
     */
    @Override
    public void startChildElement(String tag, Attributes atts) throws SAXException {
        switch (state) {
            case NONE:
                // A name the cache already holds is updated in place instead of being added again;
                // if that block is not an ItemMarker the name is rejected as an invalid value.
                if ("aspect".equals(tag)) {
                    state = ParseState.ACCESSORY;
                    String name = XmlUtil.requiredStringAttribute(tag, atts, "name");
                    AccessoryState2 baseState = parseAccessoryState(tag, atts);
                    // The initial state defaults to the base state parsed from the element, so the
                    // two differ only when initial-state names another state.
                    AccessoryState2 s = parseEnumAttribute(tag, atts, "initial-state", baseState);
                    ItemMarker t;
                    if (accessories.isAbsent(name)) {
                        t = factory.addCrossing(name, "", s);
                        accessories.add(t);
                    } else {
                        Block t2 = accessories.getOrCreate(name);
                        if (!(t2 instanceof ItemMarker)) {
                            throw XmlErrors.invalidAttributeValue(tag, "name", name);
                        }
                        t = (ItemMarker) t2;
                        t.applyState(s);
                    }
                    // Kept so buildStateMapping can order and complete the mappings when a
                    // state-mappings child closes.
                    currentType = t.getDevice();
                    // A start state other than the base state is compared by identity and leads to
                    // the base state being added as an extra node.
                    if (s != baseState) {
                        t.addNode(baseState);
                    }
                } else if ("turnout".equals(tag)) {
                    // A turnout is always created anew, with no lookup of an existing block, and
                    // the options object from its type attribute also serves as the device kind.
                    state = ParseState.ACCESSORY;
                    String kind = atts.getValue("type");
                    SectionOptions t = SectionOptions.fromType(kind);
                    String name = XmlUtil.requiredStringAttribute(tag, atts, "name");
                    SectionSpec baseState = parseSectionSpec(tag, atts);
                    SectionSpec s = parseSectionSpecAttr(tag, atts, "initial-state", baseState);
                    // state-delay is 0 when absent and is stored with setCount.
                    int count = XmlUtil.intAttribute(tag, atts, "state-delay", 0);
                    currentType = t;
                    Block o = factory.addSection(name, "", s, t);
                    accessories.add(o);
                    if (s != baseState) {
                        o.addNode(baseState);
                    }
                    o.setCount(count);
                } else if ("signal".equals(tag)) {
                    // The signal type decides which aspect class both state attributes are parsed
                    // against, so it is read before either of them.
                    state = ParseState.ACCESSORY;
                    SignalType type2 = parseSignalType(tag, atts);
                    String name = XmlUtil.requiredStringAttribute(tag, atts, "name");
                    Class aspectClass = type2.getAspectClass();
                    RouteSegment baseState = parseSignalState(aspectClass, tag, atts);
                    RouteSegment s = parseSignalStateAttr(aspectClass, tag, atts, "initial-state", baseState);
                    int count = XmlUtil.intAttribute(tag, atts, "state-delay", 0);
                    Junction t2;
                    // A known name must belong to a Junction, whose orientation and state are then
                    // replaced by this element's values.
                    if (accessories.isAbsent(name)) {
                        t2 = factory.addSwitch(name, "", s, type2);
                        accessories.add(t2);
                    } else {
                        Block c = accessories.getOrCreate(name);
                        if (!(c instanceof Junction)) {
                            throw XmlErrors.invalidAttributeValue(tag, "name", name);
                        }
                        t2 = (Junction) c;
                        t2.setOrientation(type2);
                        t2.applyState(s);
                    }
                    currentType = type2;
                    if (s != baseState) {
                        t2.addNode(baseState);
                    }
                    t2.setCount(count);
                } else if ("decoupler".equals(tag)) {
                    // Decouplers have no states; their impulse type, PULSE when absent, becomes
                    // the device kind.
                    state = ParseState.ACCESSORY;
                    String name = XmlUtil.requiredStringAttribute(tag, atts, "name");
                    String description = XmlUtil.stringAttribute(tag, atts, "description", "");
                    final ImpulseType t = XmlUtil.enumAttributeOrDefault(tag, atts, "type", ImpulseType.PULSE);
                    currentType = t;
                    Block e = factory.addPoint(name, description, t);
                    accessories.add(e);
                } else if ("relay".equals(tag)) {
                    // Relays follow the aspect pattern: a known name must belong to a
                    // SignalSource, whose aspect type and state are then replaced.
                    state = ParseState.ACCESSORY;
                    String name = XmlUtil.requiredStringAttribute(tag, atts, "name");
                    RelayType type2 = XmlUtil.enumAttributeOrDefault(tag, atts, "type", RelayType.ON_OFF);
                    AccessoryState baseState = parseAccessoryStateValue(tag, atts);
                    AccessoryState s = parseAccessoryStateValueAttr(tag, atts, "initial-state", baseState);
                    // connected defaults to NONE, which leaves the kind's state order as it is.
                    AccessoryState3 displayState = XmlUtil.enumAttributeOrDefault(tag, atts, "connected", AccessoryState3.NONE);
                    int count = XmlUtil.intAttribute(tag, atts, "state-delay", 0);
                    SignalSource t2;
                    if (accessories.isAbsent(name)) {
                        t2 = factory.addRelay(name, "", s, type2);
                        accessories.add(t2);
                    } else {
                        Block c = accessories.getOrCreate(name);
                        if (!(c instanceof SignalSource)) {
                            throw XmlErrors.invalidAttributeValue(tag, "name", name);
                        }
                        t2 = (SignalSource) c;
                        t2.setAspect(type2);
                        t2.applyState(s);
                    }
                    // A green "connected" value swaps the outputs of the kind's first two states.
                    if (displayState.isGreen()) {
                        t2.setStateMapping(type2.getKind().reordered());
                    }
                    currentType = type2;
                    if (s != baseState) {
                        t2.addNode(baseState);
                    }
                    t2.setCount(count);
                } else if ("light".equals(tag)) {
                    // Lights are always created new; the on attribute, Signal.DEFAULT_COLOR when
                    // absent, is stored whatever the light type.
                    state = ParseState.ACCESSORY;
                    String name = XmlUtil.requiredStringAttribute(tag, atts, "name");
                    LightType type2 = XmlUtil.enumAttributeOrDefault(tag, atts, "type", LightType.NONE);
                    LightState baseState = parseTrackState(tag, atts);
                    LightState s = parseTrackStateAttr(tag, atts, "initial-state", baseState);
                    AccessoryState3 e = XmlUtil.enumAttributeOrDefault(tag, atts, "on", Signal.DEFAULT_COLOR);
                    int count = XmlUtil.intAttribute(tag, atts, "state-delay", 0);
                    Signal t2 = factory.addSignal(name, "", s, type2);
                    // The color attribute is read only for configured light types (not NONE).
                    // Otherwise the attribute is ignored.
                    if (type2.isConfigured()) {
                        t2.setMode(XmlUtil.enumAttributeOrDefault(tag, atts, "color", LightColor.YELLOW));
                    }
                    t2.setColor(e);
                    accessories.add(t2);
                    if (s != baseState) {
                        t2.addNode(baseState);
                    }
                    t2.setCount(count);
                } else if ("sound".equals(tag)) {
                    // Sound settings default to 0 or empty, and each is only stored when it
                    // differs from that default.
                    state = ParseState.ACCESSORY;
                    String name = XmlUtil.requiredStringAttribute(tag, atts, "name");
                    int count = XmlUtil.intAttribute(tag, atts, "state-delay", 0);
                    float speed = XmlUtil.floatAttribute(tag, atts, "duration", 0f);
                    float gauge = XmlUtil.floatAttribute(tag, atts, "volume", 0f);
                    float length = XmlUtil.floatAttribute(tag, atts, "balance", 0f);
                    String locoName = XmlUtil.stringAttribute(tag, atts, "device", "");
                    PathName path = XmlUtil.pathAttribute(tag, atts, "file");
                    final SoundType w;
                    {
                        // Without a file the type defaults to DECODER and with one to FILE; an
                        // explicit type attribute overrides either.
                        final SoundType hint = path.isEmpty() ? SoundType.DECODER : SoundType.FILE;
                        w = XmlUtil.enumAttributeOrDefault(tag, atts, "type", hint);
                    }
                    Decoder o = factory.addTrack(name, "", w);
                    // A positive duration is converted with the time unit read from the element,
                    // milliseconds when none is given.
                    if (speed > 0) {
                        o.setSpeed(parseTimeUnit(tag, atts, DurationUnit.MS).transform(speed));
                    }
                    if (gauge != 0) {
                        o.setGauge(gauge);
                    }
                    if (length != 0) {
                        o.setLength(length);
                    }
                    if (!locoName.isEmpty()) {
                        o.setName2(locoName);
                    }
                    if (!path.isEmpty()) {
                        o.setAddress(path);
                    }
                    o.setCount(count);
                    currentType = w;
                    accessories.add(o);
                } else if ("crossing".equals(tag)) {
                    // Crossings use the same connected swap as relays, and their state-delay and
                    // reservation limit are stored after the block is added.
                    state = ParseState.ACCESSORY;
                    String name = XmlUtil.requiredStringAttribute(tag, atts, "name");
                    CrossingType type2 = XmlUtil.enumAttributeOrDefault(tag, atts, "type", CrossingType.NONE);
                    CrossingState baseState = parseCrossingState(tag, atts);
                    CrossingState s = parseCrossingStateAttr(tag, atts, "initial-state", baseState);
                    Junction2 t2 = factory.addBlock(name, "", s, type2);
                    // The reservation limit defaults to the block's own entry count, so it can
                    // only be read after the block exists.
                    int size = XmlUtil.intAttribute(tag, atts, "reservation-limit", t2.getEntryCount());
                    int count = XmlUtil.intAttribute(tag, atts, "state-delay", 0);
                    AccessoryState3 displayState = XmlUtil.enumAttributeOrDefault(tag, atts, "connected", AccessoryState3.NONE);
                    if (displayState.isGreen()) {
                        t2.setStateMapping(type2.getKind().reordered());
                    }
                    currentType = type2;
                    accessories.add(t2);
                    if (s != baseState) {
                        t2.addNode(baseState);
                    }
                    t2.setCount(count);
                    t2.setIndex(size);
                } else if ("turntable".equals(tag)) {
                    // Table accessories read step-delay, 1500 when absent, and store it with
                    // setCount2 instead of setCount.
                    state = ParseState.ACCESSORY;
                    DecoderType2 decoder = XmlUtil.enumAttributeOrDefault(tag, atts, "decoder", DecoderType2.NONE);
                    TurntablePosition baseState = parseTurntablePosition(tag, atts);
                    TurntablePosition s = parseTurntablePositionAttr(tag, atts, "initial-state", baseState);
                    int count = XmlUtil.intAttribute(tag, atts, "step-delay", 1500);
                    String name = XmlUtil.requiredStringAttribute(tag, atts, "name");
                    String description = XmlUtil.stringAttribute(tag, atts, "description", "");
                    RouteElement t2 = factory.addRoute(name, description, s, decoder);
                    t2.setCount2(count);
                    accessories.add(t2);
                    if (s != baseState) {
                        t2.addNode(baseState);
                    }
                } else if ("transfer-table".equals(tag)) {
                    // The decoder comes from readTransferDecoder, which accepts unknown names, and
                    // the connected attribute is stored as the owner value.
                    state = ParseState.ACCESSORY;
                    DecoderVendor decoder = readTransferDecoder(tag, atts);
                    TransferTable baseState = parseTransferTableState(tag, atts);
                    TransferTable s = parseTransferTableStateAttr(tag, atts, "initial-state", baseState);
                    int count = XmlUtil.intAttribute(tag, atts, "step-delay", 1500);
                    AccessoryState3 displayState = XmlUtil.enumAttributeOrDefault(tag, atts, "connected", AccessoryState3.NONE);
                    String name = XmlUtil.requiredStringAttribute(tag, atts, "name");
                    Layout t2 = factory.addCoupling(name, "", s, decoder);
                    t2.setCount2(count);
                    t2.setOwner(displayState);
                    accessories.add(t2);
                    if (s != baseState) {
                        t2.addNode(baseState);
                    }
                } else if ("shift-table".equals(tag)) {
                    // Shift tables read their decoder with the plain DEFAULT fallback and store no
                    // connected value.
                    state = ParseState.ACCESSORY;
                    DecoderType decoder = readDecoder(tag, atts);
                    ShiftTableState baseState = parseShiftTableState(tag, atts);
                    ShiftTableState s = parseShiftTableStateAttr(tag, atts, "initial-state", baseState);
                    int count = XmlUtil.intAttribute(tag, atts, "step-delay", 1500);
                    String name = XmlUtil.requiredStringAttribute(tag, atts, "name");
                    Section t2 = factory.addButton(name, "", s, decoder);
                    t2.setCount2(count);
                    accessories.add(t2);
                    if (s != baseState) {
                        t2.addNode(baseState);
                    }
                } else {
                    unexpectedChild(tag);
                }
                // Reservation attributes are read after any accessory tag; without reserved, the
                // accessory's direction options stay as created.
                String reservedValue = XmlUtil.stringAttribute(tag, atts, "reserved", null);
                if (reservedValue != null) {
                    Block signal = currentAccessory();
                    // The reserved value is the reservation size, parsed with 1 as the fallback
                    // passed to ParseUtil.parseInt.
                    int size = ParseUtil.parseInt(reservedValue, 1);
                    boolean reserves = XmlUtil.optionalBoolean(tag, atts, "occupied", false);
                    boolean controls = XmlUtil.optionalBoolean(tag, atts, "control", false);
                    boolean ignore = XmlUtil.optionalBoolean(tag, atts, "shunt", false);
                    final ObjectType occupyState;
                    {
                        // An absent reserved-state uses the accessory's head state, an empty one
                        // gives null, and any other value is parsed with the state type that fits
                        // the accessory. The instanceof checks run in order, so a block that is
                        // both Controllable and SignalSource is read as a section state, and block
                        // types matching none of the three get null.
                        String state2 = atts.getValue("reserved-state");
                        if (state2 == null) {
                            occupyState = signal.getHead();
                        } else if (!state2.isEmpty()) {
                            if (signal instanceof Controllable) {
                                occupyState = parseSectionSpecAttr(tag, atts, "reserved-state", SectionSpec.NONE);
                            } else if (signal instanceof SignalSource) {
                                occupyState = parseAccessoryStateValueAttr(tag, atts, "reserved-state", AccessoryState.NONE);
                            } else if (signal instanceof ItemMarker) {
                                occupyState = parseEnumAttribute(tag, atts, "reserved-state", AccessoryState2.NONE);
                            } else {
                                occupyState = null;
                            }
                        } else {
                            occupyState = null;
                        }
                    }
                    // Size, the three flags and the chosen state are stored together as the
                    // accessory's direction options.
                    AddressOptions u = AddressOptions.of(size, reserves, controls, ignore, occupyState);
                    signal.setDirection(u);
                }
                break;
            case ACCESSORY:
                // Description, id and comment only change the position here; their text is read
                // when the tag closes.
                if ("description".equals(tag)) {
                    state = ParseState.DESCRIPTION;
                } else if ("id".equals(tag)) {
                    state = ParseState.ID;
                } else if ("options".equals(tag)) {
                    // Options and configuration are parsed by their own handlers; childFinished
                    // stores the result and returns to ACCESSORY.
                    state = ParseState.OPTIONS;
                    enterChild(options, atts);
                } else if ("configuration".equals(tag)) {
                    state = ParseState.CONFIGURATION;
                    enterChild(configuration, atts);
                } else if ("interface".equals(tag)) {
                    // With no station accessory assigned, the requested device type is stored as
                    // given. With one, the type must be among the decoders it supports for this
                    // block's type, and otherwise that set's first member is used, so a request
                    // outside a two-member set becomes the set's first entry.
                    state = ParseState.INTERFACE;
                    Block signal = currentAccessory();
                    Accessory b = assignVehicle(tag, atts, signal, true);
                    AccessoryOutputType type2 = readDeviceType(tag, atts);
                    if (b == null) {
                        signal.setState(type2);
                    } else {
                        ImmutableSet<AccessoryOutputType> modes = b.getBehavior().findDecoders(signal.getType());
                        if (modes.contains(type2)) {
                            signal.setState(type2);
                        } else {
                            signal.setState(modes.first());
                        }
                        // Once a station accessory is known, the block's id may be retyped to
                        // match its bus.
                        updateBusType(b);
                    }
                    // The protocol and switching-time checks use the type from the attribute, not
                    // the type that may have been substituted above.
                    if (type2.isDefaultType()) {
                        SelectableProtocol protocol = readProtocol(tag, atts);
                        // The default protocol is not stored, so a listener is set only for a
                        // specific protocol.
                        if (!protocol.isDefault()) {
                            signal.setListener(protocol);
                        }
                    }
                    if (type2.isBusDevice()) {
                        // -1 marks a missing switching-time, which leaves the length unchanged.
                        int value = XmlUtil.intAttribute(tag, atts, "switching-time", -1);
                        if (value != -1) {
                            signal.setLength(value);
                        }
                    }
                    // Only device types with wide addresses read a direction, taken from the
                    // connected attribute.
                    String addrKey = type2.hasWideAddress() ? "connected" : null;
                    Address4 addr = readAddress(tag, atts, "address", addrKey);
                    // Unassigned addresses are skipped; the rest wait in addresses until the
                    // accessory closes, so several interface and address elements add up to one
                    // list.
                    if (!addr.isUnassigned()) {
                        addresses.add(addr);
                    }
                } else if ("comment".equals(tag)) {
                    state = ParseState.COMMENT;
                } else if ("state-mappings".equals(tag) && currentAccessory() instanceof ControlElement) {
                    state = ParseState.STATE_MAPPINGS;
                    stateMappings = ArrayBuilder.create();
                } else if ("feedbacks".equals(tag) && currentAccessory() instanceof ItemSetHolder) {
                    state = ParseState.ACCESSORY_STATE_FEEDBACKS;
                    accessoryFeedbacks = ArrayBuilder.create();
                } else if ("length".equals(tag)) {
                    // A count above zero creates the length builder at once; otherwise it is made
                    // when the first state-length closes, and with neither the element's text is
                    // the single length.
                    state = ParseState.LENGTHS;
                    unit = getDefaultUnit(tag, atts);
                    int count = XmlUtil.intAttribute(tag, atts, "count", 0);
                    if (count > 0) {
                        lengths = ArrayBuilder.createWithCapacity(count);
                    }
                } else if ("speeds".equals(tag)) {
                    state = ParseState.SPEEDS;
                    // Only Controllable accessories store speeds; for other accessories speeds
                    // stays null, so the children are matched but nothing is kept.
                    Block signal = currentAccessory();
                    if (signal instanceof Controllable) {
                        Controllable t2 = (Controllable) signal;
                        int count = XmlUtil.intAttribute(tag, atts, "count", -1);
                        // Without a count the limits come from buildSpeeds and the type attribute,
                        // and speed children are ignored because no builder exists.
                        if (count < 0) {
                            String type2 = XmlUtil.stringAttribute(tag, atts, "type", "standard");
                            t2.setSwitchState(buildSpeeds(t2, type2));
                        } else {
                            // A count of 0 stores empty limits and returns at once; the position
                            // is already SPEEDS, so the end tag still unwinds with no builder to
                            // build.
                            if (count == 0) {
                                t2.setSwitchState(SpeedLimits.EMPTY);
                                return;
                            }
                            this.speeds = ArrayBuilder.createWithCapacity(count);
                            // The speeds element may itself carry one value and state pair, kept
                            // under the same rule as a speed child: only a limited speed for an
                            // active state is added.
                            SpeedRestriction speed = readSpeedRestriction(tag, atts);
                            if (speed.isLimited()) {
                                ObjectType turnoutState = parseSectionSpec(tag, atts);
                                if (turnoutState.isActive()) {
                                    speeds.add(new StateSpeed(turnoutState, speed));
                                }
                            }
                        }
                    }
                } else if ("feedback".equals(tag)) {
                    // A direct feedback child must name an existing feedback, or the name is
                    // logged and rejected. A Junction keeps it as its feedback and a Section as
                    // its location.
                    String name = XmlUtil.requiredStringAttribute(tag, atts, "name");
                    Signal3 s = findFeedback(name);
                    if (s == null) {
                        log.severe("Feedback '" + name + "' does not exist.");
                        throw XmlErrors.invalidAttributeValue(tag, "name", name);
                    }
                    Block signal = currentAccessory();
                    if (signal instanceof Junction) {
                        state = ParseState.SIGNAL_BLOCK_FEEDBACK;
                        Junction t2 = (Junction) signal;
                        t2.setFeedback(s);
                    } else if (signal instanceof Section) {
                        state = ParseState.TABLE_STATE_FEEDBACK;
                        Section t2 = (Section) signal;
                        t2.setLocation(s);
                    }
                } else if ("occupancy".equals(tag)) {
                    // Occupancy only opens a position; its feedback children are added to a
                    // Controllable's output set.
                    state = ParseState.TURNOUT_OCCUPANCY;
                } else if ("relay-mappings".equals(tag)) {
                    state = ParseState.RELAY_MAPPINGS;
                    // The relay mapping parser needs the accessory's node type before it starts
                    // reading.
                    relayMappings.setElementClass(currentAccessory().getNodeType());
                    enterChild(relayMappings, atts);
                } else if ("display".equals(tag)) {
                    // For a Junction the current and expected modes form a display mode whose
                    // other two parts are null; for other blocks the tag is accepted and its
                    // attributes ignored.
                    state = ParseState.SIGNAL_DISPLAY;
                    Block e = currentAccessory();
                    if (e instanceof Junction) {
                        EventBus current = readDisplayMode(tag, atts, "current");
                        EventBus expected = readDisplayMode(tag, atts, "expected");
                        Junction t2 = (Junction) e;
                        ContentState orig = ContentState.of(current, expected);
                        DisplayMode config = DisplayMode.of(orig, null, null);
                        t2.setMode(config);
                    }
                } else if ("display-actual".equals(tag)) {
                    // Reads the same two attributes as display but stores them as the Junction's
                    // style.
                    state = ParseState.SIGNAL_DISPLAY_ACTUAL;
                    Block signal = currentAccessory();
                    if (signal instanceof Junction) {
                        EventBus current = readDisplayMode(tag, atts, "current");
                        EventBus expected = readDisplayMode(tag, atts, "expected");
                        Junction t2 = (Junction) signal;
                        ContentState config = ContentState.of(current, expected);
                        t2.setStyle(config);
                    }
                } else if ("display-config".equals(tag)) {
                    state = ParseState.SIGNAL_DISPLAY_CONFIG;
                    enterChild(displayConfig, atts);
                } else if ("connections".equals(tag)) {
                    // The table kind of the accessory picks the builder and position; each needs a
                    // max attribute, kept in connectionMax until the element closes, and any other
                    // accessory rejects the tag.
                    Block signal = currentAccessory();
                    if (signal instanceof RouteElement) {
                        state = ParseState.TURNTABLE_CONNECTIONS;
                        connectionMax = XmlUtil.requiredIntAttribute(tag, atts, "max");
                        this.turntableConnections = ArrayBuilder.create();
                    } else if (signal instanceof Layout) {
                        state = ParseState.TRANSFER_TABLE_CONNECTIONS;
                        connectionMax = XmlUtil.requiredIntAttribute(tag, atts, "max");
                        this.transferTableConnections = ArrayBuilder.create();
                    } else if (signal instanceof ShiftTableControl) {
                        state = ParseState.SHIFT_TABLE_CONNECTIONS;
                        connectionMax = XmlUtil.requiredIntAttribute(tag, atts, "max");
                        this.shiftTableConnections = ArrayBuilder.create();
                    } else {
                        unexpectedChild(tag);
                    }
                } else {
                    unexpectedChild(tag);
                }
                break;
            case INTERFACE:
                if ("address".equals(tag)) {
                    // Address children extend the interface's list, with wideness taken from the
                    // state object set while reading the interface.
                    state = ParseState.ADDRESS;
                    String addrKey = currentAccessory().getStateObject().hasWideAddress() ? "connected" : null;
                    Address4 addr = readAddress(tag, atts, "nr", addrKey);
                    if (!addr.isUnassigned()) {
                        addresses.add(addr);
                        // An expandable address with a count above 1 adds further addresses that
                        // carry no direction; for nr 10 and count 3 the list gets 10, then 11 and
                        // 12.
                        if (addr.isExpandable()) {
                            int count = XmlUtil.intAttribute(tag, atts, "count", 1);
                            if (count > 1) {
                                // the following addresses continue the numbering of the first one
                                int nr = addr.getNumber();
                                for (int index = 1; index < count; index++) {
                                    nr++;
                                    addresses.add(Address4.ofNone(nr));
                                }
                            }
                        }
                    }
                } else {
                    unexpectedChild(tag);
                }
                break;
            case LENGTHS:
                if ("state-length".equals(tag)) {
                    // Each state-length names the state its length applies to, parsed against the
                    // accessory's node type; the length itself is its text, read at the end tag.
                    state = ParseState.STATE_LENGTH;
                    Block signal = currentAccessory();
                    pendingState = parseAccessory(signal.getNodeType(), tag, atts);
                } else {
                    unexpectedChild(tag);
                }
                break;
            case SPEEDS:
                if ("speed".equals(tag)) {
                    // Speed children are kept only when the speeds element opened a builder, and
                    // then only for a limited speed on an active state parsed against the
                    // behaviour class of the accessory's type.
                    state = ParseState.STATE_SPEED;
                    if (speeds != null) {
                        SpeedRestriction speed = readSpeedRestriction(tag, atts);
                        if (speed.isLimited()) {
                            ObjectType signalAspect = parseAccessory(currentAccessory().getType().getBehaviourClass(), tag, atts);
                            if (signalAspect.isActive()) {
                                speeds.add(new StateSpeed(signalAspect, speed));
                            }
                        }
                    }
                } else {
                    unexpectedChild(tag);
                }
                break;
            case STATE_SPEED:
                break;
            case STATE_MAPPINGS:
                if ("mapping".equals(tag)) {
                    // The cast holds because state-mappings is entered only for a ControlElement.
                    // The mapping handler is told the element type before it parses, and its
                    // result is added in childFinished.
                    state = ParseState.MAPPING;
                    Block signal = currentAccessory();
                    Class elementType = ((ControlElement) signal).getNodeType();
                    mappings.setElementType(elementType);
                    enterChild(mappings, atts);
                } else {
                    unexpectedChild(tag);
                }
                break;
            case ACCESSORY_STATE_FEEDBACKS:
                if ("feedback".equals(tag)) {
                    // The name is optional here: an empty name stores a null feedback, a given
                    // name must resolve, and selected defaults to true.
                    state = ParseState.ACCESSORY_STATE_FEEDBACK;
                    String name = XmlUtil.stringAttribute(tag, atts, "name", "");
                    boolean on = XmlUtil.optionalBoolean(tag, atts, "selected", true);
                    Signal3 s = null;
                    if (name.length() > 0) {
                        s = findFeedback(name);
                        if (s == null) {
                            log.severe("Feedback '" + name + "' does not exist.");
                            throw XmlErrors.invalidAttributeValue(tag, "name", name);
                        }
                    }
                    accessoryFeedbacks.add(SideState.of(s, on));
                } else {
                    unexpectedChild(tag);
                }
                break;
            case TURNOUT_OCCUPANCY:
                if ("feedback".equals(tag)) {
                    // Occupancy feedbacks are required and must exist; a Controllable adds each to
                    // its output set and other accessories ignore them.
                    state = ParseState.TURNOUT_OCCUPANCY_FEEDBACK;
                    String name = XmlUtil.requiredStringAttribute(tag, atts, "name");
                    Signal3 s = findFeedback(name);
                    if (s == null) {
                        log.severe("Feedback '" + name + "' does not exist.");
                        throw XmlErrors.invalidAttributeValue(tag, "name", name);
                    }
                    Block signal = currentAccessory();
                    if (signal instanceof Controllable) {
                        Controllable t2 = (Controllable) signal;
                        t2.setOutput(t2.getOutput().add(s));
                    }
                } else {
                    unexpectedChild(tag);
                }
                break;
            case TURNTABLE_CONNECTIONS:
                if ("connection".equals(tag)) {
                    // A connection needs a step, takes a direction that is NONE when absent, and
                    // has an optional feedback that must exist when named.
                    state = ParseState.TURNTABLE_CONNECTION;
                    int step = XmlUtil.requiredIntAttribute(tag, atts, "step");
                    TurntableDirection direction = XmlUtil.enumAttributeOrDefault(tag, atts, "direction", TurntableDirection.NONE);
                    String name = XmlUtil.stringAttribute(tag, atts, "feedback", "");
                    Signal3 s = null;
                    if (name.length() > 0) {
                        s = findFeedback(name);
                        if (s == null) {
                            log.severe("Feedback '" + name + "' does not exist.");
                            throw XmlErrors.invalidAttributeValue(tag, "name", name);
                        }
                    }
                    turntableConnections.add(Connection.of(step, direction, s));
                } else {
                    unexpectedChild(tag);
                }
                break;
            case TRANSFER_TABLE_CONNECTIONS:
                if ("connection".equals(tag)) {
                    // Same rules as turntable connections, with a side in place of the direction.
                    state = ParseState.TRANSFER_TABLE_CONNECTION;
                    int step = XmlUtil.requiredIntAttribute(tag, atts, "step");
                    TrackSide side = XmlUtil.enumAttributeOrDefault(tag, atts, "side", TrackSide.NONE);
                    String name = XmlUtil.stringAttribute(tag, atts, "feedback", "");
                    Signal3 s = null;
                    if (name.length() > 0) {
                        s = findFeedback(name);
                        if (s == null) {
                            log.severe("Feedback '" + name + "' does not exist.");
                            throw XmlErrors.invalidAttributeValue(tag, "name", name);
                        }
                    }
                    transferTableConnections.add(SideConnection.create(step, side, s));
                } else {
                    unexpectedChild(tag);
                }
                break;
            case SHIFT_TABLE_CONNECTIONS:
                if ("connection".equals(tag)) {
                    // Shift table connections carry only a step and an optional feedback.
                    state = ParseState.SHIFT_TABLE_CONNECTION;
                    int step = XmlUtil.requiredIntAttribute(tag, atts, "step");
                    String name = XmlUtil.stringAttribute(tag, atts, "feedback", "");
                    Signal3 s = null;
                    if (name.length() > 0) {
                        s = findFeedback(name);
                        if (s == null) {
                            log.severe("Feedback '" + name + "' does not exist.");
                            throw XmlErrors.invalidAttributeValue(tag, "name", name);
                        }
                    }
                    shiftTableConnections.add(StopAssignment.of(step, s));
                } else {
                    unexpectedChild(tag);
                }
                break;
            // Text-only and leaf positions such as DESCRIPTION, ADDRESS or STATE_LENGTH fall here
            // and reject child tags.
            default:
                unexpectedChild(tag);
                break;
        }
    }

    @Override
    public void clear() {
        accessories.clear();
        currentType = null;
        addresses.clear();
        unit = LengthUnit.DEFAULT;
        pendingState = null;
        lengths = null;
        speeds = null;
        stateMappings = null;
        accessoryFeedbacks = null;
        turntableConnections = null;
        transferTableConnections = null;
        shiftTableConnections = null;
    }

    @Override
    public void endElement(String tag, CharSequence charData) throws SAXException {
        final ParseState parent;
        switch (state) {
            case NONE:
                // At NONE no accessory is open, so the closing tag is passed to closeIfMatches and
                // the position is left as it is.
                closeIfMatches(tag);
                return;
            case ACCESSORY:
                // Addresses from all interface and address elements of the accessory are stored
                // together here, before assignDefaultVehicle runs on it.
                flushAddresses();
                assignDefaultVehicle(currentAccessory());
                parent = ParseState.NONE;
                break;
            case RELAY_MAPPINGS:
                parent = ParseState.ACCESSORY;
                break;
            case LENGTHS: {
                // A Controllable takes the length as its route and a Junction2 adds it as an
                // entry; other accessories drop it, and the builder is cleared either way.
                Block signal = currentAccessory();
                if (signal instanceof Controllable) {
                    Controllable t2 = (Controllable) signal;
                    t2.setRoute(buildLength(tag, charData));
                } else if (signal instanceof Junction2) {
                    Junction2 t2 = (Junction2) signal;
                    t2.addEntry(buildLength(tag, charData));
                }
                lengths = null;
                parent = ParseState.ACCESSORY;
                break;
            }
            case STATE_SPEED:
                parent = ParseState.SPEEDS;
                break;
            case SPEEDS: {
                // Only a counted speeds element has a builder; the buildSpeeds and empty cases
                // were already stored at the start tag.
                if (speeds != null) {
                    Block signal = currentAccessory();
                    if (signal instanceof Controllable) {
                        Controllable t2 = (Controllable) signal;
                        t2.setSwitchState(SpeedLimits.of(speeds.build()));
                    }
                    speeds = null;
                }
                parent = ParseState.ACCESSORY;
                break;
            }
            case STATE_MAPPINGS: {
                // The mapping is built while stateMappings still holds the collected entries, and
                // only then is the builder dropped.
                Block signal = currentAccessory();
                if (signal instanceof ControlElement) {
                    ControlElement t2 = (ControlElement) signal;
                    StateMapping m = buildStateMapping(t2);
                    t2.setStateMapping(m);
                }
                stateMappings = null;
                parent = ParseState.ACCESSORY;
                break;
            }
            case ACCESSORY_STATE_FEEDBACKS: {
                Block signal = currentAccessory();
                if (signal instanceof ItemSetHolder) {
                    ItemSetHolder t2 = (ItemSetHolder) signal;
                    // The collected feedback states become the accessory's item set.
                    t2.setItemSet(ElementSet.of(accessoryFeedbacks.build()));
                }
                accessoryFeedbacks = null;
                parent = ParseState.ACCESSORY;
                break;
            }
            case TURNTABLE_CONNECTIONS: {
                Block signal = currentAccessory();
                if (signal instanceof RouteElement) {
                    RouteElement t2 = (RouteElement) signal;
                    // The turntable's route is replaced by a CellRing of max and the connections
                    // before RouteUtils.updateSignalType is called on it.
                    CellRing table = CellRing.create(connectionMax, turntableConnections.build());
                    t2.setRoute(table);
                    RouteUtils.updateSignalType(t2);
                }
                this.turntableConnections = null;
                parent = ParseState.ACCESSORY;
                break;
            }
            case TRANSFER_TABLE_CONNECTIONS: {
                Block signal = currentAccessory();
                if (signal instanceof Layout) {
                    Layout t2 = (Layout) signal;
                    // Max and the collected side connections become the transfer table's entry.
                    ConnectionSet2 table = ConnectionSet2.of(connectionMax, transferTableConnections.build());
                    t2.setEntry(table);
                }
                this.transferTableConnections = null;
                parent = ParseState.ACCESSORY;
                break;
            }
            case SHIFT_TABLE_CONNECTIONS: {
                Block signal = currentAccessory();
                if (signal instanceof ShiftTableControl) {
                    ShiftTableControl t2 = (ShiftTableControl) signal;
                    // Max and the collected stop assignments become the shift table's connections.
                    ConnectionSet table = ConnectionSet.of(connectionMax, shiftTableConnections.build());
                    t2.setConnections(table);
                }
                this.shiftTableConnections = null;
                parent = ParseState.ACCESSORY;
                break;
            }
            case DESCRIPTION:
                // Each text element stores its character data on the accessory through its own
                // converter: toText for description, parseIdentifier for id and textOf for
                // comment.
                currentAccessory().setDescription(XmlUtil.toText(tag, charData));
                parent = ParseState.ACCESSORY;
                break;
            case ID:
                currentAccessory().setId(XmlUtil.parseIdentifier(tag, charData));
                parent = ParseState.ACCESSORY;
                break;
            case COMMENT:
                currentAccessory().setComment(XmlUtil.textOf(tag, charData));
                parent = ParseState.ACCESSORY;
                break;
            case ADDRESS:
                parent = ParseState.INTERFACE;
                break;
            case MAPPING:
                parent = ParseState.STATE_MAPPINGS;
                break;
            case STATE_LENGTH:
                if (lengths == null) {
                    // With no count on the length element the builder is made here, with an
                    // initial capacity of 4.
                    lengths = ArrayBuilder.createWithCapacity(4);
                }
                // pendingState was set by the matching start tag, so each length is paired with
                // its own state.
                lengths.add(new StateLength(pendingState, parseFloatWithUnit(tag, charData, unit)));
                parent = ParseState.LENGTHS;
                break;
            case ACCESSORY_STATE_FEEDBACK:
                parent = ParseState.ACCESSORY_STATE_FEEDBACKS;
                break;
            case TURNOUT_OCCUPANCY_FEEDBACK:
                parent = ParseState.TURNOUT_OCCUPANCY;
                break;
            case TURNTABLE_CONNECTION:
                parent = ParseState.TURNTABLE_CONNECTIONS;
                break;
            case TRANSFER_TABLE_CONNECTION:
                parent = ParseState.TRANSFER_TABLE_CONNECTIONS;
                break;
            case SHIFT_TABLE_CONNECTION:
                parent = ParseState.SHIFT_TABLE_CONNECTIONS;
                break;
            // Positions with no work on close, such as INTERFACE, OPTIONS, CONFIGURATION,
            // TURNOUT_OCCUPANCY and the feedback and display leaves, return to ACCESSORY.
            default:
                parent = ParseState.ACCESSORY;
                break;
        }
        state = parent;
    }

    @Override
    public String tagName() {
        // Name of the element this parser handles; begin also uses it when reading the count
        // attribute.
        return "accessories";
    }

    @Override
    public void begin(Attributes atts) throws SAXException {
        // Starts a parse: earlier results are cleared, the cache reserves room for the count
        // attribute (0 when absent), and the position returns to NONE.
        clear();
        int count = XmlUtil.intAttribute(tagName(), atts, "count", 0);
        accessories.reserveCapacity(count);
        state = ParseState.NONE;
    }

    @Override
    public void childFinished(XmlElementHandler<?> handler) throws SAXException {
        final ParseState parent;
        switch (state) {
            case OPTIONS:
                if (handler == options) {
                    Block accessory = currentAccessory();
                    // Flags built by the options collection replace the accessory's options.
                    accessory.setOptions(options.buildFlags());
                }
                parent = ParseState.ACCESSORY;
                break;
            case RELAY_MAPPINGS:
                if (handler != relayMappings) {
                    super.childFinished(handler);
                    return;
                }
                // Relay mappings are stored only on ControlElementRoute accessories.
                if (currentAccessory() instanceof ControlElementRoute) {
                    ControlElementRoute accessory = (ControlElementRoute) currentAccessory();
                    accessory.setRelayMappings(relayMappings.buildMappings());
                }
                parent = ParseState.ACCESSORY;
                break;
            case SIGNAL_DISPLAY_CONFIG:
                if (handler != displayConfig) {
                    super.childFinished(handler);
                    return;
                }
                {
                    Block signal = currentAccessory();
                    if (signal instanceof Junction) {
                        DisplayMode c = displayConfig.buildConfig();
                        Junction t2 = (Junction) signal;
                        t2.setMode(c);
                    }
                }
                parent = ParseState.ACCESSORY;
                break;
            case CONFIGURATION:
                if (handler == configuration) {
                    Block accessory = currentAccessory();
                    accessory.setControl(configuration.buildConfiguration());
                }
                parent = ParseState.ACCESSORY;
                break;
            case MAPPING:
                if (handler == mappings) {
                    // Each finished mapping goes into the builder opened by state-mappings.
                    stateMappings.add(mappings.createMapping());
                }
                parent = ParseState.STATE_MAPPINGS;
                break;
            default:
                // Unhandled positions keep their state and only notify the base class.
                super.childFinished(handler);
                return;
        }
        state = parent;
        // The base class is notified after the position changes, also for the handled cases.
        super.childFinished(handler);
    }

    /**
     * Adjusts the address kind of the current accessory's id for CALNEVAN and OC32 devices. The id is
     * left as it is when flag 7 is set. For CALNEVAN the node flags are checked in a fixed order (16,
     * then 4, then 1), so the first one set decides the kind. With none set, the id stays
     * unchanged.
     */
    public void updateBusType(Accessory b) {
        // Within this parser it runs from interface handling after a station accessory is
        // assigned, so currentAccessory is the block whose interface was just read.
        switch (b.getType()) {
            case CALNEVAN: {
                Block accessory = currentAccessory();
                Address3 m = accessory.getId();
                if (m.hasFlag(7)) {
                    return;
                }
                // The node flags are derived from the accessory's own id, not from the station
                // accessory.
                NodeId node = NodeId.fromMessage(m);
                if (node.hasFlag16()) {
                    m = m.withTrackType(ObjectType2.TRACK);
                } else if (node.hasFlag4()) {
                    m = m.withType(ObjectType2.ACCESSORY);
                } else if (node.hasFlag1()) {
                    m = m.withType(ObjectType2.SWITCH);
                } else {
                    return;
                }
                accessory.setId(m);
                break;
            }
            case OC32: {
                Block signal = currentAccessory();
                Address3 t2 = signal.getId();
                if (t2.hasFlag(7)) {
                    return;
                }
                signal.setId(t2.withType(ObjectType2.ACCESSORY));
                break;
            }
            default:
                break;
        }
    }

    /**
     * Positions in the accessory tree; endElement returns each nested value to its enclosing one,
     * for example ADDRESS to INTERFACE and MAPPING to STATE_MAPPINGS.
     */
    private enum ParseState {
        NONE,
        ACCESSORY,
        DESCRIPTION,
        ID,
        OPTIONS,
        CONFIGURATION,
        INTERFACE,
        ADDRESS,
        STATE_MAPPINGS,
        MAPPING,
        LENGTHS,
        STATE_LENGTH,
        SPEEDS,
        STATE_SPEED,
        RELAY_MAPPINGS,
        ACCESSORY_STATE_FEEDBACKS,
        ACCESSORY_STATE_FEEDBACK,
        TURNOUT_OCCUPANCY,
        TURNOUT_OCCUPANCY_FEEDBACK,
        SIGNAL_BLOCK_FEEDBACK,
        SIGNAL_DISPLAY,
        SIGNAL_DISPLAY_ACTUAL,
        SIGNAL_DISPLAY_CONFIG,
        TABLE_STATE_FEEDBACK,
        TURNTABLE_CONNECTIONS,
        TURNTABLE_CONNECTION,
        TRANSFER_TABLE_CONNECTIONS,
        TRANSFER_TABLE_CONNECTION,
        SHIFT_TABLE_CONNECTIONS,
        SHIFT_TABLE_CONNECTION,
        COMMENT
    }
}
