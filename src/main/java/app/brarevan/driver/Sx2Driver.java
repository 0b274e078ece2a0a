/*
 * Drives SX2 locomotives through a table of 16 six-byte slots held in bus memory 2, and reads
 * protocol reports and feedback settings on the first bus. In each slot, byte 0 holds the protocol
 * code in its low nibble, where 0 marks the slot as free. Bytes 1–2 hold the address word, and bit
 * 1 of byte 2 carries F0. Byte 3 holds speed and direction, byte 4 holds F1–F8 and byte 5 holds
 * F9–F16. Outgoing speed and function commands find or claim a slot through findSlot, assignSlot
 * and writeSlot, while BRAREVAN locos go to the superclass. Incoming slot bytes are decoded by
 * applySlotChange and pushed into the matching locos. A listener, added after initialization and
 * removed on clearQueue, releases and reassigns slots when a loco's address or decoder changes.
 */
package app.brarevan.driver;

import app.event.listener.TrainEventListener;
import app.event.listener.LocomotiveObserver;
import app.layout.model2.AddressChain;
import app.layout.model2.Direction;
import app.layout.model2.EntryFactory;
import app.layout.model2.FunctionSet;
import app.layout.model2.LocomotiveProperty;
import app.layout.model2.RouteView;
import app.layout.model2.Train;
import loco.protocol.Address;
import loco.protocol.AddressInfo;
import loco.protocol.ProtocolType;
import app.station.DuplexStream;
import app.station.LocoSpeedInfo;
import app.station.SpeedSteps;
import app.control.feedback.SxBusState;
import app.station.slx.FeedbackBus;
import app.station.slx.ProtocolUtils;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Communicates with SX2 buses.
 */
public final class Sx2Driver extends FeedbackBus {

    private static final Logger LOGGER = Logger.getLogger(Sx2Driver.class.getName());

    /**
     * Passed to ProtocolUtils.functionGroupSize to compute the config byte that writeSlot puts at
     * offset 0 of a slot.
     */
    private final int longAddressOffset;
    /**
     * Filled from the configured protocol bit set. reconcileProtocols clears it once the protocols
     * match or a change attempt fails, so later protocol reports no longer trigger a change.
     */
    private final Set<ProtocolType> requiredProtocols;
    /**
     * Starts as the set for protocol type 0 and is replaced whenever the first bus reports a
     * non-empty set at offset 110.
     */
    private final Set<ProtocolType> supportedProtocols;

    private final LocomotiveObserver slotListener;

    public Sx2Driver(DuplexStream stream, Sx2DriverFactory options, int... pollStates) {
        // The fourth argument comes from the poll state at the accessory bus index. For example,
        // 0x70 (112) gives 111 * 8 = 888, and 0x68 (104) gives 824.
        super(stream, options, 9999, (pollStates[options.getAccessoryBus()] - 1) * 8, pollStates);

        this.longAddressOffset = options.getLongAddressOffset();
        this.requiredProtocols = new CopyOnWriteArraySet<>(options.readProtocols());
        this.supportedProtocols = new CopyOnWriteArraySet<>(ProtocolUtils.protocolsForType(0));
        // Only DECODER and ADDRESS changes touch slots; every other property is ignored.
        this.slotListener = new TrainEventListener() {

            @Override
            public void onDefinitionChanged(
                EntryFactory source,
                Train train, 
                LocomotiveProperty key, 
                Object value) {

                switch (key) {
                    case DECODER:
                        handleDecoder(train, (Address)value);
                        break;
                    case ADDRESS:
                        AddressChain chain = (AddressChain) value;
                        // A missing chain becomes address 0, which handleAddress then checks with
                        // isAddressInRange before touching any slot.
                        int address = chain == null ? 0 : chain.getAddress(); 
                        // The train's own address is handed to handleAddress as the address to
                        // assign once the chain address's slot is released.
                        int slot = train.getAddress();
                        handleAddress(train, address, slot);
                        break;
                    default:
                        break;
                }
            }
        };
    }

    @Override
    protected void clearQueue() {

        // The listener is dropped before the superclass clears its queue, so definition edits stop
        // reaching the slot table.
        getLocStore().removeListener(slotListener);
        super.clearQueue();
    }

    @SuppressWarnings("boxing")
    private synchronized void changeLocProtocols() throws IOException {

        LOGGER.config("Changing loc protocols");

        if (!writeToFirstBus(106, 32))
            return;

        if (!writeToFirstBus(104, 1) || !writeToFirstBus(105, 1))
            return;
        if (!writeToFirstBus(106, 160))
            return;

        reportError(500);
        LOGGER.config("Loc protocols changed");

        writeToFirstBus(104, 0);
        writeToFirstBus(105, 0);
        writeToFirstBus(106, 0);
    }

    /**
     * Each slot occupies 6 consecutive bytes, so an index is split into slot and byte position.
     * For example, index 27 is slot 4, byte 3, which is speed and direction. Bytes 0 and 1 are
     * skipped because they hold the protocol and the high address byte, not loco state.
     */
    protected void applySlotChange(final int index, final int value) {

        final SxBusState memory = getSlotMemory();

        final int slot = index / 6;
        if (slot >= 16) {
            LOGGER.config("Could not process outside slot range");
            return;
        }
        final int channelIndex = index % 6;
        if (channelIndex < 2)
            return;

        // Find loco
        final int offset = slot * 6;

        // The slot's current protocol and address are re-read from memory, so the decoded loco
        // reflects the slot's whole state, not just the changed byte.
        final int protocolIndex = memory.getValue(offset + 0) & 0xF;

        final int address = memory.getWord(offset + 1);
        final boolean odd = ProtocolUtils.isOddFunction(address);

        final Address protocol = ProtocolUtils.decodeProtocolType(protocolIndex, odd);
        final int address2 = ProtocolUtils.decodeAddress(protocol, address);
        // A decoded address of 0 means no loco can be matched, so the change is dropped.
        if (address2 == 0) {
            return;
        }

        // Several entities may share an address. Only those using the same decoder type and having
        // an address chain are updated.
        for (final RouteView loc : getAllEntitiesAt(address2)) {

            final AddressInfo info = loc.getAddressInfo();
            if (!isSameDecoder(info, protocol))
                continue;

            AddressChain chain = loc.getChain();
            if (chain == null)
                continue;

            final int levelIndex = chain.indexOf(address2);
            // Level 0 is the head of the chain and takes every byte. Deeper levels take only the
            // function bytes 4 and 5, with the level passed as levelIndex - 1.
            if (levelIndex == 0) {

                switch(channelIndex) {
                    case 2: {
                        // Byte 2 is the low address byte; its bit 1 is F0.
                        final boolean f0 = (value & 2) != 0;
                        setEntityFlag(loc, 0, f0); 
                        break;
                    }
                    case 3: {
                        final Direction newDirection =  ProtocolUtils.decodeDirection(value);
                        // The speed is adjusted for the loco first. Speed and direction are then
                        // set only when they differ from the loco's current values.
                        final int newSpeed = getAdjustedSpeed(loc, ProtocolUtils.decodeSpeedStep(protocol, value));
                        if (loc.getSpeed() != newSpeed) {
                            setEntityAttribute(loc, newSpeed);
                        }
                        if (loc.getDirection() != newDirection) {
                            setEntityStatus(loc, newDirection);
                        }
                        break;
                    }
                    case 4:
                        // Byte 4 maps 8 bits onto functions starting at 1 (F1–F8); byte 5 maps
                        // onto functions starting at 9 (F9–F16).
                        sendFunctionBits(loc, value, 8, 1);
                        break;
                    case 5:
                        sendFunctionBits(loc, value, 8, 9);
                        break;
                    default:
                        break;
                }
                continue;
            }
            if (levelIndex > 0) {
                switch(channelIndex) {
                    case 4:
                        sendFunctionRange(loc, levelIndex - 1, value, 8, 1);
                        break;
                    case 5:
                        sendFunctionRange(loc, levelIndex - 1, value, 8, 9);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Returns the slot of the given address, or -(free slot) - 2 if the address has no slot yet, or -1.
     */
    private int findSlot(AddressInfo info, int address) {

        final SxBusState memory = getSlotMemory();

        // Only the first free slot is remembered. For example, slots 3 and 7 free with no match
        // gives a return value of -5, which assignSlot turns back into 3.
        int freeSlot = -1;

        int result = -1;

        for (int slot = 0; slot < 16; slot++) {

            int offset = 6 * slot;
            int protocolCode = memory.getValue(offset + 0) & 0xF;

            // A protocol code of 0 marks an unused slot.
            if (protocolCode == 0) {
                if (freeSlot == -1) {
                    freeSlot = slot;
                }
                continue;
            }

            // Pre-increment reads the address word from bytes 1–2 of the slot.
            int upperAddress = memory.getWord(++offset);
            boolean odd = ProtocolUtils.isOddFunction(upperAddress);
            Address protocol = ProtocolUtils.decodeProtocolType(protocolCode, odd);
            if (!isSameDecoder(info, protocol))
                continue;

            int currentAddress = ProtocolUtils.decodeAddress(protocol, upperAddress);
            if (currentAddress != address)
                continue;

            result = slot;
            break;
        }

        if (result == -1 && freeSlot != -1) {
            result = -freeSlot - 2;
        }

        return result;
    }

    @Override
    protected void finishInitialization() throws IOException {

        super.finishInitialization();

        // The listener is registered only after the superclass has finished initializing.
        getLocStore().addListener(slotListener);
    }

    private SxBusState getSlotMemory() {
        // Bus index 2 holds the 16-slot loco table; bytes 0–95 are slot data.
        return getBus(2);
    }

    @Override
    protected boolean writeFunctions(
            SpeedSteps steps, 
            final int address, 
            final int function) throws IOException {

        final AddressInfo info = steps.getAddressInfo();
        if (info.protocol() == ProtocolType.BRAREVAN) {
            return super.writeFunctions(steps, address, function);
        }

        final RouteView loc = steps.getLoc();
        final int slot = assignSlot(loc, address);
        if (slot < 0) {
            if (LOGGER.isLoggable(Level.CONFIG)) {
                LOGGER.config("Could not find SX2 slot for loc " + loc.getName());
            }
            return false;
        }
        boolean changed = false;

        int firstLevel;
        int valueCount;
        int function2;

        FunctionSet functions = steps.getFallbackTable();

        // For function 0, bytes 4–5 start at F1. For example, 12 bits gives min(12, 17) = 12 > 9,
        // so both bytes are written.
        if (function == 0) {
            firstLevel = 1;
            int bits = info.bits();
            valueCount = Math.min(bits, 17) > 9 ? 2 : 1;
            function2 = 0;
        } else {
            AddressInfo.BitRotation rotation = info.shiftMode();
            int bits = info.effectiveBits();
            firstLevel = function;
            bits = Math.min(bits, 17);
            // With normal rotation, the requested function drives F0 and the bytes start one above
            // it. For example, function 4 with 9 bits gives firstLevel 5, one byte, and function2
            // 4.
            if (rotation.isNormal()) {
                firstLevel += 1;
                valueCount = bits <= 9 ? 1 : 2;
                function2 = function;
            } else {
                // With first-last rotation, the last function of the group drives F0. For example,
                // function 10 with 5 bits gives function2 14 and one byte. Any other rotation
                // leaves F0 untouched.
                function2 = rotation.isFirstLast() ? function + bits - 1 : -1;
                valueCount = bits <= 8 ? 1 : 2;
            }
        }

        if (function2 >= 0) {
            final boolean newFlag = steps.isStepValid(function2);
            if (functions.get(function2) != newFlag) {
                changed |= setSlotFlag(slot, newFlag);
            }
        }

        final SxBusState memory = getSlotMemory();
        final int startKey = slot * 6;

        int speed = steps.getSpeedValue(firstLevel, 8);
        // Each byte is written only when its 8 bits differ from the fallback table.
        if (functions.extractBits(firstLevel, 8) != speed) {
            changed |= writeAccessory(memory, startKey + 4, speed);
        }

        if (valueCount >= 2) {
            speed = steps.getSpeedValue(firstLevel + 8, 8);
            if (functions.extractBits(firstLevel + 8, 8) != speed) {
                changed |= writeAccessory(memory, startKey + 5, speed);
            }
        }

        return changed;
    }

    /**
     * Assigns a loc to a specific slot.
     */
    private int assignSlot(RouteView loc, int address) throws IOException {

        int slot = findSlot(loc.getAddressInfo(), address);
        // Values below -1 encode a free slot as -(slot) - 2.
        if (slot < -1) {
            slot = -slot - 2;
            return writeSlot(slot, loc, address) ? slot : -1;
        }
        return slot;
    }

    @SuppressWarnings("boxing")
    private boolean writeSlot(int slot, RouteView loc, int address) throws IOException {

        if (slot < 0 || slot >= 16)
            return false;

        final SxBusState memory = getSlotMemory();

        // Write config
        final int startKey = slot * 6;
        final AddressInfo info = loc.getAddressInfo();

        int currentConfig = ProtocolUtils.functionGroupSize(info, address, longAddressOffset);
        if (!writeAccessory(memory, startKey + 0, currentConfig))
            return false;
        FunctionSet tmpFunctions = loc.getFunctions();

        int upperAddress = ProtocolUtils.encodeAddress(info, address);
        final AddressChain nestedLocos = loc.getChain();
        if (nestedLocos == null)
            return false;

        final int levelIndex = nestedLocos.indexOf(address);

        if (levelIndex == 0) {
            // Function 0 of the loco sets bit 1 of the low address byte.
            if (tmpFunctions.get(0)) {
                upperAddress |= 2;
            }

            // First call address. Write speed and payload
            // Address
            writeAccessory(memory, startKey + 1, (upperAddress >>> 8) & 0xFF);
            writeAccessory(memory, startKey + 2, upperAddress & 0xFF);

            int speed = ProtocolUtils.encodeSpeed(info, loc.getSpeedStep(), false);
            speed |= ProtocolUtils.encodeDirection(loc.getDirection());
            writeAccessory(memory, startKey + 3, speed);

            // Write payload
            // 0, 8
            writeAccessory(memory, startKey + 4, (int) tmpFunctions.extractBits(1, 8));

            // 9, 8
            writeAccessory(memory, startKey + 5, (int) tmpFunctions.extractBits(9, 8));
            return true;
        }

        // An address not found in the chain returns false after only the config byte has been
        // written.
        if (levelIndex <= 0)
            return false;

        // Write payload
        final int activeLevels = getLevelOf(info);
        final int firstLevelSize = Math.min(info.bits(), activeLevels);
        final int levelSize = Math.min(info.bits(), activeLevels);
        AddressInfo.BitRotation shiftMode = info.shiftMode();
        int payloadIndex = firstLevelSize + (levelIndex - 1) * levelSize;

        // F0
        if (shiftMode.isSkipFirst()) {
            // With skip-first, the block moves back by one and F0 is left clear. With first-last,
            // F0 comes from the function one block further on; in the example, payloadIndex 15
            // reads function 23. Otherwise F0 comes from the function at payloadIndex itself.
            payloadIndex--;
        } else if (shiftMode.isFirstLast()) {
            payloadIndex--;
            if (tmpFunctions.get(levelSize + payloadIndex)) {
                upperAddress |= 2;
            }
        } else if (tmpFunctions.get(payloadIndex)) {
            upperAddress |= 2;
        }

        writeAccessory(memory, startKey + 1, (upperAddress >>> 8) & 0xFF);
        writeAccessory(memory, startKey + 2, upperAddress & 0xFF);
        // Only the head slot carries speed, so speed is zeroed for following levels.
        writeAccessory(memory, startKey + 3, 0);

        // Write payload
        // 0, 8
        writeAccessory(memory, startKey + 4, (int) tmpFunctions.extractBits(payloadIndex + 1, 8));

        // 9, 8
        writeAccessory(memory, startKey + 5, (int) tmpFunctions.extractBits(payloadIndex + 9, 8));

        return true;
    }

    @SuppressWarnings("boxing")
    private boolean setSlotFlag(int slot, boolean on) throws IOException {

        final SxBusState memory = getSlotMemory();

        final int firstKey = slot * 6;

        int currentConfig = memory.getValue(firstKey + 2);
        int newConfig = on ? currentConfig | 2 : currentConfig & ~2;
        return writeAccessory(memory, firstKey + 2, newConfig);
    }

    private boolean releaseSlot(Address protocol, int address) throws IOException {

        // Only a matched slot (0 or above) is cleared. A free-slot code or -1 returns false, so
        // callers skip reassignment.
        int slot = findSlot(protocol, address);

        if (slot >= 0) {
            final SxBusState memory = getSlotMemory();
            final int startKey = slot * 6;

            // Clears bytes 5, 4 and 3, then the F0 bit, then the protocol byte, stopping at the
            // first failed write. A cleared protocol byte lets findSlot treat the slot as free.
            if (!writeAccessory(memory, startKey + 5, 0)) {
                return false;
            }
            if (!writeAccessory(memory, startKey + 4, 0)) {
                return false;
            }
            if (!writeAccessory(memory, startKey + 3, 0)) {
                return false;
            }
            // Bit 1 is cleared on the value currently in memory, so the address bits of byte 2 are
            // kept.
            int upperAddress = memory.getValue(startKey + 2);
            upperAddress &= ~2;
            if (!writeAccessory(memory, startKey + 2, upperAddress)) {
                return false;
            }
            if (!writeAccessory(memory, startKey + 0, 0)) {
                return false;
            }

            return true;
        }

        return false;
    }

    /**
     * Responds to a special message.
     * 
     * @return yes if was processed
     */
    @Override
    protected boolean handleSpecialChannel(final SxBusState memory, int offset, int value) {

        // Only offset 110 of the first bus is handled here; its low nibble selects the reported
        // protocol set.
        if (offset == 110 && memory == getFirstBus()) {
            Collection<ProtocolType> protocols = ProtocolUtils.protocolsForType(value & 0xF);
            onSupportedProtocols(protocols);
            return true;
        }

        return super.handleSpecialChannel(memory, offset, value);
    }

    private void onSupportedProtocols(Collection<ProtocolType> protocols) {

        // An empty report leaves the stored supported set as it was.
        if (protocols.isEmpty()) {
            LOGGER.warning("Unknown protocols detected");
        } else {

            if (!supportedProtocols.isEmpty()) {
                supportedProtocols.clear();
            }
            supportedProtocols.addAll(protocols);
            if (LOGGER.isLoggable(Level.CONFIG)) {
                LOGGER.config("Supported protocols: " + protocols);
            }

            logProtocols();

            reconcileProtocols();
        }
    }

    private void logProtocols() {

        StringBuilder message = new StringBuilder();
        message.append("Protocols=");
        ProtocolUtils.appendProtocolNames(message, supportedProtocols);

        // Sends a line such as "Protocols=" followed by the protocol names of the current
        // supported set.
        sendDeviceData(message.toString());
    }

    @Override
    protected boolean writeSpeedStep(LocoSpeedInfo command, int bus) throws IOException {

        AddressInfo info = command.getSpeedTable();
        if (info.protocol() == ProtocolType.BRAREVAN) {
            return super.writeSpeedStep(command, bus);
        }

        final RouteView loc = command.getLoc();
        final int slot = assignSlot(loc, command.getSpeed());
        if (slot < 0) {
            if (LOGGER.isLoggable(Level.CONFIG)) {
                LOGGER.config("Could not find SX2 slot for loc " + loc.getName());
            }
            return false;
        }
        final SxBusState memory = getSlotMemory();
        int speed = ProtocolUtils.encodeSpeed(info, bus, command.isStopped());
        boolean reverse = command.isReverse();
        if (reverse) {
            // Bit 7 of the speed byte marks reverse travel.
            speed |= 0x80;
        }

        return writeAccessory(memory, slot * 6 + 3, speed);
    }

    /**
     * Called when a loc address change is detected.
     */
    @SuppressWarnings("boxing")
    void handleAddress(Train loc, int pendingNewAddress, int newSlot) {

        Address protocol = loc.getLevel();

        // Nothing is released when the pending address is outside the range for the loco's level.
        if (!isAddressInRange(protocol, pendingNewAddress))
            return;

        try {
            // Reassignment happens only after a successful release and only when the new address
            // is in range. IOExceptions are reported rather than thrown, because the listener
            // callback does not declare them.
            boolean released = releaseSlot(protocol, pendingNewAddress);
            if (released) {
                if (isAddressInRange(protocol, newSlot)) {
                    assignSlot(loc, newSlot);
                }
            }
        } catch (IOException e) {
            reportIoError(e);
        }
    }

    /**
     * Called when a loc decoder change is detected.
     */
    void handleDecoder(Train loc, Address pendingNewDecoder) {

        // Releases the slot matching the pending decoder at the loco's current address and, if
        // that succeeds, assigns the loco again at the same address.
        Address protocol = loc.getLevel();
        int currentAddress = loc.getAddress();

        if (!isAddressInRange(protocol, currentAddress))
            return;

        try {
            boolean released = releaseSlot(pendingNewDecoder, currentAddress);
            if (released) {
                assignSlot(loc, currentAddress);
            }
        } catch (final IOException e) {
            reportIoError(e);
        }
    }

    @Override
    protected void onChannelChanged(final SxBusState memory, int offset, int value, int oldValue) {

        // Only slot memory below offset 96 (16 slots × 6 bytes) is decoded. Changes on other buses
        // or at higher offsets are ignored here.
        if (memory == getSlotMemory()) {
            if (offset < 96) {
                applySlotChange(offset, value);
            }
        }
    }



    @Override
    public void requestVehicleState(final RouteView loc) {

        final AddressInfo info = loc.getAddressInfo();
        if (info.protocol().isBrarevan()) {
            super.requestVehicleState(loc);
            return;
        }

        AddressChain nestedLocos = loc.getChain();

        if (nestedLocos == null)
            return;

        final int slotIndex = findSlot(info, nestedLocos.getAddress());
        if (slotIndex < 0)
            return;

        final SxBusState memory = getSlotMemory();

        // Start with the bottom level
        int firstKey = slotIndex * 6;

        // Process first level
        int speedConfig = memory.getValue(firstKey + 3);
        Direction direction = ProtocolUtils.decodeDirection(speedConfig);
        int speedstep = ProtocolUtils.decodeSpeedStep(info, speedConfig);
        speedstep = getAdjustedSpeed(loc, speedstep);
        if (loc.getSpeed() != speedstep) {
            setEntityAttribute(loc, speedstep);
        }
        if (loc.getDirection() != direction) {
            setEntityStatus(loc, direction);
        }

        // Process F0
        long functions = (memory.getValue(firstKey + 2) & 2) >>> 1; // F0

        // Process functions F1..F16
        functions |= memory.getValue(firstKey + 4) << 1; // F1-F8
        functions |= memory.getValue(firstKey + 5) << 9; // F9-F16
        sendFunctionGroup(loc, functions);

        // Process following levels
        AddressChain currentLevel = nestedLocos.getNext();
        // levelIndex counts following chain entries from 0 and advances even when an entry has no
        // slot, so later entries keep their position.
        int levelIndex = 0;

        while (currentLevel != null) {

            // Process following levels
            firstKey = findSlot(info, currentLevel.getAddress());
            if (firstKey >= 0) {
                firstKey *= 6;

                functions = (memory.getValue(firstKey + 2) & 2) >>> 1; // F0
                functions |= memory.getValue(firstKey + 4) << 1; // F1-F8
                functions |= memory.getValue(firstKey + 5) << 9; // F9-F16

                sendFunctionWord(loc, levelIndex, functions);
            }

            currentLevel = currentLevel.getNext();
            ++levelIndex;
        }
    }

    /**
     * Reconciles required and supported protocols.
     */
    private void reconcileProtocols() {

        if (requiredProtocols.isEmpty())
            return;

        if (supportedProtocols.equals(requiredProtocols)) {
            LOGGER.config("Required and supported loc protocols match");
        } else {
            try {
                changeLocProtocols();
                return;
            } catch (IOException e) {
                LOGGER.severe("Could not change to required protocols");
            }
        }

        requiredProtocols.clear();
    }

    @Override
    protected void setAutoFeedback(boolean newConfig) throws IOException {

        // Writes 0x80 to enable or 0x40 to disable at first-bus offset 125. The flag is recorded
        // only if that write does not throw.
        final int code = newConfig ? 0x80 : 0x40;
        writeValue(getFirstBus(), 125, code);

        setFeedbackEnabled(newConfig);
    }
}
