/*
 * Builds booster limits from a limits element holding channel children, each of which holds limit
 * children. A three-level state machine follows that nesting: opening a channel reads its type and
 * minimum and resets the limit builder, each limit adds a quality and value pair, and closing the
 * channel turns the collected limits into a LimitSet appended to the channel builder. The count
 * attributes on limits and on channel only presize the builders, clamped between zero and the cap.
 */
package app.layout.xml;

import app.collect.immutable.ArrayBuilder;
import app.collect.immutable.ImmutableList;
import app.layout.model2.AlertLevel;
import app.layout.model2.BoosterLimits;
import app.layout.model2.LimitSet;
import app.layout.model2.MeasurementType2;
import app.layout.model2.QualityLimit;
import app.xml.XmlUtil;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/** Configure booster limits. */
public final class LimitsParser extends BaseElementParser<BoosterLimits> {
  /**
   * Cap on the count hint so a large count attribute cannot preallocate an oversized builder; e.g.
   * count=5000 reserves 1024 slots and count=-3 reserves none.
   */
  private static final int MAX_INITIAL_CAPACITY = 1024;
  private final ArrayBuilder<LimitSet> channels;
  private final ArrayBuilder<QualityLimit> limits;
  private LimitsState state = LimitsState.NONE;
  private MeasurementType2 channelType;
  private float minValue;

  public LimitsParser(ParseContext context) {
    super(context);
    channels = ArrayBuilder.createWithCapacity(4);
    limits = ArrayBuilder.createWithCapacity(4);
  }

  private LimitSet buildChannel() {
    ImmutableList<QualityLimit> levels = limits.build();
    return LimitSet.create(channelType, minValue, levels);
  }

  @Override
  public void startChildElement(String localName, Attributes attributes) throws SAXException {
    switch (state) {
      case NONE:
        if ("channel".equals(localName)) {
          state = LimitsState.CHANNEL;
          int size = XmlUtil.intAttribute(localName, attributes, "count", 0);
          limits.reset(Math.max(0, Math.min(size, MAX_INITIAL_CAPACITY)));
          channelType = XmlUtil.requiredEnumAttribute(MeasurementType2.class, localName,
                  attributes, "type");
          minValue = XmlUtil.floatAttribute(localName, attributes, "min", 0f);
          return;
        }
        break;

      case CHANNEL:
        if ("limit".equals(localName)) {
          state = LimitsState.LIMIT;
          AlertLevel quality = XmlUtil.requiredEnumAttribute(AlertLevel.class, localName,
              attributes, "quality");
          float value = XmlUtil.requiredFloatAttribute(localName, attributes, "value");
          limits.add(new QualityLimit(quality, value));
          return;
        }
        break;
    }

    // Reached for any child not allowed in the current state, including any child nested inside a
    // limit.
    unexpectedChild(localName);
  }

  @Override
  public void clear() {
    channels.clear();
    limits.clear();
    channelType = MeasurementType2.NONE;
    minValue = 0;
  }

  @Override
  public void endElement(String localName, CharSequence text) throws SAXException {
    switch (state) {
      case LIMIT:
        state = LimitsState.CHANNEL;
        break;

      case CHANNEL:
        // The limits are cleared once built so no entries carry over into the next channel.
        channels.add(buildChannel());
        limits.clear();
        // No break intended.
      default:
        state = LimitsState.NONE;
        break;

      // Only from NONE can an end tag close the limits element itself.
      case NONE:
        closeIfMatches(localName);
        break;
    }
  }

  @Override
  public String tagName() {
    return "limits";
  }

  @Override
  public void begin(Attributes attributes) throws SAXException {
    // tagName() serves as the element name for error reporting because begin receives only the
    // attributes.
    int size = XmlUtil.intAttribute(tagName(), attributes, "count", 0);
    channels.reset(Math.max(0, Math.min(size, MAX_INITIAL_CAPACITY)));
    limits.clear();
    channelType = MeasurementType2.NONE;
    minValue = 0;
    state = LimitsState.NONE;
  }

  @Override
  public BoosterLimits result() {
    return buildLimits();
  }

  public BoosterLimits buildLimits() {
    return BoosterLimits.of(channels.build());
  }

  private enum LimitsState {
    NONE,
    CHANNEL,
    LIMIT
  }
}
