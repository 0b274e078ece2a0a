/*
 * Holds one immutable set of serial line parameters, together with a port name and type, and
 * reports itself as a serial Target. The static factories form a chain: withDefaults fixes one
 * stop bit, withStopBits fixes no parity, and withParity fixes eight data bits, an empty name and
 * RS232 before calling of. equals and hashCode cover all seven fields, so two settings act as the
 * same map key only when every parameter matches.
 */
package nl.gallafen.communication.serial;

import app.net.Target;
import app.station.ConnectionType;

/**
 * Immutable configuration class for serial ports.
 */
public final class PortSettings implements Target {

  public static PortSettings of(String name, PortType type, BaudRate baudRate,
                                DataBits dataBits, StopBits stopBits,
                                Parity parity, FlowControl flowControl) {
    return new PortSettings(name, type, baudRate,
                            dataBits, stopBits, parity, flowControl);
  }

  /**
   * For example, withDefaults(rate, flow) yields name "", RS232, rate, D8, S1, NONE and flow.
   */
  public static PortSettings withDefaults(BaudRate baudRate, FlowControl flowControl) {
    return withStopBits(baudRate, StopBits.S1, flowControl);
  }

  public static PortSettings withStopBits(BaudRate baudRate,
                                          StopBits stopBits,
                                          FlowControl flowControl) {
    return withParity(baudRate, stopBits, Parity.NONE, flowControl);
  }

  /**
   * Create a new instance with default data bits size.
   *
   * @param baudRate     the baudRate.
   * @param stopBits     the StopBits.
   * @param parityType   the Parity.
   * @param flowControl  the FlowControl.
   * @return Serial parameters.
   */
  public static PortSettings withParity(BaudRate baudRate,
                                        StopBits stopBits,
                                        Parity parityType,
                                        FlowControl flowControl) {
    return of("", PortType.RS232, baudRate, DataBits.D8, stopBits, parityType, flowControl);
  }

  private final String name;
  private final PortType type;
  private final BaudRate baudRate;
  private final DataBits dataBits;
  private final StopBits stopBits;
  private final Parity parity;
  private final FlowControl flowControl;

  /**
   * Every argument must be non-null, because equals and hashCode dereference all seven fields.
   */
  private PortSettings(String name, PortType type, BaudRate baudRate, DataBits dataBits,
                       StopBits stopBits, Parity parity, FlowControl flowControl) {
    this.name = name;
    this.type = type;
    this.baudRate = baudRate;
    this.dataBits = dataBits;
    this.stopBits = stopBits;
    this.parity = parity;
    this.flowControl = flowControl;
  }

  @Override
  public ConnectionType getProtocol() {
    // Always SERIAL, whatever the port type.
    return ConnectionType.SERIAL;
  }

  @Override
  public boolean equals(Object obj) {
    boolean result;
    if (this == obj) {
      result = true;
    } else if (obj == null || getClass() != obj.getClass()) {
      result = false;
    } else {
      var other = (PortSettings) obj;
      // Compares field by field and stops at the first mismatch. The name counts, so settings that
      // differ only in name are unequal.
      result = name.equals(other.name) &&
               type.equals(other.type) &&
               baudRate.equals(other.baudRate) &&
               dataBits.equals(other.dataBits) &&
               stopBits.equals(other.stopBits) &&
               parity.equals(other.parity) &&
               flowControl.equals(other.flowControl);
    }
    return result;
  }

  public BaudRate getBaudRate() {
    return baudRate;
  }

  public DataBits getDataBits() {
    return dataBits;
  }

  public FlowControl getFlowControl() {
    return flowControl;
  }

  @Override
  public int hashCode() {
    // Uses the usual 31-based combination over the same seven fields that equals compares, so
    // equal objects get equal hashes.
    var prime = 31;
    var result = 1;
    result = prime * result + name.hashCode();
    result = prime * result + type.hashCode();
    result = prime * result + baudRate.hashCode();
    result = prime * result + dataBits.hashCode();
    result = prime * result + stopBits.hashCode();
    result = prime * result + parity.hashCode();
    result = prime * result + flowControl.hashCode();
    return result;
  }

  public Parity getParity() {
    return parity;
  }

  public String getName() {
    return name;
  }

  public PortType getType() {
    return type;
  }

  public StopBits getStopBits() {
    return stopBits;
  }

  @Override
  public String toString() {
    // Produces one line such as "Port=, type=RS232, baudrate=...", using each value's own
    // toString, so stop bits print as their label.
    return "Port="
           + getName() + ", type="
           + type + ", baudrate="
           + getBaudRate() + ", databits="
           + getDataBits() + ", stopbits="
           + getStopBits() + ", parity="
           + getParity() + ", flowcontrol="
           + getFlowControl();
  }

}
