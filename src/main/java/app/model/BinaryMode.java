/*
 * Two modes; GroupMode checks isBinary to choose numeric suffixes over letters.
 */
package app.model;

public enum BinaryMode {
  DEFAULT,
  BINARY;

  public boolean isBinary() {
    return this == BINARY;
  }
}
