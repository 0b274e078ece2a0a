package app.io2;

public enum Category {
  /**
   * This is an unknown category.
   */
  UNKNOWN(-1),

  /**
   * The CLEAR command.
   */
  CLEAR_ALL(0x00),

  /**
   * The SERVER_CLOSED event.
   */
  SERVER_CLOSED(0x01),

  /**
   * The INITIALIZE event.
   */
  INITIALIZE(0x02),

  /**
   * The FINALIZED event.
   */
  FINALIZED(0x03),

  /**
   * The CONTROL event.
   */
  CONTROL(0x04),

  /**
   * The LOCOMOTIVE event.
   */
  LOCOMOTIVE(0x10),

  /**
   * The ACCESSORY event.
   */
  ACCESSORY(0x11),

  /**
   * The FEEDBACK event.
   */
  FEEDBACK(0x12),

  /**
   * The ACTION event.
   */
  ACTION(0x13),

  /**
   * The TRACK_ROUTE event.
   */
  TRACK_ROUTE(0x14),

  WAGON(0x15),

  /**
   * The TRAIN event.
   */
  TRAIN(0x16),

  /**
   * The TRAIN_ROUTE event.
   */
  TRAIN_ROUTE(0x17),

  /**
   * The TRAIN_TYPE event.
   */
  TRAIN_TYPE(0x18),

  /**
   * The BLOCK event.
   */
  BLOCK(0x19),

  /**
   * The STATION event.
   */
  STATION(0x1A),

  /**
   * The CAR event.
   */
  CAR(0x1B),

  CAR_ROUTE(0x1C),

  /**
   * The LANE event.
   */
  LANE(0x1E),

  /**
   * The INTERSECTION event.
   */
  INTERSECTION(0x1F),

  /**
   * The INTERFACE event.
   */
  INTERFACE(0x20),

  /**
   * The BOOSTER event.
   */
  BOOSTER(0x21),

  /**
   * The SWITCHBOARDS event.
   */
  SWITCHBOARDS(0x30),

  /**
   * The SETTINGS event.
   */
  SETTINGS(0x31),

  /**
   * The PROJECT event.
   */
  PROJECT(0x32),

  /**
   * The NETWORK event.
   */
  NETWORK(0x33),

  /**
   * The FILES event.
   */
  FILES(0x34),

  TIME(0x35),

  IMAGE(0x36),

  PORTS(0x37),

  MEASUREMENTS(0x38);

  /**
   * Contains all categories by code.
   */
  private static final Category[] BY_CODE = new Category[256];

  static {
    for (Category category : values()) {
      if (category.isKnown()) {
        BY_CODE[category.code] = category;
      }
    }
  }

  /**
   * Holds the category code.
   */
  private final int code;

  Category(int code) {
    this.code = code;
  }

  /**
   * Returns the category from its code.
   *
   * @param code the category code.
   * @return the category.
   */
  public static Category fromCode(int code) {
    return code >= 0 && code < BY_CODE.length && BY_CODE[code] != null
            ? BY_CODE[code]
            : UNKNOWN;
  }

  /**
   * Returns the category code.
   *
   * @return the category code.
   */
  public int getCode() {
    return code;
  }

  /**
   * Checks whether the category is
   * known.
   *
   * @return true when category is not unknown.
   */
  public boolean isKnown() {
    return this != UNKNOWN;
  }
}
