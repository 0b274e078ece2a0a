/*
 * Reads a top-level "feedbacks" element into a list of Signal3 objects. Each "feedback" child is
 * created through the context's FeedbackRepository from its attributes. Its own children then set
 * the description, id, options, interface, length, delay and comment. The interface element picks
 * the input device through resolveDevice, which may rewrite the feedback's address and id. When
 * the feedback closes, it gets a default vehicle and is appended to the builder; getFeedbacks
 * builds the list.
 */
package app.layout.xml;

import app.collect.immutable.BitEnumSet;
import app.collect.immutable.ImmutableList;
import app.collect.immutable.ImmutableSet;
import app.collect.immutable.LengthUnit;
import app.collect.immutable.ArrayBuilder;
import app.layout.model2.AddressChain;
import app.layout.model2.Delay;
import app.layout.model2.FeedbackRepository;
import app.layout.model2.FeedbackInputType;
import app.layout.model2.FeedbackMode3;
import app.layout.model2.Signal3;
import app.layout.model2.TimedValue;
import app.layout.model2.Address3;
import app.layout.model2.ObjectType2;
import app.layout.model2.FeedbackType;
import app.station.Accessory;
import app.station.CommandStation;
import app.xml.XmlElementHandler;
import app.xml.XmlUtil;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public final class FeedbackParser extends BaseElementParser<List<Signal3>> {
  private enum ParseState {
    NONE, FEEDBACK, DESCRIPTION, ID, OPTIONS, INTERFACE, LENGTH, DELAY, COMMENT
  }

  private ParseState state;
  /**
   * Non-null only between a feedback's opening and closing tags.
   */
  private Signal3 currentFeedback;

  private final ArrayBuilder<Signal3> feedbackBuilder;
  /**
   * Parses the feedback "options" element into FeedbackMode3 flags.
   */
  private final OptionCollection<FeedbackMode3> devices;
  private final FeedbackRepository feedbackFactory;

  private LengthUnit lengthUnit;

  public FeedbackParser(ParseContext context) {
    super(context);
    this.state = ParseState.NONE;
    this.devices = new OptionCollection<FeedbackMode3>(context, FeedbackMode3.class) {
      @Override
      protected FeedbackMode3 parseValue(String text) {
        return EnumFlagsParser.parseEnum(getEnumClass(), text);
      }
    };
    this.feedbackFactory = getContext().getResources();
    this.feedbackBuilder = ArrayBuilder.create();
  }

  /**
   * The declared device is kept when there is no vehicle or when the vehicle supports it. For
   * CalneVan with an address of at least 7 bytes, the type comes from the address's object type.
   * Otherwise the vehicle's first supported type is used. It reads the address already on the
   * feedback, before the address attribute is applied.
   */
  private FeedbackInputType resolveDevice(String name, Attributes attrs, Accessory vehicle) {
    // A missing "device" attribute gives FeedbackInputType.DEFAULT.
    FeedbackInputType deviceType = XmlUtil.
        enumAttributeOrDefault(name, attrs, "device", FeedbackInputType.DEFAULT);
    if (vehicle == null) {
      return deviceType;
    }
    ImmutableSet<FeedbackInputType> devices = vehicle.getBehavior().getFunctionList();
    if (devices.contains(deviceType)) {
      return deviceType;
    }
    if (vehicle.getType() == CommandStation.CALNEVAN) {
      // Because the id is read here, an "id" element only counts if it comes before "interface".
      Address3 address = currentFeedback.getId();
      if (address.isSet() && address.hasMinLength(7)) {
        // Object type is held in the low seven bits of the first address byte
        int objectType = address.byteAt(0) & 0x7F;
        ObjectType2 calnevanOrigin = ObjectType2.FEEDBACK.fromValue(objectType);
        // Any other object type falls through to the vehicle's first supported type.
        switch (calnevanOrigin) {
          case FEEDBACK:
            return FeedbackInputType.CALNEVAN_OCCUPANCY;
          case INPUT:
            return FeedbackInputType.CALNEVAN_INPUT;
          case POSITION:
            // For position inputs, the whole address becomes the DCC address and the id is
            // replaced by address.toId(0).
            currentFeedback.setAddress(AddressChain.ofCached(address.intValue()));
            currentFeedback.setId(address.toId(0));
            return FeedbackInputType.CALNEVAN_POSITION;
        }
      }
    }
    return devices.first();
  }

  @Override
  public void startChildElement(String name, Attributes attrs) throws SAXException {
    switch (state) {
      case NONE:
        if ("feedback".equals(name)) {
          state = ParseState.FEEDBACK;
          // The "name" attribute is required; "description" defaults to an empty string and "type"
          // to OTHER.
          String blockName = XmlUtil.requiredStringAttribute(name, attrs, "name");
          String description = XmlUtil.stringAttribute(name, attrs, "description", "");
          FeedbackType type = XmlUtil.enumAttributeOrDefault(name, attrs, "type", FeedbackType.OTHER);
          currentFeedback = feedbackFactory.createFeedback(blockName, description, type);
          // The length is converted from millimetres and passed to setSpeed. A missing or zero
          // value is skipped.
          float length = LengthUnit.MM.transform(XmlUtil.floatAttribute(name, attrs, "length", 0.0f));
          if (length != 0.0f) {
            currentFeedback.setSpeed(length);
          }
          boolean invert = XmlUtil.optionalBoolean(name, attrs, "invert", false);
          if (invert) {
            // Replaces the options with ADAPTER plus INVERTED. An "options" element handled later
            // in childFinished overwrites this set.
            currentFeedback.setOptions(Signal3.ADAPTER.with(FeedbackMode3.INVERTED));
          }
          // "selected" wins over "value". A "value" of -1 (the default) or any negative number
          // sets nothing.
          Boolean selected = XmlUtil.optionalBoxedBoolean(name, attrs, "selected", null);
          if (selected != null) {
            currentFeedback.setSecondaryRoute(TimedValue.ofBoolean(selected));
          } else {
            int occupied = XmlUtil.intAttribute(name, attrs, "value", -1);
            if (occupied >= 0) {
              currentFeedback.setSecondaryRoute(TimedValue.of(occupied));
            }
          }
          return;
        }
        break;
      case FEEDBACK:
        if ("description".equals(name)) {
          state = ParseState.DESCRIPTION;
          return;
        }
        if ("id".equals(name)) {
          state = ParseState.ID;
          return;
        }
        if ("options".equals(name)) {
          state = ParseState.OPTIONS;
          enterChild(devices, attrs);
          return;
        }
        if ("interface".equals(name)) {
          state = ParseState.INTERFACE;
          // The same call in BlockParser passes false here.
          Accessory vehicle = assignVehicle(name, attrs, currentFeedback, true);
          FeedbackInputType device = resolveDevice(name, attrs, vehicle);
          currentFeedback.setLampState(device);
          // The "address" attribute is only read for typed devices, and only values above 0 are
          // applied.
          if (device.isTyped()) {
            int dccAddress = XmlUtil.intAttribute(name, attrs, "address", 0);
            if (dccAddress > 0) {
              currentFeedback.setAddress(AddressChain.ofCached(dccAddress));
            }
          }
          return;
        }
        if ("length".equals(name)) {
          state = ParseState.LENGTH;
          // The unit is held until endElement parses the length text.
          this.lengthUnit = getDefaultUnit(name, attrs);
          return;
        }
        if ("delay".equals(name)) {
          state = ParseState.DELAY;
          // Each missing attribute is passed to Delay.of as -1.
          int on = XmlUtil.intAttribute(name, attrs, "on", -1);
          int off = XmlUtil.intAttribute(name, attrs, "off", -1);
          currentFeedback.setDelay(Delay.of(on, off));
          return;
        }
        if ("comment".equals(name)) {
          state = ParseState.COMMENT;
          return;
        }
        break;
    }
    // Also reached for any child of a leaf element, since those states accept nothing.
    unexpectedChild(name);
  }

  @Override
  public void clear() {
    feedbackBuilder.clear();
    currentFeedback = null;
    this.lengthUnit = LengthUnit.DEFAULT;
  }

  @Override
  public void endElement(String name, CharSequence text) throws SAXException {
    switch (state) {
      case NONE:
        closeIfMatches(name);
        return;
      case FEEDBACK:
        // assignDefaultVehicle runs before the feedback is stored, so every stored feedback has
        // been through it.
        if (currentFeedback != null) {
          assignDefaultVehicle(currentFeedback);
          feedbackBuilder.add(currentFeedback);
          currentFeedback = null;
        }
        state = ParseState.NONE;
        break;
      case DESCRIPTION:
        this.currentFeedback.setDescription(XmlUtil.toText(name, text));
        state = ParseState.FEEDBACK;
        break;
      case ID:
        this.currentFeedback.setId(XmlUtil.parseIdentifier(name, text));
        state = ParseState.FEEDBACK;
        break;
      case LENGTH:
        // The parsed length goes to setSpeed, like the "length" attribute does.
        this.currentFeedback.setSpeed(parseFloatWithUnit(name, text, this.lengthUnit));
        state = ParseState.FEEDBACK;
        break;
      case COMMENT:
        this.currentFeedback.setComment(XmlUtil.textOf(name, text));
        state = ParseState.FEEDBACK;
        break;
      // Options, interface and delay carry no text, so they only return to FEEDBACK.
      default:
        state = ParseState.FEEDBACK;
        break;
    }
  }

  @Override
  public String tagName() {
    return "feedbacks";
  }

  @Override
  public void begin(Attributes attrs) throws SAXException {
    final String tag = tagName();
    int count = XmlUtil.intAttribute(tag, attrs, "count", 0);
    feedbackBuilder.reset(count);
    this.currentFeedback = null;
    this.lengthUnit = LengthUnit.DEFAULT;
    state = ParseState.NONE;
  }

  @Override
  public void childFinished(XmlElementHandler<?> child) throws SAXException {
    switch (state) {
      case OPTIONS:
        if (child == devices) {
          BitEnumSet<FeedbackMode3> flags = devices.buildFlags();
          // Replaces the whole option set, including an INVERTED flag set from the "invert"
          // attribute.
          currentFeedback.setOptions(flags);
        }
        state = ParseState.FEEDBACK;
        break;
    }
    super.childFinished(child);
  }

  /**
   * Builds from the builder's current contents each time it is called.
   */
  public ImmutableList<Signal3> getFeedbacks() {
    return feedbackBuilder.build();
  }

  @Override
  public ImmutableList<Signal3> result() {
    return getFeedbacks();
  }
}
