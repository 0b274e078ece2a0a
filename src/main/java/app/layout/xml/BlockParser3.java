/*
 * Parses one route item element (a single block, a group of blocks or a station) into a RouteItem.
 * readAttributes resets every field through clear and then reads the opening tag's attributes.
 * Nested block, options, enter, wait and depart/leave children are handled one at a time, while
 * state moves from NONE to the matching value and back. Options go to optionsParser and condition
 * lists go to condITionsParser, and childFinished stores their results. buildBlock then combines
 * the source, marker, selection, flags, wait condition and the three condition lists, and each new
 * read starts with clear so one instance can serve successive items.
 */
package app.layout.xml;

import app.collect.immutable.ArrayBuilder;
import app.collect.immutable.BitEnumSet;
import app.layout.model2.ActionItemList;
import app.layout.model2.Accessory;
import app.layout.model2.Locomotive4;
import app.layout.model2.RouteItem;
import app.layout.model2.RouteLockType;
import app.layout.model2.TrackConnection;
import app.layout.model2.TrackSide;
import app.layout.model2.TrainTimes;
import app.layout.model2.WaitingChance;
import app.pathing.BlockSet;
import app.pathing.PathSet;
import app.pathing.RouteMarker;
import app.pathing.SelectionMode;
import app.pathing.SingleBlockSet;
import app.pathing.StationPath;
import app.xml.XmlElementHandler;
import app.xml.XmlErrors;
import app.xml.XmlUtil;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/// Parser for [RouteItem] values
public final class BlockParser3 extends BaseElementParser<RouteItem> {

	/// Enumeration of internal parsing states
	private enum BlockParseState {
		/**
		 * NONE is the only state that accepts new child elements; each other value names the
		 * single child that is currently open.
		 */
		NONE,
		BLOCK,
		WAIT,
		ENTER,
		DEPART,
		OPTIONS
	}

	/// Collected child results
	private final ArrayBuilder<TrackConnection> blocks;

	/// Options parser
	private final OptionCollection<RouteLockType> optionsParser;

	/// Current parsing state
	private BlockParseState state = BlockParseState.NONE;

	/**
	 * Tag of the element being parsed: clear sets it to registryKey, readAttributes sets it to the
	 * actual element, and tagName returns it.
	 */
	private String elementName;

	/**
	 * Set only for a station element; when non-null it takes precedence over the collected blocks
	 * in createSource.
	 */
	private Accessory station;

	/// Selection mode
	private SelectionMode selection;

	/// Block options
	private BitEnumSet<RouteLockType> flags;

	/// Marker State
	private RouteMarker marker;

	/// Condition for waiting
	private WaitingChance waitCondition;

	/// Entry conditions
	private ActionItemList enterCondition;

	/// Wait timings
	private ActionItemList waitTiming;

	/// Departure conditions
	private ActionItemList departCondition;

	/// Conditions parser
	private final ItemsHandler condITionsParser;


	/**
	 * condITionsParser is shared by the enter, wait and depart children, and state decides which
	 * field receives its result.
	 */
	public BlockParser3(ParseContext context) {
		super(context);
		condITionsParser = new ItemsHandler(context);
		optionsParser = new OptionCollection<RouteLockType>(context, RouteLockType.class) {

			@Override
			protected RouteLockType parseValue(String option) {
				return EnumFlagsParser.parseEnum(getEnumClass(), option);
			}
		};
		blocks = ArrayBuilder.create();
	}

	/**
	 * A missing or unset side is widened to BOTH, so a TrackConnection never carries an unset
	 * side; for example, an absent side attribute gives NONE, which becomes BOTH.
	 */
	private TrackSide parseSide(Locomotive4 block, String element, Attributes meta) {
		TrackSide side      = XmlUtil.enumAttributeOrDefault(element, meta, "side", TrackSide.NONE);
		if (!side.isSet())
			side = TrackSide.BOTH;
		return side;
	}

	@Override
	public String registryKey() {
		return "block";
	}

	@Override
	public void startChildElement(String element, Attributes meta) throws SAXException {
		switch (state) {
		case NONE: {
			if ("block".equals(element)) {
				state                 = BlockParseState.BLOCK;
				// Nested block children are resolved by name from the filter set and appended to
				// blocks, which is how a blocks element gathers its members.
				String name           = XmlUtil.requiredStringAttribute(element, meta, "name");
				Locomotive4 block = getContext().getFilterSet().findByName(name);
				if (block == null)
					throw XmlErrors.invalidAttributeValue(element, "name", name);
				TrackSide side        = parseSide(block, element, meta);
				blocks.add(TrackConnection.of(block, side));
				return;
			} else if ("options".equals(element)) {
				state = BlockParseState.OPTIONS;
				enterChild(optionsParser, meta);
				return;
			} else if ("enter".equals(element)) {
				state = BlockParseState.ENTER;
			} else if ("wait".equals(element)) {
				state = BlockParseState.WAIT;
				// Only wait reads timing attributes from its own tag, before its nested condition
				// items are collected.
				waitCondition = parseTiming(element, meta);
			} else if ("depart".equals(element) || "leave".equals(element)) {
				state = BlockParseState.DEPART;
			} else
				break;

			// enter, wait and depart/leave all fall through to here; the handler is pushed before
			// beginCollection so that it receives the nested elements that follow.
			context.pushHandler(condITionsParser);
			condITionsParser.beginCollection(element, meta);
			return;
		}
		default:
			break;
		}
		unexpectedChild(element);
	}

	@Override
	public void clear() {
		// Flags start from RouteItem.ITEM_TYPE and selection from ORDER, so these defaults remain
		// whenever the attributes do not override them.
		elementName    = registryKey();
		blocks.clear();
		station        = null;
		marker         = RouteMarker.NONE;
		selection      = SelectionMode.ORDER;
		flags          = RouteItem.ITEM_TYPE;
		waitCondition  = WaitingChance.NONE;
		ActionItemList empty = ActionItemList.EMPTY;
		enterCondition = empty;
		waitTiming     = empty;
		departCondition = empty;
	}

	@Override
	public void endElement(String element, CharSequence text) throws SAXException {
		// Outside NONE, any end tag just closes the open child and returns state to NONE; the
		// item's own element can be closed only in NONE.
		switch (state) {
		case NONE:
			closeIfMatches(element);
			return;

		default:
			state = BlockParseState.NONE;
		}
	}

	@Override
	public String tagName() {
		return elementName;
	}

	@Override
	public void begin(Attributes meta) throws SAXException {
		// Used on its own, the parser treats its element as a single block element.
		readAttributes(registryKey(), meta);
	}

	@Override
	public void childFinished(XmlElementHandler<?> child) throws SAXException {
		// A result is stored only when the finishing child is the expected handler, but state
		// returns to NONE either way so that the next sibling is accepted.
		switch (state) {
		case OPTIONS:
			if (child == optionsParser)
				flags = optionsParser.buildFlags();
			state = BlockParseState.NONE;
			break;

		case ENTER:
			if (child == condITionsParser)
				enterCondition = condITionsParser.createResult();
			state = BlockParseState.NONE;
			break;

		case WAIT:
			if (child == condITionsParser)
				waitTiming = condITionsParser.createResult();
			state = BlockParseState.NONE;
			break;

		case DEPART:
			if (child == condITionsParser)
				departCondition = condITionsParser.createResult();
			state = BlockParseState.NONE;
			break;

		default:
			break;
		}
		super.childFinished(child);
	}

	public RouteItem buildBlock() {
		TrainTimes mode = TrainTimes.of(enterCondition, waitTiming, departCondition);
		return RouteItem.createChecked(createSource(), marker, selection, flags, waitCondition, mode);
	}

	@Override
	public RouteItem result() {
		return buildBlock();
	}


	/**
	 * A station always wins; otherwise exactly one block yields a SingleBlockSet, and zero or
	 * several go to BlockSet, so a blocks element with three block children gives a three-member
	 * BlockSet.
	 */
	public PathSet createSource() {
		if (station != null)
			return new StationPath(station);
		else if (blocks.size() == 1)
			return new SingleBlockSet(blocks.first());
		else
			return BlockSet.of(blocks.build());
	}

	/**
	 * clear must run first because this parser is reused, and fields from the previous item would
	 * otherwise carry into the next. When critical is true, shunt is never read, so at most one of
	 * the two flags is added.
	 */
	public void readAttributes(String element, Attributes meta) throws SAXException {
		clear();

		// Read element name
		elementName = element;
		if ("block".equals(element)) {
			String name         = XmlUtil.requiredStringAttribute(element, meta, "name");
			Locomotive4 block = getContext().getFilterSet().findByName(name);
			if (block == null)
				throw XmlErrors.invalidValue(element, name);
			TrackSide side      = parseSide(block, element, meta);
			blocks.add(TrackConnection.of(block, side));

		} else if ("blocks".equals(element)) {
			// count only presizes the builder; the actual members come from nested block children.
			int count = XmlUtil.intAttribute(element, meta, "count", 0);
			blocks.reset(count);

		} else if ("station".equals(element)) {
			String name     = XmlUtil.requiredStringAttribute(element, meta, "name");
			station         = getContext().getRoster().findByName(name);
			if (station == null)
				throw XmlErrors.invalidValue(element, name);

		} else
			throw XmlErrors.missingSubHandler(element);

		// Read selection mode
		if ("station".equals(element) || "blocks".equals(element))
			selection = XmlUtil.enumAttributeOrDefault(element, meta, "selection", selection);

		// Read marker
		marker = XmlUtil.enumAttributeOrDefault(element, meta, "marker", marker);

		// Read flags
		if (XmlUtil.optionalBoolean(element, meta, "critical", false))
			flags = flags.with(RouteLockType.CRITICAL);
		else if (XmlUtil.optionalBoolean(element, meta, "shunt", false))
			flags = flags.with(RouteLockType.SHUNT);

		// Resetting to NONE here lets nested children be accepted immediately after the opening
		// tag.
		state = BlockParseState.NONE;
	}

}
