/*
 * Reads a "clock" element straight into the display's schedule rather than building a value. begin
 * applies the current week time and the paused flag as soon as the start tag is seen. An optional
 * "configuration" child supplies a speed factor and time range, which are written to the schedule
 * when that child closes. A small state machine accepts one level of children and rejects any
 * deeper nesting.
 */
package app.layout.xml;

import app.collect.immutable.TimeFormat;
import app.collect.immutable.Weekday;
import app.layout.model2.LayoutClock;
import app.layout.model2.RouteSettings;
import app.layout.model2.TimeConfig;
import app.layout.model2.TimeRange;
import app.xml.XmlUtil;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public final class ClockParser extends BaseElementParser<Object> {

    /**
     * Shared schedule object from the display; every setting parsed here is written into it
     * directly.
     */
    private final RouteSettings clock;
    private TimeRange timeRange;
    private int factor;
    private ClockState state;

    public ClockParser(ParseContext context) {

        super(context);

        this.factor = TimeConfig.DEFAULT_FACTOR;
        this.state = ClockState.NONE;

        this.clock = context.getDisplay().getSchedule();
    }

    @Override
    public Object result() {

        return null;
    }

    @Override
    public void startChildElement(String tag, Attributes atts) throws SAXException {

        // Only a "configuration" child is accepted, and only while no child is open; anything else
        // is reported through unexpectedChild.
        switch (state) {

            case NONE:
                if ("configuration".equals(tag)) {

                    state = ClockState.CONFIGURATION;

                    // The local factor shadows the field. The field is only updated after all
                    // three attributes have been read, so a missing start or end throws before any
                    // state changes.
                    int factor = XmlUtil.intAttribute(tag, atts, "factor", TimeConfig.DEFAULT_FACTOR);
                    String start = XmlUtil.requiredStringAttribute(tag, atts, "start");
                    String end = XmlUtil.requiredStringAttribute(tag, atts, "end");

                    this.factor = factor;
                    this.timeRange = TimeRange.parse(start, end);

                } else
                    unexpectedChild(tag);
                break;

            case CONFIGURATION:
                unexpectedChild(tag);
                break;

        }

    }

    @Override
    public void clear() {
        // Resets the factor and range to their defaults, so a clock without a configuration child
        // never sends a stale range to the schedule.
        factor = TimeConfig.DEFAULT_FACTOR;
        timeRange = TimeConfig.ZERO_RANGE;
    }

    @Override
    public void endElement(String tag, CharSequence content) throws SAXException {

        switch (state) {

            case NONE:
                closeIfMatches(tag);
                break;

            // Builds the time config only when the configuration child closes. The case then falls
            // through so the state still returns to NONE.
            case CONFIGURATION:
                clock.setTimeConfig(TimeConfig.createWithRange(factor, timeRange));
                // falls through

            default:
                state = ClockState.NONE;
                break;
        }

    }

    @Override
    public String tagName() {
        return "clock";
    }

    @Override
    public void begin(Attributes atts) throws SAXException {
        String tag = tagName();

        // The day defaults to MONDAY when absent. The time attribute is required and parsed by
        // TimeFormat.
        Weekday day = XmlUtil.enumAttributeOrDefault(tag, atts, "day", Weekday.MONDAY);
        int time = TimeFormat.parseTime(XmlUtil.requiredStringAttribute(tag, atts, "time"));
        boolean paused = XmlUtil.optionalBoolean(tag, atts, "paused", false);

        // clear runs before the schedule is updated so that factor and range from a previous clock
        // element do not carry over.
        clear();
        clock.setPaused(paused);
        // The day and time of day are combined into a single second-of-week value for the
        // schedule.
        clock.setTime(LayoutClock.toSecondOfWeek(day, time));

        this.state = ClockState.NONE;
    }

    private enum ClockState {
        NONE, CONFIGURATION
    }
}
