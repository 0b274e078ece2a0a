/*
 * Reads a route element into one route object. begin creates the route through the timetable's
 * factory from the element's attributes, and each child then updates it, either from its
 * attributes at the start tag or from its text at the end tag. A flat state field records the open
 * child and goes back to NONE when it ends. options and items are delegated to sub-parsers whose
 * output is stored in childFinished.
 */
package app.layout.xml;

import app.layout.model2.Creator;
import app.layout.model2.Locomotive;
import app.layout.model2.OptionType;
import app.layout.model2.RouteDirectionChange;
import app.layout.model2.RouteType;
import app.xml.XmlElementHandler;
import app.xml.XmlUtil;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public final class RouteParser2 extends BaseElementParser<Locomotive> {
    enum RouteState {
        NONE, DESCRIPTION, ID, OPTIONS, REPEAT, RESERVATION, DIRECTION_CHANGE, ACCESSORY, COMMENT,
        ITEMS
    }

    /**
     * The timetable taken from the context serves as the factory for every route read.
     */
    private final Creator routeFactory;
    private final OptionCollection<OptionType> optionsParser;
    private final ItemsParser itemsParser;
    private Locomotive route;
    /**
     * Set to NONE by begin; both event handlers switch on it, so begin must run before any child
     * event.
     */
    private RouteState state;

    public RouteParser2(ParseContext context) {
        super(context);
        optionsParser = new OptionCollection<>(context, OptionType.class) {
            @Override
            protected OptionType parseValue(String name) {
                return EnumFlagsParser.parseEnum(getEnumClass(), name);
            }
        };
        itemsParser = new ItemsParser(context);
        routeFactory = getContext().getTimetable();
    }

    /**
     * Only the listed names are accepted directly under the route; unknown names and children of
     * any open child reach unexpectedChild.
     */
    @Override
    public void startChildElement(String localName, Attributes atts) throws SAXException {
        switch (state) {
        case NONE -> {
            switch (localName) {
            case "description":
                state = RouteState.DESCRIPTION;
                return;
            case "id":
                state = RouteState.ID;
                return;
            case "repeat":
                // repeat requires count and stores it through setMinSpeed; reservation also
                // requires count and defaults start to 2.
                state = RouteState.REPEAT;
                int speed = XmlUtil.requiredIntAttribute(localName, atts, "count");
                route.setMinSpeed(speed);
                return;
            case "reservation":
                state = RouteState.RESERVATION;
                speed = XmlUtil.requiredIntAttribute(localName, atts, "count");
                int endSpeed = XmlUtil.intAttribute(localName, atts, "start", 2);
                route.setSpeed(speed);
                route.setMaxSpeed(endSpeed);
                return;
            case "direction-change":
                state = RouteState.DIRECTION_CHANGE;
                return;
            case "options":
                state = RouteState.OPTIONS;
                enterChild(optionsParser, atts);
                return;
            case "accessory":
                // setAlways replaces the options with stateType plus SET_ALWAYS; the options
                // element also calls setOptions, so document order decides which of the two calls
                // comes last.
                state = RouteState.ACCESSORY;
                if (XmlUtil.optionalBoolean(localName, atts, "setAlways", false)) {
                    route.setOptions(Locomotive.stateType.with(OptionType.SET_ALWAYS));
                }
                return;
            case "comment":
                state = RouteState.COMMENT;
                return;
            case "items":
                state = RouteState.ITEMS;
                // The items parser becomes the active handler before it reads the count; its built
                // items are stored in childFinished.
                context.pushHandler(itemsParser);
                itemsParser.readCount(localName, atts);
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
        route = null;
    }

    /**
     * Text children are stored at their end tag; direction-change text must name a
     * RouteDirectionChange constant.
     */
    @Override
    public void endElement(String localName, CharSequence text) throws SAXException {
        switch (state) {
        case NONE -> {
            closeIfMatches(localName);
            return;
        }
        case DESCRIPTION -> route.setDescription(XmlUtil.toText(localName, text));
        case ID -> route.setId(XmlUtil.parseIdentifier(localName, text));
        case DIRECTION_CHANGE -> route.setRoute(XmlUtil.parseEnum(RouteDirectionChange.class, localName, text));
        case COMMENT -> route.setComment(XmlUtil.textOf(localName, text));
        default -> {
            // no action
        }
        }
        state = RouteState.NONE;
    }

    @Override
    public String tagName() {
        return "route";
    }

    /**
     * The route is created here from a required name, description defaulting to empty, active
     * defaulting to true and type defaulting to DEFAULT, so every child handler can rely on a
     * non-null route.
     */
    @Override
    public void begin(Attributes atts) throws SAXException {
        String _tag = tagName();
        clear();
        String name = XmlUtil.requiredStringAttribute(_tag, atts, "name");
        String description = XmlUtil.stringAttribute(_tag, atts, "description", "");
        boolean active = XmlUtil.optionalBoolean(_tag, atts, "active", true);
        final RouteType type = XmlUtil.enumAttributeOrDefault(_tag, atts, "type", RouteType.DEFAULT);

        route = routeFactory.create(name, description, active);
        route.setStatus(type);
        state = RouteState.NONE;
    }

    /**
     * ITEMS builds and stores the items whichever handler finished, whereas OPTIONS first checks
     * that the finished handler is its own parser.
     */
    @Override
    public void childFinished(XmlElementHandler<?> handler) throws SAXException {
        switch (state) {
        case OPTIONS:
            if (handler == optionsParser) {
                route.setOptions(optionsParser.buildFlags());
            }
            state = RouteState.NONE;
            break;
        case ITEMS:
            var timing = itemsParser.buildItems();
            route.setTiming(timing);
            state = RouteState.NONE;
            break;
        default:
            // nothing to do
            break;
        }
        super.childFinished(handler);
    }

    @Override
    public Locomotive result() {
        return route;
    }
}
