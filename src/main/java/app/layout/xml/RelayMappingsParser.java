/*
 * Builds item mappings from a relay-mappings element whose turnout or signal children each list
 * relay children. Opening an accessory child parses it as the element class given to
 * setElementClass beforehand; each relay child resolves its name through the option cache and
 * pairs that relay with an accessory state read from the same element. Closing the accessory child
 * combines it with the relays collected since it opened into an InterlockingState, and result
 * builds the list of all of them.
 */
package app.layout.xml;

import app.collect.immutable.ArrayBuilder;
import app.layout.model2.AccessoryState;
import app.layout.model2.Block;
import app.layout.model2.ConfigBinding;
import app.layout.model2.DeviceType;
import app.layout.model2.InterlockingState;
import app.layout.model2.ItemMappings;
import app.layout.model2.ObjectType;
import app.layout.model2.SignalSource;
import app.xml.XmlErrors;
import app.xml.XmlUtil;

import java.util.logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public final class RelayMappingsParser extends BaseElementParser<ItemMappings> {
  private static final Logger LOGGER =
          Logger.getLogger(RelayMappingsParser.class.getName());
  private static final int MAX_INITIAL_CAPACITY = 1024;

  private final OptionCache manager;
  private final ArrayBuilder<InterlockingState> mappings;
  private final ArrayBuilder<ConfigBinding> relays;
  private RelayMappingState state = RelayMappingState.NONE;
  private ObjectType currentMapping;
  /**
   * Passed to parseAccessory for every turnout or signal child; begin and clear leave it as set.
   */
  private Class<? extends ObjectType> elementClass;

  public RelayMappingsParser(ParseContext context, OptionCache manager) {
    super(context);
    this.manager = manager;
    mappings = ArrayBuilder.createWithCapacity(4);
    relays = ArrayBuilder.createWithCapacity(2);
  }

  @Override
  public void startChildElement(String localName, Attributes attributes)
          throws SAXException {
    switch (state) {
      case NONE:
        if ("turnout".equals(localName) || "signal".equals(localName)) {
          state = RelayMappingState.MAPPING;
          currentMapping = parseAccessory(elementClass, localName, attributes);
          return;
        }
        break;

      case MAPPING:
        if ("relay".equals(localName)) {
          state = RelayMappingState.RELAY;
          String relayName = XmlUtil.requiredStringAttribute(localName, attributes, "name");
          Block element = manager.lookupWithMode(DeviceType.RELAY, relayName);
          // A name that does not resolve to a relay signal source is logged and raised as an
          // invalid attribute value.
          if (!(element instanceof SignalSource)) {
            LOGGER.severe("Relay '" + relayName + "' does not exist.");
            throw XmlErrors.invalidAttributeValue(localName, "name", relayName);
          }
          SignalSource relay = (SignalSource) element;
          AccessoryState accessoryState = parseAccessoryStateValue(localName, attributes);
          relays.add(new ConfigBinding(relay, accessoryState));
          return;
        }
        break;
    }

    // Reached for an accessory child outside NONE, a relay child outside a mapping, or any child
    // nested inside a relay.
    unexpectedChild(localName);
  }

  @Override
  public void clear() {
    mappings.clear();
    relays.clear();
    currentMapping = null;
  }

  @Override
  public void endElement(String localName, CharSequence text) throws SAXException {
    switch (state) {
      case RELAY:
        state = RelayMappingState.MAPPING;
        break;
      case MAPPING:
        // Pairs the accessory with the relays read since it opened, then clears them so the next
        // turnout or signal starts with an empty relay list.
        mappings.add(InterlockingState.of(currentMapping, relays.build()));
        relays.clear();
        state = RelayMappingState.NONE;
        break;

      case NONE:
        closeIfMatches(localName);
        break;
    }
  }

  @Override
  public String tagName() {
    return "relay-mappings";
  }

  @Override
  public void begin(Attributes attributes) throws SAXException {
    // Count only presizes the mapping builder, clamped to 0..1024; the relay builder is just
    // cleared.
    int size = XmlUtil.intAttribute(tagName(), attributes, "count", 0);
    mappings.reset(Math.max(0, Math.min(size, MAX_INITIAL_CAPACITY)));
    relays.clear();
    currentMapping = null;
    state = RelayMappingState.NONE;
  }

  @Override
  public ItemMappings result() {
    return buildMappings();
  }

  public void setElementClass(Class<? extends ObjectType> elementClass) {
    this.elementClass = elementClass;
  }

  public ItemMappings buildMappings() {
    return ItemMappings.of(mappings.build());
  }

  private enum RelayMappingState {
    NONE, MAPPING, RELAY
  }
}
