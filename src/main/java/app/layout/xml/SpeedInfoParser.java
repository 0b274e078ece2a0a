/*
 * Builds a speed-measurement description from a speed-info element. begin reads the measurement
 * type and, for the two-sensor and center types, two required distances, converted from the unit
 * attribute with millimetres as the default. Child elements then fill in feedback sensors, or an
 * interface address and accessory. result turns the collected fields into one of three
 * SignalLookup variants. The state field records whether a child element is open, so that a nested
 * tag is rejected and the child's end tag returns parsing to NONE.
 */
package app.layout.xml;

import app.collect.immutable.LengthUnit;
import app.layout.model2.CenterFeedback;
import app.layout.model2.ControlType;
import app.layout.model2.DeviceInfo2;
import app.layout.model2.FeedbackDuo;
import app.layout.model2.MeasurementType;
import app.layout.model2.Signal3;
import app.layout.model2.SignalLookup;
import app.layout.model2.TrackRouteContainer;
import app.station.Accessory;
import app.xml.XmlUtil;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * XML parser for the speed info element
 */
public final class SpeedInfoParser extends BaseElementParser<SignalLookup> {

  public SpeedInfoParser(final ParseContext context) {
    super(context);
  }

  private enum ParseState {
    NONE, FEEDBACK, INTERFACE
  }

  private MeasurementType type;

  private Signal3 firstFeedback;

  private Signal3 secondFeedback;

  private Signal3 centerFeedback;

  private float distanceFirst;

  private float distanceSecond;

  private int address;

  private Accessory interfacePart;

  /**
   * Records whether a feedback or interface child is open; begin resets it to NONE.
   */
  private ParseState state = ParseState.NONE;

  @Override
  public void startChildElement(final String tag, final Attributes attributes) throws SAXException {
    switch (state) {
      case NONE:
        // Any tag starting with "feedback" opens a child. Only the exact tags feedback1, feedback2
        // and feedbackC store their sensor, and an unknown sensor name leaves the field unchanged.
        if (tag.startsWith("feedback")) {
          state = ParseState.FEEDBACK;
          final Signal3 feedback = findFeedback(XmlUtil.requiredStringAttribute(tag, attributes, "name"));
          if (feedback != null) {
            if (tag.equals("feedback1")) {
              firstFeedback = feedback;
            } else if (tag.equals("feedback2")) {
              secondFeedback = feedback;
            } else if (tag.equals("feedbackC")) {
              centerFeedback = feedback;
            }
          }
        } else if (tag.startsWith("interface")) {
          state = ParseState.INTERFACE;
          // Defaults to 0 when the child has no address.
          address = XmlUtil.intAttribute(tag, attributes, "address", 0);
          final String name = attributes.getValue("name");
          if (name != null) {
            interfacePart = findInterface(name);
          } else {
            // The slot counts from 1 over accessories that support BOOSTERS. With no match,
            // interfacePart stays null, and unlike assignVehicle no panel is set on anything.
            final int slot = XmlUtil.intAttribute(tag, attributes, "slot", 0);
            if (slot > 0) {
              int count = 1;
              final TrackRouteContainer queue = getContext().getQueue();
              for (Accessory candidate : queue) {
                if (candidate.isSupported(ControlType.BOOSTERS)) {
                  if (count == slot) {
                    interfacePart = candidate;
                    break;
                  }
                  count++;
                }
              }
            }
          }
        } else {
          unexpectedChild(tag);
        }
        break;
      default:
        unexpectedChild(tag);
        break;
    }
  }

  @Override
  public void clear() {
    firstFeedback = null;
    secondFeedback = null;
    centerFeedback = null;
    // Both distances default to 100; only the DUO and CENTER types overwrite them in begin. clear
    // does not reset type or state, and begin sets both itself.
    distanceFirst = 100.0F;
    distanceSecond = 100.0F;
    address = 0;
    interfacePart = null;
  }

  @Override
  public void endElement(final String tag, final CharSequence text) throws SAXException {
    switch (state) {
      case NONE:
        // Only this element's own end tag closes the handler.
        if (tagName().equals(tag)) closeIfMatches(tag);
        break;
      case FEEDBACK:
      // A child's end tag only returns to NONE.
      case INTERFACE:
        state = ParseState.NONE;
    }
  }

  @Override
  public String tagName() {
    return "speed-info";
  }

  @Override
  public void begin(final Attributes attributes) throws SAXException {
    final String tag = tagName();
    clear();
    type = XmlUtil.enumAttributeOrDefault(tag, attributes, "type", MeasurementType.DEVICE);
    if (type.isDuoOrCenter()) {
      // The unit attribute defaults to millimetres here, not LengthUnit.DEFAULT.
      final LengthUnit unit = BaseElementParser.getUnitOr(tag, attributes, LengthUnit.MM);
      switch (type) {
        case DUO:
          distanceFirst = unit.transform(XmlUtil.requiredFloatAttribute(tag, attributes, "distance12"));
          distanceSecond = unit.transform(XmlUtil.requiredFloatAttribute(tag, attributes, "distance21"));
          break;
        case CENTER:
          distanceFirst = unit.transform(XmlUtil.requiredFloatAttribute(tag, attributes, "distanceC1"));
          distanceSecond = unit.transform(XmlUtil.requiredFloatAttribute(tag, attributes, "distanceC2"));
          break;
      }
    }
    state = ParseState.NONE;
  }

  @Override
  public SignalLookup result() {
    return createSpeedInfo();
  }

  public SignalLookup createSpeedInfo() {
    final SignalLookup speed;
    // CENTER passes the center sensor first, followed by the two outer sensors. Sensors that never
    // appeared as children stay null. Any type other than the three handled gives DEFAULT_DUO.
    switch (type) {
      case CENTER:
        speed = CenterFeedback.of(centerFeedback, firstFeedback, secondFeedback, distanceFirst, distanceSecond);
        break;
      case DUO:
        speed = FeedbackDuo.create(firstFeedback, secondFeedback, distanceFirst, distanceSecond);
        break;
      case DEVICE:
        speed = new DeviceInfo2(address, interfacePart);
        break;
      default:
        speed = FeedbackDuo.DEFAULT_DUO;
    }
    return speed;
  }
}
