/*
 * Parses a "train" element into a RollingStock created through the layout's signal factory. begin
 * clears state and creates the train from its attributes, so it must run before any child, since
 * every handler writes into that object. Text children are applied when their end tag arrives. The
 * "options", "permissions", "functions", "composition" and "routes" children are delegated to
 * sub-parsers that are kept and reused, and their results are copied onto the train in
 * childFinished. A state enum tracks the open child, rejects deeper nesting and returns to NONE
 * after each child.
 */
package app.layout.xml;

import app.collect.immutable.LengthUnit;
import app.layout.model2.DetectionType;
import app.layout.model2.Locomotive;
import app.layout.model2.RollingStock;
import app.layout.model2.Schedule;
import app.layout.model2.TrainType;
import app.layout.model2.SignalFactory2;
import app.model.Category;
import app.xml.XmlElementHandler;
import app.xml.XmlUtil;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public final class TrainParser extends BaseElementParser<RollingStock> {

    /**
     * Reused sub-parsers; each one's result is read back in childFinished when it finishes.
     */
    private final OptionCollection<DetectionType> optionsParser;
    private final PermissionsParser permissionsParser;
    private final FunctionsParser2 functionsParser;
    private final CompositionParser compositionParser;
    private final TrainTypeLoader routesParser;
    /**
     * Layout object used in begin to create the train.
     */
    private final SignalFactory2 catalog;

    /**
     * Train being filled in. It is null after clear and until begin runs.
     */
    private RollingStock train;
    private LengthUnit lengthUnit;
    private TrainState state;

    public TrainParser(ParseContext context) {

        super(context);

        this.state = TrainState.NONE;
        // Option names are mapped onto DetectionType constants by EnumFlagsParser.
        this.optionsParser = new OptionCollection<>(context, DetectionType.class) {
            @Override
            protected DetectionType parseValue(String xmlName) {
                return EnumFlagsParser.parseEnum(getEnumClass(), xmlName);
            }
        };
        this.permissionsParser = new PermissionsParser(context);
        this.functionsParser = new FunctionsParser2(context);
        this.compositionParser = new CompositionParser(context);
        this.routesParser = new TrainTypeLoader(context);

        this.catalog = getContext().getLayout();
    }

    @Override
    public void startChildElement(String tag, Attributes atts) throws SAXException {

        // Set only for children handled through parseChild after the switch; the options child is
        // entered directly instead.
        BaseElementParser<?> child = null;

        switch (state) {
            case NONE:
                if ("description".equals(tag)) {
                    state = TrainState.DESCRIPTION;
                } else if ("id".equals(tag)) {
                    state = TrainState.ID;
                } else if ("options".equals(tag)) {

                    state = TrainState.OPTIONS;
                    enterChild(optionsParser, atts);

                } else if ("train-type".equals(tag)) {

                    state = TrainState.TYPE;
                    // The train type is looked up in the context history. An unresolved name
                    // leaves the driver unchanged.
                    TrainType type = lookupNamed(tag, atts, getContext().getHistory());
                    if (type != null) {

                        train.setDriver(type);
                    }
                } else if ("length".equals(tag)) {

                    state = TrainState.LENGTH;
                    // The unit is kept until the length text arrives in endElement.
                    lengthUnit = getDefaultUnit(tag, atts);
                } else if ("comment".equals(tag)) {
                    state = TrainState.COMMENT;
                } else if ("speed".equals(tag)) {

                    // old tag, its content is ignored
                    state = TrainState.OLD_SPEED;

                } else if ("permissions".equals(tag)) {

                    state = TrainState.PERMISSIONS;
                    child = permissionsParser;

                } else if ("functions".equals(tag)) {

                    state = TrainState.FUNCTIONS;
                    child = functionsParser;

                } else if ("composition".equals(tag)) {

                    state = TrainState.COMPOSITION;
                    child = compositionParser;

                } else if ("route".equals(tag)) {

                    state = TrainState.ROUTE;
                    // A single named route becomes a one-entry schedule. A later "routes" child
                    // also sets the schedule, so whichever comes last wins.
                    Locomotive loc = lookupNamed("name", atts, getContext().getTimetable());
                    if (loc != null) {

                        train.setSchedule(Schedule.of(loc));
                    }
                } else if ("routes".equals(tag)) {

                    state = TrainState.ROUTES;
                    child = routesParser;
                } else {
                    unexpectedChild(tag);
                }
                break;

            default:
                // While any child is open, nested elements are rejected and the method returns
                // without delegating.
                unexpectedChild(tag);
                return;
        }

        if (child != null)
            parseChild(child, tag, atts);
    }

    @Override
    public void clear() {

        train = null;
        lengthUnit = LengthUnit.DEFAULT;
    }

    @Override
    public void endElement(String tag, CharSequence content) throws SAXException {

        switch (state) {
            case NONE:
                closeIfMatches(tag);
                return;

            // Text-valued children are applied on their end tag, where the collected content is
            // available.
            case DESCRIPTION:
                train.setDescription(XmlUtil.toText(tag, content));
                break;

            case ID:
                train.setId(XmlUtil.parseIdentifier(tag, content));
                break;

            case LENGTH:
                // The content is parsed as a float in the unit read from the length element and
                // passed to setSpeed.
                train.setSpeed(parseFloatWithUnit(tag, content, lengthUnit));
                break;

            case COMMENT:
                train.setComment(XmlUtil.textOf(tag, content));
                break;

            default:
                break;
        }

        // Every non-NONE end tag, including those of ignored children such as speed and
        // train-type, resets the state here.
        state = TrainState.NONE;
    }

    @Override
    public String tagName() {
        return "train";
    }

    @Override
    public void begin(Attributes atts) throws SAXException {
        String tag = tagName();

        clear();

        // The name is required. The description defaults to empty, active defaults to true, and
        // the gauge falls back to Category.DEFAULT.
        String trainName = XmlUtil.requiredStringAttribute(tag, atts, "name");
        String description = XmlUtil.stringAttribute(tag, atts, "description", "");
        boolean active = XmlUtil.optionalBoolean(tag, atts, "active", true);
        Category gauge = XmlUtil.enumAttributeOrDefault(tag, atts, "gauge", Category.DEFAULT);

        // A new train object is created for every train element, replacing the one from a previous
        // begin.
        train = catalog.createSignal(trainName, description, active);
        train.setMotion(gauge);

        state = TrainState.NONE;
    }

    @Override
    public void childFinished(XmlElementHandler<?> child) throws SAXException {

        // Each delegated child's result is stored only if the finishing handler is the expected
        // sub-parser; the state returns to NONE regardless.
        switch (state) {
            case OPTIONS:
                if (child == optionsParser)
                    train.setOptions(optionsParser.buildFlags());

                state = TrainState.NONE;
                break;

            case PERMISSIONS:

                if (child == permissionsParser)
                    train.setBrake(permissionsParser.buildPermissions());

                state = TrainState.NONE;
                break;

            case FUNCTIONS:

                if (child == functionsParser)
                    train.setTimer(functionsParser.buildFunctions());

                state = TrainState.NONE;
                break;

            case COMPOSITION:

                if (child == compositionParser)
                    train.setRoute(compositionParser.buildComposition());

                state = TrainState.NONE;
                break;

            case ROUTES:

                if (child == routesParser)
                    train.setSchedule(routesParser.buildModel());

                state = TrainState.NONE;
                break;

            default:
                break;
        }

        // The superclass is notified after the result has been stored.
        super.childFinished(child);
    }

    @Override
    public RollingStock result() {

        // Returns the same object mutated during parsing, or null if begin has not run.
        return train;
    }

    private enum TrainState {
        NONE, DESCRIPTION, ID, OPTIONS, TYPE, LENGTH, OLD_SPEED, //
        PERMISSIONS, FUNCTIONS, COMPOSITION, ROUTES, ROUTE, COMMENT
    }
}
