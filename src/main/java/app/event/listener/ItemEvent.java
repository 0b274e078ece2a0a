package app.event.listener;

import app.layout.model2.TrainProperty;
import app.layout.model2.TrainType;

/**
 * Listener of one train type.
 */
public interface ItemEvent extends PropertyListener<TrainType, TrainProperty> {
}
