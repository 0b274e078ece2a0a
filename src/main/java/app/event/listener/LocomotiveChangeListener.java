/*
 * Callbacks one Train sends, beside PropertyListener's LocomotiveProperty changes. onLimitsSet
 * carries the new and previous values, while onLimitsChanged carries none. Speed arrives as a
 * float, a function as an int and direction as a Direction.
 */
package app.event.listener;

import app.layout.model2.Direction;
import app.layout.model2.LocomotiveProperty;
import app.layout.model2.Train;

/**
 * Listener of one locomotive: speed, decoder step, direction, functions and limits.
 */
public interface LocomotiveChangeListener extends PropertyListener<Train, LocomotiveProperty> {
  void onDecoderStepChanged(Train source, int step);

  void onDirectionChanged(Train source, Direction direction);

  void onFunctionChanged(Train source, int function);

  void onLimitsChanged(Train source);

  void onLimitsSet(Train source, int value, int previousValue);

  void onSpeedChanged(Train source, float speed);

  void onStateChanged(Train source);

  void onStopped(Train source);
}
