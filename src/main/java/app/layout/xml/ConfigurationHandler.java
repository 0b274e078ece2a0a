/*
 * Parses a configuration element into a Configuration2 built from a list of AddressedValue
 * entries. begin sizes the builder from the optional "count" attribute and resets the state.
 * startChildElement and endElement then walk a three-state machine, NONE to PARAMETER to
 * DESCRIPTION and back. Along the way they gather nr, value, type and description into scratch
 * fields. Each closing parameter tag turns those fields into one entry, and result builds the
 * configuration from all entries.
 */
package app.layout.xml;

import app.layout.model2.AddressedValue;
import app.layout.model2.Configuration2;
import app.layout.model2.ParameterType;
import app.collect.immutable.ArrayBuilder;
import app.xml.XmlUtil;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public final class ConfigurationHandler
    extends BaseElementParser<Configuration2> {
  
  /**
   * The different parsing states (tree view).
   */
  private enum ParseState {
    /**
     * Outside of a parameter.
     */
    NONE,
    
    /**
     * A parameter node.
     */
    PARAMETER,
    
    /**
     * A description node.
     */
    DESCRIPTION,
  }

  /**
   * The parameters.
   */
  private final ArrayBuilder<AddressedValue> parameters;
    
  /**
   * The current state.
   */
  private ParseState state;
  
  /**
   * Scratch fields for the parameter being read; resetParameter restores them to -1, DEFAULT, ""
   * and -1 after each parameter is stored.
   */
  private int number;
  private ParameterType type;
  private String description;
  private int value;

  public ConfigurationHandler(final ParseContext d) {
    super(d);
    this.state = ParseState.NONE;
    this.parameters = ArrayBuilder.create();
  }  

  @Override
  public void startChildElement(final String tag,
      final Attributes attributes) throws SAXException {
    switch (state) {
      case NONE:
        if ("parameter".equals(tag)) {
          state = ParseState.PARAMETER;
          number = XmlUtil.requiredIntAttribute(tag, attributes, "nr");
          // A missing value attribute gives -1, the same value resetParameter uses.
          value = XmlUtil.intAttribute(tag, attributes, "value", -1);
          type = XmlUtil.enumAttributeOrDefault(tag, attributes,
              "type", ParameterType.DEFAULT);
          return;
        }
        break;
      case PARAMETER:
        if ("description".equals(tag)) {
          state = ParseState.DESCRIPTION;
          return;
        }
        break;
      default:
    }
    // Any tag the current state does not accept is reported here, including every child of a
    // description.
    unexpectedChild(tag);
  }
  
  @Override
  public void clear() {
    resetParameter();
    parameters.clear();
  }

  @Override
  public void endElement(final String tag, final CharSequence text)
      throws SAXException {
    ParseState pair;
    switch (state) {
      case NONE:
        closeIfMatches(tag);
        return;
      case DESCRIPTION:
        // The text is kept and the state drops back to PARAMETER, so the following closing
        // parameter tag is the one that stores the entry.
        description = XmlUtil.toText(tag, text);
        pair = ParseState.PARAMETER;
        break;
      case PARAMETER:
        // The entry must be built before resetParameter; reversing the order would store only the
        // default values.
        parameters.add(buildParameter());
        resetParameter();
        pair = ParseState.NONE;
        break;
      default:
        return;
    }
    state = pair;
  }

  @Override
  public String tagName() {
    return "configuration";
  }

  @Override
  public void begin(Attributes attributes) throws SAXException {
    String tag = tagName();
    final int count = XmlUtil.intAttribute(tag, attributes, "count", 0);
    // The count only sizes the builder up front; without the attribute it is 0.
    parameters.reset(count);
    resetParameter();
    state = ParseState.NONE;
  }
  
  /**
   * Clears the parameter information structure.
   */
  void resetParameter() {
    number = -1;
    type = ParameterType.DEFAULT;
    description = "";
    value = -1;
  }

  /**
   * Creates a new parameter.
   * @return the created parameter.
   */
  public final AddressedValue buildParameter() {
    return new AddressedValue(number, type, description, value);
  }

  /**
   * Creates the real result.
   * @return the real result.
   */
  public final Configuration2 buildConfiguration() {
    return Configuration2.of(parameters.build());
  }

  @Override
  public Configuration2 result() {
    return buildConfiguration();
  }
}
