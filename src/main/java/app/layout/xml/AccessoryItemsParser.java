/*
 * Parses an items element into a TrackRoute. Each accessory child (turnout, signal, relay,
 * crossing, turntable, transfer-table, shift-table) names a layout object and a target state, and
 * becomes one BlockPosition with a delay in milliseconds. startChildElement looks up the object,
 * checks its type, parses the state and appends the entry to a shared builder. endElement returns
 * the state machine to NONE so the next sibling can be read. begin passes the "count" attribute to
 * the builder, and result builds the collected positions into the route.
 */
package app.layout.xml;

import app.collect.immutable.ArrayBuilder;
import app.collect.immutable.DurationUnit;
import app.layout.model2.AccessoryState;
import app.layout.model2.Block;
import app.layout.model2.Controllable;
import app.layout.model2.Junction;
import app.layout.model2.Junction2;
import app.layout.model2.Layout;
import app.layout.model2.RouteElement;
import app.layout.model2.SectionSpec;
import app.layout.model2.ShiftTableControl;
import app.layout.model2.SignalSource;
import app.layout.model2.ShiftTableState;
import app.layout.model2.CrossingState;
import app.layout.model2.TransferTable;
import app.layout.model2.TurntablePosition;
import app.layout.model2.TrackRoute;
import app.layout.model2.BlockPosition;
import app.layout.model2.ObjectType;
import app.xml.XmlErrors;
import app.xml.XmlUtil;

import java.util.logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public final class AccessoryItemsParser extends BaseElementParser<TrackRoute> {

	/**
	 * Tracks which accessory child is open. Only NONE accepts a new child, so accessory elements
	 * cannot nest inside one another.
	 */
	private enum AccessoryItemsState {
		NONE,
		TURNOUT,
		SIGNAL,
		RELAY,
		CROSSING,
		TURNTABLE,
		TRANSFER_TABLE,
		SHIFT_TABLE
	}

	private AccessoryItemsState state;
	/**
	 * Collects positions in document order across all children. begin resets it, and result or
	 * buildItems turns it into the route.
	 */
	private final ArrayBuilder<BlockPosition> items;

	private static final Logger log = Logger
			.getLogger(AccessoryItemsParser.class.getName());

	public AccessoryItemsParser(final ParseContext context) {
		super(context);
		items = ArrayBuilder.create();
		state = AccessoryItemsState.NONE;
	}

	// Reads the "delay" attribute, converted to milliseconds.
	private final int readDelay(final String tag, final Attributes attributes)
			throws SAXException {
		// When no unit is given, milliseconds are assumed, and a missing delay reads as 0, giving
		// 0 ms. The float is converted to milliseconds and rounded to the nearest int, so 2.4 ms
		// becomes 2 and 2.5 ms becomes 3.
		final DurationUnit msUnit = DurationUnit.MS;
		final DurationUnit unit = BaseElementParser.parseTimeUnit(tag, attributes,
				msUnit);
		return Math.round(unit.convertTo(msUnit, XmlUtil.floatAttribute(tag, attributes, "delay", 0)));
	}

	@Override
	public void startChildElement(String tag, Attributes attributes)
			throws SAXException {
		// Each child switches state before anything is checked. A child whose state is rejected
		// and only logged is therefore still closed normally when endElement resets to NONE.
		switch (state) {
		case NONE:
			if ("turnout".equals(tag)) {
				state = AccessoryItemsState.TURNOUT;
				final String name = XmlUtil.requiredStringAttribute(tag, attributes,
						"name");
				// A name that resolves to nothing, or to an object of the wrong type, throws and
				// ends the parse. An unusable state further down is only logged, and the entry is
				// skipped.
				final Block obj = findAccessory(name);
				if (!(obj instanceof Controllable)) {
					log.severe("Accessory '" + name
							+ "' does not exist or is not a turnout.");
					throw XmlErrors.invalidAttributeValue(tag, "name", name);
				}
				// Only a state that reports isKnown produces an entry. Any other value is logged,
				// and the turnout is left out of the route.
				final SectionSpec isThrown = XmlUtil.enumAttributeOrDefault(tag, attributes,
						"state", SectionSpec.NONE);
				if (isThrown.isKnown()) {
					final int delay = readDelay(tag, attributes);
					items.add(new BlockPosition(obj, isThrown, delay));
					return;
				}
				log.severe("State '" + isThrown + "' does not exist.");
				return;
			}
			if ("signal".equals(tag)) {
				state = AccessoryItemsState.SIGNAL;
				final String name = XmlUtil.requiredStringAttribute(tag, attributes,
						"name");
				final Block obj = findAccessory(name);
				if (!(obj instanceof Junction)) {
					log.severe("Accessory '" + name
							+ "' does not exist or is not a signal.");
					throw XmlErrors.invalidAttributeValue(tag, "name", name);
				}
				// The state is parsed against the aspect class of this particular signal's
				// orientation, so which aspects are accepted depends on the signal.
				final ObjectType signalState = parseSignalState(
						((Junction) obj).getOrientation().getAspectClass(), tag,
						attributes);
				if (!signalState.isHidden()) {
					final int delay = readDelay(tag, attributes);
					items.add(new BlockPosition(obj, signalState, delay));
					return;
				}
				log.severe("State '" + signalState + "' does not exist.");
				return;
			}
			if ("relay".equals(tag)) {
				state = AccessoryItemsState.RELAY;
				final String name = XmlUtil.requiredStringAttribute(tag, attributes,
						"name");
				final Block obj = findAccessory(name);
				if (!(obj instanceof SignalSource)) {
					log.severe("Accessory '" + name
							+ "' does not exist or is not a relay.");
					throw XmlErrors.invalidAttributeValue(tag, "name", name);
				}
				// Hidden states and the all-state are rejected for relays. Here the delay is read
				// before that check, so it is parsed even for entries that are then skipped.
				final AccessoryState out = parseAccessoryStateValue(tag, attributes);
				final int delay = readDelay(tag, attributes);
				if (!out.isHidden() && !out.isAll()) {
					items.add(new BlockPosition(obj, out, delay));
					return;
				}
				log.severe("State '" + out + "' does not exist.");
				return;
			}
			if ("crossing".equals(tag)) {
				state = AccessoryItemsState.CROSSING;
				final String name = XmlUtil.requiredStringAttribute(tag, attributes,
						"name");
				final Block obj = findAccessory(name);
				if (!(obj instanceof Junction2)) {
					log.severe("Accessory '" + name
							+ "' does not exist or is not a crossing.");
					throw XmlErrors.invalidAttributeValue(tag, "name", name);
				}
				// A crossing entry is kept only when the parsed state reports itself valid.
				final CrossingState out = parseCrossingState(tag, attributes);
				final int delay = readDelay(tag, attributes);
				if (out.isValid()) {
					items.add(new BlockPosition(obj, out, delay));
					return;
				}
				log.severe("State '" + out + "' does not exist.");
				return;
			}
			if ("turntable".equals(tag)) {
				state = AccessoryItemsState.TURNTABLE;
				final String name = XmlUtil.requiredStringAttribute(tag, attributes,
						"name");
				final Block obj = findAccessory(name);
				if (!(obj instanceof RouteElement)) {
					log.severe("Accessory '" + name
							+ "' does not exist or is not a turntable.");
					throw XmlErrors.invalidAttributeValue(tag, "name", name);
				}
				final TurntablePosition out = parseTurntablePosition(tag, attributes);
				final int delay = readDelay(tag, attributes);
				if (!out.isHidden()) {
					items.add(new BlockPosition(obj, out, delay));
					return;
				}
				log.severe("State '" + out + "' does not exist.");
				return;
			}
			// Transfer tables must resolve to a Layout and shift tables to a ShiftTableControl.
			// Both keep only states that are not hidden.
			if ("transfer-table".equals(tag)) {
				state = AccessoryItemsState.TRANSFER_TABLE;
				final String name = XmlUtil.requiredStringAttribute(tag, attributes,
						"name");
				final Block obj = findAccessory(name);
				if (!(obj instanceof Layout)) {
					log.severe("Accessory '" + name
							+ "' does not exist or is not a transfer table.");
					throw XmlErrors.invalidAttributeValue(tag, "name", name);
				}
				final TransferTable out = parseTransferTableState(tag, attributes);
				final int delay = readDelay(tag, attributes);
				if (!out.isHidden()) {
					items.add(new BlockPosition(obj, out, delay));
					return;
				}
				log.severe("State '" + out + "' does not exist.");
				return;
			}
			if ("shift-table".equals(tag)) {
				state = AccessoryItemsState.SHIFT_TABLE;
				final String name = XmlUtil.requiredStringAttribute(tag, attributes,
						"name");
				final Block obj = findAccessory(name);
				if (!(obj instanceof ShiftTableControl)) {
					log.severe("Accessory '" + name
							+ "' does not exist or is not a transfer table.");
					throw XmlErrors.invalidAttributeValue(tag, "name", name);
				}
				final ShiftTableState out = parseShiftTableState(tag, attributes);
				final int delay = readDelay(tag, attributes);
				if (!out.isHidden()) {
					items.add(new BlockPosition(obj, out, delay));
					return;
				}
				log.severe("State '" + out + "' does not exist.");
				return;
			}
			// Any other tag seen in NONE falls through to unexpectedChild.
			break;

		default:
			// A child that starts while an accessory element is still open is reported as
			// unexpected.
			break;
		}
		unexpectedChild(tag);
	}

	@Override
	public void clear() {
		// Only the collected items are dropped here. The state field is reset by begin instead.
		items.clear();
	}

	@Override
	public void endElement(String tag, CharSequence text)
			throws SAXException {
		// An end tag seen in NONE is the items element's own close. In any other state an
		// accessory child has just ended, and its entry was already added at its start tag.
		switch (state) {
		case NONE:
			closeIfMatches(tag);
			break;

		case SIGNAL:
		case TURNOUT:
		case RELAY:
		case CROSSING:
		case TURNTABLE:
		case TRANSFER_TABLE:
		case SHIFT_TABLE:
			state = AccessoryItemsState.NONE;
			break;
		}
	}

	@Override
	public String tagName() {
		return "items";
	}

	@Override
	public void begin(Attributes attributes) throws SAXException {
		// The count attribute, 0 when absent, is handed to the builder's reset before any child is
		// read.
		final int count = XmlUtil.intAttribute(tagName(), attributes, "count", 0);
		items.reset(count);
		state = AccessoryItemsState.NONE;
	}

	@Override
	public TrackRoute result() {
		return buildItems();
	}

	public TrackRoute buildItems() {
		// Wraps the built array of positions, in document order, as a TrackRoute.
		final TrackRoute route = TrackRoute.of(items.build());
		return route;
	}
}
