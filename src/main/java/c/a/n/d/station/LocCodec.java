/*
 * Converts between loco settings and the bytes the station uses for configuration, speed and
 * direction. encodeConfig and speedStepCode produce the config byte, which LocSlot.create later
 * decodes with speedStepsFromCode. clampSpeed and functionFlags convert speed bytes into steps and
 * back.
 */
package c.a.n.d.station;

import app.station.LocoSpeedInfo;
import loco.protocol.AddressInfo;
import loco.protocol.ProtocolType;
import app.layout.model2.Direction;
import app.layout.model2.RouteView;

public class LocCodec {

  public static int encodeConfig(AddressInfo address, boolean force, boolean alternate) {
    // Config bits: 0 and 1 hold the step code, 4 is force, 8 is Motorola and 64 is alternate.
    var data = speedStepCode(address.number()) & 3;
    if (alternate) {
      data |= 64;
    }
    if (address.protocol() == ProtocolType.MOTOROLA) {
      data |= 8;
    }
    if (force) {
      data |= 4;
    }
    return data;
  }

  public static int clampSpeed(RouteView loco, int speed) {
    var log = speed & 127;
    if (log == 0) {
      return 0;
    }

    // Example: with 28 steps, byte 0x85 gives 5 - 3 = 2, while 0x82 would give -1 and is raised to
    // 1. The default case has no lower bound.
    var steps = loco.getAddressInfo().number();
    switch (steps) {
      case 14:
        speed = log - 1;
        break;

      case 27:
      case 28:
        speed = log - 3;
        break;

      default:
        return Math.min(log - 1, steps);
    }
    return Math.max(speed, 1);
  }

  public static int speedStepsFromCode(int code) {
    switch (code) {
      case 0:
        return 14;
      case 1:
        return 28;
      case 2:
        return 126;
    }
    // Code 3 and any unlisted code give 0, and 27 steps decode back as 28.
    return 0;
  }

  public static Direction directionOf(int cmd) {
    return (cmd & 0x80) != 0 ? Direction.FORWARD : Direction.BACKWARD;
  }

  public static int functionFlags(LocoSpeedInfo speedState, int speedStep) {
    var funcs = 0;

    if (speedState.isForward()) {
      funcs |= 128;
    }
    // A stopped loco sends 1, or 0 with 14 steps. Example: step 2 at 28 steps encodes as 5, plus
    // 128 when going forward.
    if (speedState.isStopped()) {
      if (speedState.getSpeedTable().number() != 14) {
        funcs |= 1;
      }
    } else if (speedStep > 0) {
      switch (speedState.getSpeedTable().number()) {
        case 14:
          funcs |= Math.min(speedStep + 1, 15);
          break;

        case 27:
        case 28:
          funcs |= Math.min(speedStep + 3, 31);
          break;

        default:
          funcs |= Math.min(speedStep + 1, 127);
          break;
      }
    }
    return funcs;
  }

  public static int speedStepCode(int steps) {
    switch (steps) {
      case 14:
        return 0;

      case 27:
      case 28:
        return 1;

      case 126:
        return 2;

      default:
        return 3;
    }
  }
}
