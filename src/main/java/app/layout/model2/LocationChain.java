/*
 * Immutable singly linked chain of vehicle location entries, each holding an address, a polarity
 * and a flag, and acting as a VehicleState of kind VEHICLE. Entries come from the factories or
 * from decode. When the address is not positive, the factories fall back to the shared
 * VehicleState instance or to the tail. decode unpacks one int in the layout that encode writes.
 * findByAddress and removeAddress recurse through next, and equality covers the whole rest of the
 * chain.
 */
package app.layout.model2;

import app.collect.immutable.Comparisons;

public final class LocationChain extends VehicleState {
  private final boolean flag;
  private final int address;
  private final Polarity polarity;
  private final LocationChain next;

  private LocationChain(int address, Polarity polarity, boolean flag, LocationChain next) {
    this.address = address;
    this.polarity = polarity;
    this.flag = flag;
    this.next = next;
  }

  public static VehicleState of(int address) {
    return create(address, Polarity.UNKNOWN, false);
  }

  public static VehicleState of(int address, Polarity polarity) {
    return create(address, polarity, false);
  }

  public static VehicleState create(int address, Polarity polarity, boolean flag) {
    // A zero or negative address gives the shared VehicleState instance instead of a chain node,
    // so the result cannot be assumed to be a LocationChain.
    return address > 0 ? new LocationChain(address, polarity, flag, null) : VehicleState.getInstance();
  }

  public static LocationChain createChained(int address, Polarity polarity, LocationChain next) {
    // A non-positive address drops this entry and returns next unchanged, which may be null.
    return address > 0 ? new LocationChain(address, polarity, false, next) : next;
  }

  /**
   * Reverses encode. The low 16 bits are the address and 0x40000 is the flag. 0x10000 means
   * UNKNOWN, 0x20000 means INVERTED, and neither means NORMAL. For example, 0x20005 decodes to
   * address 5, INVERTED, flag false. Unlike create, an address of 0 is kept here.
   */
  public static LocationChain decode(int value, LocationChain next) {
    int address = 0xFFFF & value;
    boolean flag = (0x40000 & value) != 0;
    Polarity polarity = Polarity.UNKNOWN;
    // The empty branch leaves polarity UNKNOWN. Because 0x10000 is tested first, it wins when both
    // polarity bits are set.
    if ((0x10000 & value) != 0) {
    } else if ((0x20000 & value) != 0) {
      polarity = Polarity.INVERTED;
    } else {
      polarity = Polarity.NORMAL;
    }
    return new LocationChain(address, polarity, flag, next);
  }

  @Override
  public VehicleState.Kind getKind() {
    return VehicleState.Kind.VEHICLE;
  }

  @Override
  public boolean equals(Object other) {
    boolean b = false;
    if (other == this) {
      b = true;
    } else if (other != null) {
      if (LocationChain.class == other.getClass()) {
        b = matchesChain((LocationChain) other);
      }
    }
    return b;
  }

  public boolean matchesChain(LocationChain other) {
    boolean b = false;
    // next is compared with Comparisons.equalObjects, which brings the rest of each chain into the
    // comparison, node by node in order.
    if ((this.address == other.address) && (this.polarity == other.polarity) && this.flag == other.flag
        && Comparisons.equalObjects(this.next, other.next)) {
      b = true;
    }
    return b;
  }

  @Override
  public int hashCode() {
    // The hash uses only the head address; chains that are equal always share it, which is all the
    // equals contract requires.
    return address;
  }

  public LocationChain findByAddress(int addr) {
    LocationChain result = address == addr ? this : null;
    if (result == null && next != null) {
      result = next.findByAddress(addr);
    }
    return result;
  }

  public int getAddress() {
    return address;
  }

  public LocationChain getNext() {
    return next;
  }

  public Polarity getPolarity() {
    return polarity;
  }

  /**
   * Packs the node into the layout that decode reads, and a null polarity is written as UNKNOWN.
   * For example, address 5 with INVERTED and the flag set gives 0x5 | 0x20000 | 0x40000 = 0x60005.
   * Only the low 16 bits of the address survive.
   */
  public int encode() {
    int data = address & 0xffff;
    if (flag) {
      data |= 0x40000;
    }
    if (polarity == null || polarity == Polarity.UNKNOWN)
      data |= 0x10000;
    else if (polarity.isInverted())
      data |= 0x20000;
    return data;
  }

  public boolean isForward() {
    return flag;
  }

  public LocationChain withNext(LocationChain value) {
    if (this.next == value) {
      return this; // reuse same object if possible
    }
    return new LocationChain(address, polarity, flag, value);
  }

  /**
   * Returns the chain without any node whose address equals addr, or null if nothing remains.
   * Nodes in front of a removal are copied, and untouched nodes come back as the same objects
   * through withNext. For example, removing 5 from 3 -> 5 -> 7 gives a new 3 node that points at
   * the original 7 node.
   */
  public LocationChain removeAddress(int addr) {
    LocationChain result = null;
    if (next != null) {
      result = next.removeAddress(addr);
    }
    if (address != addr) {
      result = withNext(result);
    }
    return result;
  }

  /**
   * Generates a string representation of this
   * <code>LocationChain</code> object.
   * 
   * @return the string representation
   */
  @Override
  public String toString() {
    // next is appended by string concatenation, so the rest of the chain prints recursively and
    // the last node ends with null.
    return "Loc address=" + address + ", polarity=" + polarity + ", " + next;
  }
}
