/*
 * Builds a Board from a switchboard XML element by reacting to SAX start and end events through a
 * small state machine. Each element whose tag ends in "item" becomes a BoardItem placed at a grid
 * cursor, which then moves on in a "follow" direction so that consecutive items form a line.
 * Wrapper elements (track, road, other) choose which item factory runs. Group elements (block,
 * lane, turnout) set a shared currentBlock that new items are attached to. Named child elements of
 * an item look up layout objects and attach them to currentItem, and endElement moves the state
 * back up one level; key mappings are handed to a separate sub-parser.
 */
package app.layout.xml;

import app.board.item.ActionItem;
import app.board.item.AspectItem;
import app.board.item.BlockElement;
import app.board.item.BlockGroup;
import app.board.item.BlockItem;
import app.board.item.Board;
import app.board.item.BoardItem;
import app.board.item.BoosterItem;
import app.board.item.BuildingItem;
import app.board.item.BufferItem;
import app.board.item.ClockItem;
import app.board.item.CombiSignalItem;
import app.board.item.TurnoutItemBase;
import app.board.item.CrossingItem;
import app.board.item.CurveItem;
import app.board.item.DecouplerItem;
import app.board.item.Direction;
import app.board.item.DirectionItem;
import app.board.item.DirectionItemBase;
import app.board.item.ImageItem;
import app.board.item.IntersectionItem;
import app.board.item.ItemHandle;
import app.board.item.ItemKind;
import app.board.item.ItemSource2;
import app.board.item.ItemStatusSetter;
import app.board.item.LaneGroup;
import app.board.item.LaneItem;
import app.board.item.LightItem;
import app.board.item.PlatformItem;
import app.board.item.RelayItem;
import app.board.item.RoadCurveItem;
import app.board.item.RoadFeedbackItem;
import app.board.item.LinkItem;
import app.board.item.RoadSignalItem;
import app.board.item.RoadStraightItem;
import app.board.item.RoadTurnoutItem;
import app.board.item.RouteItem;
import app.board.item.ShiftTableItem;
import app.board.item.SignalListener;
import app.board.item.SoundItem;
import app.board.item.SpeedItem;
import app.board.item.StationItem;
import app.board.item.TextItem;
import app.board.item.TrackFeedbackItem;
import app.board.item.TrackElement;
import app.board.item.TrackItem;
import app.board.item.TrackLinkItem;
import app.board.item.TrackSignalItem;
import app.board.item.DirectedTrackItem;
import app.board.item.TrackStraightItem;
import app.board.item.TrackTurnoutItem;
import app.board.item.TransferTableItem;
import app.board.item.TurnoutGroup;
import app.board.item.TurntableItem;
import app.layout.model2.Accessory;
import app.layout.model2.Block;
import app.layout.model2.Booster;
import app.layout.model2.Controllable;
import app.layout.model2.CrossingType;
import app.layout.model2.Decoder;
import app.layout.model2.Junction;
import app.layout.model2.Junction2;
import app.layout.model2.Layout;
import app.layout.model2.LightType;
import app.layout.model2.Locomotive4;
import app.layout.model2.RailDevice;
import app.layout.model2.RelayType;
import app.layout.model2.RouteElement;
import app.layout.model2.SectionOptions;
import app.layout.model2.SectionSpec;
import app.layout.model2.ShiftTableControl;
import app.layout.model2.Signal;
import app.layout.model2.Signal3;
import app.layout.model2.SignalSource;
import app.layout.model2.SignalSource2;
import app.layout.model2.SignalType;
import app.layout.model2.SoundType;
import app.layout.model2.TrackKey;
import app.layout.model2.TrainController;
import app.layout.model2.TrainSection;
import app.layout.model2.ItemMarker;
import app.layout.model2.Turnout;
import app.collect.immutable.ArrayBuilder;
import app.collect.immutable.ImmutableList;
import app.collect.immutable.ImmutableSet;
import app.io.FileType;
import app.text.TextAlignment;
import app.text.TextDirection;
import app.xml.XmlElementHandler;
import app.xml.XmlErrors;
import app.xml.XmlUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Top level parser that reads a Switchboard definition file.
 */
public final class SwitchboardParser extends BaseElementParser<Board> {

	/**
	 * Parser states in three tiers: NONE and KEY_MAPPINGS at the top level; the *_ITEM states
	 * while inside an item element, waiting for its binding children; and the child states while
	 * inside one such child. endElement maps each child state back to its item state and sends
	 * every other state to NONE.
	 */
	enum ParseState {
		NONE, KEY_MAPPINGS,

		GRID, ITEM, ASPECT_ITEM, TURNOUT_ITEM, SIGNAL_ITEM, DECOUPLER_ITEM,
		RELAY_ITEM, LIGHT_ITEM, SOUND_ITEM, CROSSING_ITEM,
		TURNTABLE_ITEM, TRANSFER_TABLE_ITEM, SHIFT_TABLE_ITEM,
		FEEDBACK_ITEM,
		TRACK_ROUTE_ITEM, BOOSTER_ITEM, ACTION_ITEM, CLOCK_ITEM, TEXT_ITEM,
		PLATFORM_ITEM, STATION_ITEM, INTERSECTION_ITEM, BUILDING_ITEM, IMAGE_ITEM,

		FEEDBACK, ASPECT, TURNOUT, SIGNAL, DECOUPLER, RELAY, LIGHT, SOUND, CROSSING,
		TURNTABLE, TURNTABLE_FEEDBACK, TRANSFER_TABLE, TRANSFER_TABLE_FEEDBACK,
		SHIFT_TABLE, TRACK_ROUTE, BOOSTER, ACTION, STATION, INTERSECTION,
		TEXT, FONT, ALIGN, COLOR, IMAGE
	}

	/**
	 * Used only by reportMissing to warn before a lookup failure is thrown.
	 */
	private static final Logger log = Logger
			.getLogger(SwitchboardParser.class.getName());

	/**
	 * Board title read in begin; clear resets it to an empty string so a missing attribute never
	 * leaves null.
	 */
	private String title;
	/**
	 * Board size in grid cells, taken either directly from gridWidth/gridHeight or derived in
	 * begin from the width/height attributes.
	 */
	private int gridWidth;
	private int gridHeight;

	/**
	 * Filled only when a key-mappings child finishes; otherwise it stays the empty list that clear
	 * sets.
	 */
	private ImmutableList<TrackKey> keyMappings;

	/**
	 * Collects every placed item, including the extra straight pieces that addItem creates for
	 * multi-cell items; begin resets it to the size hinted by "count".
	 */
	private final ArrayBuilder<BoardItem> items = ArrayBuilder.createWithCapacity(32);

	/**
	 * Grid cursor where the next item is placed; a grid element sets it, and addItem advances it
	 * after each item.
	 */
	private int gridX;
	private int gridY;
	/**
	 * Follow direction of the last placed item, also used as the default "start" of a curve item;
	 * NORTH after clear.
	 */
	private Direction direction;
	private BoardItem currentItem;       // currently active item
	private ItemKind blockKind;              // kind of content in block
	private BlockElement currentBlock;   // current active block group

	/**
	 * Starts at NONE and is reset to NONE by begin, so a reused parser does not carry state from a
	 * previous run.
	 */
	private ParseState state = ParseState.NONE;
	private final KeyMappingParser keyMappingsParser;

	// ------------------------------------------------------------------------------------------
	public SwitchboardParser(ParseContext context) {
		// The context is kept by the base class and also used to push the key-mapping sub-parser.
		super(context);
		// Built once and reused; begin on that parser is called each time a key-mappings element
		// appears.
		keyMappingsParser = new KeyMappingParser(context);
	}

	// ------------------------------------------------------------------------------------------
	private ItemHandle getRoadBlock() {
		// Road factories pass this to every road item; null when no group is open or the open
		// group is not an ItemHandle.
		return currentBlock instanceof ItemHandle ? (ItemHandle) currentBlock : null;
	}

	// ------------------------------------------------------------------------------------------
	private TrackElement getTrackBlock() {
		// Returns null outside a group, or when the active group is not a TrackElement.
		return currentBlock instanceof TrackElement ? (TrackElement) currentBlock : null;
	}

	// ------------------------------------------------------------------------------------------
	private void reportMissing(String tag, String name) throws SAXException {
		// Logs before throwing so the missing name is also recorded; the throw means callers never
		// continue past a failed lookup.
		if (log.isLoggable(Level.WARNING)) {
			log.warning(tag + " '" + name + "' does not exist.");
		}
		throw XmlErrors.invalidAttributeValue(tag, "name", name);
	}

	// ------------------------------------------------------------------------------------------
	private void parseItem(final String tag, final Attributes attributes)
			throws SAXException {

		// Baseline state for items whose factory sets no state of its own (straight, curve, buffer
		// and others); such items accept no children, and their end tag clears currentItem.
		state = ParseState.ITEM;

		// An absent direction attribute means NORTH; this value is both the item's orientation and
		// the default follow direction.
		final Direction dir = Direction.parse(attributes.getValue("direction"), Direction.NORTH);
		final int layer = XmlUtil.intAttribute(tag, attributes, "layer", 0);

		BoardItem item = null;

		// Without a track/road/other wrapper, track factories win and the rest are tried only
		// afterwards, so a "feedback-item" becomes a TrackFeedbackItem and a "text-item" reaches
		// createOtherItem. Road items are only built inside a road wrapper.
		if (blockKind == null) {
			item = createTrackItem(tag, attributes, layer, dir);
			if (item == null) {
				item = createOtherItem(tag, attributes, dir);
			}
		} else {
			switch (blockKind) {
				case OTHER:
					item = createOtherItem(tag, attributes, dir);
					break;
				case TRACK:
					item = createTrackItem(tag, attributes, layer, dir);
					break;
				case ROAD:
					item = createRoadItem(tag, attributes, layer, dir);
					break;
			}
		}

		// Each factory returns null for a tag it does not know; null means the tag fits none of
		// the allowed item kinds.
		if (item != null) {
			// "size" counts grid cells along the item's direction; the default 1 adds no extra
			// cells.
			final int gridSize = XmlUtil.intAttribute(tag, attributes, "size", 1);
			// "follow" chooses where the cursor moves next; without it the cursor continues in the
			// item's own direction.
			final Direction follow = Direction.parse(attributes.getValue("follow"), dir);
			addItem(item, gridSize, follow);
		} else {
			throw XmlErrors.unexpectedSubtag(tagName(), tag);
		}
	}

	// ------------------------------------------------------------------------------------------
	private BoardItem createOtherItem(String tag, Attributes attributes, final Direction dir)
			throws SAXException {

		final BoardItem item;
		// These locals shadow the board-size fields and mean the item's own width and height in
		// cells, each defaulting to 1.
		final int gridWidth = XmlUtil.intAttribute(tag, attributes, "gridWidth", 1);
		final int gridHeight = XmlUtil.intAttribute(tag, attributes, "gridHeight", 1);

		// Matching is by prefix and tried in this order, so the first prefix that fits decides;
		// parseItem only receives tags ending in "item", such as "relay-item" or "text-item".
		if (tag.startsWith("booster")) {
			state = ParseState.BOOSTER_ITEM;
			item = new BoosterItem(gridX, gridY, gridWidth, gridHeight);
		} else if (tag.startsWith("aspect")) {
			state = ParseState.ASPECT_ITEM;
			item = new AspectItem(gridX, gridY, gridWidth, gridHeight);
		} else if (tag.startsWith("relay")) {
			// The type attributes of relay, light, sound and crossing items fall back to their
			// NONE constant when absent.
			final RelayType type = XmlUtil.enumAttributeOrDefault(tag, attributes, "type", RelayType.NONE);
			state = ParseState.RELAY_ITEM;
			item = new RelayItem(gridX, gridY, gridWidth, gridHeight, type);
		} else if (tag.startsWith("light")) {
			final LightType type = XmlUtil.enumAttributeOrDefault(tag, attributes, "type", LightType.NONE);
			state = ParseState.LIGHT_ITEM;
			item = new LightItem(gridX, gridY, gridWidth, gridHeight, type);
		} else if (tag.startsWith("sound")) {
			final SoundType type = XmlUtil.enumAttributeOrDefault(tag, attributes, "type", SoundType.NONE);
			state = ParseState.SOUND_ITEM;
			item = new SoundItem(gridX, gridY, gridWidth, gridHeight, type);
		} else if (tag.startsWith("crossing-item")) {
			final CrossingType type = XmlUtil.enumAttributeOrDefault(tag, attributes, "type", CrossingType.NONE);
			state = ParseState.CROSSING_ITEM;
			item = new CrossingItem(gridX, gridY, gridWidth, gridHeight, dir, type);
		} else if (tag.startsWith("action-item")) {
			state = ParseState.ACTION_ITEM;
			item = new ActionItem(gridX, gridY, gridWidth, gridHeight);
		} else if (tag.startsWith("station-item")) {
			state = ParseState.STATION_ITEM;
			item = new StationItem(gridX, gridY, gridWidth, gridHeight);
		} else if (tag.startsWith("intersection-item")) {
			state = ParseState.INTERSECTION_ITEM;
			item = new IntersectionItem(gridX, gridY, gridWidth, gridHeight);
		} else if (tag.startsWith("clock-item")) {
			state = ParseState.CLOCK_ITEM;
			item = new ClockItem(gridX, gridY, gridWidth, gridHeight);
		} else if (tag.startsWith("text")) {
			state = ParseState.TEXT_ITEM;
			item = new TextItem(gridX, gridY, gridWidth, gridHeight);
		} else if (tag.startsWith("platform-item")) {
			state = ParseState.PLATFORM_ITEM;
			item = new PlatformItem(gridX, gridY, gridWidth, gridHeight);
		} else if (tag.startsWith("building-item")) {
			state = ParseState.BUILDING_ITEM;
			item = new BuildingItem(gridX, gridY, gridWidth, gridHeight);
		} else if (tag.startsWith("image-item")) {
			state = ParseState.IMAGE_ITEM;
			item = new ImageItem(gridX, gridY, gridWidth, gridHeight, dir);
		} else if (tag.startsWith("shift-table")) {
			state = ParseState.SHIFT_TABLE_ITEM;
			item = new ShiftTableItem(gridX, gridY, gridWidth, gridHeight, dir);
		} else {
			// Null tells parseItem that no factory knows the tag, which it reports as an
			// unexpected subtag.
			item = null;
		}
		return item;
	}

	// ------------------------------------------------------------------------------------------
	private BoardItem createRoadItem(final String tag, final Attributes attributes,
	                                 final int layer, final Direction dir)
			throws SAXException {

		// Every road item receives the current road group, or null when no ItemHandle group is
		// open.
		if (tag.startsWith("straight")) {
			return new RoadStraightItem(gridX, gridY, layer, dir, getRoadBlock());
		} else if (tag.startsWith("curve")) {
			// Curve start defaults to the previous item's follow direction, so a curve can
			// continue a line without restating where it begins.
			Direction start = Direction.parse(attributes.getValue("start"), direction);
			return new RoadCurveItem(gridX, gridY, layer, start, dir, getRoadBlock());
		} else if (tag.startsWith("link")) {
			return new LinkItem(gridX, gridY, layer, dir, getRoadBlock());
		} else if (tag.startsWith("direction")) {
			return new DirectionItem(gridX, gridY, layer, dir, getRoadBlock());
		} else if (tag.startsWith("speed")) {
			return new SpeedItem(gridX, gridY, layer, dir, getRoadBlock());
		} else if (tag.startsWith("feedback")) {
			// The state change lets a feedback child bind a sensor to this item.
			state = ParseState.FEEDBACK_ITEM;
			final TextDirection textDir = XmlUtil.enumAttributeOrDefault(
					tag, attributes, "text", TextDirection.HORIZONTAL);
			return new RoadFeedbackItem(gridX, gridY, layer, dir, getRoadBlock(), textDir);
		} else if (tag.startsWith("turnout")) {
			state = ParseState.TURNOUT_ITEM;
			// "type" selects the turnout's section options by name, and "step" defaults to 1.
			final SectionOptions type = SectionOptions.fromName(attributes.getValue("type"));
			final int choice = XmlUtil.intAttribute(tag, attributes, "step", 1);
			final RoadTurnoutItem item = new RoadTurnoutItem(gridX, gridY, layer, dir, getRoadBlock(), type, choice);
			// Pre-binds the enclosing turnout group's controller; a turnout child element can
			// still override it later.
			applyPendingBlock(item);
			return item;
		} else if (tag.startsWith("signal")) {
			state = ParseState.SIGNAL_ITEM;
			// The signal type comes from the item's attributes; the actual signal is attached
			// later by a signal child.
			SignalType signalType = parseSignalType(tag, attributes);
			return new RoadSignalItem(gridX, gridY, layer, dir, getRoadBlock(), signalType);
		} else if (tag.startsWith("lane")) {
			final TextDirection textDir = XmlUtil.enumAttributeOrDefault(
					tag, attributes, "text", TextDirection.HORIZONTAL);
			return new LaneItem(gridX, gridY, layer, dir, getRoadBlock(), textDir);
		}
		// Null lets parseItem fall through to its error.
		return null;
	}

	// ------------------------------------------------------------------------------------------
	private BoardItem createTrackItem(final String tag, final Attributes attributes,
	                                  final int layer, final Direction dir)
			throws SAXException {

		// Same prefix dispatch as the road factory, but building track items attached to the
		// current TrackElement group.
		if (tag.startsWith("straight")) {
			return new TrackStraightItem(gridX, gridY, layer, dir, getTrackBlock());
		} else if (tag.startsWith("curve")) {
			Direction start = Direction.parse(attributes.getValue("start"), direction);
			return new CurveItem(gridX, gridY, layer, start, dir, getTrackBlock());
		} else if (tag.startsWith("buffer")) {
			return new BufferItem(gridX, gridY, layer, dir, getTrackBlock());
		} else if (tag.startsWith("link")) {
			return new TrackLinkItem(gridX, gridY, layer, dir, getTrackBlock());
		} else if (tag.startsWith("direction")) {
			return new DirectionItemBase(gridX, gridY, layer, dir, getTrackBlock());
		} else if (tag.startsWith("route")) {
			return new RouteItem(gridX, gridY, layer, dir, getTrackBlock());
		} else if (tag.startsWith("feedback")) {
			state = ParseState.FEEDBACK_ITEM;
			final TextDirection textDir = XmlUtil
					.enumAttributeOrDefault(tag, attributes, "text", TextDirection.HORIZONTAL);
			return new TrackFeedbackItem(gridX, gridY, layer, dir, getTrackBlock(), textDir);
		} else if (tag.startsWith("turnout")) {
			state = ParseState.TURNOUT_ITEM;
			final SectionOptions type = SectionOptions.fromName(attributes.getValue("type"));
			final int choice = XmlUtil.intAttribute(tag, attributes, "step", 1);
			final TrackTurnoutItem item = new TrackTurnoutItem(
					gridX, gridY, layer, dir, getTrackBlock(), type, choice);
			applyPendingBlock(item);
			return item;
		} else if (tag.startsWith("signal")) {
			state = ParseState.SIGNAL_ITEM;
			SignalType signalType = parseSignalType(tag, attributes);
			return new TrackSignalItem(gridX, gridY, layer, dir, getTrackBlock(), signalType);
		} else if (tag.startsWith("combi") && (tag.indexOf("signal") > 0)) {
			state = ParseState.SIGNAL_ITEM;
			// Home and warning types have fixed defaults; the two signals themselves arrive as two
			// signal children in order.
			SignalType homeType = parseSignalTypeAttr(tag, attributes, "home-type", SignalType.DE_HP0_1_2);
			SignalType warningType = parseSignalTypeAttr(tag, attributes, "warning-type", SignalType.DE_VR0_1_2);
			return new CombiSignalItem(gridX, gridY, layer, dir, getTrackBlock(), homeType, warningType);
		} else if (tag.startsWith("decoupler")) {
			state = ParseState.DECOUPLER_ITEM;
			return new DecouplerItem(gridX, gridY, layer, dir, getTrackBlock());
		} else if (tag.startsWith("track")) {
			state = ParseState.TRACK_ROUTE_ITEM;
			return new TrackItem(gridX, gridY, layer, dir, getTrackBlock());
		} else if (tag.startsWith("block")) {
			final TextDirection textDir = XmlUtil.enumAttributeOrDefault(
					tag, attributes, "text", TextDirection.HORIZONTAL);
			return new BlockItem(gridX, gridY, layer, dir, getTrackBlock(), textDir);
		}

		// Only turntables and transfer tables occupy a rectangle of cells; their size comes from
		// gridWidth/gridHeight rather than "size".
		final BoardItem item;
		final int gridWidth = XmlUtil.intAttribute(tag, attributes, "gridWidth", 1);
		final int gridHeight = XmlUtil.intAttribute(tag, attributes, "gridHeight", 1);
		if (tag.startsWith("turntable")) {
			state = ParseState.TURNTABLE_ITEM;
			// Offset defaults to 0 when absent.
			int offset = XmlUtil.intAttribute(tag, attributes, "offset", 0);
			final TextDirection textDir = XmlUtil.enumAttributeOrDefault(
					tag, attributes, "text", TextDirection.HORIZONTAL);
			// Unlike the transfer table, the turntable is built without a direction.
			item = new TurntableItem(gridX, gridY, gridWidth, gridHeight, getTrackBlock(), textDir, offset);
		} else if (tag.startsWith("transfer-table")) {
			state = ParseState.TRANSFER_TABLE_ITEM;
			final TextDirection textDir = XmlUtil.enumAttributeOrDefault(
					tag, attributes, "text", TextDirection.HORIZONTAL);
			item = new TransferTableItem(gridX, gridY, gridWidth, gridHeight, getTrackBlock(), dir, textDir);
		} else {
			item = null;
		}
		return item;
	}

	// ------------------------------------------------------------------------------------------
	private ImmutableSet<SectionSpec> parseStates(String tag, Attributes attributes) {
		// Reads "state", then "state2", "state3", and so on, stopping at the first one that is
		// missing or not set. Example: state=A, state2=B and no state3 gives {A, B}; a missing
		// "state" gives the empty set even if "state2" exists.
		ImmutableSet<SectionSpec> states = ImmutableSet.empty();
		// This local shadows the parser's state field; the field is not touched here.
		SectionSpec state = XmlUtil.enumAttributeOrDefault(tag, attributes, "state", SectionSpec.NONE);
		// further states are read from "state2", "state3", ...
		for (int i = 2; state.isSet(); ++i) {
			states = states.plus(state);
			state = XmlUtil.enumAttributeOrDefault(tag, attributes, "state" + i, SectionSpec.NONE);
		}
		return states;
	}

	// ------------------------------------------------------------------------------------------
	private void addItem(BoardItem item, int gridSize, Direction direction) {
		// The real item is added first; any extra cells follow it in the list.
		items.add(item);
		// Example: an EAST track item at (3,5) with size 3 adds straight pieces at (4,5) and (5,5)
		// sharing its group, leaves the cursor at (5,5), and the final advance moves it to (6,5).
		if (gridSize > 1) {
			int layer = item.getLayer();
			// add 'invisible' grid elements to multiple grid positions
			if (item instanceof DirectedTrackItem) {
				DirectedTrackItem src = (DirectedTrackItem) item;
				Direction dir = src.getDirection();
				TrackElement handle = src.getSource();
				// The extra cells follow the item's own direction, not the follow direction passed
				// in.
				for (int i = 1; i < gridSize; ++i) {
					advance(dir);
					TrackStraightItem ghost = new TrackStraightItem(gridX, gridY, layer, dir, handle);
					items.add(ghost);
				}
			} else if (item instanceof ItemSource2) {
				ItemSource2 src = (ItemSource2) item;
				Direction dir = src.getDirection();
				ItemHandle handle = src.getSource();
				for (int i = 1; i < gridSize; ++i) {
					advance(dir);
					RoadStraightItem ghost = new RoadStraightItem(gridX, gridY, layer, dir, handle);
					items.add(ghost);
				}
			}
		}
		// Becomes the target of any binding children until this item's end tag.
		currentItem = item;
		this.direction = direction;
		// Moves the cursor one cell in the follow direction so the next item sits next to this
		// one.
		advance(direction);
	}


	// ------------------------------------------------------------------------------------------
	private void advance(Direction dir) {
		// Y grows downward: NORTH decrements gridY and SOUTH increments it. Example: from (4,4)
		// NORTH_EAST gives (5,3).
		switch (dir) {
			case NORTH:
				gridY -= 1;
				break;
			case NORTH_WEST:
				gridX -= 1;
				gridY -= 1;
				break;
			case WEST:
				gridX -= 1;
				break;
			case SOUTH_WEST:
				gridX -= 1;
				gridY += 1;
				break;
			case SOUTH:
				gridY += 1;
				break;
			case SOUTH_EAST:
				gridX += 1;
				gridY += 1;
				break;
			case EAST:
				gridX += 1;
				break;
			case NORTH_EAST:
				gridX += 1;
				gridY -= 1;
				break;
		}
	}

	// ------------------------------------------------------------------------------------------
	private void applyPendingBlock(TurnoutItemBase<?> item) {
		// Only a named turnout group has a controllable. A turnout child element of the item later
		// replaces it through setController.
		if (currentBlock instanceof TurnoutGroup) {
			Controllable c = ((TurnoutGroup) currentBlock).currentController();
			// A group opened without a name has no controller, and then the item is left
			// unchanged.
			if (c != null) {
				item.setController(c);
			}
		}
	}

	// ------------------------------------------------------------------------------------------
	@Override
	public Board result() {
		// Builds a fresh Board from what has been collected so far.
		return toSwitchboard();
	}

	// ------------------------------------------------------------------------------------------
	@Override
	public void startChildElement(String tag, Attributes attributes) throws SAXException {

		// Valid children depend on the state: top-level structure in NONE, binding children in
		// item states; every break reaches unexpectedChild at the end.
		switch (state) {
			// ------------------------------------------------------------
			case NONE:
				// Any tag ending in "item" is treated as an item; the factories decide whether the
				// kind is known.
				if (tag.endsWith("item")) {
					parseItem(tag, attributes);
					return;
				} else if ("grid".equals(tag)) {
					state = ParseState.GRID;
					// Each coordinate defaults to the current cursor, so a grid element may move
					// only x or only y.
					gridX = XmlUtil.intAttribute(tag, attributes, "gridX", gridX);
					gridY = XmlUtil.intAttribute(tag, attributes, "gridY", gridY);
					return;
				} else if ("block".equals(tag)) {
					String name = XmlUtil.stringAttribute(tag, attributes, "name", "");
					Locomotive4 octl = null;
					// An unnamed group is allowed and carries a null controller; a named one must
					// resolve, or reportMissing throws.
					if (!name.isEmpty()) {
						octl = findBlock(name);
						if (octl == null) {
							reportMissing(tag, name);
						}
					}
					// Replaces any open group; endElement clears it on the matching close tag.
					currentBlock = new BlockGroup(octl);
					return;
				} else if ("lane".equals(tag)) {
					String name = XmlUtil.stringAttribute(tag, attributes, "name", "");
					RailDevice ctl = null;
					if (!name.isEmpty()) {
						ctl = findLane(name);
						if (ctl == null) {
							reportMissing(tag, name);
						}
					}
					currentBlock = new LaneGroup(ctl);
					return;
				} else if ("turnout".equals(tag)) {
					String name = XmlUtil.stringAttribute(tag, attributes, "name", "");
					// States are parsed even for an unnamed turnout group.
					ImmutableSet<SectionSpec> states = parseStates(tag, attributes);
					Controllable tctl = null;
					if (!name.isEmpty()) {
						Block obj = findAccessory(name);
						// The instanceof check rejects both an unknown name (null) and an
						// accessory that is not Controllable, and both are reported as missing.
						if (obj instanceof Controllable) {
							tctl = (Controllable) obj;
						} else {
							reportMissing(tag, name);
						}
					}
					currentBlock = new TurnoutGroup(tctl, states);
					return;
				} else if ("track".equals(tag)) {
					// The wrapper only chooses the factory used in parseItem; the close tag resets
					// it to null.
					blockKind = ItemKind.TRACK;
					return;
				} else if ("road".equals(tag)) {
					blockKind = ItemKind.ROAD;
					return;
				} else if ("other".equals(tag)) {
					blockKind = ItemKind.OTHER;
					return;
				} else if ("key-mappings".equals(tag)) {
					state = ParseState.KEY_MAPPINGS;
					// The sub-parser receives the following events until it finishes;
					// childFinished then collects its mappings.
					context.pushHandler(keyMappingsParser);
					keyMappingsParser.begin(attributes);
					return;
				}
				break;
			// ------------------------------------------------------------
			case FEEDBACK_ITEM:
				if ("feedback".equals(tag)) {
					state = ParseState.FEEDBACK;
					String name = XmlUtil.requiredStringAttribute(tag, attributes, "name");
					Signal3 fb = findFeedback(name);
					// The cast assumes the current item is one of the feedback items built while
					// FEEDBACK_ITEM is set.
					if (fb != null) {
						((ItemStatusSetter) currentItem).setStatus(fb);
					} else {
						reportMissing(tag, name);
					}
					return;
				}
				break;
			// ------------------------------------------------------------
			case ASPECT_ITEM:
				if ("aspect".equals(tag)) {
					state = ParseState.ASPECT;
					String name = XmlUtil.requiredStringAttribute(tag, attributes, "name");
					Block obj = findAccessory(name);
					// Only accessories that are ItemMarker instances can serve as an aspect.
					if (obj instanceof ItemMarker) {
						((AspectItem) currentItem).setAspect((ItemMarker) obj);
					} else {
						reportMissing(tag, name);
					}
					return;
				}
				// other child elements are ignored
				return;
			// ------------------------------------------------------------
			case TURNOUT_ITEM:
				if ("turnout".equals(tag)) {
					state = ParseState.TURNOUT;
					String name = XmlUtil.requiredStringAttribute(tag, attributes, "name");
					Block obj = findAccessory(name);
					if (obj instanceof Controllable) {
						((TurnoutItemBase<?>) currentItem).setController((Controllable) obj);
					} else {
						reportMissing(tag, name);
					}
					return;
				}
				// other child elements are ignored
				return;
			// ------------------------------------------------------------
			case SIGNAL_ITEM:
				if ("signal".equals(tag)) {
					state = ParseState.SIGNAL;
					String name = XmlUtil.requiredStringAttribute(tag, attributes, "name");
					Block obj = findAccessory(name);
					if (obj instanceof Junction) {
						Junction signal = (Junction) obj;
						// An item that listens for signals gets the signal directly; for a combi
						// item the first signal child fills home and any later one replaces
						// warning. A Junction found for other items is ignored.
						if (currentItem instanceof SignalListener) {
							((SignalListener) currentItem).setSignal(signal);
						} else if (currentItem instanceof CombiSignalItem) {
							CombiSignalItem combi = (CombiSignalItem) currentItem;
							if (combi.getHome() == null) {
								combi.setHome(signal);
							} else {
								combi.setWarning(signal);
							}
						}
					} else {
						reportMissing(tag, name);
					}
					return;
				}
				// other child elements are ignored
				return;
			// ------------------------------------------------------------
			case DECOUPLER_ITEM:
				if ("decoupler".equals(tag)) {
					state = ParseState.DECOUPLER;
					String name = XmlUtil.requiredStringAttribute(tag, attributes, "name");
					Block obj = findAccessory(name);
					// Decouplers, relays, lights, sounds and crossings each check a different
					// model type and report a wrong type like a missing name.
					if (obj instanceof SignalSource2) {
						((DecouplerItem) currentItem).setDecoupler((SignalSource2) obj);
					} else {
						reportMissing(tag, name);
					}
					return;
				}
				// other child elements are ignored
				return;
			// ------------------------------------------------------------
			case RELAY_ITEM:
				if ("relay".equals(tag)) {
					state = ParseState.RELAY;
					String name = XmlUtil.requiredStringAttribute(tag, attributes, "name");
					Block obj = findAccessory(name);
					if (obj instanceof SignalSource) {
						((RelayItem) currentItem).setRelay((SignalSource) obj);
					} else {
						reportMissing(tag, name);
					}
					return;
				}
				// other child elements are ignored
				return;
			// ------------------------------------------------------------
			case LIGHT_ITEM:
				if ("light".equals(tag)) {
					state = ParseState.LIGHT;
					String name = XmlUtil.requiredStringAttribute(tag, attributes, "name");
					Block obj = findAccessory(name);
					if (obj instanceof Signal) {
						((LightItem) currentItem).setSignal((Signal) obj);
					} else {
						reportMissing(tag, name);
					}
					return;
				}
				// other child elements are ignored
				return;
			// ------------------------------------------------------------
			case SOUND_ITEM:
				if ("sound".equals(tag)) {
					state = ParseState.SOUND;
					String name = XmlUtil.requiredStringAttribute(tag, attributes, "name");
					Block obj = findAccessory(name);
					if (obj instanceof Decoder) {
						((SoundItem) currentItem).setSound((Decoder) obj);
					} else {
						reportMissing(tag, name);
					}
					return;
				}
				// other child elements are ignored
				return;
			// ------------------------------------------------------------
			case CROSSING_ITEM:
				if ("crossing".equals(tag)) {
					state = ParseState.CROSSING;
					String name = XmlUtil.requiredStringAttribute(tag, attributes, "name");
					Block obj = findAccessory(name);
					if (obj instanceof Junction2) {
						((CrossingItem) currentItem).setCrossing((Junction2) obj);
					} else {
						reportMissing(tag, name);
					}
					return;
				}
				// other child elements are ignored
				return;
			// ------------------------------------------------------------
			case TURNTABLE_ITEM:
				if ("turntable".equals(tag)) {
					state = ParseState.TURNTABLE;
					String name = XmlUtil.requiredStringAttribute(tag, attributes, "name");
					Block obj = findAccessory(name);
					// A turntable accepts both the turntable binding and a feedback binding, each
					// with its own child state.
					if (obj instanceof RouteElement) {
						((TurntableItem) currentItem).setTurntable((RouteElement) obj);
					} else {
						reportMissing(tag, name);
					}
					return;
				} else if ("feedback".equals(tag)) {
					state = ParseState.TURNTABLE_FEEDBACK;
					String name = XmlUtil.requiredStringAttribute(tag, attributes, "name");
					Signal3 fb = findFeedback(name);
					if (fb != null) {
						((TurntableItem) currentItem).setStatus(fb);
					} else {
						reportMissing(tag, name);
					}
					return;
				}
				break;
			// ------------------------------------------------------------
			case TRANSFER_TABLE_ITEM:
				if ("transfer-table".equals(tag)) {
					state = ParseState.TRANSFER_TABLE;
					String name = XmlUtil.requiredStringAttribute(tag, attributes, "name");
					Block obj = findAccessory(name);
					// Transfer tables bind to a Layout accessory.
					if (obj instanceof Layout) {
						((TransferTableItem) currentItem).setLayout((Layout) obj);
					} else {
						reportMissing(tag, name);
					}
					return;
				} else if ("feedback".equals(tag)) {
					state = ParseState.TRANSFER_TABLE_FEEDBACK;
					String name = XmlUtil.requiredStringAttribute(tag, attributes, "name");
					Signal3 fb = findFeedback(name);
					if (fb != null) {
						((TransferTableItem) currentItem).setStatus(fb);
					} else {
						reportMissing(tag, name);
					}
					return;
				}
				break;
			// ------------------------------------------------------------
			case SHIFT_TABLE_ITEM:
				if ("shift-table".equals(tag)) {
					state = ParseState.SHIFT_TABLE;
					String name = XmlUtil.requiredStringAttribute(tag, attributes, "name");
					Block obj = findAccessory(name);
					if (obj instanceof ShiftTableControl) {
						((ShiftTableItem) currentItem).setShiftTable((ShiftTableControl) obj);
					} else {
						reportMissing(tag, name);
					}
					return;
				}
				break;
			// ------------------------------------------------------------
			case TRACK_ROUTE_ITEM:
				if ("track".equals(tag)) {
					state = ParseState.TRACK_ROUTE;
					String name = XmlUtil.requiredStringAttribute(tag, attributes, "name");
					// Track, booster, action, station and intersection children use their own
					// lookups instead of findAccessory.
					TrainController ctl = findTrack(name);
					if (ctl != null) {
						((TrackItem) currentItem).setTrack(ctl);
					} else {
						reportMissing(tag, name);
					}
					return;
				}
				break;
			// ------------------------------------------------------------
			case BOOSTER_ITEM:
				if ("booster".equals(tag)) {
					state = ParseState.BOOSTER;
					String name = XmlUtil.requiredStringAttribute(tag, attributes, "name");
					Booster booster = findBooster(name);
					if (booster != null) {
						((BoosterItem) currentItem).setBooster(booster);
					} else {
						reportMissing(tag, name);
					}
					return;
				}
				// other child elements are ignored
				return;
			// ------------------------------------------------------------
			case ACTION_ITEM:
				if ("action".equals(tag)) {
					state = ParseState.ACTION;
					String name = XmlUtil.requiredStringAttribute(tag, attributes, "name");
					TrainSection action = findAction(name);
					if (action != null) {
						((ActionItem) currentItem).setAction(action);
					} else {
						reportMissing(tag, name);
					}
					return;
				}
				// other child elements are ignored
				return;
			// ------------------------------------------------------------
			case STATION_ITEM:
				if ("station".equals(tag)) {
					state = ParseState.STATION;
					String name = XmlUtil.requiredStringAttribute(tag, attributes, "name");
					Accessory station = findStation(name);
					if (station != null) {
						((StationItem) currentItem).setStation(station);
					} else {
						reportMissing(tag, name);
					}
					return;
				}
				break;
			// ------------------------------------------------------------
			case INTERSECTION_ITEM:
				if ("intersection".equals(tag)) {
					state = ParseState.INTERSECTION;
					String name = XmlUtil.requiredStringAttribute(tag, attributes, "name");
					Turnout intersection = findIntersection(name);
					if (intersection != null) {
						((IntersectionItem) currentItem).setIntersection(intersection);
					} else {
						reportMissing(tag, name);
					}
					return;
				}
				break;
			// ------------------------------------------------------------
			case TEXT_ITEM:
				if ("text".equals(tag)) {
					state = ParseState.TEXT;
					// The text, color, font and align children apply only when the current item is
					// a TextItem, and are otherwise accepted without effect.
					if (currentItem instanceof TextItem) {
						((TextItem) currentItem).setOrientation(XmlUtil.
								enumAttributeOrDefault(tag, attributes, "direction", TextDirection.HORIZONTAL));
					}
					return;
				} else if ("color".equals(tag)) {
					state = ParseState.COLOR;
					if (currentItem instanceof TextItem) {
						((TextItem) currentItem).setColor(StyleXml.readColor(tag, attributes));
					}
					return;
				} else if ("font".equals(tag)) {
					state = ParseState.FONT;
					if (currentItem instanceof TextItem) {
						((TextItem) currentItem).setFont(StyleXml.readFont(tag, attributes));
					}
					return;
				} else if ("align".equals(tag)) {
					state = ParseState.ALIGN;
					if (currentItem instanceof TextItem) {
						((TextItem) currentItem).setAlignments(
								XmlUtil.enumAttributeOrDefault(
										tag, attributes, "horizontal", TextAlignment.CENTER),
								XmlUtil.enumAttributeOrDefault(
										tag, attributes, "vertical", TextAlignment.CENTER));
					}
					return;
				}
				break;
			// ------------------------------------------------------------
			case IMAGE_ITEM:
				if ("image".equals(tag)) {
					state = ParseState.IMAGE;
					if (currentItem instanceof ImageItem) {
						ImageItem item = (ImageItem) currentItem;
						String fname = XmlUtil.stringAttribute(tag, attributes, "file", "");
						// Keeping the aspect ratio is the default when the attribute is missing.
						boolean aspect = XmlUtil.optionalBoolean(tag, attributes, "keep-aspect-ratio", true);
						// The file name is resolved as an image path before it is stored on the
						// item.
						item.setImage(resolvePath(FileType.IMAGE, fname));
						item.setKeepAspectRatio(aspect);
					}
					return;
				}
				break;
			// ------------------------------------------------------------
			default:
				break;
		}
		// Error handling
		unexpectedChild(tag);
	}

	// ------------------------------------------------------------------------------------------
	@Override
	public void clear() {
		// Restores every field to its empty default; begin calls this before reading new
		// attributes.
		title = "";
		gridWidth = 0;
		gridHeight = 0;
		// Gives keyMappings a non-null value for boards without a key-mappings element.
		keyMappings = ImmutableList.empty();
		items.clear();
		gridX = 0;
		gridY = 0;
		direction = Direction.NORTH;
		currentItem = null;
		blockKind = null;
		currentBlock = null;
	}

	// ------------------------------------------------------------------------------------------
	@Override
	public void endElement(String tag, CharSequence text) throws SAXException {
		// Any state without its own case ends back at NONE.
		ParseState newState = ParseState.NONE;
		switch (state) {
			// -------------------------------------------------
			case NONE:
				// Closing a group or wrapper only undoes what its start tag set; the other tag
				// names are passed to the base class.
				if ("block".equals(tag) || "lane".equals(tag) || "turnout".equals(tag)) {
					currentBlock = null;
				} else if ("track".equals(tag) || "road".equals(tag) || "other".equals(tag)) {
					blockKind = null;
				} else {
					closeIfMatches(tag);
				}
				break;
			// -------------------------------------------------
			case GRID:
				// A grid element has no children, so its close tag just returns to NONE; the
				// cursor it set remains.
				break;
			case FEEDBACK:
				newState = ParseState.FEEDBACK_ITEM;
				break;
			case TURNOUT:
				newState = ParseState.TURNOUT_ITEM;
				break;
			case SIGNAL:
				newState = ParseState.SIGNAL_ITEM;
				break;
			case DECOUPLER:
				newState = ParseState.DECOUPLER_ITEM;
				break;
			case RELAY:
				newState = ParseState.RELAY_ITEM;
				break;
			case CROSSING:
				newState = ParseState.CROSSING_ITEM;
				break;
			case TURNTABLE:
			case TURNTABLE_FEEDBACK:
				newState = ParseState.TURNTABLE_ITEM;
				break;
			case TRANSFER_TABLE:
			case TRANSFER_TABLE_FEEDBACK:
				newState = ParseState.TRANSFER_TABLE_ITEM;
				break;
			case SHIFT_TABLE:
				newState = ParseState.SHIFT_TABLE_ITEM;
				break;
			case TRACK_ROUTE:
				newState = ParseState.TRACK_ROUTE_ITEM;
				break;
			case BOOSTER:
				newState = ParseState.BOOSTER_ITEM;
				break;
			case STATION:
				newState = ParseState.STATION_ITEM;
				break;
			case INTERSECTION:
				newState = ParseState.INTERSECTION_ITEM;
				break;
			case TEXT:
				// The text body only becomes available at the close tag, which is why it is
				// applied here rather than in startChildElement.
				if (currentItem instanceof TextItem) {
					((TextItem) currentItem).setText(XmlUtil.toText(tag, text));
				}
				// fall through
			case FONT:
			case ALIGN:
			case COLOR:
				newState = ParseState.TEXT_ITEM;
				break;
			case IMAGE:
				newState = ParseState.IMAGE_ITEM;
				break;
			case ASPECT:
				newState = ParseState.ASPECT_ITEM;
				break;
			case LIGHT:
				newState = ParseState.LIGHT_ITEM;
				break;
			case SOUND:
				newState = ParseState.SOUND_ITEM;
				break;
			case ACTION:
				newState = ParseState.ACTION_ITEM;
				break;
			default:
				// end of an item
				currentItem = null;
				break;
		}
		state = newState;
	}

	// ------------------------------------------------------------------------------------------
	@Override
	public String tagName() {
		return "switchboard";
	}

	// ------------------------------------------------------------------------------------------
	@Override
	public void begin(Attributes attr) throws SAXException {
		final String tag = tagName();
		// "count" sizes the item builder in advance; without it the builder is reset to 0.
		final int count = XmlUtil.intAttribute(tag, attr, "count", 0);
		// Cleared after count is read and before everything else is set, so no earlier values leak
		// into this board.
		clear();
		title = XmlUtil.stringAttribute(tag, attr, "title", "");
		// -1 marks "not given", which triggers the fallback below; an explicit 0 is kept.
		gridWidth = XmlUtil.intAttribute(tag, attr, "gridWidth", -1);
		gridHeight = XmlUtil.intAttribute(tag, attr, "gridHeight", -1);

		// without grid sizes, derive them from width/height in units of 21
		if (gridWidth < 0) {
			// Integer division truncates: a width of 430 gives 20 cells, and a missing width gives
			// 0.
			gridWidth = XmlUtil.intAttribute(tag, attr, "width", 0) / 21;
		}
		if (gridHeight < 0) {
			gridHeight = XmlUtil.intAttribute(tag, attr, "height", 0) / 21;
		}
		items.reset(count);
		state = ParseState.NONE;
	}

	// ------------------------------------------------------------------------------------------
	@Override
	public void childFinished(XmlElementHandler<?> subParser) throws SAXException {
		switch (state) {
			case KEY_MAPPINGS:
				// The sub-parser has consumed the key-mappings element, so its result is taken
				// here and the state returns to NONE before the base class finishes.
				this.keyMappings = keyMappingsParser.getMappings();
				state = ParseState.NONE;
				break;
			default:
				break;
		}
		super.childFinished(subParser);
	}

	// ------------------------------------------------------------------------------------------
	public Board toSwitchboard() {
		// Uses the builder's current contents, the board size and the mappings that were
		// collected.
		return new Board(title, gridWidth, gridHeight, items.build(), keyMappings);
	}

}
