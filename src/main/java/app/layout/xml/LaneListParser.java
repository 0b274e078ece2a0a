/*
 * Parses one lane set into a CarRoute2: a list of lane and side locations plus a marker, a
 * selection mode, option flags and wait timing. open must start each set. It resets all fields to
 * their defaults, then reads either a single "lane" element that names one lane itself or a
 * "lanes" element with count and selection attributes. Nested lane children add more locations. An
 * options child is handed to an option collection whose flags replace the defaults, and a wait
 * child sets the timing.
 */
package app.layout.xml;

import app.collect.immutable.ArrayBuilder;
import app.collect.immutable.BitEnumSet;
import app.layout.model2.CarRoute2;
import app.layout.model2.LaneOption;
import app.layout.model2.RailDevice;
import app.layout.model2.TrackLocation;
import app.layout.model2.TrackSide;
import app.layout.model2.WaitingChance;
import app.pathing.RouteMarker;
import app.pathing.SelectionMode;
import app.xml.XmlElementHandler;
import app.xml.XmlErrors;
import app.xml.XmlUtil;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public final class LaneListParser extends BaseElementParser<CarRoute2> {

	private enum LaneListState {
		NONE, LANE, WAIT, OPTIONS;
	}

	private final ArrayBuilder<TrackLocation> lanes;

	/**
	 * Anonymous subclass that parses each option tag name as a LaneOption enum constant.
	 */
	private final OptionCollection<LaneOption> optionsParser;

	private BitEnumSet<LaneOption> options;

	private LaneListState state;

	private RouteMarker marker;
	private SelectionMode selection;
	private WaitingChance waitSpec;

	/**
	 * Tag of the element being parsed, "lane" or "lanes" after open. tagName returns it.
	 */
	private String tag;

	public LaneListParser(final ParseContext context) {
		super(context);
		lanes = ArrayBuilder.create();
		state = LaneListState.NONE;
		optionsParser = new OptionCollection<LaneOption>(context, LaneOption.class) {
			@Override
			protected LaneOption parseValue(String tag) {
				return EnumFlagsParser.parseEnum(getEnumClass(), tag);
			}
		};
	}

	// Single-sided lanes always use NEXT; an unspecified side means both sides.
	private TrackSide resolveSide(RailDevice lane, String tag,
			Attributes attributes) {
		if (lane.getState().isSingleSided())
			return TrackSide.NEXT;
		TrackSide side = XmlUtil.enumAttributeOrDefault(tag, attributes,
				"side", TrackSide.NONE);
		if (!side.isSet())
			return TrackSide.BOTH;
		return side;
	}

	@Override
	public String registryKey() {
		return "lane";
	}

	@Override
	public void startChildElement(String tag, Attributes attributes)
			throws SAXException {
		switch (state) {
		case NONE:
			if ("lane".equals(tag)) {
				state = LaneListState.LANE;
				final String name = XmlUtil.requiredStringAttribute(tag, attributes,
						"name");
				// Child lanes are looked up in the context's tracker, and an unknown name ends the
				// parse.
				final RailDevice lane = getContext().getTracker().findByName(name);
				if (lane == null) {
					throw XmlErrors.invalidAttributeValue(tag, "name", name);
				}
				final TrackSide side = resolveSide(lane, tag, attributes);
				lanes.add(TrackLocation.of(lane, side));
				return;
			}
			if ("options".equals(tag)) {
				state = LaneListState.OPTIONS;
				enterChild(optionsParser, attributes);
				return;
			}
			if ("wait".equals(tag)) {
				state = LaneListState.WAIT;
				// A later wait child overwrites an earlier one.
				waitSpec = parseTiming(tag, attributes);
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
		// open restores these defaults before each set, so values from one set never carry over
		// into the next.
		tag = registryKey();
		lanes.clear();
		marker = RouteMarker.NONE;
		selection = SelectionMode.ORDER;
		options = CarRoute2.ADAPTER;
		waitSpec = WaitingChance.NONE;
	}

	@Override
	public void endElement(String tag, CharSequence text)
			throws SAXException {
		switch (state) {
		case NONE:
			closeIfMatches(tag);
			break;

		default:
			// Closing any child returns to NONE. For options, childFinished sets NONE as well.
			state = LaneListState.NONE;
			break;
		}
	}

	@Override
	public String tagName() {
		return tag;
	}

	@Override
	public void begin(Attributes attributes) throws SAXException {
		open(registryKey(), attributes);
	}

	@Override
	public void childFinished(XmlElementHandler<?> handler)
			throws SAXException {
		switch (state) {
		case OPTIONS:
			if (handler == optionsParser) {
				// Flags are taken only from the options parser. Any other finished handler leaves
				// the current options unchanged.
				options = optionsParser.buildFlags();
			}
			state = LaneListState.NONE;
			break;

		default:
			break;
		}
		super.childFinished(handler);
	}

	public CarRoute2 buildLaneSet() {
		CarRoute2 laneSet = CarRoute2.of(lanes.build(), marker,
				selection, options, waitSpec);
		return laneSet;
	}

	@Override
	public CarRoute2 result() {
		return buildLaneSet();
	}

	public void open(String tag, Attributes attributes)
			throws SAXException {
		// Clearing first makes the selection and marker fallbacks below the defaults, so a lanes
		// element without a selection attribute yields ORDER.
		clear();
		this.tag = tag;

		if ("lane".equals(tag)) {
			final String name = XmlUtil.requiredStringAttribute(tag, attributes,
					"name");
			final RailDevice lane = getContext().getTracker().findByName(name);
			if (lane == null) {
				throw XmlErrors.invalidAttributeValue(tag, "name", name);
			}
			final TrackSide side = resolveSide(lane, tag, attributes);
			lanes.add(TrackLocation.of(lane, side));
		} else if ("lanes".equals(tag)) {
			// tagName already returns the new tag here, because it was set just above.
			final int count = XmlUtil.intAttribute(tagName(), attributes, "count", 0);
			lanes.reset(count);
			selection = XmlUtil.enumAttributeOrDefault(tag, attributes,
					"selection", selection);
		} else {
			// Any other tag is rejected, so a set can be opened only from a lane or lanes element.
			throw XmlErrors.unexpectedSubtag(registryKey(), tag);
		}
		marker = XmlUtil.enumAttributeOrDefault(tag, attributes, "marker",
				marker);

		state = LaneListState.NONE;
	}
}
