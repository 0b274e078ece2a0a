/*
 * Collects enum constants named in repeated value child elements into a bit set. Each closing
 * value element turns its text into a constant through the subclass's parseValue and ORs that
 * constant's bit into an int accumulator, while a name that parses to null goes to
 * reportUnknownValue. The state only records whether a value element is open, and result wraps the
 * accumulated bits as a BitEnumSet of the given enum class.
 */
package app.layout.xml;

import app.collect.immutable.BitEnumSet;
import app.collect.immutable.NamedValue;
import app.xml.XmlErrors;
import app.xml.XmlUtil;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/** Parses XML elements with simple enum-s that can be listed as flags. */
public abstract class EnumFlagsParser<E extends NamedValue<E>>
        extends BaseElementParser<BitEnumSet<E>> {
  private final String elementName;
  private final String valueElement;
  private final Class<E> enumClass;
  /**
   * Bit mask of the constants read so far; clear sets it to zero, which builds an empty set.
   */
  private int flags;

  private EnumFlagsState state = EnumFlagsState.NONE;

  enum EnumFlagsState {
    NONE,
    VALUE
  }

  public EnumFlagsParser(
          ParseContext context, String elementName, 
          String valueElement, Class<E> enumClass) {
    super(context);
    this.enumClass = enumClass;
    this.elementName = elementName;
    this.valueElement = valueElement;
  }

  /** Parse enum value name, return null if not found. */
  public static <T extends Enum<T>> T parseEnum(Class<T> enumClass, String text) {
    try {
      // The name is upper-cased with the root locale so matching ignores case, e.g. "shunt" finds
      // a constant named SHUNT; a name with no matching constant yields null.
      return Enum.valueOf(enumClass, text.toUpperCase(Locale.ROOT));
    } catch (IllegalArgumentException ex) {
      return null;
    }
  }

  /**
   * Report an unknown enum value - by default raises an exception.
   */
  protected void reportUnknownValue(String name) throws SAXException {
    throw XmlErrors.invalidContents(valueElement, name);
  }

  @Override
  public final void startChildElement(String localName, Attributes attributes)
          throws SAXException {
    switch (state) {
      case NONE:
        if (valueElement.equals(localName)) {
          state = EnumFlagsState.VALUE;
          break;
        }
        // No break intended.
      default:
        unexpectedChild(localName);
        break;
    }
  }

  @Override
  public final void clear() {
    flags = 0;
  }

  @Override
  public final void endElement(String localName, CharSequence text) throws SAXException {
    switch (state) {
      case VALUE:
        String name = XmlUtil.toText(localName, text);
        E value = parseValue(name);
        if (value != null) {
          // Naming the same constant twice sets the same bit again, so duplicates have no effect.
          flags |= BitEnumSet.bitOf(value);
        } else {
          // A subclass may override reportUnknownValue to skip a name instead of throwing; if it
          // returns, the state still goes back to NONE below.
          reportUnknownValue(name);
        }
        break;

      case NONE:
        closeIfMatches(localName);
        return;
    }

    state = EnumFlagsState.NONE;
  }

  @Override
  public final String tagName() {
    return elementName;
  }

  @Override
  public final void begin(Attributes attributes) throws SAXException {
    super.begin(attributes);
    state = EnumFlagsState.NONE;
  }

  protected abstract E parseValue(String name);

  @Override
  public final BitEnumSet<E> result() {
    return buildFlags();
  }

  public final BitEnumSet<E> buildFlags() {
    return BitEnumSet.create(flags, enumClass);
  }

  public Class<E> getEnumClass() {
    return enumClass;
  }
}
