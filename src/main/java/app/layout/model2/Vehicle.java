/*
 * Lockable rolling stock with getters and setters for speed, speed limit, image and feedback
 * offsets, plus read-only length, state, scale and kind.
 */
package app.layout.model2;

import app.model.Scale;

public interface Vehicle extends Lockable {
    TaskScheduler getScheduler();

    FeedbackOffsets getFeedbackOffsets();

    float getLength();

    ImageFile getImage();

    void setSpeedLimit(SpeedLimit plan);

    void setImage(ImageFile callback);

    RollingStockType getState();

    float getSpeed();

    void setFeedbackOffsets(FeedbackOffsets direction);

    void setSpeed(float speed);

    /**
     * The speed limit (SPEED_LIMIT property).
     */
    SpeedLimit getSpeedLimit();

    Scale getDisplayInfo();

    VehicleKind getKind();

}
