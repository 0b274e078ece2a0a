package app.signal;

import app.layout.model2.FeedbackProperty;
import app.layout.model2.FeedbackType;

public final class LimitedSpeedTrain extends AbstractFeedback {

  public LimitedSpeedTrain(String train, String name, FeedbackType type) {
    super(train, name, type);
  }

  @Override
  protected void onValueChanged(FeedbackProperty type, Object oldValue) {
    switch (type) {
      case TYPE:
        FeedbackType changed = (FeedbackType) oldValue;
        // reset the length when the new type is an occupancy flag but the current one is not
        if (changed.isOccupancyFlag() && !getStatus().isOccupancyFlag()) {
          setSpeed(0.0F);
        }
        break;
      default:
        break;
    }
    super.onValueChanged(type, oldValue);
  }
}
