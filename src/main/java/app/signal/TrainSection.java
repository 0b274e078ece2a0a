/*
 * Station subtype adding nothing; constructor arguments pass straight to the superclass.
 */
package app.signal;

import app.layout.model2.StationType;

public final class TrainSection extends AbstractStation {

  public TrainSection(String section, String name, StationType type) {
    super(section, name, type);
  }
}
