package app.layout.xml;

import app.collect.immutable.ArrayBuilder;
import app.layout.model2.Locomotive4;
import app.layout.model2.LockState;
import app.layout.model2.RollingStock;
import app.layout.model2.Signal3;
import app.layout.model2.TrackRoute;
import app.layout.model2.TrackSide;
import app.layout.model2.TrainAssignment;
import app.layout.model2.TrainSequence;
import app.xml.XmlElementHandler;
import app.xml.XmlUtil;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parser for a block element with its trains.
 */
public final class BlockParser4 extends BaseElementParser<TrainSequence> {

	/**
	 * The state of the parser.
	 */
	private enum BlockState {
		/**
		 * The initial state of the parser.
		 */
		NONE,

		/**
		 * Parsing a train element.
		 */
		TRAIN,

		/**
		 * Parsing the feedback element of a train.
		 */
		FEEDBACK,

		/**
		 * Parsing track route items.
		 */
		TRACK_ROUTE_ITEMS,

		/**
		 * Parsing route items directly below the block element.
		 */
		OLD_ITEMS;
	}

	/**
	 * The parser for track route items.
	 */
	private final AccessoryItemsParser routeItemsParser;

	/**
	 * The collection of blocks.
	 */
	private final ArrayBuilder<TrainAssignment> trainBlocks;

	/**
	 * The currently defined block.
	 */
	private Locomotive4 block;

	/**
	 * The index of the active train.
	 */
	private int count;

	/**
	 * The currently defined train.
	 */
	private RollingStock trainFeedbackRoute;

	/**
	 * The currently defined train state.
	 */
	private LockState trainState;

	/**
	 * The currently defined train direction.
	 */
	private TrackSide direction;

	/**
	 * The currently defined train position.
	 */
	private double position;

	/**
	 * The feedback position related to a generic train.
	 */
	private Signal3 feedback;

	/**
	 * The currently defined route items.
	 */
	private TrackRoute routeMode;

	/**
	 * The state of the parser.
	 */
	private BlockState state = BlockState.NONE;

	/**
	 * Creates a new block parser.
	 *
	 * @param context the parse context of this parser
	 */
	public BlockParser4(ParseContext context) {
		super(context);
		routeItemsParser = new AccessoryItemsParser(context);
		trainBlocks = ArrayBuilder.createWithCapacity(4);
	}

	/**
	 * Commits the currently defined train to the parser output.
	 */
	private void commitTrain() {
		// A train without rolling stock, with an unknown state or with an unset direction is
		// dropped silently; the train fields are reset in either case.
		if (trainFeedbackRoute != null && trainState.isKnown() && direction.isSet()) {
			TrainAssignment tb = TrainAssignment.of(trainFeedbackRoute,
					trainState, direction, position, feedback, routeMode);
			trainBlocks.add(tb);
		}
		resetTrain();
	}

	/**
	 * Resets all train properties.
	 */
	private void resetTrain() {
		trainFeedbackRoute = null;
		trainState = LockState.UNKNOWN;
		direction = TrackSide.NONE;
		position = Double.NaN;
		feedback = null;
		routeMode = TrackRoute.EMPTY;
	}

	/**
	 * Creates the sequence of trains for this parser state.
	 *
	 * @return the train sequence
	 */
	public TrainSequence buildBlock() {
		// count is the index of the active train within the committed list.
		return TrainSequence.ofList(count, trainBlocks.build());
	}

	@Override
	public void startChildElement(String localName, Attributes attrs)
			throws SAXException {
		switch (state) {
			case NONE: {
				if ("train".equals(localName)) {
					state = BlockState.TRAIN;
					// The rolling stock name is required; state defaults to CONTROL and direction
					// to NONE, and a NONE direction drops the train at commit.
					trainFeedbackRoute = requireNamed(localName, attrs, getContext().getLayout());
					trainState = XmlUtil.enumAttributeOrDefault(localName, attrs, "state",
							LockState.CONTROL);
					direction = XmlUtil.enumAttributeOrDefault(localName, attrs, "direction",
							TrackSide.NONE);
					float pos = XmlUtil.floatAttribute(localName, attrs, "position", Float.NaN);
					// A missing position passes NaN to toDistance.
					position = TrainAssignment.toDistance(trainFeedbackRoute, pos);
					if (XmlUtil.optionalBoolean(localName, attrs, "active", false)) {
						// A train is added only when its element ends, so the current size is the
						// index it will take.
						@SuppressWarnings("null")
						int index = trainBlocks.size();
						count = index;
					}
					break;
				} else if ("items".equals(localName)) {
					state = BlockState.OLD_ITEMS;
					BaseElementParser<?> parser = routeItemsParser;
					enterChild(parser, attrs);
					break;
				}
				unexpectedChild(localName);
				break;
			}
			case TRAIN: {
				if ("feedback".equals(localName)) {
					state = BlockState.FEEDBACK;
					// The feedback name is required and resolved among the context feedbacks.
					feedback = requireNamed(localName, attrs, getContext().getResources());
					break;
				} else if ("items".equals(localName)) {
					state = BlockState.TRACK_ROUTE_ITEMS;
					BaseElementParser<?> parser = routeItemsParser;
					enterChild(parser, attrs);
					break;
				}
			}
			// Any child of a train other than feedback or items falls through to here and is
			// rejected.
			default: {
				unexpectedChild(localName);
			}
		}
	}

	@Override
	public void clear() {
		block = null;
		count = 0;
		trainBlocks.clear();
		resetTrain();
	}

	@Override
	public void endElement(String localName, CharSequence content)
			throws SAXException {
		switch (state) {
			case OLD_ITEMS: {
				state = BlockState.NONE;
				break;
			}
			// The end of a train element commits it.
			case TRAIN: {
				commitTrain();
				state = BlockState.NONE;
				break;
			}
			case NONE: {
				closeIfMatches(localName);
				break;
			}
			// A feedback or route items child ends back inside its train.
			default: {
				state = BlockState.TRAIN;
			}
		}
	}

	@Override
	public String tagName() {
		return "block";
	}

	@Override
	public void begin(Attributes attrs) throws SAXException {
		// Earlier block state is cleared before the new block's attributes are read.
		clear();
		String tagName = tagName();
		// count only sizes the builder; it is 0 when absent.
		int size = XmlUtil.intAttribute(tagName, attrs, "count", 0);
		block = requireNamed(tagName, attrs, getContext().getFilterSet());
		trainBlocks.reset(size);
	}

	@Override
	public void childFinished(XmlElementHandler<?> parser) throws SAXException {
		switch (state) {
			case OLD_ITEMS: {
				state = BlockState.NONE;
				break;
			}
			case TRACK_ROUTE_ITEMS: {
				// Items nested in a train become that train's route.
				routeMode = routeItemsParser.buildItems();
				state = BlockState.TRAIN;
				break;
			}
		}
		super.childFinished(parser);
	}

	/**
	 * Returns the block named by the parsed element.
	 *
	 * @return the block
	 * @see #result()
	 */
	public Locomotive4 getBlock() {
		return block;
	}

	@Override
	public TrainSequence result() {
		return buildBlock();
	}
}
