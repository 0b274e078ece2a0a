package app.layout.xml;

import app.collect.immutable.LengthUnit;
import app.layout.model2.Address3;
import app.layout.model2.ElementId;
import app.layout.model2.RouteView;
import app.xml.XmlUtil;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Common functionality to read list of `addresses` XML with decoder support.
 * @param <T> type of object being parsed.
 */
public abstract class DecoderAwareParser<T extends RouteView> extends AddressListParser<T> {
  /**
   * Enum to process address list as standard or via decoders list.
   */
  enum DecoderMode {
    NONE,
    MODULE,
    DECODER
  }

  private DecoderMode mode;
  private Address3 decoder;
  private LengthUnit unit;

  public DecoderAwareParser(ParseContext context, int capacity) {
    super(context, capacity);
  }

  /**
   * An invalid decoder is ignored. In NONE mode, a short plain id (not extended, length at most 4)
   * on a vehicle with a known protocol and an enabled interface becomes its command-station id. Any other id falls
   * through to MODULE and is stored as a decoder. DECODER mode sets nothing.
   */
  protected final void applyTo(RouteView view) {
    Address3 id = decoder;
    if (!id.isValid()) {
      // Invalid state - ignored.
      return;
    }

    switch (mode) {
      case NONE:
        if (!id.isExtended() && id.length() <= 4 && view.getProtocolType().isKnown()
            && view.getInterface() != null && view.getInterface().isEnabled()) {
          view.setElementId(ElementId.of(id.addressAt(0)));
          break;
        }
        // Otherwise handled like a module decoder.
      case MODULE:
        view.setId(id);
        break;

      default:
        break;
    }
  }

  protected final void readMode(String localName, Attributes attributes) {
    // A missing type attribute means NONE.
    mode = XmlUtil.enumAttributeOrDefault(localName, attributes, "type", DecoderMode.NONE);
  }

  protected final float readValue(String localName, CharSequence text)
          throws SAXException {
    return parseFloatWithUnit(localName, text, unit);
  }

  protected final void readDecoderId(String localName, CharSequence text) {
    // In DECODER mode the identifier text is not read, so decoder keeps its value from clear().
    if (mode != DecoderMode.DECODER) {
      decoder = XmlUtil.parseIdentifier(localName, text);
    }
  }

  protected final void readUnit(String localName, Attributes attributes) {
    unit = getDefaultUnit(localName, attributes);
  }

  @Override
  public void clear() {
    super.clear();
    // The unit, decoder and mode are reset after the address list is emptied.
    unit = LengthUnit.DEFAULT;
    decoder = Address3.EMPTY;
    mode = DecoderMode.NONE;
  }
}
