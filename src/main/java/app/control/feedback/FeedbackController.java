package app.control.feedback;

import app.layout.model2.AccessoryState3;
import app.layout.model2.AccessoryState6;
import app.layout.model2.Address;
import app.layout.model2.Address4;
import app.layout.model2.AddressChain;
import app.layout.model2.Block;
import app.layout.model2.ChainNode;
import app.layout.model2.ControlElement;
import app.layout.model2.ControlType;
import app.layout.model2.DecoderType2;
import app.layout.model2.DecoderVendor;
import app.layout.model2.DeviceType;
import app.layout.model2.Direction;
import app.layout.model2.FunctionSet;
import app.layout.model2.InterfaceFlags;
import app.layout.model2.Layout;
import app.layout.model2.LeveledSoundState;
import app.layout.model2.ObjectType;
import app.layout.model2.RouteElement;
import app.layout.model2.RouteList;
import app.layout.model2.RouteOutputSet;
import app.layout.model2.RouteView;
import app.layout.model2.Section;
import app.layout.model2.ShiftTableControl;
import app.layout.model2.ShiftTableState;
import app.layout.model2.StateQuery;
import app.layout.model2.TransferTable;
import app.layout.model2.TurntablePosition;
import loco.protocol.AddressInfo;
import loco.protocol.DecoderType;
import app.signal.RouteUtils;
import app.station.AbstractDccController;
import app.station.BaseAccessory;
import app.station.CommandResult2;
import app.station.LocoSpeedInfo;
import app.station.SpeedSteps;
import app.station.TrackState;
import app.station.slx.BusDecoderHandler;
import app.collect.immutable.ByteCodec;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hardware independent part of controller for feedback-based digital systems
 */
public abstract class FeedbackController extends AbstractDccController<FeedbackMessage> {

    private static final Logger LOG7 = Logger.getLogger(FeedbackController.class.getName());
    
    /**
     * One state per bus, indexed by bus number. Addresses carry the bus number in their thousands,
     * so 2015 means channel 15 on bus 2.
     */
    private final SxBusState[] buses;
    
    private final BusDecoderHandler helper;
    
    /**
     * Creates one bus per entry of bits, so at least one entry is required because getFirstBus
     * reads index 0. The helper exists only for a virtual owner that lacks vehicle or accessory
     * handling; otherwise it stays null, and every use checks for that.
     */
    protected FeedbackController(final BaseAccessory owner, final int initDelay, final int refreshCycle, 
            final int... bits) {
        super(owner, initDelay, refreshCycle);
        final int busCount = bits.length;
        buses = new SxBusState[busCount];
        for (int i = 0; i < busCount; i++) {
            buses[i] = new SxBusState(i, bits[i]);
        }
        this.helper = owner.isVirtual() && (!hasVehicles() || !hasAccessories()) 
                ? new BusDecoderHandler(this) : null;
    }
    
    /**
     * Mirrors an 8 bit channel value into a 16 bit address range, where two consecutive 1-based
     * channels share one slot: odd channels in the low byte, even ones in the high byte. Channel 3
     * goes to slot 2 with mask 0xff, and channel 4 goes to slot 2 with mask 0xff00.
     */
    private void writeBits(final int addr, final int val) {
        final int base = addr - 1;
        final int shift = (base & 1) << 3;
        setAddressRange(1 + (base >> 1), val << shift, 0xff << shift);
    }

    /**
     * Bits 0-4 carry the position. Bits 6 and 7 both clear mean the table is at rest; anything
     * else means it is moving.
     */
    private void handleShiftM(final ShiftTableControl table, final int val) {
        final int index = val & 0x1f;
        if ((val & 0xc0) == 0) {
            applyAttachment(table, ShiftTableState.of(index, false));
        } else {
            replaceAttachment(table, ShiftTableState.of(index, true));
        }

        if (LOG7.isLoggable(Level.FINE)) {
            LOG7.fine(ByteCodec.binaryString(val, 8, "ShiftTable M: "));
        }
    }
    
    /**
     * Bit 5 selects the second half of the positions, so with 48 options 0x23 means position 3 +
     * 24 = 27. A moving report for the position already held is ignored, and a resting report
     * keeps the current rotation direction.
     */
    private void handleTurntableM(final RouteElement turntable, final int val) {
        int index = val & 0x1f;
        if ((val & 0x20) != 0) {
            index += turntable.getOptions().size() >> 1;
        }
        final TurntablePosition current = turntable.getTail();
        if ((val & 0xc0) == 0) {
            applyAttachment(turntable, TurntablePosition.of(index, current.isClockwise()));
        } else if (index != current.getCount()) {
            replaceAttachment(turntable, TurntablePosition.of(index, (val & 0x40) != 0));
        }
        if (LOG7.isLoggable(Level.FINE)) {
            LOG7.fine(ByteCodec.binaryString(val, 8, "Turntable M: "));
        }
    }
    
    /**
     * Values with bit 7 set are ignored, as are indices beyond the options. Reaching the held
     * position marks it at rest; any other index starts a move.
     */
    private void handleShiftR(final ShiftTableControl table, final int val) {
        boolean update = (val & 0x80) == 0;
        
        if (update) {
            final int index = val & 0x3f;
            if (index < table.getOptions().size()) {
                if (table.getNextState().getCount() == index) {
                    applyAttachment(table, ShiftTableState.of(index, false));
                } else {
                    replaceAttachment(table, ShiftTableState.of(index, true));
                }
            }
        }
        
        if (LOG7.isLoggable(Level.FINE)) {
            LOG7.fine(ByteCodec.binaryString(val, 8, "ShiftTable R: "));
        }
    }

    /**
     * Same encoding as handleShiftR, applied to a transfer table.
     */
    private void handleTransferR(final Layout table, final int val) {
        boolean update = (val & 0x80) == 0;
        
        if (update) {
            final int index = val & 0x3f;
            if (index < table.getOptions().size()) {
                if (table.getTail().getCount() == index) {
                    applyAttachment(table, TransferTable.of(index, false));
                } else {
                    replaceAttachment(table, TransferTable.of(index, true));
                }
            }
        }
        
        if (LOG7.isLoggable(Level.FINE)) {
            LOG7.fine(ByteCodec.binaryString(val, 8, "TransferTable R: "));
        }
    }
    
    /**
     * Same encoding as handleShiftR, but the position is looked up as a route of the turntable.
     */
    private void handleTurntableR(final RouteElement turntable, final int val) {
        boolean update = (val & 0x80) == 0;
        
        if (update) {
            final int index = val & 0x3f;
            if (index < turntable.getOptions().size()) {
                final TurntablePosition current = turntable.getTail();
                final TurntablePosition route = RouteUtils.findRouteForIndex(turntable, index);
                if (current.getValue() == index) {
                    applyAttachment(turntable, route);
                } else {
                    replaceAttachment(turntable, route);
                }
            }
        }
        
        if (LOG7.isLoggable(Level.FINE)) {
            LOG7.fine(ByteCodec.binaryString(val, 8, "Turntable R: "));
        }
    }
    
    /**
     * channel is the position within the vehicle's address chain, not a bus channel. Brarevan
     * channels hold eight functions each, starting at channel times eight. Other bus mapped
     * protocols use channel 0 for speed (bits 0-4), direction (bit 5) and two functions (bits
     * 6-7). Further channels hold eight functions from (channel - 1) * 8 + 2, so channel 2 holds
     * functions 10 to 17. Protocols that are not bus mapped are left alone.
     */
    private void applyChannelValue(final RouteView view, final int channel, final int val) {            
        final AddressInfo dt = view.getAddressInfo();
        if (dt == DecoderType.BRAREVAN) {
            sendFunctionBits(view, val & 0xff, 8, channel << 3);
        } else if (!dt.protocol().isBrarevan()) {
            return;
        } else if (channel == 0) {
            final int speed = val & 0x1f;
            final Direction dir = (val & 0x20) != 0 ? Direction.BACKWARD : Direction.FORWARD;
            final int functions = (val >>> 6) & 3;
            setVehicleAttribute(view, speed, dir);
            sendFunctionBits(view, functions, 2, 0);
        } else {
            sendFunctionBits(view, val & 0xff, 8, ((channel - 1) << 3) + 2);
        }
    }

    /**
     * Encodes the position the way the feedback handlers decode it. For MUET turntables, positions
     * in the upper half set bit 5, so with 48 options position 30 is written as 0x26. Shift tables
     * of that decoder take the raw index, and all others get bits 6 and 7 set over a 6 bit index.
     */
    private boolean writeAccessoryOn(final Section table, final LeveledSoundState st, int addr, final int cat) {
        final SxBusState bus = resolveBus(addr, getPrimaryBus());
        if (bus == null || addr >= bus.getChannelCount()) {
            return false;
        }
        final StateQuery c = table.count();
        int val = st.getCount();
        if (c == DecoderType2.MUET) {
            final int hs = ((RouteElement) table).getOptions().size() >> 1;
            if (val >= hs) {
                val = 0x20 | (val - hs);
            }
        } else if (c == app.layout.model2.DecoderType.MUET) {
        } else {
            val = 0xc0 | (val & 0x3f);
        }
        return writeWithErrorLog(bus, addr, val);
    }
    
    /**
     * IO errors are logged and reported, then turned into false, so callers only see the result.
     */
    private boolean writeWithErrorLog(final SxBusState bus, final int addr, final int val) {
        boolean ok;
        try {
            ok = writeAccessory(bus, addr, val);
        } catch (IOException ie) {
            LOG7.severe("Could not write (ON) accessory on address " + addr);
            reportIoError(ie);
            ok = false;
        }
        return ok;
    }
    
    /**
     * Assembles one bit per address of the chain, with the first address giving bit 0. Address n
     * lies in channel 1 + (n - 1) / 8 at bit (n - 1) % 8, so address 10 is bit 1 of channel 2.
     * Missing buses or channels read as 0. A null chain returns -1, which callers treat as nothing
     * to do.
     */
    private int buildValue(final Address listing) {
        if (listing == null) {
            return -1;
        }
        Address ld = listing;
        int val = 0;
        int pw = 1;
        final SxBusState mainBus = getPrimaryBus();
        do {
            final int fb = ld.getNumber() - 1;
            final int fbIndex = 1 + (fb >> 3);
            final SxBusState bus = resolveBus(fbIndex, mainBus);
            final int bitValue = 1 << (fb & 7);
            final int v = bus == null || fbIndex >= bus.getChannelCount() ? 0: bus.getValue(fbIndex);
            if ((v & bitValue) != 0) {
                val |= pw;
            }
            pw <<= 1;
        } while ((ld = ld.getTail()) != null);

        return val;
    }
    
    /**
     * As buildValue, but the given channel is read from v0 instead of the bus, and an empty chain
     * yields 0 rather than -1.
     */
    private int buildValueFor(final Address listing, final int channel, final int v0) {
        int val = 0;
        int pw = 1;
        Address ld = listing;
        while (ld != null) {
            final int fb = ld.getNumber() - 1;
            final int fbIndex = 1 + (fb >> 3);
            final int v;
            if (fbIndex == channel) {
                v = v0;
            } else {
                final SxBusState bus = resolveBus(fbIndex, getPrimaryBus());
                v = bus == null || fbIndex >= bus.getChannelCount() ? 0 : bus.getValue(fbIndex);
            }
            if ((v & (1 << (fb & 7))) != 0) {
                val |= pw;
            }
            pw <<= 1;
            ld = ld.getTail();
        }

        return val;
    }
    
    /**
     * Returns true when the change was consumed, so the caller stops there.
     */
    private boolean handleFeedbackChange(final int addr, final int val, final int v0) {
        final int changed = val ^ v0;
        if (changed == 0) {
            return false;
        }

        if (!hasAccessories()) {
            if (helper == null) {
                return false;
            }
           
            return helper.updateFeedbackBits(addr, val, v0);
        }

        // First address held by the channel: channel 3 covers addresses 17 to 24.
        final int address = ((addr - 1) << 3) + 1;
        RouteList blocks = findAttachment(address, AccessoryState3.GREEN);
        while (blocks != null) {
            final Block block = blocks.getItem();
            final DeviceType type = block.getType();
            // A table with a closed decoder takes the whole channel value as its position, so the
            // per-bit sensor update below is skipped.
            if (type.isTable()) {
                final Section table = (Section) block;
                final StateQuery c = table.count();
                if (c.isClosed()) {
                    if (c == DecoderType2.RSLX || c == DecoderType2.DSM) {
                        handleTurntableR((RouteElement) table, val);
                        return true;
                    }
                    if (c == DecoderType2.MUET) {
                        // MUET tables decode only the channel starting at their count plus 8, but
                        // they still claim any other channel.
                        if (address == (block.getCount() + 8)) {
                            handleTurntableM((RouteElement) table, val);
                        }
                        return true;
                    }
                    if (c == DecoderVendor.RSLX) {
                        handleTransferR((Layout) table, val);
                        return true;
                    }
                    if (c == app.layout.model2.DecoderType.RSLX) {
                        handleShiftR((ShiftTableControl) table, val);
                        return true;
                    }
                    if (c == app.layout.model2.DecoderType.MUET) {
                        if (address == (block.getCount() + 8)) {
                            handleShiftM((ShiftTableControl) table, val);
                        }
                        return true;
                    }
                }
            }
                        
            blocks = blocks.getNext();
        }
        
        // Each changed bit updates its own address: set means RED, cleared means GREEN.
        boolean change = false;
        for (int i = 0; i < 8; i++) {
            final int v = 1 << i;            
            if ((changed & v) != 0) {
                final boolean set = (v & val) != 0;
                change |= updateSensors(address + i, 
                        set ? AccessoryState3.RED : AccessoryState3.GREEN, 
                        addr, val);
            }
        }
        return change;
    }
    
    /**
     * Switches track power from bit 7 of the value of channel 127 on the first bus
     * @param val the new channel value
     */
    protected final void setPowerFromBit(final int val) {
        registerListener((val & 0x80) != 0 ? TrackState.GO : TrackState.STOP);
    }

    /**
     * Handles change in a channel value. First it checks if the new value is 
     * different and lets subclasses handle special channels. Next it tries to
     * update vehicle feedback if {@code channel} is greater than 0 and it
     * belongs to the main bus (as defined by {@linkplain #getMainBus()}).
     * Otherwise the value is handled as feedback, written to the active bus,
     * or passed to the {@linkplain #onChannelChanged} method.
     *
     * @param bus the bus on which the state of given {@code channel} changed
     * @param channel the channel which state changed
     * @param val the new channel value
     */
    protected void handleChannelChange(final SxBusState bus, final int channel, final int val) {
        // The exchange stores the new value before anything else runs. A negative old value means
        // the channel could not be read.
        final int v0 = bus.exchangeValue(channel, val);
        if (v0 < 0) {
            if (LOG7.isLoggable(Level.FINE)) {
                LOG7.fine("Could not read old value for channel " + channel);
            }
            return;
        }

        // do not proceed if there is no change
        if (v0 == val) {
            return;
        }
        
        /**
         * Allow subclass to handle special channels
         */
        if (handleSpecialChannel(bus, channel, val)) {
            return;
        }
                
        // Special channels are checked before this bound, so channel 127 reaches
        // handleSpecialChannel even on a bus with fewer channels.
        if (channel >= bus.getChannelCount()) {
            return;
        }
        
        // channel 0 is only evaluated on buses other than the first
        if (channel == 0) {
            // Channel 0 of a further bus is addressed with the bus number in the thousands, for
            // example 2000 on bus 2.
            if (bus.getBusNumber() > 0) {
                final int addr = bus.getBusNumber() * 1000 + channel;

                if (getPrimaryBus() == null) {
                    if (handleFeedbackChange(addr, val, v0)) {
                        return;
                    }
                }

                if (getActiveBus() == null) {
                    writeBits(addr, val);
                }
            }
            return;
        }
        
        // vehicle feedback on the main bus
        if (bus == getMainBus() && updateFeedbackValue(channel, val)) {
            return;
        }
        
        final SxBusState driver = getPrimaryBus();
        final SxBusState updater = getActiveBus();
        
        // Without a primary bus, the feedback address keeps the bus number. With one, only that
        // bus is evaluated, and its channels are used as they are.
        if (driver == null) {
            final int addr = bus.getBusNumber() * 1000 + channel;
            if (handleFeedbackChange(addr, val, v0)) {
                if (hasFeedbacks()) {
                    // Mirroring rule: with no active bus, every bus is written with its number in
                    // the thousands; otherwise only the active bus is mirrored, by plain channel.
                    if (updater == null) {
                        writeBits(addr, val);
                    } else if (bus == updater) {
                        writeBits(channel, val);
                    }
                }
                return;
            }
        } else if (bus == driver) {
            if (handleFeedbackChange(channel, val, v0)) {
                if (hasFeedbacks()) {
                    if (updater == null) {
                        writeBits(bus.getBusNumber() * 1000 + channel, val);
                    } else if (bus == updater) {
                        writeBits(channel, val);
                    }
                }
                return;
            }
        }
        
        if (hasFeedbacks()) {
            if (updater == null) {
                writeBits(bus.getBusNumber() * 1000 + channel, val);
                return;
            } 
                
            if (bus == updater) {
                writeBits(channel, val);
                return;
            }
        }

        // Reached only when the value was neither consumed nor mirrored.
        onChannelChanged(bus, channel, val, v0);
    }
    
    /**
     * Callback method invoked on feedback channel change not accounted in other
     * procedures of class {@code FeedbackController}. By default, it does 
     * nothing.
     * 
     * @param bus a bus sending the message
     * @param channel feedback channel on which change occured
     * @param val new value
     * @param v0 old value
     */
    protected void onChannelChanged(final SxBusState bus, final int channel, 
            final int val, final int v0) {
    }
    
    /**
     * Updates feedback info on vehicles. When vehicles are handled, it passes
     * the value to every vehicle addressed on the channel. Otherwise the value
     * goes to the helper, if any.
     * @param channel the channel which value changed
     * @param val the new channel value
     * @return {@code true} if the value was used
     */
    protected boolean updateFeedbackValue(final int channel, final int val) {
        // vehicles not handled here: leave the value to the helper
        if (!hasVehicles()) {
            return helper == null ? false : helper.setLocoSpeed(channel, val);
        }
        
        // pass the value to each vehicle using the channel
        int updates = 0;
        // Several vehicles may share one channel. Each decodes the value by the channel's position
        // in its own address chain.
        for (final RouteView view : getAllEntitiesAt(channel)) {
            if (view.getAddressInfo().protocol().isBrarevan()) {
                final AddressChain addresses = view.getChain();
                if (addresses != null) {
                    final int index = addresses.indexOf(channel);
                    if (index >= 0) {
                        applyChannelValue(view, index, val);
                        updates++;
                    }
                }
            }
        }
        
        return updates > 0;
    }
    
    /**
     * Handles the given channel on the {@linkplain #getFirstBus() first bus}.
     * 
     * @param channel the channel
     * @throws IOException on communication error
     */
    protected final void writeBusChannel(final int channel) throws IOException {
        writeChannel(getFirstBus(), channel);
    }
    
    /**
     * Handles the given channel of the given bus; used by
     * {@linkplain #writeBusChannel} and {@linkplain #checkFeedbackModule}.
     * 
     * @param driveBus the bus that holds the channel 
     * @param addr the channel
     * @throws IOException on communication error
     */
    protected abstract void writeChannel(SxBusState driveBus, final int addr) throws IOException;
    
    @Override
    protected CommandResult2 writeAccessoryCommand(final FeedbackMessage cmd, 
            final boolean isInit) throws IOException  {
        // Outside initialisation, only commands that need a release write anything, and those
        // always clear their bits.
        if (!cmd.needsRelease() && !isInit) {
            return CommandResult2.SUCCEEDED;
        }
        final int rawAddr = cmd.getAddress();
        final int bitmask = cmd.getBitmask();
        final boolean active = isInit ? cmd.isActive() : false;
        final SxBusState bus = resolveBus(rawAddr, getPrimaryBus());
        // the bus number is held in the thousands of the address
        final int addr = rawAddr % 1000;
        if (bus == null || addr >= bus.getChannelCount()) {
            return CommandResult2.FAILED;
        }
        // Read-modify-write keeps the other seven outputs of the channel; for example, old value
        // 0x0f with bitmask 0x02 cleared gives 0x0d.
        final int old = bus.getValue(addr);
        final int val = active ? old |  bitmask : old & ~bitmask;

        if (!writeAccessory(bus, addr, val)) {
            return CommandResult2.FAILED;
        }

        // Mirrored by the same rule as in handleChannelChange.
        final SxBusState updater = getActiveBus();
        if (updater == null) {
            writeBits(bus.getBusNumber() * 1000 + addr, val);
        } else if (bus == updater) {
            writeBits(addr, val);
        }
        
        return CommandResult2.SUCCEEDED;
    }   
    
    /**
     * Writes any accessory information onto first bus, regardless of any condition
     * @param channel
     * @param val
     * @return {@code true} if writing was succesful
     * @throws IOException 
     */
    protected final boolean writeToFirstBus(final int channel, final int val) throws IOException {
        return writeAccessory(getFirstBus(), channel, val);
    }
    
    /**
     * Writes accessory information to the bus
     * @param bus
     * @param channel
     * @param val
     * @return {@code true} if writing was succesful
     * @throws IOException when write fails
     */
    protected abstract boolean writeAccessory(final SxBusState bus, 
            final int channel, final int val) throws IOException;

    /**
     * Updates the other blocks that use the given address from the current
     * bus values.
     * 
     * @param block block that changes state; it is skipped
     * @param pos the address
     * @param notify whether blocks that can enter the new state are updated
     *               through {@code removeAttachment}
     */
    @Override
    protected void connectAdjacentEntities(final Block block, final Address4 pos, final boolean notify) {
        // Blocks without a switch state are skipped. A control element maps the combined value
        // through its output table; other blocks read any nonzero value as RED.
        for (RouteList links = findAttachmentFor(pos); links != null; links = links.getNext()) {
            final Block ref = links.getItem();
            if (ref != block) {
                final Address listing = ref.getSwitchState();
                final int val = buildValue(listing);
                if (val < 0) {
                    continue;
                }
                final ObjectType state;
                if (ref instanceof ControlElement) {
                    final RouteOutputSet set = ((ControlElement) ref).getStateMapping().findByIndex(val);
                    state = set == null ? AccessoryState6.NO : set.getSource();
                } else {
                    final AccessoryState3 tstate = val == 0 ? AccessoryState3.GREEN : AccessoryState3.RED;
                    state = ref.createNode(listing.getNumber(), tstate, false);
                }
                if (state == AccessoryState6.NO) {
                    continue;
                }
                if (notify && ref.canEnter(state)) {
                    removeAttachment(ref, state);
                } else {
                    applyAttachment(ref, state);
                }
            }
        }
    }
    
    @Override
    protected boolean activateAccessoryChain(final Block ref, final ObjectType state, 
            final Address listing, 
            final int idx) {
        if (!acceptsAccessory(ref)) {
            return super.activateAccessoryChain(ref, state, listing, idx);
        }
        
        final DeviceType type = ref.getType();
        // Tables with a closed decoder are positioned by a single channel write and report false.
        if (type.isTable()) {
            final Section table = (Section) ref;
            if (table.count().isClosed()) {
                final int fb = listing.getNumber() - 1;
                final int addr = 1 + (fb >> 3);
                writeAccessoryOn(table, (LeveledSoundState) state, addr, idx);
                return false;
            }
            return super.activateAccessoryChain(ref, state, listing, idx);
        }

        if (type.isTurnout() || type.isCrossing() || type.isRelay()) {
            return super.activateAccessoryChain(ref, state, listing, idx);
        }
        
        int addr = -1;
        int val = 0;
        SxBusState bus = null;
        boolean ok = true;
        // Consecutive addresses in the same channel are collected into one value, which is written
        // when the channel changes. The value starts from the current bus content, so untouched
        // bits survive. A missing bus or channel returns false before the pending value is
        // written.
        for (Address ld = listing; ld != null; ld = ld.getTail()) {
            final Address4 fb = ld.getHead();
            final int fi = fb.getNumber() - 1;
            final int addr0 = 1 + (fi >> 3);
            final int chan = addr0 % 1000;
            bus = resolveBus(addr0, getPrimaryBus());
            
            if (bus == null || chan >= bus.getChannelCount()) {
                return false;
            }

            if (addr != chan) {
                if (addr >= 0) {
                    if (!writeWithErrorLog(bus, addr, val)) {
                        ok = false;
                    }
                    LOG7.fine("Accessory written on more than one channel " + chan);
                }
                addr = chan;
                val = bus.getValue(addr);
            }
            final int v = 1 << (fi & 7);    
            val = fb.getDirection().isSet() ? val | v : val & ~v;
        }
        
        if (bus != null && addr >= 0) {
            if (!writeWithErrorLog(bus, addr, val)) {
                ok = false;
            }
        }
        
        // push entire change through the layout
        if (ok) {
            for (Address ld = listing; ld != null; ld = ld.getTail()) {
                connectAdjacentEntities(ref, ld.getHead(), true);
            }
        }
        
        // Returns false whenever canEnter holds for the state; otherwise it returns whether all
        // writes succeeded.
        return ref.canEnter(state) ? false : ok;
    }

    @Override
    protected boolean writeFunctions(SpeedSteps payload, int functions, int cat) throws IOException {
        final AddressInfo info = payload.getAddressInfo();
        // The value goes to the main bus channel given by functions. Group 0 of non-Brarevan
        // decoders uses the speed format; any other group sends eight function bits of group cat.
        // When vehicles are not handled, the helper may adjust the speed index.
        if (info.protocol().isBrarevan() || !hasVehicles()) {
            final int val;
            if (cat == 0 && info != DecoderType.BRAREVAN) {
                final RouteView entry = payload.getLoc();
                final int addr = entry.getSpeedStep();
                val = buildFeedbackValue(helper == null || hasVehicles() 
                        ? addr : helper.adjustIndex(entry, addr), entry.getDirection(), payload.getTable());
            } else {
                val = payload.getSpeedValue(cat, 8);
            }
            return writeAccessory(getMainBus(), functions, val);
        }
        
        return false;
    }

    @Override
    protected boolean writeSpeedStep(LocoSpeedInfo payload, int speedSteps) 
            throws IOException {
        final int addr = payload.getAddress();
        // Same channel format that applyChannelValue decodes for channel 0.
        final int val = buildFeedbackValue(speedSteps, payload.getDirection(), 
                payload.getFunctions());
        return writeAccessory(getMainBus(), addr, val);
    }
    
    @Override
    public void onFinish() throws IOException {
        // Bit 7 of channel 127 is the power flag read by setPowerFromBit: 0 switches power off and
        // 128 switches it on. The local power state changes only when the write succeeded.
        if (writeToFirstBus(127, 0)) {
            setTrackPowerOff();
        }
    }
    
    @Override
    public void onDisconnect() throws IOException {
        if (writeToFirstBus(127, 128)) {
            setTrackPowerOn();
        }
    }
     
    /**
     * Override, if necessary, to process special channels that are othwerwise
     * not accounted for in {@linkplain #handleChannelChange(SxBusState, int, int)}
     * method. By default, it handles power on/off change triggered
     * by channel 127 on the first bus.
     * 
     * @param bus the bus to which channel belongs
     * @param channel
     * @param val new value
     * @return {@code true} if the channel was among special channels
     */
    protected boolean handleSpecialChannel(final SxBusState bus, 
            final int channel, final int val) {
        if (channel == 127 && bus == getFirstBus()) {
            setPowerFromBit(val);
            return true;
        }
        return false;
    }
    
    /**
     * Returns the bus on which accessory and feedback channels are looked up.
     * When it is {@code null}, the bus is taken from the address. By default,
     * it gets {@linkplain #getFirstBus() first bus}.
     * 
     * @return primary bus
     */
    protected SxBusState getPrimaryBus() {
        return getFirstBus();
    }
    
    /**
     * Gets a bus of available number.
     * @param number bus index, starting from 0
     * @return specified bus or {@code null} if {@code number} lies beyond number
     * of available buses
     */
    protected final SxBusState getBus(final int number) {
        // Negative numbers throw; numbers past the last bus give null.
        if (number < 0) {
            throw new IllegalArgumentException("Incorrect bus specified: " + number);
        }
        return number < buses.length ? buses[number] : null;
    }

    @Override
    protected void initAccessories2() throws IOException {
        if (isPlayerAllowed(InterfaceFlags.INIT_ACCESSORIES)) {
            initAccessories();
        } else {
            refreshAccessories();
        }
    }

    /**
     * Selects bus to send the command to
     * @param addr
     * @param firstBus
     * @return preselected bus or bus parsed from address
     */
    protected final SxBusState resolveBus(final int addr, final SxBusState firstBus) {
        // A preset bus wins. Otherwise the bus number is addr / 1000, so 2015 resolves to bus 2.
        return firstBus != null ? firstBus : getBus(addr / 1000);
    }
    
    /**
     * Gets number of buses handled by controller.
     * 
     * @return bus count
     */
    public final int getBusCount() {
        return buses.length;
    }

    @Override
    protected void initializeDevices() {
        // no devices to initialize
    }
    
     protected final SxBusState getFirstBus() {
        return buses[0];
    }
     
     /**
     * Requests the two channels that hold the given feedback module from the
     * {@linkplain #getActiveBus() active bus}, as far as the bus has them.
     * 
     * @param addr feedback module number, starting from 1
     * @throws IOException 
     */
    @Override
    public void checkFeedbackModule(int addr) throws IOException {
        // Module n covers channels 2n - 1 and 2n, so module 3 is channels 5 and 6. Channels past
        // the bus size are skipped.
        int base = (addr - 1) * 2 + 1;
        final SxBusState bus = resolveBus(base, getActiveBus());
        final int count = bus.getChannelCount();
        if (base < count) {
            writeChannel(bus, base);
            base++;
            if (base < count) {
                writeChannel(bus, base);
            }
        }   
    }
    
    /**
     * Returns bus whose values are being written on change. By default
     * this is {@linkplain #getFirstBus() first bus}
     * @return writable bus
     */
    protected SxBusState getActiveBus() {
        return getFirstBus();
    }
        
    protected final int buildFeedbackValue(final int speed, 
            final Direction direction, 
            final FunctionSet functions) {
        // Speed is masked to 5 bits, so 33 becomes 1. Bit 5 marks backward, and bits 6-7 hold the
        // two lowest function bits. Speed 12 backward with only the lowest function bit set gives
        // 0x0C | 0x20 | 0x40 = 0x6C.
        int val = speed & 0x1f;
        if (direction.isBackward()) {
            val |= 0x20;
        }
        if (functions.any()) {
            val |= (int) functions.extractBits(0, 2) << 6;
        }
        return val;
    }

    @Override
    protected void setupVehicles() throws IOException {
        // Vehicles are initialised when allowed, and always when the vehicle feature is off.
        if (isPlayerAllowed(InterfaceFlags.INIT_VEHICLES) 
                || !isFeatureEnabled(ControlType.VEHICLES)) {
            initializeVehicles();
        }
    }

    
    /**
     * Creates the command for the output of the given address: the channel,
     * the bit within the channel and whether the bit is set.
     *
     * @param ent the output address
     * @param final_state the target state
     * @param block the block that owns the output
     * @return the command
     */
    @Override
    protected FeedbackMessage buildAccessoryCommand(final Address4 ent, final int final_state,
            final Block block) {
        // Address 10 becomes channel 2 with bitmask 0x02, and the channel carries no bus number.
        // Decouplers are always set and marked for release.
        final int rawAddr = ent.getNumber() - 1;
        final int addr = 1 + (rawAddr >> 3);
        final int bitmask = 1 << (rawAddr & 7);
        final boolean active;
        switch (block.getType()) {
            case DECOUPLER:
                active = true;
                break;
            default:
                active = ent.getDirection().isSet();
        }
        
        return new BrarevanFeedback(addr, bitmask, active, 
                block.getType() == DeviceType.DECOUPLER);
    }

    @Override
    public void requestAccessoryState(Block block) {
        Address listing = block.getSwitchState();
        int val = buildValue(listing);
        if (val < 0) {
            return;
        }
        final ObjectType state;
        if (block instanceof ControlElement) {
            final RouteOutputSet set = ((ControlElement) block).getStateMapping().findByIndex(val);
            state = set == null ? AccessoryState6.NO : set.getSource();
        } else if (!(block instanceof RouteElement)) {
            final AccessoryState3 tstate = val == 0 ? AccessoryState3.GREEN : AccessoryState3.RED;
            state = block.createNode(listing.getNumber(), tstate, false);
        } else {
            // A table with a closed decoder is read as a 6 bit position marked as moving. Other
            // tables are left as they are.
            final RouteElement table = (RouteElement) block;
            if (table.count().isClosed()) {
                state = TurntablePosition.of(val & 0x3f, true);
            } else {
                state = AccessoryState6.NO;
            }
        }
            
        if (state != AccessoryState6.NO) {
            applyAttachment(block, state);
        }
    }
    
    /**
     * Returns the bus on which vehicle commands are written and vehicle
     * feedback is read
     * @return bus whose commands can be directed to outer devices 
     */
    protected SxBusState getMainBus() {
        return getFirstBus();
    }

    /**
     * Tells if the specified block is handled by
     * {@linkplain #activateAccessoryChain} of this class; otherwise the
     * superclass handles it. By default, it returns {@code true}.
     * 
     * @param block
     * @return {@code true} if this class operates the block 
     */
    protected boolean acceptsAccessory(Block block) {
        return true;
    } 
    
    @Override
    public void requestVehicleState(final RouteView entry) {
        final SxBusState bus = getMainBus();
        if (bus == null) {
            return;
        }
        AddressChain listing = entry.getChain();
        // pos is the index within the address chain, which applyChannelValue uses to choose speed
        // or function bits. Unreadable channels are skipped but still counted.
        int pos = 0;
        while (listing != null) {
            final int val = bus.getValue(listing.getAddress());
            if (val >= 0) {
                applyChannelValue(entry, pos, val);
            }
            listing = listing.getNext();
            pos++;
        }
    }
    
    /**
     * Returns true when any block listens on the address, even if none changed state. Blocks on
     * disabled tracks are skipped, and a state for which canEnter holds is not applied.
     */
    protected boolean updateSensors(final int index, final AccessoryState3 setting,
            final int channel, final int val) {
        RouteList blocks = findAttachment(index, AccessoryState3.BOTH);
        if (blocks == null) {
            return false;
        }
        do {
            final Block block = blocks.getItem();
            if (getEffectiveTrack(block).isBrarevan()) {
                final ObjectType state;
                if (block instanceof ControlElement) {
                    final Address listing = block.getSwitchState();
                    // A control element is evaluated on its full multi-address value, using val
                    // for the channel that changed.
                    final int pval = buildValueFor(listing, channel, val);
                    final RouteOutputSet set = ((ControlElement) block).getStateMapping().findByIndex(pval);
                    state = set == null ? AccessoryState6.NO : set.getSource();
                } else {
                    state = block.createNode(index, setting, false);
                }
                if (state != AccessoryState6.NO && !block.canEnter(state)) {
                    applyAttachment(block, state);
                }
            }
            blocks = blocks.getNext();
        } while (blocks != null);
        return true;
    }
}
