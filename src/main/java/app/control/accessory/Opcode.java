package app.control.accessory;

import app.collect.immutable.EnumValueMap;
import app.collect.immutable.ValueLookup;

/**
 * Enumerates the actual Device protocol operations.
 */
public enum Opcode implements ValueLookup<Opcode> {
  /** The opcode for listen requests. */
  LISTEN(0x01),

  /** The opcode for communication end requests. */
  CLOSE(0x0C),
  
  /** The opcode for hardware description requests. */
  INFO(0x0F),
  
  /** The opcode for feedback structure setup requests. */
  GET_FEEDBACKS(0x30),
  
  /** The opcode for feedback notifications. */
  EVENT_FEEDBACKS(0x31),
  
  /**
   * Every value here is sent in one byte, so it must lie between 0 and 255.
   */
  GET_CONFIG_S88(0x35), SET_CONFIG_S88(0x37), SEND_CHANNELS(0x3A),
    SEND_RAILCOM(0x3B), SEND_ADDRESSES(0x3C),
    
  /** The opcode for setup requests for the decoder bounds. */
  GET_OUTPUTS(0x60),
  
  /** The opcode for list requests for the handlers. */
  GET_HANDLER_LIST(0x61),
  
  /** The opcode for name requests for the handlers. */
  GET_HANDLER_NAME(0x62),
  
  /** The opcode for state requests for decoder controllers. */
  GET_DEVICES(0x63),
  
  /** The opcode for setup requests for the decoder controller bus. */
  GET_BUS_CONFIG(0x64), GET_ACCESSORIES(0x66), 
  
  /** The opcode for requests for the signal aspects. */
  GET_ASPECTS(0x6A), SET_ASPECTD(0x6B), SET_ASPECT(0x6C), SET_ASPECTS(0x6D),
  
  /** The opcode for name requests for accessories */
  SET_ACCESSORY_NAME(0x70), GET_ACCESSORY_NAMES(0x71),
  
  /** The opcode for set name operations on the decoder controllers. */
  SET_OPERATOR_NAME(0x72),
  
  /** The opcode for names requests for the decoder controllers. */
  GET_OPERATOR_NAME(0x73),
  
  /** The opcode for setup requests for the LEDs. */
  SET_LED(0x74),
  
  /** The opcode for set clock operations. */
  SET_TIME(0x77),
  
  /** The opcode for version requests for the hardware. */
  GET_MODULE_VERSION(0x8F),
  
  /** The opcode for setup requests for the booster. */
  BOOSTER_ON(0x90), BOOSTER_STATUS(0x91),
  
  /** The opcode for diagnostic results for the booster. */
  BOOSTER_DIAGNOSTICS(0x92),
  
  /**
   * The value must stay distinct from all other opcodes, since LOOKUP maps each value to one
   * constant.
   */
  GET_CONFIG_BOOSTER(0x93), SET_CONFIG_BOOSTER(0x94), 
  
  /** The opcode for address setup operations. */
  SET_ADDRESS(0x95), SET_REVERSE(0x96), SET_SERIAL(0x97), GET_SERIAL(0x98), CONFIG_MANAGER(0x99), SET_WATCHDOG(0x9A), 
  
  /**
   * Replies are matched by opcode and id, so requests and their acknowledgements share these
   * values.
   */
  SET_CONFIG_RAILSPEED(0x9B), SET_ACTIVE_RAILSPEED(0x9C),
    EVENT_RAILSPEED(0x9D), GET_CONFIG_RAILSPEED(0x9E),
    SET_TEXT_RAILSPEED(0x9F), 
    
    /**
     * The values run consecutively, and none may repeat a value used elsewhere in this enum.
     */
    GET_MODULES(0xA0), SET_MODULE_ADDR(0xA1), SET_MODULE_NAME(0xA2), GET_MODULE_NAME(
        0xA3), SET_CHANNEL_NAME(0xA4), GET_CHANNEL_NAME(0xA5), GET_PROG_MODULES(
            0xA6), GET_ADDRESSES(0xA7),
    GET_CURRRENTS(0xAA), 
    
  /** The opcode for vehicle release operations. */
  RELEASE_VEHICLE(0xC0),
  
  /** The opcode for speed set operations. */
  SPEED_VEHICLE(0xC1),
  
  /** The opcode for function switching operations. */
  FUNCTION_VEHICLE(0xC2),
  
  /** The opcode for binary state operations on vehicles. */
  BINARY_VEHICLE(0xC3),
  /**
   * The value must not collide with any other opcode, or forValue becomes ambiguous.
   */
  STATE_ACCESSORY(0xC4),
    CV_VEHICLE(0xC5), CV_ACCESSORY(0xC6),ANALOG_VEHICLE(0xC7),
    
  /** The opcode for identifier setup requests. */
  SET_ID(0xCC),
  
  /**
   * The value is written as one byte and read back masked to 0 to 255.
   */
  SET_DIRECT(0xCD),
    
  /** The opcode for protocol enable operations. */
  SET_PROTOCOLS(0xCE),
  
  /** The opcode for protocol removal operations. */
  REMOVE_PROTOCOLS(0xCF),
  
  /** The opcode for diagnosis requests. */
  DIAGNOSE(0xD1),
  
  /**
   * This fallback is for unlisted codes. A masked byte is never -1, so only forValue ever yields
   * UNKNOWN.
   */
  UNKNOWN(-1);
  
  /**
   * Built from every constant, so opcode values must stay distinct for lookups to be unambiguous.
   */
  private static final EnumValueMap<Opcode> LOOKUP = EnumValueMap.of(values());

  private final int value;

  private Opcode(int value) {
    this.value = value;
  }

  /**
   * Returns the matching opcode for the specified code.
   *
   * @param value the numeric code (0-255)
   * @return the matching enumeration or UNKNOWN
   */
  public static Opcode forValue(int value) {
    // The argument is the unsigned opcode byte from a received message.
    return LOOKUP.getOr(value, UNKNOWN);
  }

  @Override
  public int getValue() {
    return value;
  }

  @Override
  public Opcode fromValue(int value) {
    // Falls back to the receiver instead of UNKNOWN.
    return LOOKUP.getOr(value, this);
  }  
}
