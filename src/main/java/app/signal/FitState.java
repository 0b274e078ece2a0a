/*
 * Three-state fit result, where UNKNOWN is neither fitting nor too large.
 */
package app.signal;

public enum FitState {
  UNKNOWN, FITS, TOO_LARGE;
  
  public boolean isFits() {
    return this == FITS;
  }
  
  public boolean isTooLarge() {
    return this == TOO_LARGE;
  }
}
