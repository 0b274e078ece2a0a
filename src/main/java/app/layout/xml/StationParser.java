/*
 * Builds a station item from a "station" element. begin creates it through the roster from the
 * name, description and required type, and stores the selection and threshold attributes. Text
 * children are stored when they end. "options", "blocks" and "train-types" are handed to nested
 * parsers, whose results are stored in childFinished. The train-types parser receives the
 * station's current group when it starts, which is the group stored by an earlier "blocks"
 * element.
 */
package app.layout.xml;

import app.layout.model2.Accessory;
import app.layout.model2.RouteManager;
import app.layout.model2.Station;
import app.layout.model2.StationType;
import app.pathing.SelectionMode;
import app.xml.XmlElementHandler;
import app.xml.XmlUtil;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parse a station.
 */
public final class StationParser extends BaseElementParser<Accessory> {
  /**
   * Only NONE accepts child tags; the other states reject any nested child.
   */
  enum StationField {
    NONE, DESCRIPTION, ID, OPTIONS, TYPE, COMMENT, BLOCKS, TRAIN_TYPES
  }

  private final OptionCollection<Station> lookup;

  private final BlocksParser blocksParser;
  private final TrainTypesParser trainTypesParser;
  private StationField state;
  private Accessory station;
  private final RouteManager factory;

  public StationParser(ParseContext context) {
    super(context);
    this.lookup = new OptionCollection<>(context, Station.class) {
      @Override
      protected Station parseValue(String v) {
        return EnumFlagsParser.parseEnum(getEnumClass(), v);
      }
    };
    this.blocksParser = new BlocksParser(context);
    this.trainTypesParser = new TrainTypesParser(context);
    // The roster from the context creates the station in begin.
    this.factory = getContext().getRoster();
  }

  @Override
  public void startChildElement(String qName, Attributes attributes) throws SAXException {
    switch (state) {
    case NONE:
      StationField newState = null;
      if ("description".equals(qName)) {
        newState = StationField.DESCRIPTION;
      } else if ("comment".equals(qName)) {
        newState = StationField.COMMENT;
      } else if ("id".equals(qName)) {
        newState = StationField.ID;
      } else if ("options".equals(qName)) {
        state = StationField.OPTIONS;
        enterChild(lookup, attributes);
        return;
      } else if ("blocks".equals(qName)) {
        state = StationField.BLOCKS;
        enterChild(blocksParser, attributes);
        return;
      } else if ("train-types".equals(qName)) {
        state = StationField.TRAIN_TYPES;
        // Unlike options and blocks, this parser is pushed on the handler stack directly and
        // started with the station's group as it stands.
        context.pushHandler(trainTypesParser);
        trainTypesParser.beginTrainTypes(attributes, station.getGroup());
        return;
      }
      // An unknown tag leaves newState null and reaches unexpectedChild below.
      if (newState == null)
        break; // to error handler
      state = newState;
      return;
    default:
      break;
    }
    unexpectedChild(qName);
  }

  /**
   * Clear the temporary parse results.
   */
  @Override
  public void clear() {
    station = null;
  }

  @Override
  public void endElement(String qName, CharSequence cc) throws SAXException {
    switch (state) {
    case NONE:
      closeIfMatches(qName);
      break;
    case DESCRIPTION:
      station.setDescription(XmlUtil.toText(qName, cc));
      break;
    case ID:
      station.setId(XmlUtil.parseIdentifier(qName, cc));
      break;
    case COMMENT:
      station.setComment(XmlUtil.textOf(qName, cc));
      break;
    default:
      break;
    }
    // Every end tag, text field or not, returns to NONE.
    state = StationField.NONE;
  }

  @Override
  public String tagName() {
    return "station";
  }

  @Override
  public void begin(Attributes attributes) throws SAXException {
    String qName = tagName();
    clear();
    String name = XmlUtil.requiredStringAttribute(qName, attributes, "name");
    String description = XmlUtil.stringAttribute(qName, attributes, "description", "");
    // A missing or unknown "type" fails the parse.
    var type = XmlUtil.requiredEnumAttribute(StationType.class, qName, attributes, "type");
    // Without a "selection" attribute a station selects in order, the default selection of the
    // lane and block lists too.
    var selection = XmlUtil.enumAttributeOrDefault(qName, attributes, "selection",
        SelectionMode.ORDER);
    // The threshold defaults to 0 and is stored through setAddress, and the selection through
    // setDecoder.
    var threshold = XmlUtil.intAttribute(qName, attributes, "threshold", 0);
    this.station = factory.createStation(name, description, type);
    station.setDecoder(selection);
    station.setAddress(threshold);
    state = StationField.NONE;
  }

  @Override
  public void childFinished(XmlElementHandler<?> child) throws SAXException {
    switch (state) {
    case OPTIONS:
      if (child == lookup) {
        station.setOptions(lookup.buildFlags());
      }
      state = StationField.NONE;
      break;
    case BLOCKS:
      // The blocks result is stored without checking which child finished, unlike the options
      // case.
      station.setGroup(blocksParser.buildBlocks());
      state = StationField.NONE;
      break;
    case TRAIN_TYPES:
      // The train types built here become the station's mode.
      station.setMode(trainTypesParser.buildResult());
      state = StationField.NONE;
      break;
    default:
      break;
    }
    super.childFinished(child);
  }

  /**
   * Return the built model value.
   */
  @Override
  public Accessory result() {
    // Null before begin and after clear.
    return station;
  }
}
