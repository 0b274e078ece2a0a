package app.signal;

/**
 * A track item.
 */
public final class TrackItem extends AbstractTrainRoute {

  /**
   * Creates a new instance.
   */
  public TrackItem(final String type, final String title, final boolean name) {
    // Passes all three values unchanged to the base route.
    super(type, title, name);
  }
}
