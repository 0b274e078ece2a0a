/*
 * Reads a "feedbacks" list inside a block into a FeedbackSet2. Each "feedback" child names an
 * existing feedback from the context resources and may give a position along the block. The
 * position is converted with the child's unit or with the list's default unit, which begin reads
 * from the list element. The pairs are collected in order in an ArrayBuilder, which buildFeedbacks
 * wraps each time it is called.
 */
package app.layout.xml;

import app.collect.immutable.ArrayBuilder;
import app.collect.immutable.LengthUnit;
import app.layout.model2.FeedbackSet2;
import app.layout.model2.Signal3;
import app.layout.model2.TrackPosition;
import app.xml.XmlUtil;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public final class FeedbackListParser extends BaseElementParser<FeedbackSet2> {
  private enum ParseState {
    NONE, FEEDBACK
  }

  private ParseState state;
  private final ArrayBuilder<TrackPosition> feedbackBuilder;
  private LengthUnit lengthUnit;

  public FeedbackListParser(ParseContext context) {
    super(context);
    this.state = ParseState.NONE;
    this.feedbackBuilder = ArrayBuilder.create();
  }

  @Override
  public void startChildElement(String name, Attributes attrs) throws SAXException {
    switch (state) {
      case NONE:
        if ("feedback".equals(name)) {
          state = ParseState.FEEDBACK;
          // The name must refer to a feedback already held in the context resources.
          Signal3 feedback = requireNamed(name, attrs, getContext().getResources());
          // A unit on the child overrides the list-level unit read in begin.
          LengthUnit directionBoundUnit = getUnitOr(name, attrs, lengthUnit);
          float position = directionBoundUnit.transform(
              XmlUtil.floatAttribute(name, attrs, "position", TrackPosition.NO_POSITION));
          feedbackBuilder.add(TrackPosition.at(feedback, position));
          return;
        }
        break;
      default:
        break;
    }
    unexpectedChild(name);
  }

  @Override
  public void clear() {
    feedbackBuilder.clear();
    // Resets lengthUnit to DEFAULT until begin reads the next list's unit.
    lengthUnit = LengthUnit.DEFAULT;
  }

  @Override
  public void endElement(String name, CharSequence text) throws SAXException {
    switch (state) {
      case NONE:
        closeIfMatches(name);
        break;
      case FEEDBACK:
        state = ParseState.NONE;
        break;
      default:
        break;
    }
  }

  @Override
  public String tagName() {
    return "feedbacks";
  }

  @Override
  public void begin(Attributes attrs) throws SAXException {
    String tag = tagName();
    int count = XmlUtil.intAttribute(tag, attrs, "count", 0);
    // Empties entries left from a previous list, using "count" as a capacity hint.
    feedbackBuilder.reset(count);
    lengthUnit = getDefaultUnit(tag, attrs);
    state = ParseState.NONE;
  }

  public FeedbackSet2 buildFeedbacks() {
    return FeedbackSet2.of(feedbackBuilder.build());
  }

  @Override
  public FeedbackSet2 result() {
    return buildFeedbacks();
  }
}
