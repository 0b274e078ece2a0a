/*
 * Reads a "speed-control" element into speed tables indexed by speed step. initialize must run
 * first: it sizes the forward table from "count" and adds a backward table when
 * "direction-specific" is set. Each "speed" child then fills one step, converted with the
 * element's unit. The getters turn a table into an interpolated SpeedProfile, and the single-level
 * variants resample it to another number of levels.
 */
package app.layout.xml;

import app.collect.immutable.SpeedUnit;
import app.layout.model2.SpeedProfile;
import app.xml.XmlErrors;
import app.xml.XmlUtil;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public final class SpeedControlParser extends BaseElementParser<SpeedProfile> {
  private enum ParseState {
    NONE, STEP
  }

  private ParseState state;
  /**
   * Length equals "count". Steps no child names stay at 0.0f.
   */
  private float[] forwardSpeeds;
  /**
   * Allocated only for direction-specific input; otherwise it stays null.
   */
  private float[] backwardSpeeds;
  private SpeedUnit speedScale;

  public SpeedControlParser(ParseContext context) {
    super(context);
    this.state = ParseState.NONE;
  }

  public SpeedProfile getBackwardSpeed(int speedLevel) {
    return SpeedProfile.resample(getBackwardSpeeds(), speedLevel);
  }

  public void initialize(Attributes attrs, int defaultCount) throws SAXException {
    final String tag = tagName();
    super.begin(attrs);
    // begin passes 127, so the default count is 128, covering steps 0 to 127. A count of 0 gives
    // an empty table, and a negative count throws.
    int count = XmlUtil.intAttribute(tag, attrs, "count", defaultCount + 1);
    if (count < 0) {
      throw XmlErrors.invalidAttributeValue(tag, "count", String.valueOf(count));
    }
    forwardSpeeds = new float[count];
    boolean directionSpeed = XmlUtil.optionalBoolean(tag, attrs, "direction-specific", false);
    if (directionSpeed) {
      backwardSpeeds = new float[count];
    }
    speedScale = parseSpeedUnit(tag, attrs);
    state = ParseState.NONE;
  }

  @Override
  public void startChildElement(String name, Attributes attrs) throws SAXException {
    switch (state) {
      // A speed element has no children, so anything inside one reaches unexpectedChild.
      case STEP:
        break;
      case NONE:
        if ("speed".equals(name)) {
          state = ParseState.STEP;
          int step = XmlUtil.requiredIntAttribute(name, attrs, "step");
          // Steps outside the table are skipped. The state still becomes STEP, so the closing tag
          // is matched normally.
          if (step >= 0 && step < forwardSpeeds.length) {
            // Direction-specific input needs both "forward" and "backward"; otherwise a single
            // "value" is read.
            if (backwardSpeeds != null) {
              float forwardSpeed = XmlUtil.requiredFloatAttribute(name, attrs, "forward");
              float backwardSpeed = XmlUtil.requiredFloatAttribute(name, attrs, "backward");
              forwardSpeeds[step] = speedScale.transform(forwardSpeed);
              backwardSpeeds[step] = speedScale.transform(backwardSpeed);
            } else {
              float forwardSpeed = XmlUtil.requiredFloatAttribute(name, attrs, "value");
              forwardSpeeds[step] = speedScale.transform(forwardSpeed);
            }
          }
          return;
        }
        break;
    }
    unexpectedChild(name);
  }

  @Override
  public void clear() {
    // Drops the tables and unit, so initialize must run again before any further step is parsed.
    speedScale = null;
    forwardSpeeds = null;
    backwardSpeeds = null;
  }

  @Override
  public void endElement(String name, CharSequence text) throws SAXException {
    switch (state) {
      case NONE:
        closeIfMatches(name);
        break;
      case STEP:
        state = ParseState.NONE;
        break;
      default:
        break;
    }
  }

  @Override
  public String tagName() {
    return "speed-control";
  }

  @Override
  public void begin(Attributes attrs) throws SAXException {
    initialize(attrs, 127);
  }

  @Override
  public SpeedProfile result() {
    // The result holds only the forward table.
    return getForwardSpeeds();
  }

  public SpeedProfile getForwardSpeeds() {
    return SpeedProfile.ofInterpolated(forwardSpeeds);
  }

  public SpeedProfile getForwardSpeed(int speedLevel) {
    return SpeedProfile.resample(getForwardSpeeds(), speedLevel);
  }

  public SpeedProfile getBackwardSpeeds() {
    return SpeedProfile.ofInterpolated(backwardSpeeds);
  }
}
