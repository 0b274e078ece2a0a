/*
 * Immutable wrapper around an int of packed signal fields, with shared instances for known codes
 * and fresh instances for any other code. The masks and describeIndication show the layout. Bits
 * 0-2 hold the main indication and 0x08 is a flag. Bits 4-7 hold a speed digit, bits 8-10 the
 * expected indication with 0x800 as a flag, bits 12-15 a route digit, bits 16-18 an advance
 * indication and bits 20-23 an advance digit. 0x1000000 and 0x2000000 are type flags. buildDrawing
 * turns an aspect into a RouteSegment by searching a RouteList2 with filters chosen from these
 * fields.
 */
package app.layout.model2;

public final class SignalAspect {
  /**
   * The three negative codes are sentinels outside the packed layout. isUndefined, isBlocked and
   * isProhibited test them by identity, so only these shared instances answer true.
   */
  private static final SignalAspect UNDEFINED = new SignalAspect(-1);
  private static final SignalAspect BLOCKED = new SignalAspect(-2);
  private static final SignalAspect PROHIBITED = new SignalAspect(-3);
  private static final SignalAspect RESTRICTED = new SignalAspect(0x02);  /* R */
  private static final SignalAspect STOP_ASPECT = new SignalAspect(0x102);
  private static final SignalAspect GREEN_SHORT = new SignalAspect(0x201);
  private static final SignalAspect GREEN_YELLOW = new SignalAspect(0x301);  /* GrGH */
  private static final SignalAspect RED_ASPECT = new SignalAspect(0x101);
  private static final SignalAspect GREEN_GREEN = new SignalAspect(0x901);
  private static final SignalAspect GREEN_YELLOW_TWO = new SignalAspect(0x203);
  private static final SignalAspect PROCEED_DOUBLE = new SignalAspect(0x303);
  private static final SignalAspect GREEN = new SignalAspect(0x103);
  private static final SignalAspect YELLOW_A = new SignalAspect(0x20103);
  private static final SignalAspect YELLOW_B = new SignalAspect(0x30103);
  private static final SignalAspect YELLOW_C = new SignalAspect(0x20101);
  private static final SignalAspect YELLOW_D = new SignalAspect(0x30101);
  private static final SignalAspect FLASH_RED = new SignalAspect(0x404);
  private static final SignalAspect WHITE = new SignalAspect(0x204);
  private static final SignalAspect SIGHT = new SignalAspect(0x05);
  private static final SignalAspect INACTIVE = new SignalAspect(0x06);

  private final int bits;

  private SignalAspect(int bits) {
    this.bits = bits;
  }

  public static SignalAspect getUndefined() {
    return UNDEFINED;
  }

  public static SignalAspect getProhibited() {
    return PROHIBITED;
  }

  public static SignalAspect getGreen() {
    return GREEN;
  }

  public static SignalAspect getYellowB() {
    return YELLOW_B;
  }

  public static SignalAspect getYellowD() {
    return YELLOW_D;
  }

  public static SignalAspect getYellowA() {
    return YELLOW_A;
  }

  public static SignalAspect getYellowC() {
    return YELLOW_C;
  }

  public static SignalAspect getProceedDouble() {
    return PROCEED_DOUBLE;
  }

  public static SignalAspect getBlocked() {
    return BLOCKED;
  }

  public static SignalAspect getGreenYellowTwo() {
    return GREEN_YELLOW_TWO;
  }

  public static SignalAspect getGreenYellow() {
    return GREEN_YELLOW;
  }

  public static SignalAspect getFlashRed() {
    return FLASH_RED;
  }

  public static SignalAspect getGreenGreen() {
    return GREEN_GREEN;
  }

  public static SignalAspect getWhite() {
    return WHITE;
  }

  public static SignalAspect getGreenShort() {
    return GREEN_SHORT;
  }

  /**
   * Each known code returns its shared instance; any other value gets a new instance. Both 4 and
   * 1028 map to FLASH_RED, so fromCode(4).getBits() returns 0x404, not 4.
   */
  public static SignalAspect fromCode(int code) {
    SignalAspect aspect = null;
    switch (code) {
      case -3:
        aspect = PROHIBITED;
        break;
      case -2:
        aspect = BLOCKED;
        break;
      case -1:
        aspect = UNDEFINED;
        break;
      case 2:
        aspect = RESTRICTED;
        break;
      case 4:
      case 1028:
        aspect = FLASH_RED;
        break;
      case 5:
        aspect = SIGHT;
        break;
      case 6:
        aspect = INACTIVE;
        break;
      case 257:
        aspect = RED_ASPECT;
        break;
      case 258:
        aspect = STOP_ASPECT;
        break;
      case 259:
        aspect = GREEN;
        break;
      case 513:
        aspect = GREEN_SHORT;
        break;
      case 515:
        aspect = GREEN_YELLOW_TWO;
        break;
      case 516:
        aspect = WHITE;
        break;
      case 769:
        aspect = GREEN_YELLOW;
        break;
      case 771:
        aspect = PROCEED_DOUBLE;
        break;
      case 2305:
        aspect = GREEN_GREEN;
        break;
      case 131329:
        aspect = YELLOW_C;
        break;
      case 131331:
        aspect = YELLOW_A;
        break;
      case 196865:
        aspect = YELLOW_D;
        break;
      case 196867:
        aspect = YELLOW_B;
        break;
      default:
        aspect = new SignalAspect(code);
    }
    return aspect;
  }

  public static SignalAspect getSight() {
    return SIGHT;
  }

  public static SignalAspect getRestricted() {
    return RESTRICTED;
  }

  public static SignalAspect getStopAspect() {
    return STOP_ASPECT;
  }

  public static SignalAspect getRedAspect() {
    return RED_ASPECT;
  }

  public static SignalAspect getInactive() {
    return INACTIVE;
  }

  public static SignalAspect greenAt(int digit) {
    if (digit == 0) {
      return GREEN;
    }
    // The digit goes into bits 4-7 on top of GREEN's 0x103, so digit 5 gives 0x153. A digit above
    // 15 spills into bit 8 and up, and a nonzero digit always builds a new instance without going
    // through fromCode.
    return new SignalAspect(digit << 4 | 0x103);
  }

  public static SignalAspect yellowDAt(int digit) {
    if (digit == 0) {
      return YELLOW_D;
    }
    // This factory places the digit in bits 20-23, the field getAdvance reads, rather than in the
    // speed field; digit 2 gives 0x230101.
    return new SignalAspect(digit << 20 | 0x30101);
  }

  public static SignalAspect yellowAAt(int digit) {
    if (digit == 0) {
      return YELLOW_A;
    }
    return new SignalAspect(digit << 4 | 0x20103);
  }

  public static SignalAspect doubleAt(int one, int two) {
    if (one == 0 && two == 0) {
      return PROCEED_DOUBLE;
    }
    // one lands in bits 4-7, where getSpeedDigit reads, and two lands in bits 12-15, where
    // getRouteDigit reads; one=1 and two=2 give 0x2313.
    return new SignalAspect((one << 4) | 0x303 | (two << 12));
  }

  public static SignalAspect greenYellowTwoAt(int digit) {
    if (digit == 0) {
      return GREEN_YELLOW_TWO;
    }
    return new SignalAspect((digit << 4) | 0x203);
  }

  public static SignalAspect greenYellowAt(int digit) {
    if (digit == 0) {
      return GREEN_YELLOW;
    }
    // The digit goes into the route-digit field, bits 12-15, so digit 3 gives 0x3301.
    return new SignalAspect((digit << 12) | 0x301);
  }

  public static SignalAspect flashRedAt(int digit) {
    if (digit == 0) {
      return FLASH_RED;
    }
    return new SignalAspect((digit << 4) | 0x404);
  }

  public static SignalAspect whiteAt(int digit) {
    if (digit == 0) {
      return WHITE;
    }
    return new SignalAspect((digit << 4) | 0x204);
  }

  private int typeBits() {
    // Selects bits 24-27. withDistance sets 0x1000000 there and withSpeedIndex sets 0x2000000,
    // while withSpeedDigit expects the field to be zero.
    return bits & 0xf000000;
  }

  public int getBits() {
    return bits;
  }

  public boolean isNotRestricted() {
    return ((bits & 0x07) != 0x03);
  }

  public boolean isProhibited() {
    return this == PROHIBITED;
  }

  public boolean isRestricted() {
    return ((bits & 0x07) == 0x03);
  }

  public boolean isGreenLamp() {
    return ((bits & 0x700) == 0x200);
  }

  public boolean isNotGreenLamp() {
    return ((bits & 0x700) != 0x200);
  }

  public boolean isNotStop() {
    return ((bits & 0x07) != 0x02);
  }

  public boolean isAmberOrFlag() {
    return isAmberLamp() || hasBit11();
  }

  public boolean isGreenOrFlag() {
    return isGreenAdvance() || hasBit11();
  }

  public boolean isAmberLamp() {
    return ((bits & 0x70000) == 0x30000);
  }

  public boolean isStopFlagged() {
    return ((bits & 0x707) == 0x102);
  }

  public boolean isInactiveType() {
    return ((bits & 0x07) == 0x06);
  }

  public boolean isDoubleYellowLamp() {
    return ((bits & 0x700) == 0x300);
  }

  public boolean isCautionLamp() {
    return ((bits & 0x700) == 0x200 || (bits & 0x700) == 0x300);
  }

  public boolean isGreenAdvance() {
    return ((bits & 0x70000) == 0x20000);
  }

  public boolean isShunt() {
    return ((bits & 0x07) == 0x04);
  }

  public boolean isSight() {
    return ((bits & 0x07) == 0x05);
  }

  public boolean isBlocked() {
    return this == BLOCKED;
  }

  public boolean isGoType() {
    return ((bits & 0x07) == 0x01);
  }

  public boolean isRedLamp() {
    return ((bits & 0x700) == 0x100);
  }

  public boolean hasFlashBit() {
    return ((bits & 0x08) == 0x08);
  }

  public boolean isStopType() {
    return ((bits & 0x07) == 0x02);
  }

  public boolean isUndefined() {
    return this == UNDEFINED;
  }

  public boolean matchesBits(SignalAspect other) {
    return this.bits == other.bits;
  }

  public boolean matchesLowByte(SignalAspect other) {
    int mask = 0xff;
    return (bits & mask) == (other.bits & mask);
  }

  @Override
  public boolean equals(Object other) {
    boolean result = false;
    if (this == other) {
      result = true;
    } else if (other != null) {
      result = SignalAspect.class == other.getClass() && matchesBits((SignalAspect) other);
    }
    return result;
  }

  @Override
  public int hashCode() {
    return bits;
  }

  public boolean hasBit11() {
    return ((bits & 0x800) == 0x800);
  }

  public int getAdvance() {
    return (bits & 0xf00000) >> 20;
  }

  public int getSpeedDigit() {
    return ((bits & 0xf0) >> 4);
  }

  public int getRouteDigit() {
    return ((bits & 0xf000) >> 12);
  }

  public boolean isShuntLimited() {
    return ((bits & 0x1000000) != 0);
  }

  public boolean isRepeat() {
    return ((bits & 0x2000000) != 0);
  }

  public SignalAspect withRouteDigit(int digit) {
    // Clears the route digit, sets 0x800 and writes the new digit, returning this when both are
    // already in place. For example, GREEN_YELLOW (0x301) with digit 2 gives fromCode(0x2B01).
    if (hasBit11() && digit == getRouteDigit()) {
      return this;
    }
    return fromCode(((bits & ~0xf000) | 0x800) | (digit << 12));
  }

  public SignalAspect withSpeedDigit(int digit) {
    if (isRestricted() && digit == getSpeedDigit() && typeBits() == 0) {
      return this;
    }
    // Replaces the whole low byte, which drops any earlier speed digit and the 0x08 flag, then
    // sets indication 0x03 and the digit. For example, GREEN (0x103) with digit 4 becomes 0x143.
    // Type bits are carried over, so the early return applies only when they are zero.
    return fromCode(((bits & ~0xff) | 0x03) | (digit << 4));
  }

  public SignalAspect withDistance(int speedDigit) {
    if (isRestricted() && speedDigit == getSpeedDigit() && typeBits() == 0x1000000) {
      return this;
    }
    // Works the same way as withSpeedDigit but also sets 0x1000000. Bits outside the low byte,
    // including 0x2000000, are carried over.
    return fromCode(((bits & ~0xff) | 0x03) | (speedDigit << 4) | 0x1000000);
  }

  public SignalAspect withSpeedIndex(int digit) {
    if (isRestricted() && digit == getSpeedDigit() && typeBits() == 0x2000000) {
      return this;
    }
    return fromCode(((bits & ~0xff) | 0x03) | (digit << 4) | 0x2000000);
  }

  public RouteSegment buildDrawingFrom(Junction junction) {
    return buildDrawing(junction.getOrientation(), junction.getStateMapping());
  }

  /**
   * Shunt maps to FLASH_RED, and sight or inactive maps to GREEN_SHORT. Otherwise the low byte
   * shifts up into the expected field and the indication becomes Go, so bits above the low byte
   * are lost. For example, 0x143 becomes 0x4301, which moves speed digit 4 into the route-digit
   * field.
   */
  public SignalAspect toAdvanced() {
    if (isShunt()) {
      return getFlashRed();
    }

    if (isSight() || isInactiveType()) {
      return getGreenShort();
    }
    return fromCode(((bits & 0xff) << 8) | 0x01);
  }

  public SignalAspect withBit11() {
    if (hasBit11()) {
      return this;
    }
    return fromCode(bits | 0x800);
  }

  public RouteSegment buildDrawing(SignalType signalType, StateMapping lookup) {
    // Branches are tried in order on the main indication: stop, go, restricted, shunt, sight,
    // inactive, then the sentinels. Within a branch, the first filter follows the most specific
    // lamp field of this aspect and the second filter is looser. When no branch yields a segment,
    // the signal type's default aspect is returned.
    RouteList2 list = new RouteList2(this, lookup);
    RouteSegment aspect = null;
    if (isStopType()) {
      if (!isRedLamp()) {
        aspect = list.findFirst(SignalAspect::isStopType);
      } else {
        aspect = list.findFallback(SignalAspect::isStopFlagged, SignalAspect::isStopType);
      }
    } else if (isGoType()) {
      ModeFilter first = null;
      ModeFilter second = null;
      if (isGreenLamp()) {
        first = SignalAspect::isGreenLamp;
        second = SignalAspect::isNotRestricted;
      } else if (isDoubleYellowLamp()) {
        first = SignalAspect::isDoubleYellowLamp;
        second = SignalAspect::isNotRestricted;
      } else if (isGreenAdvance()) {
        first = hasBit11() ? SignalAspect::isGreenOrFlag : SignalAspect::isGreenAdvance;
        second = SignalAspect::isGoType;
      } else if (isAmberLamp()) {
        first = hasBit11() ? SignalAspect::isAmberOrFlag : SignalAspect::isAmberLamp;
        second = SignalAspect::isGoType;
      } else if (hasBit11()) {
        first = SignalAspect::isGoType;
        second = SignalAspect::hasBit11;
      } else {
        first = SignalAspect::isGoType;
        second = SignalAspect::isRedLamp;
      }
      // Double-yellow go aspects search with findBest, the same method the restricted branch uses,
      // while every other go aspect uses findPreferred.
      if (isDoubleYellowLamp()) {
        aspect = list.findBest(first, second, SignalAspect::isNotStop);
      } else {
        aspect = list.findPreferred(first, second, SignalAspect::isNotStop);
      }
    } else if (isRestricted()) {
      ModeFilter first = null;
      ModeFilter second = SignalAspect::isRestricted;
      if (isGreenLamp()) {
        first = SignalAspect::isGreenLamp;
      } else if (isDoubleYellowLamp()) {
        first = SignalAspect::isDoubleYellowLamp;
      } else if (isGreenAdvance()) {
        first = hasBit11() ? SignalAspect::isGreenOrFlag : SignalAspect::isGreenAdvance;
      } else if (isAmberLamp()) {
        first = hasBit11() ? SignalAspect::isAmberOrFlag : SignalAspect::isAmberLamp;
      } else if (hasBit11()) {
        first = SignalAspect::isRestricted;
        second = SignalAspect::hasBit11;
      } else {
        first = SignalAspect::isRestricted;
        second = SignalAspect::isRedLamp;
      }
      aspect = list.findBest(first, second, SignalAspect::isNotStop);
    } else if (isShunt()) {
      ModeFilter first = isGreenLamp() ? SignalAspect::isGreenLamp : SignalAspect::isNotGreenLamp;
      aspect = list.findPreferred(SignalAspect::isShunt, first, SignalAspect::isStopType);
    } else if (isSight() && !isProhibited()) {
      aspect = list.findFallback(SignalAspect::isSight, SignalAspect::isShunt);
    } else if (isInactiveType() && !isBlocked()) {
      aspect = list.findFallback(SignalAspect::isInactiveType, SignalAspect::isStopType);
    } else if (isProhibited()) {
      aspect = list.findFallback(SignalAspect::isProhibited, SignalAspect::isStopType);
    } else if (isBlocked()) {
      aspect = signalType.getEmptyAspect();
    } else {
      // UNDEFINED (-1, low bits 7) and any code with main indication 0 or 7 end here.
      aspect = list.findFallback(SignalAspect::isUndefined, SignalAspect::isStopType);
    }
    if (aspect == null) {
      aspect = signalType.getDefaultAspect();
    }
    return aspect;
  }

  public SignalAspect withShortBrake() {
    // Sets flag 0x08, which describeIndication prints as Short when the indication is Go; for
    // example, GREEN_SHORT (0x201) becomes 0x209.
    if (hasFlashBit()) {
      return this;
    }
    return fromCode(bits | 0x08);
  }

  private static String describeIndication(int v) {
    String text;
    // Only the low three bits pick the text, so callers can pass a shifted field without masking
    // it; a value of 7 prints ???.
    switch (v & 0x07) {
      case 0x00:
        text = "-";
        break;
      case 0x01:
        text = (v & 0x08) != 0 ? "Short" : "Go";
        break;
      case 0x02:
        text = "Stop";
        break;
      case 0x03:
        text = "Restricted";
        break;
      case 0x04:
        text = "Shunt";
        break;
      case 0x05:
        text = "Sight";
        break;
      case 0x06:
        text = "Inactive";
        break;
      default:
        text = "???";
    }
    return text;
  }

  @Override
  public String toString() {
    // For example, 0x2313 prints "Restricted(1), Expect Restricted(2)".
    StringBuilder buf = new StringBuilder();
    int digit = getSpeedDigit();
    int routeDigit = getRouteDigit();

    buf.append(describeIndication(bits));

    if (digit != 0) {
      buf.append('(').append(digit).append(')');
    }
    buf.append(", Expect ");
    buf.append(describeIndication(bits >> 8));

    if (routeDigit != 0) {
      buf.append('(').append(routeDigit).append(')');
    }
    // The advance part appears only when the bits above 15 are positive. A lone type flag
    // therefore still prints ", Advance -", and the negative sentinels print no advance part.
    int v = bits >> 16;
    digit = getAdvance();
    if (v > 0) {
      buf.append(", Advance ").append(describeIndication(v));
      if (digit != 0) {
        buf.append('(').append(digit).append(')');
      }
    }
    if (isRepeat()) {
      buf.append(", Upper");
    }
    if (isShuntLimited()) {
      buf.append(", Block");
    }
    return buf.toString();
  }

}
