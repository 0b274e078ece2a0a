/*
 * Parses a "composition" element into a Train2, an ordered list of vehicles with an optional main
 * locomotive. Each "locomotive", "wagon" or "item" child is appended to an ArrayBuilder in
 * document order as its start tag is read. begin sizes and resets the builder, and result builds
 * the immutable Train2 from whatever has been collected. A state enum records which child is open
 * so that nested children are rejected and the matching end tag returns to NONE.
 */
package app.layout.xml;

import app.collect.immutable.ArrayBuilder;
import app.collect.immutable.LengthUnit;
import app.layout.model2.Train;
import app.layout.model2.Train2;
import app.layout.model2.Direction;
import app.layout.model2.RouteLink;
import app.signal.LocomotiveRef;
import app.signal.TrainItemValue;
import app.signal.Vehicle;
import app.signal.Wagon;
import app.xml.XmlErrors;
import app.xml.XmlUtil;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public final class CompositionParser extends BaseElementParser<Train2> {
    /**
     * Vehicles in the order their tags appear; reset in begin and emptied in clear.
     */
    private final ArrayBuilder<Vehicle> items;
    /**
     * Reference to the locomotive marked main="true"; null when none is marked.
     */
    private LocomotiveRef mainLocomotive;
    private CompositionState state;

    public CompositionParser(ParseContext context) {

        super(context);

        this.items = ArrayBuilder.create();
        this.mainLocomotive = null;

        this.state = CompositionState.NONE;
    }

    @Override
    public void startChildElement(String tag, Attributes atts) throws SAXException {

        switch (state) {

            case NONE:
                if ("locomotive".equals(tag)) {

                    state = CompositionState.LOC;
                    String name = XmlUtil.requiredStringAttribute(tag, atts, "name");
                    // The name must resolve to a known locomotive, otherwise parsing fails with an
                    // invalid-attribute error naming the bad value.
                    Train loc = findLocomotive(name);
                    if (loc == null) {
                        throw XmlErrors.invalidAttributeValue(tag, "name", name);
                    }
                    // The direction defaults to FORWARD when omitted; the wagon branch below uses
                    // the same default.
                    Direction dir = XmlUtil.enumAttributeOrDefault(tag, atts, "direction", Direction.FORWARD);
                    LocomotiveRef ref = LocomotiveRef.of(loc, dir);
                    items.add(ref);
                    // If several locomotives are marked main, the last one read overwrites the
                    // earlier ones.
                    boolean isMain = XmlUtil.optionalBoolean(tag, atts, "main", false);
                    if (isMain)
                        this.mainLocomotive = ref;

                } else if ("wagon".equals(tag)) {

                    state = CompositionState.WAGON;
                    String name = XmlUtil.requiredStringAttribute(tag, atts, "name");
                    RouteLink gr = findWagon(name);
                    if (gr == null) {
                        throw XmlErrors.invalidAttributeValue(tag, "name", name);
                    }
                    Direction dir = XmlUtil.enumAttributeOrDefault(tag, atts, "direction", Direction.FORWARD);
                    items.add(Wagon.withDirection(gr, dir));

                } else if ("item".equals(tag)) {

                    state = CompositionState.ITEM;
                    // The length is converted through the element's unit, or LengthUnit.DEFAULT
                    // when none is given. A missing length yields 0 after conversion.
                    LengthUnit defUnit = getUnitOr(tag, atts, LengthUnit.DEFAULT);
                    float length = defUnit.transform(XmlUtil.floatAttribute(tag, atts, "length", 0.0F));
                    boolean controlCar = XmlUtil.optionalBoolean(tag, atts, "control", false);
                    // The "detected" attribute becomes the item's front flag.
                    boolean front = XmlUtil.optionalBoolean(tag, atts, "detected", false);
                    items.add(TrainItemValue.create(length, front, controlCar));

                } else
                    unexpectedChild(tag);
                break;

            case LOC:
            case WAGON:
            case ITEM:
                unexpectedChild(tag);
                break;
        }
    }

    @Override
    public void clear() {

        items.clear();
        mainLocomotive = null;
    }

    @Override
    public void endElement(String tag, CharSequence content) throws SAXException {

        switch (state) {
            case NONE:
                closeIfMatches(tag);
                break;

            // Child elements have no content of their own, so any end tag seen while a child is
            // open just returns the state to NONE.
            default:
                state = CompositionState.NONE;
                break;
        }
    }

    @Override
    public String tagName() {
        return "composition";
    }

    @Override
    public void begin(Attributes atts) throws SAXException {
        String tag = tagName();

        // The count attribute only sizes the builder; it does not limit how many children are
        // read. It defaults to 0.
        int capacity = XmlUtil.intAttribute(tag, atts, "count", 0);
        items.reset(capacity);
        this.mainLocomotive = null;
        state = CompositionState.NONE;
    }

    public Train2 buildComposition() {

        // The main locomotive may be null, in which case Train2.of receives null.
        return Train2.of(items.build(), this.mainLocomotive);
    }

    @Override
    public Train2 result() {

        return buildComposition();
    }

    private enum CompositionState {
        NONE, LOC, WAGON, ITEM
    }
}
