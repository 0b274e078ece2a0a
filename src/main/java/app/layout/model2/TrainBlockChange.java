/*
 * Lists kinds of change to a train's blocks, each holding the label that toString returns.
 */
package app.layout.model2;

import app.collect.immutable.Messages;

/**
 * Kinds of changes to the blocks of a train.
 */
public enum TrainBlockChange {
  ADD_RESERVATION("reservation"),
  REMOVE_RESERVATION,
  ADD_RELEASE,
  REMOVE_RELEASE,
  REMOVE_BLOCK,
  SET_TO("set"),
  ROUTE_TO("route"),
  SHUNT_TO("shunt"),
  ;

  private final String label;

  /**
   * Constants declared without a key show their bare constant name, untranslated.
   */
  TrainBlockChange() {
    this.label = name();
  }

  TrainBlockChange(String key) {
    this.label = Messages.translate("train.blocks.change." + key);
  }

  @Override
  public String toString() {
    return this.label;
  }
}
