/*
 * Builds a Booster from a "booster" element and its children. begin clears old results, reads the
 * name, description, type and state attributes, and creates the item through the display's monitor
 * repository. startChildElement tracks which child is open: text children are stored when they
 * end, "options" and "limits" are delegated to nested parsers whose results arrive in
 * childFinished, and "relay" and "feedback" are resolved by name. Addresses inside "interface" are
 * gathered by the AddressListParser base and assigned when the interface closes.
 */
package app.layout.xml;

import app.layout.model2.Booster;
import app.layout.model2.ItemRepository;
import app.layout.model2.BoosterMode;
import app.layout.model2.BoosterState;
import app.layout.model2.BoosterType;
import app.layout.model2.SignalSource;
import app.xml.XmlElementHandler;
import app.xml.XmlErrors;
import app.xml.XmlUtil;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parse a booster.
 */
public final class BoosterParser extends AddressListParser<Booster> {
  /**
   * INTERFACE is the only state with its own child, "address"; ADDRESS returns to INTERFACE on
   * close and every other field returns to NONE.
   */
  private enum BoosterField {
    NONE, DESCRIPTION, ID, OPTIONS, INTERFACE, ADDRESS, RELAY, FEEDBACK, LIMITS, COMMENT
  }

  private final OptionCollection<BoosterMode> relayLookup;
  private final LimitsParser limitsParser;
  private final ItemRepository factory;
  private BoosterField state;
  private Booster booster;

  public BoosterParser(ParseContext context) {
    super(context);
    // Each option value is parsed as a BoosterMode constant through EnumFlagsParser.
    this.relayLookup = new OptionCollection<BoosterMode>(context, BoosterMode.class) {
      @Override
      protected BoosterMode parseValue(String v) {
        return EnumFlagsParser.parseEnum(getEnumClass(), v);
      }
    };
    this.limitsParser = new LimitsParser(context);
    this.factory = context.getDisplay().getMonitor();
    this.state = BoosterField.NONE;
  }
  
  public Booster getBooster() {
    return booster;
  }

  @Override
  public Booster result() {
    return getBooster();
  }

  @Override
  public void startChildElement(String qName, Attributes attributes) throws SAXException {
    // next stays null for an unknown tag and so leads to unexpectedChild; children handled by a
    // nested parser or by attributes set state themselves and return early.
    BoosterField next = null;
    switch (state) {
    case NONE:
      if ("description".equals(qName)) {
        next = BoosterField.DESCRIPTION;
      } else if ("id".equals(qName)) {
        next = BoosterField.ID;
      } else if ("options".equals(qName)) {
        state = BoosterField.OPTIONS;
        enterChild(relayLookup, attributes);
        return;
      } else if ("interface".equals(qName)) {
        state = BoosterField.INTERFACE;
        // Uses the booster created in begin, so whether its type is digital comes from the "type"
        // attribute.
        assignVehicle(qName, attributes, booster, booster.getType().isDigital());
        addAddressAttribute(qName, attributes);
        return;
      } else if ("relay".equals(qName)) {
        state = BoosterField.RELAY;
        var name = XmlUtil.requiredStringAttribute(qName, attributes, "name");
        var model = findAccessory(name);
        // A SignalSource becomes the relay, a model of any other kind is an attribute error, and a
        // name with no model leaves the relay unset.
        if (model instanceof SignalSource) {
          booster.setRelay((SignalSource) model);
        } else if (model != null) {
          throw XmlErrors.invalidAttributeValue(qName, "name", name);
        }
        return;
      } else if ("feedback".equals(qName)) {
        state = BoosterField.FEEDBACK;
        var name = XmlUtil.requiredStringAttribute(qName, attributes, "name");
        // A feedback name that resolves to nothing is skipped without error.
        var model = findFeedback(name);
        if (model != null)
          booster.setFeedback(model);
        return;
      } else if ("limits".equals(qName)) {
        state = BoosterField.LIMITS;
        enterChild(limitsParser, attributes);
        return;
      } else if ("comment".equals(qName)) {
        next = BoosterField.COMMENT;
      }
      break;
    // Inside an interface only "address" is accepted; any other tag, and any child of the
    // remaining states, is rejected.
    case INTERFACE:
      if ("address".equals(qName)) {
        next = BoosterField.ADDRESS;
      }
      break;
    default:
      break;
    }
    if (next != null) {
      state = next;
      return;
    }
    unexpectedChild(qName);
  }

  /**
   * Clear the temporary parse results.
   */
  @Override
  public void clear() {
    super.clear();
    this.booster = null;
  }

  @Override
  public void endElement(String qName, CharSequence cc) throws SAXException {
    // Every end tag returns to NONE, except an address end, which goes back to INTERFACE so
    // further addresses can follow.
    var next = BoosterField.NONE;
    switch (state) {
    case NONE:
      // An end tag in NONE is the booster's own end, so digital boosters receive their default
      // vehicle before the parser closes.
      if (booster.getType().isDigital()) {
        assignDefaultVehicle(booster);
      }
      closeIfMatches(qName);
      break;
    case DESCRIPTION:
      booster.setDescription(XmlUtil.toText(qName, cc));
      break;
    case COMMENT:
      booster.setComment(XmlUtil.textOf(qName, cc));
      break;
    case ID:
      booster.setId(XmlUtil.parseIdentifier(qName, cc));
      break;
    case ADDRESS:
      addAddressText(qName, cc);
      next = BoosterField.INTERFACE;
      break;
    case INTERFACE:
      // Closing the interface stores all addresses collected from its attribute and its address
      // children.
      booster.setAddress(getAddresses());
      break;
    default:
      break;
    }
    state = next;
  }

  @Override
  public String tagName() {
    return "booster";
  }

  @Override
  public void begin(Attributes attributes) throws SAXException {
    String qName = tagName();
    // Drops the previous booster and base results before a new booster is created.
    clear();
    String name = XmlUtil.requiredStringAttribute(qName, attributes, "name");
    String description = XmlUtil.stringAttribute(qName, attributes, "description", "");
    BoosterType type = XmlUtil.enumAttributeOrDefault( qName, attributes, "type", BoosterType.OTHER);
    // This local is the BoosterState attribute; the parser's own field state is reset through
    // this.state below.
    BoosterState state = XmlUtil.enumAttributeOrDefault( qName, attributes, "state",BoosterState.UNKNOWN);
    this.booster = factory.createItem(name, description);
    booster.setType(type);
    booster.setState(state);
    this.state = BoosterField.NONE;
  }

  @Override
  public void childFinished(XmlElementHandler<?> child) throws SAXException {
    var next = state;
    switch (state) {
    case OPTIONS:
      // The identity check stores only the relay lookup's flags, but state returns to NONE either
      // way.
      if (child == relayLookup) {
        booster.setOptions(relayLookup.buildFlags());
      }
      next = BoosterField.NONE;
      break;
    case LIMITS:
      if (child == this.limitsParser) {
        booster.setLimits(limitsParser.buildLimits());
      }
      next = BoosterField.NONE;
      break;
    default:
      break;
    }
    state = next;
    // The base class is notified after state has been reset to NONE.
    super.childFinished(child);
  }
}
