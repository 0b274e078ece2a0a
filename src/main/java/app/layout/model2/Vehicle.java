package app.layout.model2;

import app.model.Scale;

/**
 * Speed is held as a float in both getSpeed and setSpeed.
 */
public interface Vehicle extends Lockable {
    TaskScheduler getScheduler();

    FeedbackOffsets getFeedbackOffsets();

    void setFeedbackOffsets(FeedbackOffsets offsets);

    float getLength();

    ImageFile getPlan();

    void setPlan(SpeedLimit plan);

    void setCallback(ImageFile callback);

    RollingStockType getState();

    float getSpeed();

    void setDirection(FeedbackOffsets direction);

    void setSpeed(float speed);

    /**
     * The speed limit (SPEED_LIMIT property).
     */
    SpeedLimit getSpeedLimit();

    Scale getColor();

    VehicleKind getKind();

}
