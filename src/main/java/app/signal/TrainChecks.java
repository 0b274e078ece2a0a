package app.signal;

import app.layout.model2.ValueEnum;

/**
 * Contains train checks.
 */
public final class TrainChecks {

  /**
   * Checks whether the train can access the element.
   *
   * @param train the train.
   * @param other the element.
   * @return true when the train's items contain the element.
   */
  public static boolean canAccess(ItemSource train, ValueEnum other) {
    return train.getItems().contains(other);
  }
}
