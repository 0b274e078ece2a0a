package app.control.accessory;

import app.archive.Version;
import app.collect.immutable.Comparisons;

/**
 * Models the configuration and state of a decoder controller.
 * <p>
 * Each <em>Operator</em> is identified by its <code>bus</code> index and
 * the <code>index</code> of the decoder controller on that bus. It serves
 * a range of addresses beginning at its <code>start address</code>, whose
 * size depends on the controller type.
 * 
 * @see OperatorRegistry Lists all configured LoDi operators
 * @see DecoderType Hardcoded information about supported hardware types
 */
public final class Operator implements Comparable<Operator> {
  /** The module version. */
  private volatile Version version;

  /** The hardware bus index. */
  private final int bus;

  /** The unit index on the bus. */
  private final int index;

  /** The hardware type. */
  private final DecoderType type;

  /** The first decoder address served by this unit. */
  private final int startAddress;

  /** The optional operator name. */
  private final String name;

  /**
   * Creates a new instance.
   *
   * @param bus the bus index
   * @param unit the unit index on the bus
   * @param type the hardware type
   * @param address the start address
   * @param name the optional unit name
   */
  public Operator(int bus, int unit, DecoderType type, int address, String name) {
    // The name must not be null, since hasName and isSameAs call methods on it.
    this.bus = bus;
    this.index = unit;
    this.type = type;
    this.startAddress = address;
    this.name = name;
  }

  public int getIndex() {
    return index;
  }

  public String getName() {
    return name;
  }

  /**
   * Returns the number of output channels
   *
   * @return the output channels
   */
  public int getOutputCount() {
    return type.getOutputs();
  }

  public int getStartAddress() {
    return startAddress;
  }

  public DecoderType getType() {
    return type;
  }

  public Version getVersion() {
    return version;
  }

  public boolean hasName() {
    return !name.isEmpty();
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    Class<?> c0 = (obj != null) ? obj.getClass() : null;
    // Only an exact Operator passes; a null argument fails without a cast.
    return (Operator.class.equals(c0)) && isSameAs((Operator) obj);
  }

  @Override
  public int hashCode() {
    // Bus and index are also compared in isSameAs, so equal operators hash alike.
    return (bus ^ index);
  }

  @Override
  public int compareTo(Operator op) {
    // Operators are ordered by bus, then index, then type declaration order. Start address, name
    // and version are ignored, so this can return 0 for operators that equals treats as different.
    int rc = Comparisons.compareInt(bus, op.bus);
    if (rc == 0) {
      rc = Comparisons.compareInt(index, op.index);
      if (rc == 0) {
        rc = type.compareTo(op.type);
      }
    }
    return rc;
  }

  public boolean covers(int address) {
    // Covers the half-open range from startAddress up to startAddress plus the output count; start
    // 100 with 8 outputs covers 100 to 107.
    int offset = (address - startAddress);
    return ((offset >= 0) && (offset < getOutputCount()));
  }

  @Override
  public String toString() {
    return "Operator bus="
        + bus
        + ", index="
        + index
        + ", type="
        + type
        + ", name="
        + name
        + ", version="
        + version;
  }

  /**
   * Equality depends on the version, so setting it can change the result of equals.
   */
  public void setVersion(Version v0) {
    this.version = v0;
  }

  /**
   * The mutable version is compared as well, so the result can change after setVersion.
   */
  public boolean isSameAs(Operator op) {
    return (bus == op.bus)
        && (index == op.index)
        && (type == op.type)
        && (startAddress == op.startAddress)
        && (name.equals(op.name))
        && (Comparisons.equalObjects(version, op.version));
  }

  public int getBus() {
    return bus;
  }
}
