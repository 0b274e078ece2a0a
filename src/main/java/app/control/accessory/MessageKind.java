package app.control.accessory;

import app.collect.immutable.EnumValueMap;
import app.collect.immutable.ValueLookup;

/**
 * Enumerates the bus message types used in the LoDi protocol.
 */
public enum MessageKind implements ValueLookup<MessageKind> {
  /** The kind for requests to the hardware. */
  REQ(0x20),

  /** The kind for acknowledgements from the hardware. */
  ACK(0x21),
  
  /** The kind for event notifcations from the hardware. */
  EVT(0x22),
  
  /** The kind for busy notifcations from the hardware. */
  BUSY(0x23),
  
  /** The kind for error indications from the hardware. */
  NACK(0x2F);

  /**
   * Each numeric kind maps to exactly one constant.
   */
  private static final EnumValueMap<MessageKind> LOOKUP = EnumValueMap.of(values());

  private final int value;

  private MessageKind(int value) {
    this.value = value;
  }

  /**
   * Returns the matching kind for the specified code.
   *
   * @param value the numeric code
   * @return the matching enumeration or NACK
   */
  public static MessageKind forValue(int value) {
    // Unknown kind bytes become NACK, so a matching reply of unknown kind ends the request with
    // null.
    return LOOKUP.getOr(value, NACK);
  }

  @Override
  public MessageKind fromValue(int value) {
    // Falls back to the receiver instead of NACK.
    return LOOKUP.getOr(value, this);
  }

  @Override
  public int getValue() {
    return value;
  }

  public boolean isBusy() {
    return this == BUSY;
  }

  public boolean isEvent() {
    return this == EVT;
  }
  
  public boolean isAck() {
    return this == ACK;
  }
}
