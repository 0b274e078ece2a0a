/*
 * Models a transfer table as a signal-like accessory whose current and next positions are
 * ShiftTableState values, with its connection set and decoder type kept as stored properties.
 * setIndex checks a requested position against the connection count before switching state.
 * getStateFor turns a position into the decoder address to send. createNode maps an incoming
 * address and switch state back to a position.
 */
package app.signal;

import app.layout.model2.AccessoryState3;
import app.layout.model2.AccessoryState6;
import app.layout.model2.Address;
import app.layout.model2.Address4;
import app.layout.model2.ConnectionSet;
import app.layout.model2.DecoderProperty;
import app.layout.model2.DecoderType;
import app.layout.model2.DeviceType;
import app.layout.model2.Indicator;
import app.layout.model2.LeveledSoundState;
import app.layout.model2.ObjectType;
import app.layout.model2.ShiftTableControl;
import app.layout.model2.ShiftTableState;
import app.layout.model2.TableType;

public class ShiftTable extends SignalBase2 implements ShiftTableControl {
  
  /**
   * @param tail determines the decoder type
   */
  public ShiftTable(final String className, final String classCaption, final ShiftTableState head, final DecoderType tail) {
    // Both properties are stored here, so count and getOptions can read them before any setter
    // runs.
    super(className, classCaption, head);
    
    storeValue(DecoderProperty.SHIFT_TABLE_CONNECTIONS, ConnectionSet.DEFAULT);
    storeValue(DecoderProperty.SHIFT_TABLE_DECODER, tail);
  }
  
  @Override
  public final ObjectType getNodeAt(int index) {
    return ShiftTableState.fromSigned(index);
  }
  
  @Override
  public final DeviceType getType() {
    return DeviceType.SHIFT_TABLE;
  }
  
  @Override
  public final Indicator getIndicator() {
    return TableType.TRANSFER_TABLE;
  }
  
  @Override
  public final Class<? extends ObjectType> getNodeType() {
    return ShiftTableState.class;
  }
  
  @Override
  public final ShiftTableState getHead() {
    return (ShiftTableState) super.getSignalDefinition();
  }
  
  @Override
  public final ShiftTableState getTail() {
    // This goes through super because getTypeInfo below calls this method; calling getTypeInfo on
    // this object would loop.
    return (ShiftTableState) super.getTypeInfo();
  }
  
  @Override
  public LeveledSoundState getTypeInfo() {
    return getTail();
  }
  
  @Override
  public final DecoderType count() {
    return getValue2(DecoderProperty.SHIFT_TABLE_DECODER, DecoderType.class);
  }
  
  @Override
  public final void setIndex(final int index) {
    // Requesting the position already held does nothing.
    if (index != getHead().getCount()) {
      final var maxIndex = getOptions().size();
      
      // Indices outside 0 to size-1 are ignored, so with an empty connection set nothing can be
      // selected.
      if ((index >= 0) && (index < maxIndex)) {
        switchToState(ShiftTableState.ofActive(index));
      }
    }
  }
  
  @Override
  public final ConnectionSet getOptions() {
    return getValue2(DecoderProperty.SHIFT_TABLE_CONNECTIONS, ConnectionSet.class);
  }

  @Override
  public final ConnectionSet getConnections() {
    return getOptions();
  }

  @Override
  public final DecoderType getDecoderType() {
    return count();
  }

  @Override
  public final ShiftTableState getCurrentState() {
    return getHead();
  }

  @Override
  public final ShiftTableState getNextState() {
    return getTail();
  }
  
  @Override
  public final Address getStateFor(final ObjectType state) {
    final var decoderType = count();

    // No address results while the decoder type is unset, when there is no base switch address, or
    // when the state is not a table position.
    if (!decoderType.isSet()) {
      return null;
    }
    
    final var baseAddress = getSwitchState();

    if ((baseAddress == null) || !(state instanceof ShiftTableState)) {
      return null;
    }
    
    final var first = baseAddress.getNumber(); 
    var second = ((ShiftTableState) state).getCount();
    int decoderCode;
    
    // RSLX sends the decoder's own code and packs the index into one byte, e.g. index 5 gives (5 &
    // 0x3f) | 0xc0 = 0xc5, while index 70 wraps to 0xc6.
    if (decoderType == DecoderType.RSLX) {
      decoderCode = decoderType.getCode();
      
      // keep the low six bits of the index and set the two high bits
      second = (second & 0x3f) | 0xc0;
    } else {
      if (decoderType == DecoderType.MUET) {
        decoderCode = 8;
      } else {
        final var type = getStateObject();
        // Math.max avoids dividing by a zero capacity; with capacity 4, index 9 gives offset 2.
        final var offset = second / Math.max(type.getCapacity(), 1);
        
        /* Each address serves a group of states; the group's offset is added to the
         * base address.
         */
        var  address = baseAddress.getAt(offset);
        
        if (type.hasWideAddress()) {
          // Even indices get RED and odd ones GREEN, so index 9 maps to GREEN.
          final var direction = (second % 2 == 0) ? AccessoryState3.RED : AccessoryState3.GREEN;
          
          if (address != null) {
            address = address.withDirection(direction);
          } else {
            // With no list entry at that offset, the address is the base number plus the offset,
            // e.g. 100 + 2 = 102.
            address = Address4.of(first + offset, direction);
          }
        } else if (address == null) {
          address = Address4.of(first + offset, AccessoryState3.NONE);
        }
        
        return Address.single(address);
      }
    }
    
    // Only RSLX and MUET reach this line; every other decoder type has already returned.
    return Address.prependBits(first, second, decoderCode, null);
  }
  
  @Override
  public final void setConnections(ConnectionSet sockets) {
    putValue(DecoderProperty.SHIFT_TABLE_CONNECTIONS, sockets);
  }
  
  @Override
  public final ObjectType createNode(final int address, final AccessoryState3 switchState, boolean isSwitchOn) {
    final var switchAddress = getSwitchState();
    
    if ((switchAddress != null) && getStateObject().hasWideAddress()) {
      final var size = getOptions().size();
      // Only addresses in the base switch list map to a position; any other address, or a table
      // without wide addresses, yields AccessoryState6.NO.
      final var bannerIndex = switchAddress.indexOf(address);
      
      if (bannerIndex >= 0) {
        /* Each address covers two consecutive states: green selects the odd one,
         * otherwise the even one, limited to the last available state.
         */
        final int index = Math.min((switchState.isGreen()) ? 1 + (bannerIndex << 1) : bannerIndex << 1, size - 1);
        
        // Slot 2 gives index 5 when green and 4 otherwise; with 5 connections the cap lowers 5 to
        // 4.
        return ShiftTableState.of(index, false);
      }
    }
    
    return AccessoryState6.NO;
  }
}
