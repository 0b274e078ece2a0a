/*
 * Models a turntable whose decoder model and ring of connections are stored as properties, and
 * translates between bridge positions and accessory addresses. getStateFor turns a target position
 * into the address states to send. createNode turns an incoming accessory command back into a
 * target position. Both branch on the decoder model and measure the forward distance from the
 * current head, (target - current + count) % count, against half the ring to choose a direction.
 * The programmed flag makes both use pair-cell lookups in the ring instead of plain index
 * arithmetic.
 */
package app.signal;

import app.layout.model2.AccessoryState3;
import app.layout.model2.AccessoryState6;
import app.layout.model2.Address;
import app.layout.model2.Address4;
import app.layout.model2.CellRing;
import app.layout.model2.DecoderOptions;
import app.layout.model2.DecoderProperty;
import app.layout.model2.DecoderType2;
import app.layout.model2.DeviceType;
import app.layout.model2.Indicator;
import app.layout.model2.LeveledSoundState;
import app.layout.model2.ObjectType;
import app.layout.model2.RouteElement;
import app.layout.model2.TableType;
import app.layout.model2.TurntablePosition;

public class TurntableDevice extends SignalBase2 implements RouteElement {

  public TurntableDevice(
      String id, String name, DecoderType2 model, TurntablePosition index) {
    super(id, name, index);
    storeValue(DecoderProperty.TURNTABLE_DECODER, model);
    storeValue(DecoderProperty.TURNTABLE_CONNECTIONS, CellRing.DEFAULT_RING);
  }

  /**
   * Puts the side output at module address + 3 in front of the given states: red when open is
   * true, green otherwise.
   */
  private Address addSideLed(int moduleAddress, boolean open, Address signalState) {
    return Address.prepend(moduleAddress + 3,
        open ? AccessoryState3.RED : AccessoryState3.GREEN, signalState);
  }

  /**
   * Prepends skipCount direction entries at module address + 3, then the segments from module
   * address + 1 starting at orientBit + 1, and finally puts the module address itself in front in
   * green. Any orientBit outside 0..14, including -1 for a missing pair cell, gives null.
   */
  private Address buildSpinLeds(int moduleAddress, int orientBit, boolean counterClockwise,
      int skipCount) {
    Address result = null;
    if (orientBit >= 0 && orientBit < 15) {
      AccessoryState3 state = counterClockwise
          ? AccessoryState3.GREEN
          : AccessoryState3.RED;
      for (int i = 0; i < skipCount; i++) {
        result = Address.prepend(moduleAddress + 3, state, result);
      }
      int pairStart = orientBit + 1;
      result = RouteUtils.appendSegments(moduleAddress + 1, pairStart, 4, result);
      return Address.prepend(moduleAddress, AccessoryState3.GREEN, result);
    }
    return null;
  }

  private boolean isProgrammed() {
    return hasFlag(DecoderOptions.PROGRAMMED);
  }

  @Override
  public final void setRoute(CellRing seq) {
    putValue(DecoderProperty.TURNTABLE_CONNECTIONS, seq);
  }

  @Override
  public final ObjectType getNodeAt(int index) {
    return TurntablePosition.fromValue(index);
  }

  @Override
  public final DeviceType getType() {
    return DeviceType.TURNTABLE;
  }

  @Override
  public final Indicator getIndicator() {
    return TableType.TURNTABLE;
  }

  @Override
  public final Class<? extends ObjectType> getNodeType() {
    return TurntablePosition.class;
  }

  @Override
  public final TurntablePosition getHead() {
    return (TurntablePosition) super.getHead();
  }

  @Override
  public final TurntablePosition getTail() {
    return (TurntablePosition) super.getTypeInfo();
  }

  @Override
  public LeveledSoundState getTypeInfo() {
    return getTail();
  }

  @Override
  public final DecoderType2 count() {
    return getValue2(DecoderProperty.TURNTABLE_DECODER, DecoderType2.class);
  }

  @Override
  public final void setIndex(int trackIndex) {
    if (trackIndex < 0) {
      return;
    }
    int posCount = getOptions().capacity();
    var ttPos = getHead();
    int oldIndex = ttPos.getCount();
    // Indexes at or beyond the ring's capacity are ignored, just as negative ones are above.
    if (trackIndex < posCount) {
      int halfCircle = posCount >> 1;
      // For example, with 24 positions, going from 20 to 2 gives (2 - 20 + 24) % 24 = 6. That is
      // below 12, so the direction flag is true.
      int diff = (trackIndex - oldIndex + posCount) % posCount;
      boolean dir;
      // Exactly half a turn is equally long either way, so the current direction flag is kept.
      if (diff == halfCircle) {
        dir = ttPos.isClockwise();
      } else {
        dir = diff < halfCircle;
      }
      switchToState(TurntablePosition.of(trackIndex, dir));
    }
  }

  @Override
  public final void setSignal(DecoderType2 model) {
    putValue(DecoderProperty.TURNTABLE_DECODER, model);
  }

  @Override
  public final CellRing getOptions() {
    return getValue2(DecoderProperty.TURNTABLE_CONNECTIONS, CellRing.class);
  }

  @Override
  public final Address getStateFor(ObjectType tp) {
    var meta = count();
    // An unknown decoder model, or a missing decoder address below, yields no states.
    if (!meta.isKnown()) {
      return null;
    }
    Address decPos = getSwitchState();
    if (decPos == null || !(tp instanceof TurntablePosition)) {
      return null;
    }
    int address = decPos.getNumber();
    // DTC needs only its base address, whatever the target is.
    if (meta == DecoderType2.DTC) {
      return Address.ofSecondKind(address);
    }
    var ttPos = (TurntablePosition) tp;
    int index = ttPos.getCount();
    if (meta == DecoderType2.RSLX || meta == DecoderType2.DSM) {
      // The low six bits of the index are sent with the top two bits set. For example, index 5
      // gives 0xC5 and index 70 gives 0xC6.
      return Address.prependBits(address, (index & 0x3f) | 0xc0, meta.getCode(), null);
    }
    var seq = getOptions();
    int posCount = seq.capacity();
    int halfCircle = posCount >> 1;

    // one accessory address; positions of the second half are marked by bit 5
    if (meta == DecoderType2.MUET) {
      // For example, with 24 positions, index 15 gives (15 - 12) | 32 = 35.
      int bits;
      if (index < halfCircle) {
        bits = index;
      } else {
        bits = (index - halfCircle) | (1 << 5);
      }
      return Address.prependBits(address, bits, 8, null);
    }

    int currIndex = getHead().getCount();
    // diff is the forward distance from the current head to the target, and the model branches
    // below use it.
    int diff = (index - currIndex + posCount) % posCount;

    if (meta == DecoderType2.WALTHERS) {
      var pinAddr = seq.lightAt(address, index);
      return Address.single(pinAddr);
    }

    if (meta == DecoderType2.F6915 || meta == DecoderType2.DIGITURN) {
      Address cab = null;
      // A target exactly half a turn away also adds a red command on the base address.
      if (diff == halfCircle) {
        cab = Address.of(address, AccessoryState3.RED);
      }
      
      Address4 tbd;
      if (meta == DecoderType2.DIGITURN || isProgrammed()) {
        tbd = seq.lightAt(address + 1, index);
      } else {
        AccessoryState3 state;
        int pinIndex;
        // Without programming, first-half positions map straight to red outputs from address + 1.
        // Second-half positions use the opposite position's output in green; for example, with 24
        // positions, index 14 uses address + 1 + 2.
        if (seq.isFirstHalf(index)) {
          pinIndex = address + 1 + index;
          state = AccessoryState3.RED;
        } else {
          pinIndex = address + 1 + ((index + halfCircle) % posCount);
          state = AccessoryState3.GREEN;
        }
        tbd = Address4.of(pinIndex, state);
      }
      return Address.cons(tbd, cab);
    }

    if (meta == DecoderType2.LENZ_DG) {
      // Nothing is sent when the turntable is already at the target, or when half the ring is over
      // 16.
      if (diff == 0 || halfCircle > 16) {
        return null;
      }

      boolean dir;
      int cabAddr;
      // Other targets use slot index % half from address + 1 and turn the shorter way. Half a turn
      // uses slot 16 and keeps the current flag. For example, with 24 positions, going from 10 to
      // 14 gives slot 2, diff 4 and green.
      if (diff != halfCircle) {
        cabAddr = (index % halfCircle);
        dir = diff < halfCircle;
      } else {
        cabAddr = 16;
        dir = ttPos.isClockwise();
      }
      var cab = Address.of(address + 1 + cabAddr,
          dir ? AccessoryState3.GREEN : AccessoryState3.RED);
      return cab;
    } else if (meta == DecoderType2.DRAAI15) {
      int turntableCell = seq.indexOfPairCell(index);
      boolean dir;
      int size;
      // The repeat count passed as skipCount encodes the move: 0 when already there, 8 for half a
      // turn and 1 otherwise. Only the last case takes its direction from the shorter way.
      if (diff == 0) {
        dir = ttPos.isClockwise();
        size = 0;
      } else if (diff == halfCircle) {
        dir = ttPos.isClockwise();
        size = 8;
      } else {
        dir = diff < halfCircle;
        size = 1;
      }
      return buildSpinLeds(address, turntableCell, dir, size);
    }

    if (meta.isStandard()) {
      if (diff == 0) {
        // M74861 sends nothing when the turntable is already at the target.
        if (meta == DecoderType2.M74861) {
          return null;
        }
      }

      // For half a turn, DSD switches address + 2 by the current direction, while the other
      // standard models switch address + 1 green and add the side output.
      if (diff == halfCircle) {
        if (meta == DecoderType2.DSD) {
          return Address.of(address + 2,
              ttPos.isClockwise() ? AccessoryState3.RED : AccessoryState3.GREEN);
        } else {
          Address cab = Address.of(address + 1, AccessoryState3.GREEN);
          return addSideLed(address, ttPos.isClockwise(), cab);
        }
      }

      int pinIndex;
      boolean closer;

      // closer is the turning direction. It keeps the current flag when staying put, is true for a
      // forward distance under half the ring and is false above it.
      if (diff == 0) {
        closer = ttPos.isClockwise();
      } else if (diff < halfCircle) {
        closer = true;
      } else {
        // diff > halfCircle
        closer = false;
      }

      boolean progTable = isProgrammed();
      // Programmed tables look up the pair cell in the ring, while other tables fold the index
      // onto the first half.
      if (progTable) {
        pinIndex = seq.indexOfPairCell(index);
      } else {
        pinIndex = index % halfCircle;
      }

      if (pinIndex < 0) {
        // no pair cell for this position
        return addSideLed(address, closer, null);
      } else {
        // Each output from address + 4 serves two positions, even ones red and odd ones green. For
        // example, pin index 5 gives address + 6 in green.
        AccessoryState3 state = (pinIndex & 1) == 0
            ? AccessoryState3.RED
            : AccessoryState3.GREEN;
        Address4 cab = Address4.of(address + 4 + (pinIndex >> 1), state);
        return addSideLed(address, closer, Address.single(cab));
      }
    }

    // one address per pair of positions
    Address cab;
    // Any other model gives each address two positions, even red and odd green; for example, index
    // 7 gives address + 3 in green. Programmed tables first map the index to its pair cell and
    // give no state when there is none.
    if (isProgrammed()) {
      index = seq.indexOfPairCell(index);
      if (index < 0) {
        return null;
      }
    }
    AccessoryState3 state = (index & 1) == 0
        ? AccessoryState3.RED
        : AccessoryState3.GREEN;
    cab = Address.of(address + (index >> 1), state);
    return cab;
  }

  @Override
  public final ObjectType createNode(int pin, AccessoryState3 dir, boolean turbo) {
    var meta = count();
    // An unsupported model, a missing address or an offset outside the model's range all decode to
    // NO.
    if (!meta.isSupported()) {
      return AccessoryState6.NO;
    }
    Address decPos = getSwitchState();
    if (decPos == null) {
      return AccessoryState6.NO;
    }
    // trackIndex is the command's offset from the first decoder address.
    int trackIndex = pin - decPos.getFirstAddress();
    int trackCount = meta.getCode();
    // A model code of zero or less leaves the upper bound unchecked.
    if (trackIndex < 0 || (trackCount > 0 && trackIndex >= trackCount)) {
      return AccessoryState6.NO;
    }

    var ttPos = getHead();
    int currIndex = ttPos.getCount();
    boolean closer = ttPos.isClockwise();

    var seq = getOptions();
    int posCount = seq.capacity();
    int halfCircle = posCount >> 1;
    boolean progTable = isProgrammed();

    if (meta == DecoderType2.WALTHERS) {
      // The position is looked up from the offset and colour, and the current direction is kept.
      int index = seq.findCell(trackIndex, dir);
      if (index < 0 || index >= posCount) {
        return AccessoryState6.NO;
      }
      return TurntablePosition.of(index, closer);
    }

    if (meta == DecoderType2.F6915 || meta == DecoderType2.DIGITURN) {
      // Offset 0 means half a turn from the current head, with red giving the direction flag.
      if (trackIndex == 0) {
        return TurntablePosition.of((currIndex + halfCircle) % posCount,
            dir.isRed());
      }

      int nextIndex;
      // Unprogrammed F6915 reverses the mapping used in getStateFor: offset n gives position n -
      // 1, and green adds half the ring.
      if (!progTable && meta != DecoderType2.DIGITURN) {
        nextIndex = trackIndex - 1;
        if (dir.isGreen()) {
          nextIndex = (nextIndex + halfCircle) % posCount;
        }
      } else {
        nextIndex = seq.findCell(trackIndex - 1, dir);
      }

      if (nextIndex < 0 || nextIndex >= posCount) {
        return AccessoryState6.NO;
      } else {
        return TurntablePosition.of(nextIndex, closer);
      }
    }

    if (meta == DecoderType2.LENZ_DG) {
      // Offsets map to slots 0..16, where slot 16 means half a turn in the commanded direction.
      int cabAddr = trackIndex - 1;
      if (cabAddr > 16) {
        return AccessoryState6.NO;
      }
      boolean green = dir.isGreen();
      if (cabAddr == 16) {
        int nextIndex = currIndex + halfCircle;
        return TurntablePosition.of(nextIndex % posCount, green);
      }
      int nextIndex;
      if (cabAddr >= 0) {
        // A slot equal to the current position folded onto half the ring means the opposite end.
        // Otherwise the direction, and which side of the current slot the target lies on, choose
        // between the slot and its half-turn partner.
        int offsetIndex = currIndex % halfCircle; // "center"
        if (cabAddr == offsetIndex) {
          nextIndex = (currIndex + halfCircle) % posCount;
        } else if (((currIndex < halfCircle) ? green : !green)
            ^ (cabAddr >= offsetIndex)) {
          // defer by half turn
          nextIndex = cabAddr + halfCircle;
        } else {
          nextIndex = cabAddr;
        }
      } else {
        // step one position in the chosen direction
        nextIndex = green ? (currIndex + 1) : (currIndex - 1 + posCount);
        // For example, with 24 positions, a red command at 0 gives (0 - 1 + 24) % 24 = 23.
        nextIndex %= posCount;
      }
      return TurntablePosition.of(nextIndex, green);
    }

    int nextIndex;
    boolean closer2 = closer;
    if (meta.isStandard()) {
      // For offset 1, DSD steps one position in the current direction. The other models turn half
      // way round on green and ignore red.
      if (trackIndex == 1) {
        if (meta == DecoderType2.DSD) {
          int index = (currIndex + (!closer ? (posCount - 1) : 1)) % posCount;
          return TurntablePosition.of(index, closer);
        } else if (dir.isGreen()) {
          return TurntablePosition.of((currIndex + halfCircle) % posCount, closer);
        } else {
          return AccessoryState6.NO; // no action
        }
      } else if (trackIndex == 2) {
        // For offset 2, the turntable steps one position, with red giving the positive direction.
        // Programmed tables step through pair cells instead and wrap at the pair count; for
        // example, with 5 pairs, 4 + 1 wraps to 0.
        closer2 = dir.isRed();
        if (meta == DecoderType2.DSD) {
          nextIndex = (currIndex + halfCircle) % posCount;
          return TurntablePosition.of(nextIndex, closer2);
        }
        if (!progTable) {
          nextIndex = (currIndex + (closer2 ? 1 : posCount - 1)) % posCount;
          return TurntablePosition.of(nextIndex, closer2);
        } else {
          nextIndex = seq.indexOfPairCell(currIndex);
          if (nextIndex < 0) {
            nextIndex = -1;
          } else if (closer2) {
            nextIndex++;
            nextIndex %= halfCircle;
            if (nextIndex >= seq.getPairCount()) {
              nextIndex = 0;
            }
          } else {
            nextIndex--;
            if (nextIndex < 0) {
              nextIndex = seq.getPairCount() - 1;
            }
          }
        }
      } else if (trackIndex == 3) {
        // Offset 3 reverses the direction in place when the commanded flag differs. Otherwise the
        // -1 marker makes it decode to NO.
        closer2 = dir.isRed();
        if (closer != closer2) {
          return TurntablePosition.of(currIndex, closer2);
        } else {
          nextIndex = -1;
        }
      } else {
        // Offsets from 4 upward each address a pair of positions; for example, offset 6 with green
        // gives position 5.
        int cabAddr = trackIndex - 4;
        nextIndex = (cabAddr << 1);
        if (dir.isGreen()) {
          nextIndex += 1;
        }
      }
    } else {
      // For non-standard models, offset n gives position 2n, or 2n + 1 on green. The direction
      // comes from the shorter way, and the current flag is kept at exactly half a turn.
      int cabAddr = trackIndex;
      nextIndex = (cabAddr << 1);
      if (dir.isGreen()) {
        nextIndex += 1;
      }
      closer2 = ((nextIndex - currIndex + posCount) % posCount) != halfCircle
          ? ((nextIndex - currIndex + posCount) % posCount) < halfCircle
          : closer;
    }

    // Targets out of range, including the -1 markers above, decode to NO, and programmed tables
    // are also bounded by the pair count.
    if (nextIndex < 0 || nextIndex >= posCount 
        || progTable && nextIndex >= seq.getPairCount()) {
      return AccessoryState6.NO;
    }

    if (progTable) {
      // A programmed pair number becomes the lower ring cell of that pair.
      nextIndex = seq.lowerCellOfPair(nextIndex);
    }

    // convert to nearest half turn
    int newIndex;
    // Standard targets must lie in the first half. For example, with 24 positions, current
    // position 14, target 3 and a true direction, the center is 2. Then false XOR true picks 3 +
    // 12 = 15.
    if (meta.isStandard()) {
      if (nextIndex >= halfCircle) {
        return AccessoryState6.NO;
      }
      int offsetIndex = currIndex % halfCircle; // "center"
      if (nextIndex == offsetIndex) {
        newIndex = currIndex;
      } else if (((currIndex < halfCircle) 
          ? closer2 : !closer2) ^ (nextIndex >= offsetIndex)) {
        // defer by half turn
        newIndex = nextIndex + halfCircle;
      } else {
        newIndex = nextIndex;
      }
    } else {
      newIndex = nextIndex;
    }

    var ttState = TurntablePosition.of(newIndex, closer2);
    return ttState;
  }
}
