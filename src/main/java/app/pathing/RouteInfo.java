package app.pathing;

import app.collect.immutable.Messages;
import app.collect.immutable.ValueLookup;

/**
 * Diagnostic information from route search.
 */
public final class RouteInfo {

  /**
   * Empty message constant.
   */
  public static RouteInfo EMPTY = new RouteInfo(Level.INFO, "");

  /**
   * Creates info structure with dynamic message.
   *
   * @param enumName the message type
   * @return the info created
   */
  public static RouteInfo ofInfo(String enumName) {
    // Empty names map to the shared EMPTY instance, so isEmpty holds for them.
    if (enumName.length() == 0) {
      return EMPTY;
    }
    return create(Level.INFO, Messages.translate(enumName));
  }

  /**
   * Creates info structure with dynamic message.
   *
   * @param level the message level
   * @param enumName the message type
   * @return the info created
   */
  public static RouteInfo ofLevel(Level level, String enumName) {
    if (enumName.length() == 0) {
      return EMPTY;
    }
    return create(level, Messages.translate(enumName));
  }

  /**
   * Creates info structure with dynamic message.
   *
   * @param level the message level
   * @param template the template message
   * @param args the arguments to insert
   * @return the info created
   */
  public static RouteInfo ofFormatted(Level level, String template,
      Object... args) {
    if (template.length() == 0) {
      return EMPTY;
    }
    return create(level, Messages.translateFormat(template, args));
  }

  /**
   * Creates info structure with static message.
   *
   * @param text the text to display
   * @return the info created
   */
  public static RouteInfo ofMessage(String text) {
    if (text.length() == 0) {
      return EMPTY;
    }
    return new RouteInfo(Level.INFO, text);
  }

  /**
   * Creates info structure with static message.
   *
   * @param level the message level
   * @param text the text to display
   * @return the info created
   */
  public static RouteInfo create(Level level, String text) {
    // A translation that comes out empty also collapses to EMPTY.
    if (text.length() == 0) {
      return EMPTY;
    }
    return new RouteInfo(level, text);
  }

  private final Level level;

  private final String message;

  private RouteInfo(Level level, String text) {
    this.level = level;
    this.message = text;
  }

  /**
   * @return the message
   */
  public String getMessage() {
    return message;
  }

  public Level getLevel() {
    return level;
  };

  /**
   * @return {@code true} if no message available
   */
  public boolean isEmpty() {
    return message.isEmpty();
  }

  @Override
  public String toString() {
    return "Route info: " + message;
  }

  /** Kind of info. */
  public enum Level implements ValueLookup<Level> {
    /**
     * Information.
     */
    INFO(0),
    /**
     * Waiting for station.
     */
    WAIT(1),
    /**
     * Problem in reservation.
     */
    WARNING(2);

    /**
     * Cached once, so fromValue does not copy the array on every call.
     */
    private static final Level[] LEVELS = values();

    private final int value;

    private Level(int value) {
      this.value = value;
    }

    @Override
    public int getValue() {
      return value;
    }

    /**
     * @return {@code true} if action required
     */
    public boolean isWarning() {
      return this == WARNING;
    }

    @Override
    public Level fromValue(int value) {
      // Values match declaration order; anything out of range falls back to INFO, e.g. 2 gives
      // WARNING and 5 gives INFO.
      return value >= 0 && value < LEVELS.length ? LEVELS[value] : INFO;
    }
  }

}
