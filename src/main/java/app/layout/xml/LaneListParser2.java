/*
 * Reads a lanes element into lane objects: each lane child is fetched or created by name in a
 * cache, given its attribute settings, and then filled in from its own child elements. A single
 * state field tracks which child is open. Text children are stored at their end tag, while
 * options, feedbacks, next and prev are handed to sub-parsers whose results arrive in
 * childFinished. The neighbor parser works on the same cache, and the result is a view of that
 * cache.
 */
package app.layout.xml;

import app.collect.immutable.ImmutableList;
import app.collect.immutable.LengthUnit;
import app.layout.model2.LaneDirection;
import app.layout.model2.LaneType;
import app.layout.model2.LaneType2;
import app.layout.model2.PointListener;
import app.layout.model2.RailDevice;
import app.layout.model2.TrackSide;
import app.xml.XmlElementHandler;
import app.xml.XmlUtil;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public final class LaneListParser2 extends BaseElementParser<ImmutableList<RailDevice>> {
    /**
     * Flat state: NONE between lanes, LANE inside one, and one value per lane child, which goes
     * back to LANE when that child ends.
     */
    private enum LaneState {
        NONE, LANE, DESCRIPTION, ID, OPTIONS, INTERFACE, LENGTH, WAIT, FEEDBACKS, SPEED, PREVIOUS, NEXT,
        COMMENT
    }

    /**
     * Lanes keyed by name; a name not yet present is created through the tracker's createPoint,
     * with null as its second argument.
     */
    private final ItemCache<RailDevice> lanes;
    private final OptionCollection<LaneType2> optionsParser;
    private final FeedbackListParser feedbacksParser;
    private final SignalParser neighborParser;
    private RailDevice currentLane;
    private LaneState state = LaneState.NONE;
    /**
     * Unit taken from the open length element's attributes, used when its text is parsed and then
     * reset to the default.
     */
    private LengthUnit lengthUnit;

    @SuppressWarnings("this-escape")
    public LaneListParser2(ParseContext context) {
        super(context);
        PointListener pointListener = getContext().getTracker();
        lanes = new ItemCache<>(name -> pointListener.createPoint(name, null));
        optionsParser = new OptionCollection<>(context, LaneType2.class) {
            @Override
            protected LaneType2 parseValue(String name) {
                return EnumFlagsParser.parseEnum(getEnumClass(), name);
            }
        };
        feedbacksParser = new FeedbackListParser(this.context);
        // The neighbor parser is given this same cache, so the names it reads go through the same
        // lookup as lane elements.
        neighborParser = new SignalParser(context, lanes);
    }

    /**
     * Runs when a lane ends and on clear, so values from one lane are never applied to the next.
     */
    private void resetLane() {
        currentLane = null;
        lengthUnit = LengthUnit.DEFAULT;
    }

    /**
     * Only lane is accepted at the top level and only the listed children inside a lane; any other
     * name, and any child of a deeper element, reaches unexpectedChild.
     */
    @Override
    public void startChildElement(String localName, Attributes atts) throws SAXException {
        switch (state) {
        case NONE -> {
            if ("lane".equals(localName)) {
                state = LaneState.LANE;
                // Defaults for missing attributes are type NONE, active true, max 0, weight 1 and
                // direction SINGLE. getOrCreate returns any lane already cached under this name,
                // and the setters below then overwrite its settings.
                String name = XmlUtil.requiredStringAttribute(localName, atts, "name");
                LaneType type = XmlUtil.enumAttributeOrDefault(localName, atts, "type", LaneType.NONE);
                boolean active = XmlUtil.optionalBoolean(localName, atts, "active", true);
                int maxSpeed = XmlUtil.intAttribute(localName, atts, "max", 0);
                int priority = XmlUtil.intAttribute(localName, atts, "weight", 1);
                LaneDirection direction = XmlUtil.enumAttributeOrDefault(localName, atts, "direction",
                        LaneDirection.SINGLE);
                currentLane = lanes.getOrCreate(name);
                currentLane.setLocked(active);
                currentLane.setType(type);
                currentLane.setPosition(direction);
                currentLane.setMaxCount(maxSpeed);
                currentLane.setWeight(priority);
                return;
            }
        }
        case LANE -> {
            switch (localName) {
            case "description":
                state = LaneState.DESCRIPTION;
                return;
            case "id":
                state = LaneState.ID;
                return;
            case "options":
                state = LaneState.OPTIONS;
                // options and feedbacks are read by sub-parsers; their results are stored in
                // childFinished, not at the end tag.
                enterChild(optionsParser, atts);
                return;
            case "interface":
                state = LaneState.INTERFACE;
                assignVehicle(localName, atts, currentLane, false);
                return;
            case "length":
                state = LaneState.LENGTH;
                // The unit has to be read here, because the value only arrives as text at the end
                // tag.
                lengthUnit = BaseElementParser.getDefaultUnit(localName, atts);
                return;
            case "wait":
                state = LaneState.WAIT;
                currentLane.setWait(parseTiming(localName, atts));
                return;
            case "feedbacks":
                state = LaneState.FEEDBACKS;
                enterChild(feedbacksParser, atts);
                return;
            case "comment":
                state = LaneState.COMMENT;
                return;
            case "speed":
                final String speedChange = "dynamic";
                state = LaneState.SPEED;
                float scale = XmlUtil.floatAttribute(localName, atts, speedChange, 0);
                // Only a positive dynamic value changes the scale; a missing attribute reads as 0
                // and leaves the scale as it was.
                if (scale > 0) {
                    currentLane.setScale(scale);
                }
                return;
            case "next":
                state = LaneState.NEXT;
                // The neighbor parser is made the active handler and then told which side it
                // reads; childFinished stores its result as next or previous side.
                context.pushHandler(neighborParser);
                neighborParser.initSide(localName, atts, TrackSide.NEXT);
                return;
            case "prev":
                state = LaneState.PREVIOUS;
                context.pushHandler(neighborParser);
                neighborParser.initSide(localName, atts, TrackSide.PREV);
                return;
            }
        }
        default -> {
            // ignore
        }
        }
        unexpectedChild(localName);
    }

    @Override
    public void clear() {
        lanes.clear();
        resetLane();
    }

    /**
     * Children without stored text, such as options, interface, wait or speed, only return to LANE
     * here.
     */
    @Override
    public void endElement(String localName, CharSequence text) throws SAXException {
        switch (state) {
        case NONE -> {
            closeIfMatches(localName);
            return;
        }
        case LANE -> {
            resetLane();
            state = LaneState.NONE;
            return;
        }
        case DESCRIPTION -> currentLane.setDescription(XmlUtil.toText(localName, text));
        case ID -> currentLane.setId(XmlUtil.parseIdentifier(localName, text));
        case LENGTH -> {
            var length = BaseElementParser.parseFloatWithUnit(localName, text, lengthUnit);
            currentLane.setLength(length);
            lengthUnit = LengthUnit.DEFAULT;
        }
        case COMMENT -> currentLane.setComment(XmlUtil.textOf(localName, text));
        default -> {
            // no action
        }
        }
        state = LaneState.LANE;
    }

    @Override
    public String tagName() {
        return "lanes";
    }

    @Override
    public void begin(Attributes atts) throws SAXException {
        super.begin(atts);
        int count = XmlUtil.intAttribute(tagName(), atts, "count", 0);
        // The count attribute only reserves room in the cache and defaults to 0; it does not limit
        // how many lanes are read.
        lanes.reserveCapacity(count);
        state = LaneState.NONE;
    }

    /**
     * options returns to LANE whichever handler finished, while feedbacks, next and prev store a
     * result and return only when the finished handler is their own parser. The base class step
     * runs in every case.
     */
    @Override
    public void childFinished(XmlElementHandler<?> handler) throws SAXException {
        switch (state) {
        case OPTIONS:
            if (handler == optionsParser) {
                currentLane.setOptions(optionsParser.buildFlags());
            }
            state = LaneState.LANE;
            break;
        case FEEDBACKS:
            if (handler == feedbacksParser) {
                currentLane.setFeedbacks(feedbacksParser.buildFeedbacks());
                state = LaneState.LANE;
            }
            break;
        case NEXT:
            if (handler == neighborParser) {
                currentLane.setDirection(neighborParser.result());
                state = LaneState.LANE;
            }
            break;
        case PREVIOUS:
            if (handler == neighborParser) {
                currentLane.setPrevSideInfo(neighborParser.result());
                state = LaneState.LANE;
            }
            break;
        default:
            // nothing to do
            break;
        }
        super.childFinished(handler);
    }

    public ImmutableList<RailDevice> getLanes() {
        return lanes.toView();
    }

    @Override
    public ImmutableList<RailDevice> result() {
        return getLanes();
    }
}
