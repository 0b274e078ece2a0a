/*
 * Drives a command station through an XML request/reply dialogue over a DsiClient. Commands are
 * built as text with an XmlWriter and sent through sendAndReceive or checkResponse, and reply
 * nodes are parsed back into model updates. Messages arriving unasked come in through onMessage,
 * which routes each Event child by element name to the Power, Feedback, Loco or Decoder handler.
 * initializeStation reads the version and the system list, or one system, into the volatile
 * systemState. Each command first asks getSubsystem for the module offering the needed Subsystem
 * and sends nothing when none is found.
 */
package driver.v4;

import app.collect.immutable.ImmutableList;
import app.collect.immutable.MapFactory;
import app.collect.immutable.ByteCodec;
import app.collect.immutable.Status;
import app.collect.immutable.Tristate;
import app.layout.model.Accessory;
import app.layout.model.Zone;
import app.layout.model2.Address;
import app.layout.model2.Address3;
import app.layout.model2.Address4;
import app.layout.model2.AccessoryState3;
import app.layout.model2.AddressChain;
import app.layout.model2.Block;
import app.layout.model2.Direction;
import app.layout.model2.ElementId;
import app.layout.model2.FunctionSet;
import app.layout.model2.NamedPinTable;
import app.layout.model2.RouteView;
import app.station.AbstractDccController;
import app.station.AccessoryBinding;
import app.station.ChangeTracker;
import app.station.CommandResult2;
import app.station.DuplexStream;
import app.station.LocoSpeedInfo;
import app.station.SpeedSteps;
import app.station.TrackState;
import app.xml.StringXmlWriter;
import app.xml.XmlNode;
import app.xml.XmlWriter;
import loco.protocol.AddressInfo;
import loco.protocol.ProtocolType;
import loco.protocol.SelectableProtocol;

import java.io.IOException;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ControlDriver extends AbstractDccController<AccessoryBinding> {

    private static final Logger LOG20 = Logger.getLogger(ControlDriver.class.getName());

    /**
     * Text of the Version reply stored by readVersion; it stays null until then, and
     * publishSystemInfo then leaves it out of the info text.
     */
    private volatile String version;

    /**
     * Always replaced as a whole by readSystem or updateSystemList. It starts as ModuleList.EMPTY
     * rather than null, so getSubsystem can be called before initializeStation has run.
     */
    private volatile ModuleList systemState = ModuleList.EMPTY;

    /**
     * System ID copied from the settings. A value of 0 makes initializeStation query the whole
     * system list. Any value <= 0 lets onMessage accept events from every system, while a positive
     * value accepts only that system's events. It is also passed to findModule.
     */
    private final int deviceNumber;

    /**
     * Copied from settings.getMaxAddress(). locoCommand passes (address < this limit) as the ext
     * flag of speedStepName, so a 28-step DCC loco below the limit gets D1 and one at or above it
     * gets D3.
     */
    private final int longAddressLimit;

    /**
     * Per-device tracker that enterProgrammingIfNeeded feeds with whether the device has a set
     * element id; releaseHardware clears it.
     */
    private final ChangeTracker activeLocos;

    /**
     * Request/reply channel to the station; onMessage is registered with it as the handler for
     * incoming messages.
     */
    private final DsiClient transport;


    /**
     * Device number and address limit are copied once, so later changes to the settings do not
     * reach an existing driver.
     */
    public ControlDriver(DuplexStream stream,
                         DsiSettings settings) {
        super(settings, 16127, 2048);

        deviceNumber = settings.getDeviceNumber();
        longAddressLimit = settings.getMaxAddress();
        activeLocos = new ChangeTracker();
        transport = new DsiClient(stream, settings.getCallback(), this::onMessage);
    }

    /**
     * Leaves the Decoder start tag open so the caller can add Port or close it empty. The outer
     * command element also stays open and must be ended by the caller, e.g. endTag("Set").
     */
    private XmlWriter decoderCommand(String command, int system, SelectableProtocol protocol,
                                     Address4 addressInfo) {
        XmlWriter out = systemCommand(command, system).
                startTag("Decoder").
                attributeInt("Address", addressInfo.getNumber()).
                attribute("Protocol", ProtocolCodes.protocolCode(protocol));

        return out;
    }

    /**
     * Leaves the Loco start tag open for the caller to close. The Protocol code depends on the
     * address: below longAddressLimit a 126-step DCC loco is D2, otherwise D4.
     */
    private XmlWriter locoCommand(String command, int system, AddressInfo protocol, int address) {
        XmlWriter out = systemCommand(command, system).
                startTag("Loco").
                attributeInt("Address", address).
                attribute("Protocol", ProtocolCodes.formatLocoProtocol(protocol, address < longAddressLimit));
        return out;
    }

    /**
     * A negative system omits the System attribute, e.g. a plain Query. In both branches the
     * command element stays open until the caller ends it with endTag(command).
     */
    private XmlWriter systemCommand(String command, int system) {
        XmlWriter out = newCommandBuffer(64);

        if (system >= 0) {
            out.startTag(command).
                    attributeInt("System", system).
                    closeStartTag();
        } else {
            out.startTagClosed(command);
        }

        return out;
    }

    /**
     * Drops nodes with no positive Address, a missing or negative Port, or text that does not
     * parse to a number >= 0. Port 0 maps to RED and any positive port to GREEN, and positive text
     * becomes true. For example, Port=1 with text 1 reports GREEN with true for that address.
     */
    private void handleDecoderNode(int systemId, XmlNode node) {
        int address = node.getIntAttribute("Address", 0);

        if (address <= 0) {
            return;
        }

        int port = node.getIntAttribute("Port", -1);
        if (port < 0) {
            return;
        }

        Tristate status = ProtocolCodes.parseLocoStatus(node.getText());
        if (status.isKnown()) {
            SelectableProtocol protocol = ProtocolCodes.parseProtocol(node.findAttribute("Protocol"));
            AccessoryState3 state = (port > 0) ? AccessoryState3.GREEN : AccessoryState3.RED;
            updateAccessories(address, state, protocol, status.isTrue(), null);
        }
    }

    /**
     * Names are compared case-sensitively, so an element spelled differently falls through to the
     * FINE log.
     */
    private void handleEventNode(int systemId, XmlNode node) {
        String name = node.getName();

        if ("Power".equals(name)) {
            handlePowerNode(systemId, node);
        } else if ("Feedback".equals(name)) {
            handleFeedbackNode(systemId, node);
        } else if ("Loco".equals(name)) {
            handleLocoNode(systemId, node);
        } else if ("Decoder".equals(name)) {
            handleDecoderNode(systemId, node);
        } else {
            if (LOG20.isLoggable(Level.FINE)) {
                LOG20.fine(node.toIndentedString("Unknown Event: "));
            }
        }
    }

    /**
     * Runs for every message the transport delivers. Nodes named other than Event or Message are
     * logged at FINE only.
     */
    private void onMessage(DsiMessage msg) {
        XmlNode node = msg.getNode();

        if (node == null) {
            if (LOG20.isLoggable(Level.WARNING)) {
                LOG20.warning("Event without node: " + msg.getText());
            }
        } else {
            String name = node.getName();

            if ("Event".equals(name)) {
                // A missing System attribute gives -1, so such an event is logged and dropped.
                int systemId = node.getIntAttribute("System", -1);

                if (systemId < 0) {
                    if (LOG20.isLoggable(Level.WARNING)) {
                        LOG20.warning("Event without system ID: " + msg.getText());
                    }
                    return;
                }

                // Events for other systems are ignored silently when a positive deviceNumber is
                // configured.
                if (deviceNumber <= 0 || deviceNumber == systemId) {
                    Collection<XmlNode> children = node.getChildren();

                    if (!children.isEmpty()) {
                        for (XmlNode ch : children) {
                            handleEventNode(systemId, ch);
                        }
                    } else {
                        if (LOG20.isLoggable(Level.WARNING)) {
                            LOG20.warning("Event with system ID without nodes: " + msg.getText());
                        }
                    }
                }
            } else if ("Message".equals(name)) {
                // A missing Id shows as -1 in the text. The same text goes to the log and, wrapped
                // in a Status, to registerCallback.
                int id = node.getIntAttribute("Id", -1);
                Severity severity = Severity.parse(node.findAttribute("Type"));
                String text = severity.getName() + " (" + id +") " + node.getText();
                LOG20.info(text);
                registerCallback(Status.of(text, 5));
            } else {
                if (LOG20.isLoggable(Level.FINE)) {
                    LOG20.fine(node.toIndentedString("Unknown: "));
                }
            }
        }
    }

    /**
     * Turns a bus-relative Address into a global one by adding the feedback module's channelIndex
     * for the named bus. The node is ignored without a positive Address, a Bus attribute, a
     * FEEDBACK module, or text that parses to a number >= 0.
     */
    private void handleFeedbackNode(int systemId, XmlNode node) {
        int address = node.getIntAttribute("Address", 0);

        if (address <= 0) {
            return;
        }

        String bus = node.findAttribute("Bus");
        if (bus == null) {
            return;
        }

        ModuleInfo system = getSubsystem(Subsystem.FEEDBACK);

        if (system == null) {
            return;
        }

        int channel = system.channelIndex(bus);
        Tristate state = ProtocolCodes.parseLocoStatus(node.getText());
        if (state.isKnown()) {
            setRouteActive(channel + address, state.isTrue());
        }
    }

    /**
     * Applies the children of a FeedbackBus reply. offset is the total size of the buses read
     * before this one, so Address 3 on the second of two 16-address buses becomes 19. Children
     * other than Feedback, and those with no positive Address, are skipped.
     */
    private void applyFeedbackNodes(ImmutableList<XmlNode> nodes, int offset) {
        for (XmlNode node : nodes) {
            if ("Feedback".equals(node.getName())) {
                int address = node.getIntAttribute("Address", 0);
                if (address <= 0) {
                    continue;
                }

                Tristate state = ProtocolCodes.parseLocoStatus(node.getText());
                if (state.isKnown()) {
                    int feedbackAddress = address + offset;
                    setRouteActive(feedbackAddress, state.isTrue());
                }
            }
        }
    }

    /**
     * Positive text reports GO, 0 reports STOP, and unparsable or negative text changes nothing.
     */
    private void handlePowerNode(int systemId, XmlNode node) {
        Tristate status = ProtocolCodes.parseLocoStatus(node.getText());
        if (status.isKnown()) {
            registerListener(status.isTrue() ? TrackState.GO : TrackState.STOP);
        }
    }

    /**
     * parseSystemNode returns null for children that are not System elements. The new ModuleList
     * replaces the old one in a single write.
     */
    private void updateSystemList(ImmutableList<XmlNode> nodes) {
        this.systemState = ModuleList.of(ImmutableList.mapCollectionNonNull(nodes, this::parseSystemNode));
    }

    /**
     * Applies every child to each device registered at the address whose protocol type matches the
     * first letter of Protocol. A missing or unknown letter gives NONE, so only devices of type
     * NONE match.
     */
    private void handleLocoNode(int systemId, XmlNode node) {
        int address = node.getIntAttribute("Address", 0);
        if (address <= 0) {
            return;
        }

        ProtocolType protocol = ProtocolCodes.parseProtocolType(node.findAttribute("Protocol"));

        for (RouteView device : getAllEntitiesAt(address)) {
            if (device.getAddressInfo().protocol() == protocol) {
                for (XmlNode ch : node.getChildren()) {
                    handleLocoChild(device, address, ch);
                }
            }
        }
    }

    /**
     * Shared by events and requestVehicleState. A Speed child is ignored unless the device's address chain
     * is at requestedAddress. Missing speed text gives -1, so only the direction is updated. Any
     * Direction other than "rearwards" counts as forward.
     */
    private void handleLocoChild(RouteView device, int requestedAddress, XmlNode child) {
        String name = child.getName();

        if ("EmergencyStop".equals(name)) {
            // Only a positive value sets the attribute to -1; 0, missing or unparsable text leaves
            // the device unchanged.
            if (child.getTextAsInt(-1) > 0) {
                setEntityAttribute(device, -1);
            }
        } else if ("Speed".equals(name)) {
            AddressChain address = device.getChain();
            if (address == null || address.getAddress() != requestedAddress) {
                return;
            }

            // Base is the step range the station reports in, and scaleSpeed converts the value to
            // the device's own range. For example, 63 with Base 126 becomes 14 on a 28-step
            // device, while a missing Base (0) leaves the value unscaled.
            int baseRange = child.getIntAttribute("Base", 0);
            int duty = ProtocolCodes.scaleSpeed(device, child.getTextAsInt(-1), baseRange);
            String dir = child.findAttribute("Direction");

            if (dir != null) {
                Direction direction;

                if ("rearwards".equals(dir)) {
                    direction = Direction.BACKWARD;
                } else {
                    direction = Direction.FORWARD;
                }

                // Missing or unparsable speed text yields -1, so only the direction is stored.
                if (duty >= 0) {
                    setVehicleAttribute(device, duty, direction);
                } else {
                    setEntityStatus(device, direction);
                }

                return;
            }

            // Without a Direction attribute only a speed of 0 or more is applied.
            if (duty >= 0) {
                setEntityAttribute(device, duty);
            }
        } else if ("Function".equals(name)) {
            // The function id is passed on unchanged together with requestedAddress; a missing Id
            // gives -1 and the child is dropped.
            int id = child.getIntAttribute("Id", -1);

            if (id < 0) {
                return;
            }

            Tristate state = ProtocolCodes.parseLocoStatus(child.getText());

            if (state.isKnown()) {
                setFunctionOnVehicle(device, requestedAddress, id, state.isTrue());
            }
        }
    }

    /**
     * Returns the raw result, which may be null. Callers check for null and for the node name
     * themselves, and unlike checkResponse this never looks at the error flag.
     */
    private DsiResult sendAndReceive(XmlWriter command) throws IOException {
        DsiMessage query = DsiMessage.fromString(command.toString());
        return transport.request(query);
    }

    /**
     * True only when a reply arrives and carries no error. Both failures are logged at WARNING
     * with the query text, and the content of a good reply is discarded.
     */
    private boolean checkResponse(XmlWriter command) throws IOException {
        DsiMessage query = DsiMessage.fromString(command.toString());
        DsiResult result = transport.request(query);

        if (result == null) {
            if (LOG20.isLoggable(Level.WARNING)) {
                LOG20.warning("No response received on " + query.getText());
            }
            return false;
        }

        if (result.hasError()) {
            int errorId = result.getErrorId();
            String errorMessage = result.getMessage();

            if (LOG20.isLoggable(Level.WARNING)) {
                LOG20.warning("Error (" + errorId + ") '" + errorMessage + "' in response on " + query.getText());
            }

            return false;
        }

        return true;
    }

    /**
     * Asks one system for the current states on one bus, named as in its FeedbackBusRange. The
     * reply may be null.
     */
    private DsiResult queryFeedbackBus(int systemId, String bus) throws IOException {
        XmlWriter out = systemCommand("Query", systemId).
                startTag("FeedbackBus").
                attribute("Bus", bus).
                closeEmptyTag().
                endTag("Query");

        DsiResult result = sendAndReceive(out);
        return result;
    }

    /**
     * Walks the feedback module's buses in their listed order and queries each bus whose size is
     * positive. Its states are applied with the running offset. Buses of size <= 0 are skipped and
     * add nothing to the offset. A null or mismatched reply still advances the offset, so later
     * buses keep their numbering.
     */
    private void readFeedbacks() throws IOException {
        ModuleInfo feedbackModule = getSubsystem(Subsystem.FEEDBACK);
        if (feedbackModule == null) {
            return;
        }

        int systemId = feedbackModule.getId();
        int offset = 0;

        for (FeedbackBusRange feedbackBusRange : feedbackModule.getChannels()) {
            int size = feedbackBusRange.size();
            if (size <= 0) { // bus has no range specified -> skip reading
                continue;
            }

            DsiResult result = queryFeedbackBus(systemId, feedbackBusRange.getName());
            if (result != null) {
                XmlNode node = result.getNode();

                if (node != null && "FeedbackBus".equals(node.getName())) {
                    applyFeedbackNodes(node.getChildren(), offset);
                }
            }

            offset += size;
        }
    }

    /**
     * Replaces systemState with a list holding only this system. A null reply, or one not named
     * System, leaves the previous state in place.
     */
    private void readSystem(int system) throws IOException {
        XmlWriter out = newCommandBuffer(20).
                startTagClosed("Query").
                startTag("System").
                attributeInt("System", system).
                closeEmptyTag().
                endTag("Query");

        DsiResult result = sendAndReceive(out);

        if (result == null) {
            return;
        }

        XmlNode node = result.getNode();

        if (node == null || !"System".equals(node.getName())) {
            return;
        }

        this.systemState = ModuleList.of(ImmutableList.ofSingle(parseSystem(node)));
    }

    /**
     * The reply must be named SystemList; its children become the new systemState, and any other
     * reply leaves the state unchanged.
     */
    private void readSystemList() throws IOException {
        XmlWriter out = newCommandBuffer(20).
                startTagClosed("Query").
                emptyElement("System").
                endTag("Query");

        DsiResult result = sendAndReceive(out);

        if (result == null) {
            return;
        }

        XmlNode node = result.getNode();

        if (node == null || !"SystemList".equals(node.getName())) {
            return;
        }

        updateSystemList(node.getChildren());
    }

    /**
     * A null reply or a node not named Version leaves version as it was, possibly null.
     */
    private void readVersion() throws IOException {
        XmlWriter out = newCommandBuffer(20).
                startTagClosed("Query").
                emptyElement("Version").
                endTag("Query");

        DsiResult result = sendAndReceive(out);

        if (result == null) {
            return;
        }

        XmlNode node = result.getNode();

        if (node == null || !"Version".equals(node.getName())) {
            return;
        }

        version = node.getText();
    }

    /**
     * Writes the device's element id and the given address to the XlightFinder element. In
     * enterProgrammingIfNeeded this call sits between enterProgramMode and exitProgramMode.
     */
    private boolean setXlightFinderAddress(ModuleInfo system, int address, ElementId id) throws IOException {
        XmlWriter out = systemCommand("Set", system.getId()).
                startTag("XlightFinder").
                attribute("Id", ByteCodec.hexString(id.getValue(), 4, "")).
                attributeInt("Address", address).
                closeEmptyTag().
                endTag("Set");

        return checkResponse(out);
    }

    /**
     * Returns false without sending anything when no module offers POWER; otherwise it reports
     * whether the station accepted Power 1 or 0.
     */
    private boolean setPower(boolean poweredOn) throws IOException {
        ModuleInfo system = getSubsystem(Subsystem.POWER);
        if (system == null) {
            return false;
        }

        XmlWriter out = systemCommand("Set", system.getId()).
                elementInt("Power", poweredOn ? 1 : 0).
                endTag("Set");

        return checkResponse(out);
    }

    /**
     * Builds one Accessory per module, keyed by its id. It also builds a text block holding the
     * version followed by one "id. name : longName" line per module, and sends both as a Zone. The
     * builder is appended inside the mapping lambda, so the lines follow module order. The
     * capacity of about 80 characters per module is only a sizing hint.
     */
    private void publishSystemInfo() {
        ModuleList modules = getSystemState();
        int moduleCount = modules.getModuleCount();
        StringBuilder builder = new StringBuilder(moduleCount * 80 + 10);

        String currentVersion = version;
        if (currentVersion != null) {
            builder.append(currentVersion);
        }

        ImmutableList<Accessory> accessories = ImmutableList.mapCollectionNonNull(modules.getModules(), module -> {
            Address3 id = Address3.fromNumber(module.getId());
            Map<String, Object> attrs = MapFactory.newHashMap(6);
            attrs.put("active", module.isEnabled());
            attrs.put("module", module.getId());
            attrs.put("name", module.getName());
            attrs.put("type", module.getChannelCount());
            attrs.put("driver", module.getShortName());
            attrs.put("version", module.getLongName());

            builder.append('\n');
            builder.append(module.getId());
            builder.append(". ");
            builder.append(module.getName());
            builder.append(" : ");
            builder.append(module.getLongName());

            return Accessory.create(id, attrs);
        });

        sendDeviceData(Zone.createWithAccessories(builder.toString(), accessories));
    }

    /**
     * Appends a complete Function element with text 1 or 0 inside an open Loco element; the wire
     * id is the caller's loop index.
     */
    private void addFunctionCommand(XmlWriter writer, int fnNumber, boolean state) {
        writer.startTag("Function").
                attributeInt("Id", fnNumber).
                closeStartTag().
                textInt(state ? 1 : 0).
                endTag("Function");
    }

    /**
     * Only MFX devices use their element id; every other protocol passes ElementId.ZERO. When
     * activeLocos.trackChange returns true and the device address is negative, program mode is
     * entered on the BUS protocol, the finder address is set and program mode is left, in that
     * order whatever each step returns.
     */
    private void enterProgrammingIfNeeded(ModuleInfo system, RouteView device) throws IOException {
        ElementId id =
                device.getAddressInfo().protocol().isMfx() ?
                        device.getElementId() :
                        ElementId.ZERO;
        boolean active = activeLocos.trackChange(device, id.isSet());
        if (active) {
            int address = device.getAddress();
            if (address < 0) {
                SelectableProtocol protocol = SelectableProtocol.BUS;

                enterProgramMode(system, address, protocol);
                setXlightFinderAddress(system, address, id);
                exitProgramMode(system);
            }
        }
    }

    /**
     * Each command gets a fresh writer; size is the initial capacity.
     */
    private XmlWriter newCommandBuffer(int size) {
        return new StringXmlWriter(size);
    }

    /**
     * Sends ProgramMode 0 and reports whether the station accepted it.
     */
    private boolean exitProgramMode(ModuleInfo system) throws IOException {
        XmlWriter write = systemCommand("Set", system.getId()).
                elementInt("ProgramMode", 0).
                endTag("Set");

        return checkResponse(write);
    }

    /**
     * Sends ProgramMode with text 1 and Track 0 for the given address and protocol code, and
     * reports whether the station accepted it.
     */
    private boolean enterProgramMode(ModuleInfo system, int address, SelectableProtocol protocol)
            throws IOException {
        XmlWriter write = systemCommand("Set", system.getId()).
                startTag("ProgramMode").
                attributeInt("Address", address).
                attribute("Protocol", ProtocolCodes.protocolCode(protocol)).
                attributeInt("Track", 0).
                closeStartTag().
                textInt(1).
                endTag("ProgramMode").
                endTag("Set");
        return checkResponse(write);
    }

    /**
     * A missing MinAddress or MaxAddress defaults to 0, so a bus with neither has size 1. Children
     * that are not FeedbackBus elements, or that lack a Bus name, become null.
     */
    private ImmutableList<FeedbackBusRange> parseFeedbackBuses(ImmutableList<XmlNode> children) {
        return ImmutableList.mapCollectionNonNull(children, node -> {
            if ("FeedbackBus".equals(node.getName())) {
                String name = node.findAttribute("Bus");
                if (name != null) {
                    int minAddress = node.getIntAttribute("MinAddress", 0);
                    int maxAddress = node.getIntAttribute("MaxAddress", 0);
                    return new FeedbackBusRange(name, minAddress, maxAddress);
                }
                return null;
            }
            return null;
        });
    }

    /**
     * Missing attributes get defaults: Id and Type 0, Name "???", Port "?", Active false and an
     * empty version. FunctionGroup names are upper-cased before valueOf, so "Feedback" becomes
     * FEEDBACK; unknown names are logged at CONFIG and skipped. Bus ranges come from the FEEDBACK
     * group's children, and if FEEDBACK appears twice the later group's buses are kept.
     */
    private ModuleInfo parseSystem(XmlNode system) {
        int id = system.getIntAttribute("Id", 0);
        int type = system.getIntAttribute("Type", 0);
        String name = system.getAttributeOrDefault("Name", "???");
        String port = system.getAttributeOrDefault("Port", "?");
        boolean active = system.getBooleanAttribute("Active", false);
        String versionName = "";
        EnumSet<Subsystem> subsystems = EnumSet.noneOf(Subsystem.class);
        ImmutableList<FeedbackBusRange> feedbackBuses = ImmutableList.empty();

        XmlNode versionNode = system.findChild("Version");
        if (versionNode != null) {
            versionName = versionNode.getAttributeOrDefault("Text", "");
        }

        XmlNode groupsNode = system.findChild("FunctionGroups");

        if (groupsNode != null) {

            for (XmlNode node : groupsNode.getChildren()) {
                if ("FunctionGroup".equals(node.getName())) {
                    String functionName = node.findAttribute("Name");
                    if (functionName == null) {
                        continue;
                    }

                    try {
                        Subsystem subsystem = Subsystem.valueOf(functionName.toUpperCase());
                        subsystems.add(subsystem);

                        if (subsystem == Subsystem.FEEDBACK) {
                            feedbackBuses = parseFeedbackBuses(node.getChildren());
                        }
                    } catch (IllegalArgumentException exc) {
                        LOG20.config("Unknown functionGroup " + functionName);
                        continue;
                    }
                }
            }
       }

        return new ModuleInfo(
                id,
                type,
                name,
                port,
                active,
                versionName,
                subsystems,
                feedbackBuses);
    }

    private ModuleInfo parseSystemNode(XmlNode node) {
        if ("System".equals(node.getName())) {
            return parseSystem(node);
        }
        return null;
    }

    /**
     * Clears the per-device tracker and then closes the transport.
     */
    @Override
    protected void releaseHardware() {
        activeLocos.clear();
        transport.close();
    }

    /**
     * threshold shifts the index: wire function i stands for index i+threshold in the pin table,
     * the target state and the fallback table. A Function element is written only for named pins
     * whose target state differs from the fallback, so an unchanged set still sends a Loco element
     * with no Function children. Returns false without a CONTROL module.
     */
    @Override
    protected boolean writeFunctions(SpeedSteps targetState, int address, int threshold) throws IOException {
        ModuleInfo system = getSubsystem(Subsystem.CONTROL);

        if (system == null) {
            return false;
        }

        RouteView device = targetState.getLoc();
        FunctionSet fallbacks = targetState.getFallbackTable();

        NamedPinTable functionNames = device.getPinTable();
        // Together with the inclusive loop bound, i runs from 0 to lastIndex()+1; for lastIndex 4
        // that is 0..5.
        int lastPin = functionNames.lastIndex() + 1;

        enterProgrammingIfNeeded(system, device);

        XmlWriter out = locoCommand("Set", system.getId(), device.getAddressInfo(), address).
                closeStartTag();

        for (int i = 0; i <= lastPin; ++i) {
            if (functionNames.getPin(i + threshold) != null) {
                boolean state = targetState.isStepValid(i + threshold);
                if (fallbacks.get(i + threshold) != state) {
                    addFunctionCommand(out, i, state);
                }
            }
        }

        out.endTag("Loco").
                endTag("Set");

        return checkResponse(out);
    }

    /**
     * Port is 1 when the configured address's direction is green and 0 otherwise, and the text is
     * 1 or 0 for coil. The result is FAILED without a SWITCH module, or when the station sends no
     * reply or an error.
     */
    @Override
    protected CommandResult2 writeAccessoryCommand(AccessoryBinding pulse, boolean coil) throws IOException {
        ModuleInfo system = getSubsystem(Subsystem.SWITCH);

        if (system == null) {
            return CommandResult2.FAILED;
        }

        Address4 address = pulse.getConfig();
        SelectableProtocol protocol = pulse.getProtocol();

        XmlWriter out = decoderCommand("Set", system.getId(), protocol, address).
                attributeInt("Port", address.getDirection().isGreen() ? 1 : 0).
                closeStartTag().
                textInt(coil ? 1 : 0).
                endTag("Decoder").
                endTag("Set");

        return checkResponse(out) ? CommandResult2.SUCCEEDED : CommandResult2.FAILED;
    }

    /**
     * The int parameter named address is written as the Speed element's text, while the loco
     * address comes from targetSpeed.getAddress(). A stopped target adds EmergencyStop 1 first. A
     * device whose current speed is 0, moving to a positive value, gets EmergencyStop 0 ahead of
     * the Speed element.
     */
    @Override
    protected boolean writeSpeedStep(LocoSpeedInfo targetSpeed, int address) throws IOException {
        ModuleInfo system = getSubsystem(Subsystem.CONTROL);

        if (system == null) {
            return false;
        }

        RouteView device = targetSpeed.getLoc();
        enterProgrammingIfNeeded(system, device);

        XmlWriter out = locoCommand("Set", system.getId(), targetSpeed.getSpeedTable(), targetSpeed.getAddress()).
                closeStartTag();

        if (targetSpeed.isStopped()) {
            out.elementInt("EmergencyStop", 1);
        } else if (device.getSpeed() == 0 && address > 0) {
            out.elementInt("EmergencyStop", 0);
        }

        // Uses the same "rearwards" string that handleLocoChild reads back.
        String direction = targetSpeed.getDirection().isBackward() ? "rearwards" : "forwards";

        out.startTag("Speed").
                attribute("Direction", direction).
                closeStartTag().
                textInt(address).
                endTag("Speed").
                endTag("Loco").
                endTag("Set");

        return checkResponse(out);
    }

    /**
     * Switches track power off at the station and updates the local track state only if the
     * station accepted the command.
     */
    @Override
    public void onFinish() throws IOException {
        if (setPower(false)) {
            setTrackPowerOff();
        }
    }

    /**
     * Switches track power on at the station and updates the local track state only if the station
     * accepted the command.
     */
    @Override
    public void onDisconnect() throws IOException {
        if (setPower(true)) {
            setTrackPowerOn();
        }
    }

    /**
     * Reads every feedback bus again and logs only after the reads finish.
     */
    public void checkFeedbacks() throws IOException {
        readFeedbacks();
        LOG20.fine("Check feedbacks");
    }

    /**
     * Stale input is flushed before the first query. The version is read before publishSystemInfo
     * so that it appears in the published text. deviceNumber 0 loads the whole system list, while
     * any other value loads only that system.
     */
    @Override
    protected void initializeStation() throws IOException {
        transport.flushInput();
        readVersion();
        if (deviceNumber == 0) {
            readSystemList();
        } else {
            readSystem(deviceNumber);
        }
        publishSystemInfo();
    }

    /**
     * Reads nothing when systemState has no FEEDBACK module.
     */
    @Override
    protected void initializeDevices() throws IOException {
        checkFeedbacks();
        LOG20.fine("All feedbacks have been read");
    }

    /**
     * Only logs the request.
     */
    @Override
    public void checkFeedbackModule(int devId) {
        if (LOG20.isLoggable(Level.FINE)) {
            LOG20.fine("Check feedback module " + devId);
        }
    }

    /**
     * A block whose protocol is the default one gets the player's accessory protocol instead.
     */
    @Override
    protected AccessoryBinding buildAccessoryCommand(Address4 address, int pin, Block source) {
        SelectableProtocol selectedProtocol = source.getListener();

        if (selectedProtocol.isDefault()) {
            selectedProtocol = getPlayer().getAccessoryProtocol();
        }

        return new AccessoryBinding(selectedProtocol, address);
    }

    /**
     * Looks the module up in the current systemState on each call, passing deviceNumber along.
     * Callers treat null as "no such module" and send nothing.
     */
    protected final ModuleInfo getSubsystem(Subsystem subsystem) {
        return getSystemState().findModule(subsystem, deviceNumber);
    }

    /**
     * Queries only the head of the switch state's address. A Decoder reply then goes through
     * handleDecoderNode just as an event would.
     */
    @Override
    public void requestAccessoryState(Block binding) throws IOException {
        ModuleInfo system = getSubsystem(Subsystem.SWITCH);

        if (system == null) {
            return;
        }

        Address address = binding.getSwitchState();
        if (address == null) {
            return;
        }

        SelectableProtocol selectedProtocol = binding.getListener();

        if (selectedProtocol.isDefault()) {
            selectedProtocol = getPlayer().getAccessoryProtocol();
        }

        Address4 addressInfo = address.getHead();

        XmlWriter out = decoderCommand("Query", system.getId(), selectedProtocol, addressInfo).
                closeEmptyTag().
                endTag("Query");

        DsiResult response = sendAndReceive(out);

        if (response != null) {
            XmlNode node = response.getNode();

            if (node != null && "Decoder".equals(node.getName())) {
                handleDecoderNode(system.getId(), node);
            }
        }
    }

    /**
     * Reads the volatile field once, so callers get a consistent snapshot even if initialization
     * replaces it.
     */
    public ModuleList getSystemState() {
        return systemState;
    }

    /**
     * Unlike handleLocoNode, the reply is applied to this device without checking the protocol
     * type. The device's own address is passed as requestedAddress, so Speed children apply only
     * if its chain address matches.
     */
    @Override
    public void requestVehicleState(RouteView device) throws IOException {
        ModuleInfo system = getSubsystem(Subsystem.CONTROL);

        if (system == null) {
            return;
        }

        int address = device.getAddress();
        AddressInfo protocol = device.getAddressInfo();

        XmlWriter out = locoCommand("Query", system.getId(), protocol, address).
                closeEmptyTag().
                endTag("Query");

        DsiResult response = sendAndReceive(out);
        if (response != null) {
            XmlNode node = response.getNode();

            if (node != null && "Loco".equals(node.getName())) {
                for (XmlNode ch : node.getChildren()) {
                    handleLocoChild(device, address, ch);
                }
            }
        }
    }

}
