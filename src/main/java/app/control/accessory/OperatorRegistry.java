package app.control.accessory;

import app.collect.immutable.ImmutableList;

import java.util.Collection;

/**
 * Maintains the list of LoDi decoder controllers.
 *
 */
public final class OperatorRegistry {
  /**
   * The whole list is swapped in setAll, so readers holding an earlier list see it unchanged.
   */
  private ImmutableList<Operator> operators = ImmutableList.empty();

  private static DecoderType typeFromCode(int code) {
    // These codes apply only under discriminator 1; any unlisted code gives UNKNOWN.
    return switch (code) {
      case 0x81 -> DecoderType.C_LED_4;
      case 0x82 -> DecoderType.SD_FSM_2;
      case 0x90 -> DecoderType.WD_AC_4;
      case 0xA0 -> DecoderType.WD_FS_2;
      case 0xC0 -> DecoderType.WD_DC_4;
      case 0xE0 -> DecoderType.WD_ACP_4;
      default -> DecoderType.UNKNOWN;
    };
  }

  /**
   * Given a type discriminator and a type code, returns the associated type or UNKNOWN.
   *
   * @param type the type discriminator
   * @param code the type code
   * @return the decoder type
   */
  public static DecoderType typeFor(int type, int code) {
    // Discriminators 2 and 4 pick a fixed signal controller and ignore the code. Every other
    // discriminator gives UNKNOWN.
    return switch (type) {
      case 1 -> typeFromCode(code);
      case 2 -> DecoderType.SD_FL_16;
      case 4 -> DecoderType.SD_FL_32;
      default -> DecoderType.UNKNOWN;
    };
  }

  public synchronized ImmutableList<Operator> getAll() {
    return operators;
  }

  /**
   * Returns the controller serving the specified address.
   *
   * @param address the decoder address
   * @return the decoder controller descriptor or <code>null</code>
   */
  public Operator findByAddress(int address) {
    // Scans one snapshot in list order, and the first covering operator wins if ranges overlap.
    // Returns null when none covers the address.
    for (Operator op : getAll()) {
      if (op.covers(address)) {
        return op;
      }
    }
    return null;
  }

  public synchronized void setAll(Collection<Operator> list) {
    // The list is assigned under the lock, so getAll sees either the old list or the new one.
    this.operators = ImmutableList.copyOfCollection(list);
  }

  @Override
  public String toString() {
    return "Operators=" + getAll();
  }
}
