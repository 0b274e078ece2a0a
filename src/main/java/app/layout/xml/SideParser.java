package app.layout.xml;

import app.collect.immutable.BitEnumSet;
import app.collect.immutable.LengthUnit;
import app.collect.immutable.SpeedUnit;
import app.layout.model2.Block;
import app.layout.model2.BlockSideInfo;
import app.layout.model2.BlockSpeeds;
import app.layout.model2.BlockState;
import app.layout.model2.Junction;
import app.layout.model2.Locomotive4;
import app.layout.model2.Platform;
import app.layout.model2.RouteChoice;
import app.layout.model2.Side;
import app.layout.model2.Signal3;
import app.layout.model2.TrackSide;
import c.a.n.e.table.GroupNode;
import c.a.n.e.table.SignalGroup;
import c.a.n.e.table.TrackNode;
import app.xml.XmlElementHandler;
import app.xml.XmlErrors;
import app.xml.XmlUtil;

import java.util.Locale;
import java.util.logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parser for a block side.
 */
public final class SideParser extends BaseElementParser<BlockSideInfo> {

	/**
	 * The logger of this class.
	 */
	private static final Logger LOG =
			Logger.getLogger(BlockParser.class.getName());

	/**
	 * The parser for a group node.
	 */
	private final TrackElementParser groupParser;

	/**
	 * The feedback of the block entry.
	 */
	private Signal3 entryFeedback;

	/**
	 * The feedback that initiates braking.
	 */
	private Signal3 brakeFeedback;

	/**
	 * The feedback for the stop position.
	 */
	private Signal3 stopFeedback;

	/**
	 * Specifies if entry feedback is used to release the side.
	 */
	private boolean entryRelease;

	/**
	 * The shift of the brake feedback.
	 */
	private float brakeShift;

	/**
	 * The shift of the stop feedback.
	 */
	private float stopShift;

	/**
	 * The warning signal.
	 */
	private Junction warningSignal;

	/**
	 * The dwarf signal.
	 */
	private Junction shuntSignal;

	/**
	 * The main signal.
	 */
	private Junction signal;

	/**
	 * Warning signal for driving on side.
	 */
	private Junction sideWarningSignal;

	/**
	 * The unit of measurements.
	 */
	private LengthUnit scale;

	/**
	 * The position to start braking relative to signal position.
	 */
	private float brakePosition;

	/**
	 * The position to stop relative to signal position.
	 */
	private float stopPosition;

	/**
	 * The information of a single train platform.
	 */
	private Platform platform;

	/**
	 * The block speeds.
	 */
	private BlockSpeeds speeds;

	/**
	 * The flags of this side.
	 */
	private BitEnumSet<BlockState> flags;

	/**
	 * The group node to use.
	 */
	private TrackNode groupNode;

	/**
	 * The track side passed to the group node parser.
	 */
	private TrackSide feedbackType = TrackSide.NONE;

	/**
	 * The name of the XML element.
	 */
	private String tagName;

	/**
	 * The current parser state.
	 */
	private SideState state = SideState.NONE;

	/**
	 * All possible parser states.
	 */
	private enum SideState {
		/**
		 * No state.
		 */
		NONE,

		/**
		 * Parsing a feedback element.
		 */
		FEEDBACK,

		/**
		 * Parsing a signal element.
		 */
		SIGNAL,

		/**
		 * Parsing the positions element.
		 */
		POSITIONS,

		/**
		 * Parsing a platform element.
		 */
		PLATFORM,

		/**
		 * Parsing the speeds element.
		 */
		SPEEDS,

		/**
		 * Parsing a group node element.
		 */
		GROUP_NODE,
	}

	/**
	 * Creates a new parser for block sides.
	 *
	 * @param context   the parent context
	 * @param locomotives the cache of locomotive engines
	 */
	public SideParser(ParseContext context, ItemCache<Locomotive4> locomotives) {
		super(context);
		// Handles attribute-less side-block trees; createLeaf below is also called directly for a
		// side-block that carries attributes.
		groupParser = new TrackElementParser("side-block", context) {
			@Override
			public GroupNode createLeaf(String localName, Attributes attributes) {
				// Leaf names are looked up in the locomotive cache; side defaults to NONE and
				// choice to the default route choice when absent.
				String name = attributes.getValue("name");
				Locomotive4 locomotive = locomotives.load(name);
				TrackSide side = XmlUtil.enumAttributeOrDefault(localName,
						attributes, "side", TrackSide.NONE);
				RouteChoice selection = XmlUtil.enumAttributeOrDefault(
						localName, attributes, "choice", RouteChoice.DEFAULT_CHOICE);
				return SignalGroup.create(locomotive, side, selection);
			}
		};
	}

	/**
	 * Returns the flag set described by the attributes.
	 *
	 * @param tagName    the tag to use in error messages
	 * @param attributes the SAX attributes to process
	 * @return the described flags
	 * @throws SAXException if an XML error occurred
	 */
	private static BitEnumSet<BlockState> parseFlags(String tagName,
			Attributes attributes) throws SAXException {
		// Each BlockState maps to a boolean attribute named by its lowercased constant name; an
		// absent attribute counts as false.
		int mask = 0;
		for (BlockState state : BlockState.getStates()) {
			String attName = state.name().toLowerCase(Locale.ROOT);
			boolean set = XmlUtil.optionalBoolean(tagName, attributes, attName, false);
			if (set) {
				mask |= BitEnumSet.bitOf(state);
			}
		}
		// With no flag set, the shared BlockSideInfo.typeToken is returned, the same value clear()
		// installs.
		return (mask != 0) ? BitEnumSet.create(mask, BlockState.class)
				: BlockSideInfo.typeToken;
	}

	/**
	 * Parses the block shift described by the attributes.
	 *
	 * @param tagName    the tag to use in error messages
	 * @param attributes the SAX attributes to process
	 * @return the described shift
	 * @throws SAXException if an XML error occurred
	 */
	private float parseShift(String tagName, Attributes attributes) throws SAXException {
		// A missing shift is 0; only a non-zero shift is converted through the element's default
		// unit.
		float shift = XmlUtil.floatAttribute(tagName, attributes, "shift", 0f);
		return (shift != 0f) ? getDefaultUnit(tagName, attributes).transform(shift) : shift;
	}

	/**
	 * Sets the speed parameters of this configuration.
	 *
	 * @param speeds the speed parameters
	 */
	public void setSpeeds(BlockSpeeds speeds) {
		// A later speeds element overwrites the value set here.
		this.speeds = speeds;
	}

	@Override
	public String registryKey() {
		return "side";
	}

	@Override
	public void startChildElement(String localName, Attributes attributes)
			throws SAXException {
		switch (state) {
			case NONE: {
				// The prefix before 'feedback' picks the slot: stop, brake or entry. Any other
				// prefix only enters the FEEDBACK state and keeps nothing.
				if (localName.endsWith("feedback")) {
					Signal3 devId = null;
					state = SideState.FEEDBACK;
					String name = XmlUtil.stringAttribute(localName,
							attributes, "name", null);
					// Without a name the chosen slot is set to null; a name that resolves to no
					// feedback aborts the parse.
					if (name != null) {
						devId = findFeedback(name);
						if (devId == null) {
							LOG.severe(
									"Feedback '" + name + "' does not exist.");
							throw XmlErrors.invalidAttributeValue(localName,
									"name", name);
						}
					}
					if (localName.startsWith("stop")) {
						stopFeedback = devId;
						stopShift = parseShift(localName, attributes);
					} else if (localName.startsWith("brake")) {
						brakeFeedback = devId;
						brakeShift = parseShift(localName, attributes);
					} else if (localName.startsWith("entry")) {
						entryFeedback = devId;
						// An absent release attribute keeps the value set by the positions
						// element.
						entryRelease = XmlUtil.optionalBoolean(localName,
								attributes, "release", entryRelease);
					}
					break;
				} else if (localName.endsWith("signal")) {
					Junction signal = null;
					state = SideState.SIGNAL;
					String name = XmlUtil.requiredStringAttribute(localName,
							attributes, "name");
					Block block = findAccessory(name);
					// The name must resolve to a Junction block; another block type or an unknown
					// name aborts the parse.
					if (block instanceof Junction) {
						signal = (Junction) block;
					} else if (block != null) {
						LOG.severe("'" + name + "' is not a Signal.");
						throw XmlErrors.invalidAttributeValue(localName, "name", name);
					} else {
						LOG.severe("Signal '" + name + "' does not exist.");
						throw XmlErrors.invalidAttributeValue(localName, "name", name);
					}
					if ("warning-signal".equals(localName)) {
						warningSignal = signal;
					} else if ("shunt-signal".equals(localName)) {
						shuntSignal = signal;
					} else if ("side-warning-signal".equals(localName)) {
						sideWarningSignal = signal;
					} else {
						this.signal = signal;
					}
					break;
				} else if ("positions".equals(localName)) {
					// This element resets all feedback slots, shifts and the entry release flag,
					// so feedback elements must come after it or they are lost.
					state = SideState.POSITIONS;
					// The unit read here also scales the nested platform element.
					scale = getDefaultUnit(localName, attributes);
					brakePosition = scale.transform(XmlUtil.floatAttribute(
							localName, attributes, "brake", 0f));
					stopPosition = scale.transform(XmlUtil.floatAttribute(
							localName, attributes, "stop", 0f));
					entryRelease = XmlUtil.optionalBoolean(localName,
							attributes, "feedback-release", false);
					entryFeedback = null;
					brakeFeedback = null;
					brakeShift = 0f;
					stopFeedback = null;
					stopShift = 0f;
					break;
				} else if ("speeds".equals(localName)) {
					state = SideState.SPEEDS;
					// All five speeds are read in the element's unit and converted; missing values
					// are 0.
					SpeedUnit unit = parseSpeedUnit(localName, attributes);
					float topSpeed = XmlUtil.floatAttribute(localName,
							attributes, "max", 0f);
					float expectedStop = XmlUtil.floatAttribute(localName,
							attributes, "expected-stop", 0f);
					float cautionSpeed = XmlUtil.floatAttribute(localName,
							attributes, "restricted", 0f);
					float brakeSpeed = XmlUtil.floatAttribute(localName,
							attributes, "brake", 0f);
					float shuntSpeed = XmlUtil.floatAttribute(localName,
							attributes, "shunt", 0f);
					speeds = BlockSpeeds.of(unit.transform(topSpeed),
							unit.transform(expectedStop),
							unit.transform(cautionSpeed),
							unit.transform(brakeSpeed),
							unit.transform(shuntSpeed));
					break;
				} else if ("side-block".equals(localName)) {
					state = SideState.GROUP_NODE;
					// An attribute-less side-block opens a nested tree whose root is collected in
					// childFinished. With attributes it is one leaf, built at once, and its end
					// tag returns to NONE.
					if (attributes.getLength() == 0) {
						// Enter nested group parser for non-leaf nodes
						context.pushHandler(groupParser);
						groupParser.setUp(attributes, SignalGroup.NONE, feedbackType);
					} else {
						// Use shortcut for leaf nodes
						groupNode = groupParser.createLeaf(localName, attributes);
					}
					break;
				}
				unexpectedChild(localName);
				break;
			}
			case POSITIONS: {
				if ("platform".equals(localName)) {
					state = SideState.PLATFORM;
					// Platform values use the unit of the enclosing positions element; a missing
					// center is passed to the unit as NaN.
					float start = scale.transform(XmlUtil.floatAttribute(
							localName, attributes, "start", 0f));
					float length = scale.transform(XmlUtil.floatAttribute(
							localName, attributes, "length", 0f));
					float center = scale.transform(XmlUtil.floatAttribute(
							localName, attributes, "center", Float.NaN));
					Side side = XmlUtil.enumAttributeOrDefault(
							localName, attributes, "side", Side.NONE);
					platform = Platform.of(start, length, center, side);
					break;
				}
			}
			// A non-platform child of positions falls through to here and is rejected, as is any
			// child of a leaf element.
			default: {
				unexpectedChild(localName);
			}
		}
	}

	@Override
	public void clear() {
		entryFeedback = null;
		brakeFeedback = null;
		stopFeedback = null;
		entryRelease = false;
		brakeShift = 0f;
		stopShift = 0f;
		warningSignal = null;
		shuntSignal = null;
		signal = null;
		sideWarningSignal = null;
		scale = LengthUnit.DEFAULT;
		// NaN marks brake and stop positions as unset until a positions element is read.
		brakePosition = Float.NaN;
		stopPosition = Float.NaN;
		platform = Platform.EMPTY;
		speeds = BlockSpeeds.ZERO;
		flags = BlockSideInfo.typeToken;
		groupNode = null;
		// startTag may replace this name for sides read under another tag.
		tagName = registryKey();
	}

	@Override
	public void endElement(String localName, CharSequence content)
			throws SAXException {
		switch (state) {
			// The end of a leaf child such as feedback, signal, speeds, positions or an attributed
			// side-block returns to NONE.
			default: {
				state = SideState.NONE;
				break;
			}
			case NONE: {
				closeIfMatches(localName);
				break;
			}
			// Closing a platform returns to the still-open positions element.
			case PLATFORM: {
				state = SideState.POSITIONS;
			}
		}
	}

	@Override
	public String tagName() {
		return tagName;
	}

	@Override
	public void begin(Attributes attributes) throws SAXException {
		// The plain side tag uses the registry key and no track side placement.
		startTag(registryKey(), attributes, TrackSide.NONE);
	}

	@Override
	public void childFinished(XmlElementHandler<?> parser) throws SAXException {
		switch (state) {
			case GROUP_NODE: {
				// Only the group parser's root is taken, but the state returns to NONE for any
				// finishing child.
				if (parser == groupParser) {
					groupNode = groupParser.getRoot();
				}
				state = SideState.NONE;
				break;
			}
		}
		super.childFinished(parser);
	}

	@Override
	public BlockSideInfo result() {
		return new BlockSideInfo(entryFeedback, brakeFeedback, stopFeedback,
				entryRelease, brakeShift, stopShift, warningSignal, shuntSignal,
				signal, sideWarningSignal, brakePosition, stopPosition,
				platform, speeds, flags, groupNode);
	}

	/**
	 * Starts this parser with a non-default tag name and track side.
	 *
	 * @param tagName  the name of the XML tag
	 * @param attributes the SAX attributes of the XML element
	 * @param placement the placement preference
	 * @throws SAXException if an XML exception occurred
	 */
	public void startTag(String tagName, Attributes attributes,
			TrackSide placement) throws SAXException {
		super.begin(attributes);
		this.tagName = tagName;
		state = SideState.NONE;
		// This placement is handed to the group parser when a nested side-block starts.
		this.feedbackType = placement;
		// Flags come from the side element's own attributes, not from its children.
		flags = parseFlags(tagName, attributes);
	}

}
