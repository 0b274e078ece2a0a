/*
 * Parses a lanes element that lists lanes with their intersection timing into IntersectionLanes.
 * Each lane child is looked up in the display's tracker, and its side, number and duration are
 * read at the start tag. The IntersectionEntry is appended at the end tag. Number and duration
 * default to values taken from the previous lane, so begin clears them for each element.
 */
package app.layout.xml;

import app.collect.immutable.ArrayBuilder;
import app.collect.immutable.DurationUnit;
import app.layout.model2.IntersectionEntry;
import app.layout.model2.IntersectionLanes;
import app.layout.model2.PointListener;
import app.layout.model2.RailDevice;
import app.layout.model2.TrackSide;
import app.xml.XmlErrors;
import app.xml.XmlUtil;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public final class LaneTimingParser extends
		BaseElementParser<IntersectionLanes> {

	private enum LaneTimingState {
		NONE, LANE;
	}

	private final ArrayBuilder<IntersectionEntry> items;

	/**
	 * Numbering works as follows: after clear it is 0, so lanes without nr get 1, 2, 3, and an
	 * explicit nr="5" makes the next default 6.
	 */
	private int number;
	private TrackSide side;
	private RailDevice lane;
	private float duration;

	private LaneTimingState state;

	private final PointListener laneTable;

	public LaneTimingParser(final ParseContext context) {
		super(context);
		items = ArrayBuilder.create();
		state = LaneTimingState.NONE;
		laneTable = context.getDisplay().getTracker();
	}

	@Override
	public void startChildElement(String tag, Attributes attributes)
			throws SAXException {
		switch (state) {
		case NONE:
			if ("lane".equals(tag)) {
				state = LaneTimingState.LANE;
				final String name = XmlUtil.requiredStringAttribute(tag, attributes,
						"name");
				final RailDevice lane = laneTable.findByName(name);
				if (lane == null) {
					throw XmlErrors.invalidAttributeValue(tag, "name", name);
				}

				final DurationUnit unit = BaseElementParser.parseTimeUnit(tag,
						attributes, DurationUnit.DEFAULT);

				this.lane = lane;
				// Side defaults to NEXT here, whereas clear sets it to NONE.
				this.side = XmlUtil.enumAttributeOrDefault(tag, attributes, "side",
						TrackSide.NEXT);
				number = XmlUtil.intAttribute(tag, attributes, "nr",
						number + 1);
				// A missing duration falls back to the previous lane's stored value, which is 8.0
				// for the first lane after clear. Whichever value is read is passed through the
				// unit's transform.
				duration = unit.transform(XmlUtil.floatAttribute(tag, attributes,
						"duration", duration));
				return;
			}
			break;

		default:
			break;
		}
		unexpectedChild(tag);
	}

	@Override
	public void clear() {
		lane = null;
		side = TrackSide.NONE;
		number = 0;
		duration = 8.0f;
		items.clear();
	}

	@Override
	public void endElement(String tag, CharSequence text)
			throws SAXException {
		switch (state) {
		case NONE:
			closeIfMatches(tag);
			break;

		case LANE:
			items.add(IntersectionEntry.of(lane, side, number, duration));
			state = LaneTimingState.NONE;
			break;
		}
	}

	@Override
	public String tagName() {
		return "lanes";
	}

	@Override
	public void begin(Attributes attributes) {
		// Clearing on begin restarts the number and duration defaults for each lanes element.
		clear();
		state = LaneTimingState.NONE;
	}

	public IntersectionLanes buildLanes() {
		return IntersectionLanes.of(items.build());
	}

	@Override
	public IntersectionLanes result() {
		return buildLanes();
	}
}
