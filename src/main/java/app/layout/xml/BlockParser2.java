/*
 * Parses a blocks element whose block children each name a block and say how a train holds it. As
 * soon as a block starts, this is recorded as a single active TrainAssignment in the context's
 * filter-set block manager. The assignment's train is the RollingStock given through setRoute, so
 * setRoute must run before parsing, and clear resets it to null. A nested items element is handed
 * to an AccessoryItemsParser, and the state machine tracks whether a block or its items are open.
 */
package app.layout.xml;

import app.layout.model2.BlockReservation;
import app.layout.model2.Locomotive4;
import app.layout.model2.LockState;
import app.layout.model2.RollingStock;
import app.layout.model2.TrackRoute;
import app.layout.model2.TrackSide;
import app.layout.model2.TrainAssignment;
import app.layout.model2.TrainBlockManager;
import app.layout.model2.TrainSequence;
import app.xml.XmlElementHandler;
import app.xml.XmlErrors;
import app.xml.XmlUtil;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public final class BlockParser2 extends
		BaseElementParser<BlockReservation> {

	private enum BlockState {
		NONE,
		BLOCK,
		TRACK_ROUTE_ITEMS
	}

	/**
	 * Block manager taken from the context at construction. Every parsed block writes its
	 * assignment here.
	 */
	private final TrainBlockManager blockTable;

	private BlockState state;

	private Locomotive4 currentBlock;

	private RollingStock route;

	private final AccessoryItemsParser routeParser;

	public BlockParser2(final ParseContext context) {
		super(context);
		routeParser = new AccessoryItemsParser(context);
		state = BlockState.NONE;
		blockTable = getContext().getFilterSet();
	}

	// A missing state or one starting with "used"/"control" means a controlled block.
	private LockState parseBlockState(final String tag,
			final Attributes attributes) {
		final String stateStr = attributes
				.getValue("state");
		if (stateStr == null || stateStr.startsWith("used")
				|| stateStr.startsWith("control"))
			return LockState.CONTROL;
		// Prefix matching accepts variants, so "releasing" and "released" both give RELEASING and
		// "reserved" gives ROUTE. Anything else gives UNKNOWN.
		if (stateStr.startsWith("releas"))
			return LockState.RELEASING;
		if (stateStr.startsWith("reserv"))
			return LockState.ROUTE;
		return LockState.UNKNOWN;
	}

	@Override
	public void startChildElement(String tag, Attributes attributes)
			throws SAXException {
		switch (state) {
		case NONE:
			if ("block".equals(tag)) {
				state = BlockState.BLOCK;
				final String name = XmlUtil.requiredStringAttribute(tag, attributes,
						"name");
				// An unknown block name ends the parse with an invalid-attribute error.
				currentBlock = findBlock(name);
				if (currentBlock == null) {
					throw XmlErrors.invalidAttributeValue(tag, "name", name);
				}
				final LockState lockState = parseBlockState(tag, attributes);
				final TrackSide side = XmlUtil.enumAttributeOrDefault(tag, attributes,
						"side", TrackSide.NONE);
				// A missing position is NaN, and toDistance turns it into an absolute distance for
				// the current route.
				final float position = XmlUtil.floatAttribute(tag, attributes,
						"position", Float.NaN);
				final double absPosition = TrainAssignment.toDistance(route, position);
				final TrainAssignment item = TrainAssignment.of(route,
						lockState, side, absPosition, null, TrackRoute.EMPTY);
				// Replaces the block's trains with a sequence holding only this assignment, built
				// with an empty TrackRoute.
				blockTable.setTrains(currentBlock,
						TrainSequence.ofActive(item));
				return;
			}
			break;

		case BLOCK:
			if ("items".equals(tag)) {
				state = BlockState.TRACK_ROUTE_ITEMS;
				// Accepted only directly inside an open block. The accessory parser takes over
				// until childFinished hands control back.
				enterChild(routeParser, attributes);
				return;
			}
			break;

		default:
		}
		unexpectedChild(tag);
	}

	@Override
	public void clear() {
		currentBlock = null;
		route = null;
	}

	@Override
	public void endElement(String tag, CharSequence text)
			throws SAXException {
		switch (state) {
		case NONE:
			closeIfMatches(tag);
			break;

		case BLOCK:
			// Closing a block drops the current block and returns to NONE, so the next block child
			// can start.
			currentBlock = null;
			state = BlockState.NONE;
			break;

		case TRACK_ROUTE_ITEMS:
			state = BlockState.BLOCK;
			break;
		}
	}

	@Override
	public String tagName() {
		return "blocks";
	}

	@Override
	public void begin(Attributes attributes) {
		currentBlock = null;
		state = BlockState.NONE;
	}

	@Override
	public void childFinished(XmlElementHandler<?> handler)
			throws SAXException {
		// Restores BLOCK only when the finished child is the route parser, matching endElement's
		// TRACK_ROUTE_ITEMS case.
		if (state == BlockState.TRACK_ROUTE_ITEMS) {
			if (handler == routeParser) {
				state = BlockState.BLOCK;
			}
		}
		super.childFinished(handler);
	}

	@Override
	public BlockReservation result() {
		return null;
	}

	/**
	 * @param route
	 *            the route to set
	 */
	public void setRoute(RollingStock route) {
		this.route = route;
	}
}
