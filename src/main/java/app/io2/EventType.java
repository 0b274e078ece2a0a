package app.io2;

public enum EventType {
  /**
   * This is an unknown event type.
   */
  UNKNOWN(-1),

  /**
   * The NONE command.
   */
  NONE(0x00),

  /**
   * The ADD command.
   */
  ADD(0x01),

  /**
   * The REMOVE command.
   */
  REMOVE(0x02),

  /**
   * The SET command.
   */
  SET(0x03),

  /**
   * The IDENTIFIED event.
   */
  IDENTIFIED(0x04),

  /**
   * The PROPERTY_CHANGED event.
   */
  PROPERTY_CHANGED(0x05),

  /**
   * The PAUSED event.
   */
  PAUSED(0x06),

  /**
   * The CONFIGURED command.
   */
  CONFIGURED(0x07),

  /**
   * The ERROR command.
   */
  ERROR(0x08),

  /**
   * The MESSAGE command.
   */
  MESSAGE(0x09),

  UNKNOWN_ADDRESS(0x0A),

  CAR_CHANGED(0x0C),
  CAR_LANES_CHANGED(0x0D),

  WAGON_CHANGED(0x0E),
  TRAIN_CHANGED(0x0F),

  /**
   * The LOCOMOTIVE_CHANGED event.
   */
  LOCOMOTIVE_CHANGED(0x10),

  DECODER_DATA_CHANGED(0x11),

  DIRECTION_CHANGED(0x12),

  STEP_CHANGED(0x13),

  DESIRED_SPEED_CHANGED(0x14),

  LOCATION_DATA_CHANGED(0x15),

  /**
   * The FUNCTION_CHANGED event.
   */
  FUNCTION_CHANGED(0x16),

  FUNCTIONS_CHANGED(0x17),

  /**
   * The CONTROL_CHANGED event.
   */
  CONTROL_CHANGED(0x18),

  /**
   * The ROUTE_STATE_CHANGED event.
   */
  ROUTE_STATE_CHANGED(0x19),

  /**
   * The ROUTE_INFO_CHANGED event.
   */
  ROUTE_INFO_CHANGED(0x1A),

  /**
   * The DECODER_INTERFACE_CHANGED event.
   */
  DECODER_INTERFACE_CHANGED(0x1C),

  /**
   * The BLOCKS_CHANGED event.
   */
  BLOCKS_CHANGED(0x1F),

  /**
   * The ACCESSORY_CHANGED event.
   */
  ACCESSORY_CHANGED(0x20),

  /**
   * The STATE_CHANGING event.
   */
  STATE_CHANGING(0x21),

  /**
   * The STATE_CHANGED event.
   */
  STATE_CHANGED(0x22),

  /**
   * The RESERVATION_CHANGED event.
   */
  RESERVATION_CHANGED(0x23),

  /**
   * The INTERMEDIATE_STATE_CHANGE command.
   */
  INTERMEDIATE_STATE_CHANGE(0x24),

  /**
   * The FEEDBACK_CHANGED event.
   */
  FEEDBACK_CHANGED(0x30),

  /**
   * The FEEDBACKS_CHANGED event.
   */
  FEEDBACKS_CHANGED(0x31),

  /**
   * The FEEDBACK_STATE_CHANGED event.
   */
  FEEDBACK_STATE_CHANGED(0x32),

  /**
   * The FEEDBACK_INFO_CHANGED event.
   */
  FEEDBACK_INFO_CHANGED(0x33),

  /**
   * The FEEDBACK_WIRED_CHANGED event.
   */
  FEEDBACK_WIRED_CHANGED(0x34),

  /**
   * The FEEDBACK_SELECTED_CHANGED event.
   */
  FEEDBACK_SELECTED_CHANGED(0x35),

  /**
   * The FEEDBACK_ON_CHANGED event.
   */
  FEEDBACK_ON_CHANGED(0x36),

  /**
   * The FEEDBACK_CURRENT_CHANGED event.
   */
  FEEDBACK_CURRENT_CHANGED(0x37),

  /**
   * The ACTION_CHANGED event.
   */
  ACTION_CHANGED(0x38),

  /**
   * The BLOCK_CHANGED event.
   */
  BLOCK_CHANGED(0x40),

  /**
   * The BLOCK_TRAINS_CHANGED event.
   */
  BLOCK_TRAINS_CHANGED(0x41),

  /**
   * The BLOCK_SIGNAL_CHANGED event.
   */
  BLOCK_SIGNAL_CHANGED(0x42),

  /**
   * The BLOCK_WAITS_CHANGED event.
   */
  BLOCK_WAITS_CHANGED(0x43),

  /**
   * The BLOCK_WIRED_CHANGED event.
   */
  BLOCK_WIRED_CHANGED(0x44),

  /**
   * The BLOCK_BOOSTER_STATE_CHANGED event.
   */
  BLOCK_BOOSTER_STATE_CHANGED(0x45),

  /**
   * The LANE_CHANGED event.
   */
  LANE_CHANGED(0x50),

  /**
   * The LANE_CARS_CHANGED event.
   */
  LANE_CARS_CHANGED(0x51),

  /**
   * The LANE_SIGNAL_CHANGED event.
   */
  LANE_SIGNAL_CHANGED(0x52),

  /**
   * The LANE_WAITS_CHANGED event.
   */
  LANE_WAITS_CHANGED(0x53),

  /**
   * The TRACK_ROUTE_CHANGED event.
   */
  TRACK_ROUTE_CHANGED(0x58),

  /**
   * The TRAIN_ROUTE_CHANGED event.
   */
  TRAIN_ROUTE_CHANGED(0x60),

  CAR_ROUTE_CHANGED(0x68),

  /**
   * The INTERFACE_CHANGED event.
   */
  INTERFACE_CHANGED(0x70),

  /**
   * The INTERFACE_STATUS_CHANGED event.
   */
  INTERFACE_STATUS_CHANGED(0x71),

  /**
   * The INTERFACE_MEASUREMENTS_CHANGED event.
   */
  INTERFACE_MEASUREMENTS_CHANGED(0x72),

  /**
   * The INTERFACE_DETAILS_CHANGED event.
   */
  INTERFACE_DETAILS_CHANGED(0x73),

  /**
   * The BOOSTER_CHANGED event.
   */
  BOOSTER_CHANGED(0x74),

  /**
   * The BOOSTER_STATE_CHANGED event.
   */
  BOOSTER_STATE_CHANGED(0x75),

  /**
   * The BOOSTER_DIAGNOSTICS_CHANGED event.
   */
  BOOSTER_DIAGNOSTICS_CHANGED(0x76),

  /**
   * The TRACK_SCALE_CHANGED event.
   */
  TRACK_SCALE_CHANGED(0x78),

  /**
   * The SPEED_CONTROL_CHANGED event.
   */
  SPEED_CONTROL_CHANGED(0x79),

  /**
   * The TIME_CHANGED event.
   */
  TIME_CHANGED(0x7A),

  /**
   * The CONFIG_CHANGED event.
   */
  CONFIG_CHANGED(0x7B),

  /**
   * The PROGRESS_CHANGED event.
   */
  PROGRESS_CHANGED(0x7C),

  /**
   * The SOUND event.
   */
  SOUND(0x7D),

  /**
   * The SERIAL event.
   */
  SERIAL(0x7E),

  /**
   * The NETWORK_INTF event.
   */
  NETWORK_INTF(0x7F),

  /**
   * The START command.
   */
  START(0x80),

  /**
   * The STOP command.
   */
  STOP(0x81),

  /**
   * The FINISH command.
   */
  FINISH(0x82),

  /**
   * The RELEASE command.
   */
  RELEASE(0x83),

  /**
   * The CONFIGURATION command.
   */
  CONFIGURATION(0x84),

  /**
   * The IDENTIFY command.
   */
  IDENTIFY(0x85),

  /**
   * The PAUSE command.
   */
  PAUSE(0x86),

  /**
   * The SET_TO command.
   */
  SET_TO(0x87),

  /**
   * The ADD_RESERVATION command.
   */
  ADD_RESERVATION(0x88),

  /**
   * The ADD_RELEASE command.
   */
  ADD_RELEASE(0x89),

  /**
   * The REMOVE_RESERVATION command.
   */
  REMOVE_RESERVATION(0x8A),

  /**
   * The REMOVE_RELEASE command.
   */
  REMOVE_RELEASE(0x8B),

  /**
   * The REMOVE_BLOCK command.
   */
  REMOVE_BLOCK(0x8C),

  /**
   * The RESERVE_TO command.
   */
  RESERVE_TO(0x8D),

  /**
   * The ROUTE_TO command.
   */
  ROUTE_TO(0x8E),

  /**
   * The SET_PROPERTY command.
   */
  SET_PROPERTY(0x8F),

  SET_VEHICLE(0x90),

  /**
   * The SET_DECODER_STEP command.
   */
  SET_DECODER_STEP(0x91),

  /**
   * The SET_DESIRED_SPEED command.
   */
  SET_DESIRED_SPEED(0x92),

  /**
   * The SET_DIRECTION command.
   */
  SET_DIRECTION(0x93),

  /**
   * The SET_FUNCTION command.
   */
  SET_FUNCTION(0x94),

  /**
   * The SET_FUNCTIONS command.
   */
  SET_FUNCTIONS(0x95),

  /**
   * The SET_CONTROL command.
   */
  SET_CONTROL(0x96),

  /**
   * The SET_TOTAL command.
   */
  SET_TOTAL(0x97),

  /**
   * The SET_BLOCKS command.
   */
  SET_BLOCKS(0x9F),

  /**
   * The SET_ACCESSORY command.
   */
  SET_ACCESSORY(0xA0),

  /**
   * The RESET_STATE command.
   */
  RESET_STATE(0xA1),

  /**
   * The SET_STATE command.
   */
  SET_STATE(0xA2),

  /**
   * The SET_RESERVATION command.
   */
  SET_RESERVATION(0xA3),

  /**
   * The SET_FEEDBACK command.
   */
  SET_FEEDBACK(0xB0),

  /**
   * The SET_FEEDBACK_STATE command.
   */
  SET_FEEDBACK_STATE(0xB1),

  /**
   * The SET_FEEDBACK_INFO command.
   */
  SET_FEEDBACK_INFO(0xB2),

  /**
   * The SET_FEEDBACK_WIRED command.
   */
  SET_FEEDBACK_WIRED(0xB3),

  /**
   * The SET_FEEDBACK_CURRENT command.
   */
  SET_FEEDBACK_CURRENT(0xB4),

  /**
   * The SET_ACTION command.
   */
  SET_ACTION(0xB8),

  /**
   * The SET_BLOCK command.
   */
  SET_BLOCK(0xC0),

  /**
   * The SET_BLOCK_TRAINS command.
   */
  SET_BLOCK_TRAINS(0xC1),

  /**
   * The SET BLOCK_WAITS command.
   */
  SET_BLOCK_WAITS(0xC3),

  /**
   * The SET BLOCK_WIRED command.
   */
  SET_BLOCK_WIRED(0xC4),

  /**
   * The SET BLOCK_BOOSTER_STATE command.
   */
  SET_BLOCK_BOOSTER_STATE(0xC5),

  /**
   * The SET_TRAIN command.
   */
  SET_TRAIN(0xC7),

  /**
   * The ADD_BLOCK_RESERVATION command.
   */
  ADD_BLOCK_RESERVATION(0xC8),

  ADD_BLOCK_RESERVATION_PREV(0xC9),

  ADD_BLOCK_RESERVATION_NEXT(0xCA),

  ADD_BLOCK_RELEASE_PREV(0xCB),

  ADD_BLOCK_RELEASE_NEXT(0xCC),

  /**
   * The RELEASE_TRACK_ROUTE_ITEMS command.
   */
  RELEASE_TRACK_ROUTE_ITEMS(0xCD),

  /**
   * The SPLIT_TRAIN command.
   */
  SPLIT_TRAIN(0xCE),

  /**
   * The JOIN_TRAIN command.
   */
  JOIN_TRAIN(0xCF),

  /**
   * The SET_LANE command.
   */
  SET_LANE(0xD0),

  /**
   * The SET_LANE_CARS command.
   */
  SET_LANE_CARS(0xD1),

  /**
   * The SET_LANE_WAITS command.
   */
  SET_LANE_WAITS(0xD2),

  /**
   * The SET_TRACK_ROUTE command.
   */
  SET_TRACK_ROUTE(0xD8),

  /**
   * The SET_TRAIN_ROUTE command.
   */
  SET_TRAIN_ROUTE(0xE0),

  SET_CAR_ROUTE(0xE8),

  /**
   * The SET_INTERFACE_STATUS command.
   */
  SET_INTERFACE_STATUS(0xF0),

  /**
   * The SET_INTERFACE_REFRESH command.
   */
  SET_INTERFACE_REFRESH(0xF1),

  /**
   * The SET_BOOSTER command.
   */
  SET_BOOSTER(0xF4),

  /**
   * The SET_BOOSTER_STATE command.
   */
  SET_BOOSTER_STATE(0xF5),

  /**
   * The SET_BOOSTER_DIAGNOSTICS command.
   */
  SET_BOOSTER_DIAGNOSTICS(0xF6),

  /**
   * The SET_TIME command.
   */
  SET_TIME(0xF7),

  /**
   * The SET_CONFIG command.
   */
  SET_CONFIG(0xF8),

  /**
   * The SET_INFO command.
   */
  SET_INFO(0xF9),

  /**
   * The STORE command.
   */
  STORE(0xFA),

  /**
   * The LOAD command.
   */
  LOAD(0xFB),

  /**
   * The OPEN command.
   */
  OPEN(0xFC),

  /**
   * The SAVE command.
   */
  SAVE(0xFD),

  /**
   * The DIR command.
   */
  DIR(0xFE),

  /**
   * The COMPRESSED event.
   */
  COMPRESSED(0xFF);

  /**
   * Contains all event types by code.
   */
  private static final EventType[] BY_CODE = new EventType[256];

  static {
    for (EventType type : values()) {
      if (type.isKnown()) {
        BY_CODE[type.code] = type;
      }
    }
  }

  /**
   * Holds the event code.
   */
  private final int code;

  /**
   * Creates a new EventType from its code.
   *
   * @param code the event code.
   */
  EventType(int code) {
    this.code = code;
  }

  /**
   * Returns the event type from its code.
   *
   * @param code the event code.
   * @return the event type.
   */
  public static EventType fromCode(int code) {
    return code >= 0 && code < BY_CODE.length
        && BY_CODE[code] != null
        ? BY_CODE[code]
        : UNKNOWN;
  }

  /**
   * Returns the event code.
   *
   * @return the event code.
   */
  public int getCode() {
    return code;
  }

  /**
   * Checks whether the event type is
   * known.
   *
   * @return true when type is not unknown.
   */
  public boolean isKnown() {
    return this != UNKNOWN;
  }
}
