/*
 * Reads a "blocks" element and builds one block object for each "block" child. It works as a state
 * machine: the state field records which element is open, so that closing tags and finished child
 * handlers know where their value goes. Blocks are looked up or created by name in an ItemCache.
 * Leaf children set block properties straight away or when their text arrives. The "options",
 * "feedbacks", "next" and "prev" children are handed to nested handlers, and childFinished
 * collects their results. When a block closes, commitBlock merges the feedbacks named by the two
 * sides into the block's feedback list, and resetBlock clears the per-block scratch state before
 * the next block.
 */
package app.layout.xml;

import app.collect.immutable.ImmutableList;
import app.collect.immutable.LengthUnit;
import app.collect.immutable.SpeedUnit;
import app.collect.immutable.BitEnumSet;
import app.model.Category;
import app.layout.model2.AddressChain;
import app.layout.model2.Block;
import app.layout.model2.BlockDirection;
import app.layout.model2.BlockFlag;
import app.layout.model2.BlockSideInfo;
import app.layout.model2.BlockSpeeds;
import app.layout.model2.Booster;
import app.layout.model2.Capability;
import app.layout.model2.CrossingLocation;
import app.layout.model2.FeedbackSet2;
import app.layout.model2.Junction2;
import app.layout.model2.Locomotive4;
import app.layout.model2.Polarity;
import app.layout.model2.Signal3;
import app.layout.model2.SignalSource;
import app.layout.model2.TrackPosition;
import app.layout.model2.TrackSide;
import app.layout.model2.TrainBlockManager;
import app.xml.XmlElementHandler;
import app.xml.XmlErrors;
import app.xml.XmlUtil;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public final class BlockParser extends BaseElementParser<ImmutableList<Locomotive4>> {
  private static final Logger LOGGER = Logger.getLogger(BlockParser.class.getName());

  /**
   * NONE means the parser is between blocks and BLOCK means it is inside a block. Every other
   * value names the open child element, so endElement and childFinished know which property the
   * text or child result belongs to.
   */
  private enum ParseState {
    NONE, BLOCK, DESCRIPTION, ID, INTERFACE, LENGTH, SLOPE, OPTIONS,
    SPEEDS, RELAY, CROSSING, BOOSTER, FEEDBACKS, PREVIOUS, NEXT,
    SHUNT, COMMENT, LOCOMOTIVE
  }

  private ParseState state = ParseState.NONE;
  /**
   * The fields from here down to nextNeighbour hold the block being parsed. resetBlock restores
   * them to defaults after each block closes.
   */
  private Locomotive4 currentBlock;
  private LengthUnit lengthUnit;
  /**
   * Holds the speeds parsed from the block's speeds element. It is not stored on the block itself;
   * it is only handed to neighbourParser when "next" or "prev" opens.
   */
  private BlockSpeeds speedProfile;
  private FeedbackSet2 feedbacks;
  private BlockSideInfo previousNeighbour;
  private BlockSideInfo nextNeighbour;

  /**
   * Keyed by block name. The same cache is passed to neighbourParser, so both parsers draw on one
   * set of block objects.
   */
  private final ItemCache<Locomotive4> blocks;
  private final OptionCollection<BlockFlag> options;
  private final FeedbackListParser feedbackParser;
  private final SideParser neighbourParser;

  // Temporary scratch collections
  private Set<Signal3> feedbackSet;

  public BlockParser(ParseContext context) {
    super(context);
    TrainBlockManager blockManager = getContext().getFilterSet();
    // Loader used for names not yet in the cache; it asks the TrainBlockManager from the context
    // for the block.
    this.blocks = new ItemCache<>(name -> blockManager.getTrainBlock(name, null));
    this.options = new OptionCollection<>(context, BlockFlag.class) {
      @Override
      protected BlockFlag parseValue(String text) {
        // Turns each option's text into a BlockFlag through the shared enum parser.
        return EnumFlagsParser.parseEnum(getEnumClass(), text);
      }
    };
    this.feedbackParser = new FeedbackListParser(context);
    this.neighbourParser = new SideParser(context, blocks);
    this.feedbackSet = new LinkedHashSet<>();
  }

  /**
   * Merges the feedbacks referenced by the two sides into the block's own list, dropping any the
   * list already has. For example, a list {A, B} with sides naming B and C gives A, B, C. It must
   * run before resetBlock, because that call clears every field read here.
   */
  private void commitBlock() {
    // The next side is collected before the previous side, which fixes the order of the appended
    // entries.
    nextNeighbour.collectSides(feedbackSet);
    previousNeighbour.collectSides(feedbackSet);
    // The scan only runs when both collections are non-empty; otherwise there is nothing to
    // subtract.
    if (!this.feedbacks.isEmpty() && !feedbackSet.isEmpty()) {
      for (Iterator<Signal3> feedback = feedbackSet.iterator(); feedback.hasNext(); ) {
        if (this.feedbacks.contains(feedback.next())) {
          // Removal goes through the iterator, because removing from the set directly inside this
          // loop would throw ConcurrentModificationException.
          feedback.remove();
        }
      }
    }
    // The list is rebuilt only when side-only feedbacks remain. Otherwise the list from the
    // "feedbacks" element is kept as it is, which may be EMPTY.
    if (!feedbackSet.isEmpty()) {
      ImmutableList<TrackPosition> feedbackList = TrackPosition.ofAll(feedbackSet);
      this.feedbacks = FeedbackSet2.of(this.feedbacks.getFeedbacks().appendAll(feedbackList));
    }
    // The three setters run even for a block without sides or feedbacks, so such a block receives
    // the EMPTY defaults.
    this.currentBlock.setFeedbacks(this.feedbacks);
    this.currentBlock.setPrevSideInfo(previousNeighbour);
    this.currentBlock.setNextSideInfo(nextNeighbour);
  }

  /**
   * Called after every block and from clear. It also sets lengthUnit back to DEFAULT, so a unit
   * from one block never carries into the next.
   */
  private void resetBlock() {
    this.currentBlock = null;
    this.lengthUnit = LengthUnit.DEFAULT;
    this.speedProfile = BlockSpeeds.ZERO;
    this.feedbacks = FeedbackSet2.EMPTY;
    this.previousNeighbour = this.nextNeighbour = BlockSideInfo.EMPTY;
    feedbackSet.clear();
  }

  @Override
  public void startChildElement(String name, Attributes attrs) throws SAXException {
    // Any element the current state does not accept breaks out of the switch and reaches
    // unexpectedChild.
    switch (state) {
      case NONE:
        if ("block".equals(name)) {
          state = ParseState.BLOCK;
          // The "name" and "direction" attributes are required; type, gauge and polarity fall back
          // to defaults.
          String blockName = XmlUtil.requiredStringAttribute(name, attrs, "name");
          Capability capabilities = XmlUtil.enumAttributeOrDefault(name, attrs, "type", Capability.NONE);
          boolean active = XmlUtil.optionalBoolean(name, attrs, "active", true);
          Category category = XmlUtil.enumAttributeOrDefault(name, attrs, "gauge", Category.DEFAULT);
          Polarity polarity = XmlUtil.enumAttributeOrDefault(name, attrs, "polarity", Polarity.NORMAL);
          BlockDirection direction = XmlUtil.requiredEnumAttribute(BlockDirection.class, name, attrs, "direction");
          // A repeated name returns the cached object, so a second "block" element with the same
          // name updates the same block.
          this.currentBlock = blocks.getOrCreate(blockName);
          this.currentBlock.setPolarity(polarity);
          // The "active" attribute defaults to true and is passed to setLocked.
          this.currentBlock.setLocked(active);
          this.currentBlock.setGauge(category);
          this.currentBlock.setCapability(capabilities);
          this.currentBlock.setDirection(direction);
          return;
        }
        break;

      case BLOCK:
        if ("description".equals(name)) {
          state = ParseState.DESCRIPTION;
          return;
        }
        if ("interface".equals(name)) {
          state = ParseState.INTERFACE;
          // Its return value is not used here.
          assignVehicle(name, attrs, currentBlock, false);
          // A missing attribute defaults to 0; zero or negative values leave the block's address
          // unchanged.
          int dccAddress = XmlUtil.intAttribute(name, attrs, "address", 0);
          if (dccAddress > 0) {
            currentBlock.setAddress(AddressChain.ofCached(dccAddress));
          }
          return;
        }
        if ("length".equals(name)) {
          state = ParseState.LENGTH;
          // The unit from the attributes is kept until endElement parses the length text with it.
          // The margin is converted at once with the same unit, and NaN marks a missing margin.
          lengthUnit = getDefaultUnit(name, attrs);
          float margin = XmlUtil.floatAttribute(name, attrs, "margin", Float.NaN);
          if (!Float.isNaN(margin)) {
            currentBlock.setMargin(lengthUnit.transform(margin));
          }
          return;
        }
        if ("slope".equals(name)) {
          state = ParseState.SLOPE;
          return;
        }
        if ("options".equals(name)) {
          state = ParseState.OPTIONS;
          enterChild(options, attrs);
          return;
        }
        if ("comment".equals(name)) {
          state = ParseState.COMMENT;
          return;
        }
        if ("id".equals(name)) {
          state = ParseState.ID;
          return;
        }
        // Both tag spellings are accepted. Each of the five speeds defaults to 0 and is converted
        // with the element's unit.
        if ("speeds".equals(name) || "speed".equals(name)) {
          state = ParseState.SPEEDS;
          SpeedUnit speedUnit = parseSpeedUnit(name, attrs);
          BlockSpeeds speeds = BlockSpeeds.of(speedUnit.transform(XmlUtil.floatAttribute(name, attrs, "max", 0.0f)),
              speedUnit.transform(XmlUtil.floatAttribute(name, attrs, "expected-stop", 0.0f)),
              speedUnit.transform(XmlUtil.floatAttribute(name, attrs, "restricted", 0.0f)),
              speedUnit.transform(XmlUtil.floatAttribute(name, attrs, "brake", 0.0f)),
              speedUnit.transform(
                  XmlUtil.floatAttribute(name, attrs, "shunt", 0.0f)));
          // Only a "next" or "prev" element that opens after this one sees these speeds; one that
          // comes earlier gets BlockSpeeds.ZERO.
          speedProfile = speeds;
          return;
        }
        if ("booster".equals(name)) {
          state = ParseState.BOOSTER;
          String boosterName = XmlUtil.requiredStringAttribute(name, attrs, "name");
          // The booster must already be known. An unknown name is logged and raises an
          // invalid-attribute error.
          Booster booster = findBooster(boosterName);
          if (booster == null) {
            LOGGER.severe("Booster '" + boosterName + "' does not exist.");
            throw XmlErrors.invalidAttributeValue(name, "name", boosterName);
          }
          currentBlock.setBooster(booster);
          return;
        }
        // Matches any tag whose name ends in "relay".
        if (name.endsWith("relay")) {
          state = ParseState.RELAY;
          String relayName = XmlUtil.requiredStringAttribute(name, attrs, "name");
          Block relay = findAccessory(relayName);
          // A null lookup also fails instanceof, so a missing accessory and one of the wrong kind
          // are reported the same way.
          if (!(relay instanceof SignalSource)) {
            LOGGER.severe("Relay '" + relayName + "' does not exist.");
            throw XmlErrors.invalidAttributeValue(name, "name", relayName);
          }
          currentBlock.setRelay((SignalSource) relay);
          return;
        }
        // Matches any tag whose name ends in "crossing". The accessory must be a Junction2.
        if (name.endsWith("crossing")) {
          state = ParseState.CROSSING;
          String crossingName = XmlUtil.requiredStringAttribute(name, attrs, "name");
          Block crossing = findAccessory(crossingName);
          if (!(crossing instanceof Junction2)) {
            LOGGER.severe("Crossing '" + crossingName + "' does not exist.");
            throw XmlErrors.invalidAttributeValue(name, "name", crossingName);
          }
          Junction2 junction = (Junction2) crossing;
          // Uses the element's own unit, or DEFAULT when it has none.
          LengthUnit directionBoundUnit = getUnitOr(name, attrs, LengthUnit.DEFAULT);
          float position = directionBoundUnit.transform(XmlUtil.
              floatAttribute(name, attrs, "position", Float.NaN));
          currentBlock.setCrossing(CrossingLocation.of(junction, position));
          return;
        }
        if ("feedbacks".equals(name)) {
          state = ParseState.FEEDBACKS;
          // The finished list is collected in childFinished.
          enterChild(feedbackParser, attrs);
          return;
        }
        if ("next".equals(name)) {
          state = ParseState.NEXT;
          // The shared neighbourParser is pushed as the handler, told which side it is parsing,
          // and given the block speeds parsed so far.
          context.pushHandler(neighbourParser);
          neighbourParser.startTag(name, attrs, TrackSide.NEXT);
          neighbourParser.setSpeeds(speedProfile);
          return;
        }
        if ("prev".equals(name)) {
          state = ParseState.PREVIOUS;
          context.pushHandler(neighbourParser);
          neighbourParser.startTag(name, attrs, TrackSide.PREV);
          neighbourParser.setSpeeds(speedProfile);
          return;
        }
        if ("shunt".equals(name)) {
          state = ParseState.SHUNT;
          // The distance is stored as read, with no unit conversion, unlike length and margin.
          float shuntLength = XmlUtil.requiredFloatAttribute(name, attrs, "distance");
          currentBlock.setShuntDistance(shuntLength);
          return;
        }
        break;
      default:
        break;
    }
    // Also reached for any child of a leaf element, since those states accept nothing.
    unexpectedChild(name);
  }


  @Override
  public void clear() {
    // Empties the block cache as well as the per-block state.
    blocks.clear();
    resetBlock();
  }

  @Override
  public void endElement(String name, CharSequence text) throws SAXException {
    switch (state) {
      case NONE:
        // In NONE the closing tag is the list element's own, which closeIfMatches checks.
        closeIfMatches(name);
        return;
      case BLOCK:
        // Commit must come before reset, because reset discards the side info and feedbacks that
        // commit writes to the block.
        commitBlock();
        resetBlock();
        state = ParseState.NONE;
        break;
      case DESCRIPTION:
        this.currentBlock.setDescription(XmlUtil.toText(name, text));
        state = ParseState.BLOCK;
        break;
      case LENGTH:
        // Parses the text with the unit taken from the length element's attributes, then restores
        // the default unit.
        currentBlock.setLength(parseFloatWithUnit(name, text, lengthUnit));
        lengthUnit = LengthUnit.DEFAULT;
        state = ParseState.BLOCK;
        break;
      case SLOPE:
        this.currentBlock.setSlope(XmlUtil.parseFloat(name, text));
        state = ParseState.BLOCK;
        break;
      case COMMENT:
        this.currentBlock.setComment(XmlUtil.textOf(name, text));
        state = ParseState.BLOCK;
        break;
      case ID:
        this.currentBlock.setId(XmlUtil.parseIdentifier(name, text));
        state = ParseState.BLOCK;
        break;
      // Elements without text content, such as interface, speeds, booster, relay, crossing and
      // shunt, only return to BLOCK.
      default:
        state = ParseState.BLOCK;
        break;
    }
  }

  @Override
  public String tagName() {
    return "blocks";
  }

  @Override
  public void begin(Attributes attrs) throws SAXException {
    super.begin(attrs);
    // "count" only sizes the cache in advance and defaults to 0.
    int count = XmlUtil.intAttribute(tagName(), attrs, "count", 0);
    blocks.reserveCapacity(count);
    state = ParseState.NONE;
  }

  @Override
  public void childFinished(XmlElementHandler<?> child) throws SAXException {
    switch (state) {
      case OPTIONS:
        if (child == options) {
          BitEnumSet<BlockFlag> flags = options.buildFlags();
          // When the block's direction reports isOn, NO_DIR_CHANGE is added whatever options were
          // listed.
          if (currentBlock.getDirection().isOn()) {
            flags = flags.with(BlockFlag.NO_DIR_CHANGE);
          }
          currentBlock.setOptions(flags);
        }
        state = ParseState.BLOCK;
        break;
      case FEEDBACKS:
        if (child == feedbackParser) {
          // A second "feedbacks" element replaces the first one's result.
          this.feedbacks = feedbackParser.buildFeedbacks();
          state = ParseState.BLOCK;
        }
        break;
      case PREVIOUS:
        if (child == neighbourParser) {
          previousNeighbour = neighbourParser.result();
          state = ParseState.BLOCK;
        }
        break;
      case NEXT:
        if (child == neighbourParser) {
          nextNeighbour = neighbourParser.result();
          state = ParseState.BLOCK;
        }
        break;
    }
    // The superclass is notified for every finished child, whatever the state.
    super.childFinished(child);
  }

  /**
   * Returns the cache's view of every block created or looked up so far.
   */
  public ImmutableList<Locomotive4> getBlocks() {
    return blocks.toView();
  }

  @Override
  public ImmutableList<Locomotive4> result() {
    return getBlocks();
  }
}
