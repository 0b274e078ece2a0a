/*
 * Reads a total element holding a distance child and a time child, and keeps the last value of
 * each. The unit for each child is taken from its attributes on the start tag and applied when its
 * text is parsed on the end tag, while a small state tracks which child is open. result packs both
 * values into a two-element Number array, distance first.
 */
package app.layout.xml;

import app.collect.immutable.DurationUnit;
import app.collect.immutable.LengthUnit;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class TotalParser extends BaseElementParser<Number[]> {
    private enum TotalState {
        NONE, DISTANCE, TIME
    }

    private LengthUnit unit;
    private double distance;
    private long time;
    private DurationUnit timeUnit;
    private TotalState state;

    public TotalParser(ParseContext context) {
        super(context);
        state = TotalState.NONE;
    }

    @Override
    public void startChildElement(String localName, Attributes attributes) throws SAXException {
        switch (state) {
            case NONE: {
                if ("distance".equals(localName)) {
                    state = TotalState.DISTANCE;
                    unit = BaseElementParser.getDefaultUnit(localName, attributes);
                    return;
                }
                if ("time".equals(localName)) {
                    state = TotalState.TIME;
                    timeUnit = BaseElementParser.parseTimeUnit(localName, attributes, DurationUnit.DEFAULT);
                    return;
                }
            }
            default:
                unexpectedChild(localName);
                return;
        }
    }

    @Override
    public void clear() {
        unit = LengthUnit.DEFAULT;
        timeUnit = DurationUnit.DEFAULT;
        distance = 0.0;
        time = 0;
    }

    @Override
    public void endElement(String localName, CharSequence content) throws SAXException {
        switch (state) {
            case NONE:
                closeIfMatches(localName);
                return;
            case DISTANCE: {
                // The parsed value is divided by 100, so a parse result of 250 is stored as 2.5.
                distance = BaseElementParser.parseFloatWithUnit(localName, content, unit) / 100.0;
                break;
            }
            case TIME: {
                // The parsed value is scaled by 1E9 and truncated to a long, so 1.5 becomes
                // 1500000000.
                time = (long) (BaseElementParser.parseTimeFloat(localName, content, timeUnit) * 1E9);
                break;
            }
            default:
                return;
        }
        state = TotalState.NONE;
    }

    @Override
    public String tagName() {
        return "total";
    }

    @Override
    public void begin(Attributes attributes) throws SAXException {
        super.begin(attributes);
        state = TotalState.NONE;
    }

    public double getDistance() {
        return distance;
    }

    @Override
    public Number[] result() {
        // Autoboxing stores the distance as a Double and the time as a Long.
        return new Number[] { distance, time };
    }

    public long getTime() {
        return time;
    }
}
