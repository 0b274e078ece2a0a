/*
 * Parses a signal-side element into a LaneSideInfo holding three distances, a signal accessory, a
 * speed table and a side-lane tree. Children are handled by a state machine. "traffic-light"
 * selects the signal, "positions" sets the distances, and "speeds" with nested "speed" elements
 * fills the speed table. A "side-lane" either builds a single lane leaf from its attributes or,
 * when it has no attributes, is handed to a nested TrackElementParser whose root is collected in
 * childFinished. The element name, default direction and default side come from initSide, so the
 * same parser can serve tags other than the registry key.
 */
package app.layout.xml;

import app.collect.immutable.ArrayBuilder;
import app.collect.immutable.LengthUnit;
import app.collect.immutable.SpeedUnit;
import app.layout.model2.Block;
import app.layout.model2.LaneSideInfo;
import app.layout.model2.LaneSpeeds;
import app.layout.model2.Junction;
import app.layout.model2.RailDevice;
import app.layout.model2.RouteChoice;
import app.layout.model2.SpeedPosition;
import app.layout.model2.TrackSide;
import app.layout.model2.TurnDirection;
import c.a.n.e.table.GroupNode;
import c.a.n.e.table.Route;
import c.a.n.e.table.TrackNode;
import app.xml.XmlElementHandler;
import app.xml.XmlErrors;
import app.xml.XmlUtil;

import java.util.logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public final class SignalParser extends BaseElementParser<LaneSideInfo> {

    private static final Logger LOG = Logger.getLogger(LaneListParser2.class.getName());
    /**
     * Handler for nested side-lane trees. Its leaves resolve lane names through the device cache
     * passed to the constructor.
     */
    private final TrackElementParser sideLaneParser;
    private final ArrayBuilder<SpeedPosition> speeds;
    /**
     * Direction inherited by side-lane leaves that give none of their own.
     */
    private TurnDirection direction;
    private LengthUnit unit;
    private float blinkDistance;
    private float stopDistance;
    private float switchDistance;
    private boolean firstTurnoutBranchSight;
    private Junction signal;
    private SpeedUnit speedUnit;
    private TrackNode sideGroup;
    private String elementName;
    /**
     * Side passed to the nested side-lane parser when it is set up; set by initSide.
     */
    private TrackSide defaultSide;
    private SignalState state;

    public SignalParser(ParseContext context, ItemCache<RailDevice> devices) {

        super(context);
        this.defaultSide = TrackSide.NONE;

        this.state = SignalState.NONE;
        this.sideLaneParser = new TrackElementParser("side-lane", context) {
            @Override
            public GroupNode createLeaf(String tag, Attributes atts) {

                // The lane is loaded from the device cache by its name attribute.
                RailDevice lane = devices.load(atts.getValue("name"));

                TrackSide side = XmlUtil.enumAttributeOrDefault(tag, atts, "side", TrackSide.NONE);
                RouteChoice choice = XmlUtil.enumAttributeOrDefault(tag, atts, "choice", RouteChoice.DEFAULT_CHOICE);
                // Leaves without a direction attribute take the enclosing parser's current
                // direction, as set by clear and initSide.
                TurnDirection direction = XmlUtil.enumAttributeOrDefault(tag, atts, "direction",
                        SignalParser.this.getDirection());

                return Route.create(lane, side, choice, direction);
            }
        };

        this.speeds = ArrayBuilder.create();
    }

    @Override
    public String registryKey() {
        return "side";
    }

    @Override
    public void startChildElement(String tag, Attributes atts) throws SAXException {

        switch (state) {
            case NONE:
                if ("traffic-light".equals(tag)) {

                    state = SignalState.TRAFFIC_LIGHT;

                    String signalName = XmlUtil.requiredStringAttribute(tag, atts, "name");
                    // The accessory must be a Junction. A wrong type and a missing name log
                    // different messages but throw the same invalid-attribute error.
                    Block s = findAccessory(signalName);

                    if (s instanceof Junction) {
                        this.signal = (Junction) s;
                        firstTurnoutBranchSight = XmlUtil.optionalBoolean(tag, atts, "first-turnout-branch-sight",
                                false);

                    } else {
                        if (s != null) {
                            LOG.severe(signalName + "' is not a Signal.");
                            throw XmlErrors.invalidAttributeValue(tag, "name", signalName);
                        } else {
                            LOG.severe("Signal '" + signalName + "' does not exist.");
                            throw XmlErrors.invalidAttributeValue(tag, "name", signalName);
                        }
                    }

                } else if ("positions".equals(tag)) {

                    state = SignalState.POSITIONS;
                    // The unit applies to all three distances read from this element.
                    this.unit = getDefaultUnit(tag, atts);

                    // The fallback for each distance is its current value, which begins as the
                    // LaneSideInfo.DEFAULT offset, so omitted attributes keep their earlier
                    // setting before the unit conversion.
                    blinkDistance = unit.transform(XmlUtil.floatAttribute(tag, atts, "blink", blinkDistance));
                    stopDistance = unit.transform(XmlUtil.floatAttribute(tag, atts, "stop", stopDistance));
                    switchDistance = unit.transform(XmlUtil.floatAttribute(tag, atts, "switch", switchDistance));

                } else if ("speeds".equals(tag)) {

                    state = SignalState.SPEEDS;
                    // The count only sizes the builder and defaults to 1; reset discards speeds
                    // from any earlier "speeds" element.
                    int capacity = XmlUtil.intAttribute(tag, atts, "count", 1);
                    this.speedUnit = parseSpeedUnit(tag, atts);

                    speeds.reset(capacity);

                    // An optional max on the speeds element itself adds an entry at position 0.
                    // For example, max="40" adds SpeedPosition(0, speedUnit.transform(40)), while
                    // max of 0 or less adds nothing.
                    float positionMeters = 0.0F;
                    float val = XmlUtil.floatAttribute(tag, atts, "max", 0.0F);
                    if (val > 0.0F) {
                        float newSpeed = speedUnit.transform(val);
                        speeds.add(SpeedPosition.of(positionMeters, newSpeed));
                    }

                } else if ("side-lane".equals(tag)) {

                    state = SignalState.GROUP_NODE;

                    // A side-lane with attributes is a single leaf built in place. In that case
                    // the state stays GROUP_NODE until its end tag reaches endElement, which
                    // resets it to NONE.
                    if (atts.getLength() == 0) {

                        // without attributes the element is a nested lane tree handled by the side-lane parser
                        context.pushHandler(sideLaneParser);

                        sideLaneParser.setUp(atts, Route.NONE, defaultSide);
                    } else {

                        sideGroup = sideLaneParser.createLeaf(tag, atts);
                    }

                } else
                    unexpectedChild(tag);
                break;

            case SPEEDS:
                if ("speed".equals(tag)) {

                    state = SignalState.SPEED;
                    // Both attributes are required. The speed is converted with the unit read from
                    // the enclosing speeds element.
                    float positionMeters = XmlUtil.requiredFloatAttribute(tag, atts, "position");
                    float value = XmlUtil.requiredFloatAttribute(tag, atts, "max");
                    speeds.add(SpeedPosition.of(positionMeters, speedUnit.transform(value)));

                } else
                    unexpectedChild(tag);
                break;

            case TRAFFIC_LIGHT:
            case POSITIONS:
            case SPEED:
            case GROUP_NODE:
                unexpectedChild(tag);
                break;
        }
    }

    @Override
    public void clear() {

        // Besides resetting values, clear sets the tag name back to the registry key and the
        // direction back to DEPENDENT.
        this.elementName = registryKey();
        LaneSideInfo defaults = LaneSideInfo.DEFAULT;
        this.direction = TurnDirection.DEPENDENT;
        this.unit = LengthUnit.DEFAULT;
        this.blinkDistance = defaults.getOffsetA();
        this.stopDistance = defaults.getOffsetB();
        this.switchDistance = defaults.getOffsetC();
        this.firstTurnoutBranchSight = false;

        this.signal = null;
        this.sideGroup = null;
        this.speedUnit = SpeedUnit.DEFAULT;

        speeds.clear();
    }

    @Override
    public void endElement(String tag, CharSequence content) throws SAXException {

        switch (state) {
            case NONE:
                closeIfMatches(tag);
                return;

            // Ending a speed returns to SPEEDS so that further speed siblings are accepted; every
            // other child returns to NONE.
            case SPEED:
                state = SignalState.SPEEDS;
                break;

            default:
                state = SignalState.NONE;
                break;
        }
    }

    @Override
    public String tagName() {
        // Returns whatever initSide last set, which closeIfMatches presumably compares against the
        // closing tag.
        return elementName;
    }

    @Override
    public void begin(Attributes atts) throws SAXException {
        String name = registryKey();

        // With the registry key as the tag, the element answers to "side" and uses TrackSide.NONE
        // as its default side.
        initSide(name, atts, TrackSide.NONE);
    }

    @Override
    public void childFinished(XmlElementHandler<?> child) throws SAXException {

        switch (state) {
            case NONE:
                break;

            case GROUP_NODE:
                // The tree root is taken only when the finishing handler is the side-lane parser;
                // the state returns to NONE either way.
                if (child == sideLaneParser)
                    sideGroup = sideLaneParser.getRoot();

                state = SignalState.NONE;
                break;

            default:
                break;
        }

        super.childFinished(child);
    }

    public LaneSpeeds buildSpeedTable() {

        return speeds == null ? LaneSpeeds.EMPTY : LaneSpeeds.of(speeds.build());
    }

    @Override
    public LaneSideInfo result() {

        // The signal and side group may be null when their children were absent.
        return new LaneSideInfo(blinkDistance, stopDistance, switchDistance, signal, //
                firstTurnoutBranchSight, buildSpeedTable(), sideGroup);
    }

    public TurnDirection getDirection() {
        return direction;
    }

    /**
     * Lets another element reuse this parser under a different tag name, direction default and
     * side default.
     */
    public void initSide(String tag, Attributes atts, TrackSide defaultSide) throws SAXException {
        super.begin(atts);

        this.elementName = tag;
        // The current direction, DEPENDENT after clear, is the fallback when the attribute is
        // absent.
        this.direction = XmlUtil.enumAttributeOrDefault(tag, atts, "direction", this.direction);
        this.state = SignalState.NONE;
        this.defaultSide = defaultSide;
    }

    private enum SignalState {
        NONE, TRAFFIC_LIGHT, POSITIONS, SPEEDS, SPEED, GROUP_NODE
    }
}
