package app.layout.xml;

import app.layout.model2.AddressChain;
import app.xml.XmlUtil;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Common functionality to read list of `addresses` XML.
 * @param <T> type of object being parsed.
 */
public abstract class AddressListParser<T> extends BaseElementParser<T> {
  /**
   * Only the first count entries are live; the rest is spare capacity.
   */
  private int[] addresses;
  private int count;

  public AddressListParser(ParseContext context) {
    this(context, /*capacity=*/2);
  }

  public AddressListParser(ParseContext context, int capacity) {
    super(context);
    addresses = new int[capacity];
  }

  /**
   * Doubles the array only when it is full, e.g. 2 to 4 to 8, copying the live entries across.
   */
  private void growAddresses() {
    if (addresses.length == count) {
      int[] newAddresses = new int[count << 1];
      for (int i = 0; i < count; i++) {
        newAddresses[i] = addresses[i];
      }
      addresses = newAddresses;
    }
  }

  public final AddressChain getAddresses() {
    // Passes count so spare slots are not included.
    return AddressChain.fromArray(addresses, count);
  }

  @Override
  public void clear() {
    // Keeps the array so its grown capacity is reused by the next element.
    count = 0;
  }

  /**
   * Adds an address to the address list.
   */
  protected final void addAddress(int address) {
    // Zero means no address, which is also the value a missing address attribute reads as, so it
    // is never stored.
    if (address != 0) {
      growAddresses();
      addresses[count++] = address;
    }
  }

  /**
   * Adds an address represented as string to the address list.
   */
  protected final void addAddressText(String localName, CharSequence text)
          throws SAXException {
    addAddress(XmlUtil.parseInt(localName, text));
  }

  /**
   * Adds an address represented as `address` attribute value to the address list.
   */
  protected final void addAddressAttribute(String localName, Attributes attributes)
          throws SAXException {
    int id = XmlUtil.intAttribute(localName, attributes, "address", 0);
    addAddress(id);
  }

}
