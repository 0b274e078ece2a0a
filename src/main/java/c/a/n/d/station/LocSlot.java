/*
 * An immutable record of one loco's station configuration. It is decoded from the config byte that
 * LocCodec.encodeConfig produces or that a loco report carries.
 */
package c.a.n.d.station;

public class LocSlot {

  private final int address;
  private final int speedSteps;
  private final boolean motorolaFormat;
  private final boolean alternateFlag;
  private final boolean forced;
  private final int functionBits;

  private LocSlot(
      int address,
      int speedSteps,
      boolean motorolaFormat,
      boolean alternateFlag,
      boolean forced,
      int functionBits) {
    this.address = address;
    this.speedSteps = speedSteps;
    this.motorolaFormat = motorolaFormat;
    this.alternateFlag = alternateFlag;
    this.forced = forced;
    this.functionBits = functionBits;
  }

  public static final LocSlot create(int loc, int config, int functions) {
    var moto = (config & 8) != 0;
    // Example: config 13 decodes as 28 steps, Motorola and forced, with the alternate flag clear.
    var steps = LocCodec.speedStepsFromCode(config & 3);
    var alt = (config & 64) != 0;
    var forced = (config & 4) != 0;

    return new LocSlot(loc, steps, moto, alt, forced, functions);
  }

  public int getAddress() {
    return address;
  }

  public int getFunctionBits() {
    return functionBits;
  }

  public int getSpeedSteps() {
    return speedSteps;
  }

  public boolean isForced() {
    return forced;
  }

  public boolean isMotorolaFormat() {
    return motorolaFormat;
  }
}
