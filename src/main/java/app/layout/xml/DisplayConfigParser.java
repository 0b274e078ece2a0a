/*
 * Reads a display-config element whose current and expected children each carry a display value
 * and, for a specific value, an aspect name resolved through the option cache. A small state
 * machine tracks whether one of those children is open: startChildElement records its values and
 * leaves NONE, endElement returns to NONE, and only from NONE is the element's own closing tag
 * handled. begin clears the parsed values before each element, and result combines the two
 * displays and two aspects into one display mode.
 */
package app.layout.xml;

import app.layout.model2.Block;
import app.layout.model2.ContentState;
import app.layout.model2.DeviceType;
import app.layout.model2.DisplayMode;
import app.layout.model2.EventBus;
import app.layout.model2.ItemMarker;
import app.xml.XmlErrors;
import app.xml.XmlUtil;

import java.util.logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/** Parses XML format with dynamic display configuration. */
public final class DisplayConfigParser extends BaseElementParser<DisplayMode> {
  private static final Logger LOGGER =
          Logger.getLogger(DisplayConfigParser.class.getName());

  /**
   * NONE between children; CURRENT or EXPECTED while that child is open, so any nested child
   * inside it is passed to unexpectedChild.
   */
  private DisplayConfigState state = DisplayConfigState.NONE;
  private final OptionCache manager;

  // Parsed values.
  private EventBus currentDisplay;
  private EventBus expectedDisplay;
  private ItemMarker currentAspect;
  private ItemMarker expectedAspect;

  private enum DisplayConfigState {
    NONE,
    CURRENT,
    EXPECTED,
  }

  public DisplayConfigParser(ParseContext context, OptionCache manager) {
    super(context);
    this.manager = manager;
  }

  /**
   * Returns null when the name attribute is absent; a name that the cache does not resolve to an
   * aspect marker is logged and raised as an invalid attribute value.
   */
  private ItemMarker readAspect(String localName, Attributes attributes)
          throws SAXException {
    String aspectName = XmlUtil.stringAttribute(localName, attributes, "name", null);
    if (aspectName == null) {
      return null;
    }
    Block element = manager.lookupWithMode(DeviceType.ASPECT, aspectName);
    if (!(element instanceof ItemMarker)) {
      LOGGER.severe("Aspect '" + aspectName + "' does not exist.");
      throw XmlErrors.invalidAttributeValue(localName, "name", aspectName);
    }
    return (ItemMarker) element;
  }

  private EventBus readDisplayValue(String localName, Attributes attributes)
          throws SAXException {
    // A missing value attribute defaults to -1, which like any negative number means all displays;
    // value="2" instead gives EventBus.fromIndex(2).
    int value = XmlUtil.intAttribute(localName, attributes, "value", -1);
    return value < 0 ? EventBus.ALL : EventBus.fromIndex(value);
  }

  @Override
  public void startChildElement(String localName, Attributes attributes)
          throws SAXException {
    switch (state) {
      case NONE:
        if ("current".equals(localName)) {
          state = DisplayConfigState.CURRENT;
          currentDisplay = readDisplayValue(localName, attributes);
          if (currentDisplay.isSpecific()) {
            currentAspect = readAspect(localName, attributes);
          }
          break;

        } else if ("expected".equals(localName)) {
          state = DisplayConfigState.EXPECTED;
          expectedDisplay = readDisplayValue(localName, attributes);
          if (expectedDisplay.isSpecific()) {
            expectedAspect = readAspect(localName, attributes);
          }
          break;
        }
        // No break intended.
      default:
        unexpectedChild(localName);
        break;
    }
  }

  @Override
  public void clear() {
    // If a child is absent its display stays ALL with a null aspect, and that is what buildConfig
    // passes on.
    expectedDisplay = currentDisplay = EventBus.ALL;
    currentAspect = null;
    expectedAspect = null;
  }

  @Override
  public void endElement(String localName, CharSequence text) throws SAXException {
    switch (state) {
      case NONE:
        closeIfMatches(localName);
        break;
      default:
        state = DisplayConfigState.NONE;
        break;
    }
  }

  @Override
  public String tagName() {
    return "display-config";
  }

  @Override
  public void begin(Attributes attributes) {
    clear();
    state = DisplayConfigState.NONE;
  }

  @Override
  public DisplayMode result() {
    return buildConfig();
  }

  public DisplayMode buildConfig() {
    return DisplayMode.of(
        ContentState.of(currentDisplay, expectedDisplay),
        currentAspect, expectedAspect);
  }
}
