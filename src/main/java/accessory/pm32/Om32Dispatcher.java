/*
 * Translates block state changes into Om32Message2 writes on an Om32Writer. dispatch first
 * resolves target addresses: a single one from an OC32-tagged block id, otherwise one per number
 * in the block's switch-state chain that falls below maxModules. sendByType then picks an encoder
 * by the block's output type. Encoders that go ahead record the new state in the SignalFactory
 * through prepare before emitting. When a send succeeds but the block cannot enter the state, a
 * later state change is scheduled. With task threads the work runs on a QueueGroup lane chosen
 * from the first module number; without them it runs on the caller's thread.
 */
package accessory.pm32;

import app.collect.immutable.ImmutableList;
import app.collect.immutable.Sleeper;
import app.layout.model2.Address3;
import app.layout.model2.Block;
import app.layout.model2.ContactMode;
import app.layout.model2.ControlElement;
import app.layout.model2.DecouplerState;
import app.layout.model2.ImpulseType;
import app.layout.model2.Junction;
import app.layout.model2.LightState;
import app.layout.model2.LightType;
import app.layout.model2.ObjectType;
import app.layout.model2.RouteOutput;
import app.layout.model2.RouteOutputSet;
import app.layout.model2.RouteSegment;
import app.layout.model2.Signal;
import app.layout.model2.SignalFactory;
import app.layout.model2.SignalSource2;
import app.layout.model2.SignalType;
import app.layout.model2.StateMapping;
import app.queue.QueueGroup;
import app.station.RouteLookups;

import java.io.IOException;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class Om32Dispatcher {
    private static final Logger LOG = Logger.getLogger(Om32Dispatcher.class.getName());

    private static final int PULSE_LOW_CODE = Om32Level.PULSE_LOW.getCode();
    private static final int PULSE_HIGH_CODE = Om32Level.PULSE_HIGH.getCode();

    /**
     * Receives state changes: setState right away through prepare, and setStateAt for deferred
     * changes through schedule.
     */
    private final SignalFactory network;
    private final Om32Writer sink;
    private final int maxModules;
    /**
     * Null unless taskThreads is above zero, and checked by both dispatch and close.
     */
    private final QueueGroup taskQueue;
    /**
     * Used as the modulus for picking a lane, and in sendOm32Pulse it turns on the sleeps between
     * pulses.
     */
    private final int threadCount;

    /**
     * A module number and base channel pair. emit adds a per-message offset to the channel.
     */
    public static final class Address {
        private final int module;
        private final int channel;

        public Address(int moduleNr, int channel) {
            this.module = moduleNr;
            this.channel = channel;
        }

        // accessory numbers start at 1, each module has 32 outputs
        public static final Address fromNumber(int accessoryNr) {
            // Example: accessory 33 gives module 1, channel 0. Accessory 0 gives module 0, channel
            // -1, because Java division and remainder truncate toward zero.
            int nr = accessoryNr - 1;
            return new Address(nr / 32, nr % 32);
        }

        public int getModule() {
            return module;
        }

        public int getChannel() {
            return channel;
        }

        @Override
        public String toString() {
            return module + "." + channel;
        }

    }

    public Om32Dispatcher(SignalFactory network, Om32Writer encoder) {
        // Defaults to 16 modules and no task threads, so dispatch runs synchronously.
        this(network, encoder, 16, 0);
    }

    public Om32Dispatcher(SignalFactory network, Om32Writer encoder, int maximumModules, int taskThreads) {
        this.network = network;
        this.sink = encoder;
        this.maxModules = maximumModules;
        this.taskQueue = taskThreads > 0 ? new QueueGroup("OM32 Task Queue", 4) : null;
        this.threadCount = taskThreads;
    }

    public final boolean dispatch(final Block block, final ObjectType stateObject, final int switchTime) throws IOException {
        ImmutableList<Address> addressList;
        Address3 msg = block.getId();
        // For an OC32-tagged id, the address byte becomes the module and the parameter becomes the
        // channel, with no maxModules check.
        if (Oc32Utils.isOc32Message(msg)) {
            addressList = ImmutableList.ofSingle(new Address(Oc32Utils.getChannel(msg), Oc32Utils.getDataValue(msg)));
        } else {
            addressList = ImmutableList.empty();
            for (app.layout.model2.Address addrNode = block.getSwitchState(); addrNode != null; addrNode = addrNode.getNext()) {
                Address addr = Address.fromNumber(addrNode.getNumber());
                int moduleNr = addr.getModule();
                // A number mapping to module maxModules or higher is dropped with a warning. With
                // 16 modules, accessory 513 maps to module 16 and is skipped.
                if (addr.getModule() < maxModules) {
                    addressList = addressList.withAppended(addr);
                } else if (LOG.isLoggable(Level.WARNING)) {
                    LOG.warning("OM32 module number incorrect: " + moduleNr);
                }
            }
        }
        final ImmutableList<Address> modules = addressList;
        // With no usable address nothing is sent, and false tells callers to skip propagation to
        // linked blocks.
        if (modules.isEmpty()) {
            return false;
        }
        // On the synchronous path the deferred time is switchTime plus the block index. On the
        // queued path the task sleeps switchTime first and then passes only the index.
        if (taskQueue == null || threadCount == 0) {
            boolean scheduled = sendByType(modules, block, stateObject, switchTime);
            if (scheduled) {
                if (! block.canEnter(stateObject)) {
                    schedule(block, stateObject, switchTime + block.getIndex());
                }
            }
            return scheduled;
        }
        // Requests whose first module is the same always go to the same lane. For example, with 3
        // threads modules 1 and 4 share lane 1.
        int queueIndex = modules.getFirst().getModule() % threadCount;
        taskQueue.submit(queueIndex, new Runnable() {
            @Override
            public void run() {
                try {
                    if (sendByType(modules, block, stateObject, switchTime)) {
                        Sleeper.sleepMillis(switchTime);
                        if (! block.canEnter(stateObject)) {
                            schedule(block, stateObject, block.getIndex());
                        }
                    }
                } catch (IOException e) {
                    logError(e);
                }
            }

            @Override
            public String toString() {
                return "OM32 " + block.getName() + " (" + modules + ") = " + stateObject;
            }

        });
        // Returns true as soon as the task is queued, before anything is written. IOExceptions
        // inside the task are only logged.
        return true;
    }

    final void logError(IOException e) {
        LOG.warning(e.getMessage());
    }

    boolean sendByType(ImmutableList<Address> modules, Block block, ObjectType stateObject, int switchTime) throws IOException {
        // OC32 and OC32X share one encoder. Any other output type returns false without recording
        // state.
        switch (block.getStateObject()) {
        case OM32:
            return sendOutputs(modules, block, stateObject, switchTime);
        case OM32_PULSE:
            return sendOm32Pulse(modules, block, stateObject, switchTime);
        case OC32:
        case OC32X:
            return sendOc32(modules, block, stateObject);
        default:
            return false;
        }
    }

    final boolean sendOc32(ImmutableList<Address> modules, Block block, ObjectType stateObject) throws IOException {
        Collection<RouteOutput> aspects = RouteLookups.lookupPositions(block, stateObject, 3);
        if (aspects.isEmpty()) {
            return false;
        }
        prepare(block, stateObject);
        // The capacity is the number of outputs per module. Each output index splits into a
        // position in the module list (index / capacity) and a data value (index % capacity). For
        // example, capacity 8 and index 19 give list entry 2 with data 3. Indexes past the end of
        // the list are skipped, but the method still returns true.
        int bitCount = block.getStateObject().getCapacity();
        int code = Om32Level.ASPECT.getCode();
        int moduleCount = modules.size();
        for (RouteOutput out : aspects) {
            int nr = out.getIndex();
            int data = nr % bitCount;
            nr /= bitCount;
            if (nr < moduleCount) {
                Address address = modules.get(nr);
                emit(address, 0, code, data);
            }
        }
        return true;
    }

    final boolean sendOutputs(ImmutableList<Address> modules, Block block, ObjectType stateObject, int switchTime) throws IOException {
        ControlElement control;
        switch (block.getType()) {
        case DECOUPLER:
            SignalSource2 src = (SignalSource2) block;
            if (src.getSignal() != ImpulseType.NONE) {
                DecouplerState stateObj = (DecouplerState) stateObject;
                Address address = modules.getFirst();
                prepare(src, stateObj);
                if (stateObj.isActive()) {
                    // Same truncating 60/1000 scaling as in Om32Base: switchTime 500 gives 30.
                    int value = switchTime * 60 / 1000;
                    emit(address, 0, PULSE_HIGH_CODE, value);
                } else {
                    emit(address, 0, PULSE_LOW_CODE, 0);
                }
                return true;
            }
            //$FALL-THROUGH$
        default:
            // Any other block type, including decouplers without an impulse, is handed to
            // sendPulsed if it is a ControlElement. Any block that is not a ControlElement returns
            // false.
            if (block instanceof ControlElement) {
                control = (ControlElement) block;
                break;
            }
            return false;
        case LIGHT:
            Signal light = (Signal) block;
            LightType lightType = light.getStyle();
            // Lights without a type, and RGB lights (three channels), return false before any state is recorded.
            if (! lightType.isConfigured() || lightType.isRgb()) {
                return false;
            }
            LightState stateObj = (LightState) stateObject;
            prepare(light, stateObj);
            // Every resolved address gets the same command, so a light spread over several
            // accessory numbers switches all of them.
            for (Address address : modules) {
                if (lightType.isOnOff()) {
                    int code = (stateObj.isOn() ? Om32Level.PULSE_HIGH : Om32Level.PULSE_LOW).getCode();
                    emit(address, 0, code, 0);
                } else if (lightType.isLevel()) {
                    // A light type that is neither on/off nor level records the state and returns
                    // true without emitting anything.
                    int data = lightType.extractField(stateObj, 4);
                    emit(address, 0, Om32Level.LEVEL.getCode(), data);
                }
            }
            return true;
        case SIGNAL:
            Junction junction = (Junction) block;
            RouteSegment segment = (RouteSegment) stateObject;
            // Signals use only the first resolved address, with output offsets counted from its
            // channel.
            return sendSignal(modules.getFirst(), junction, segment);
        }
        return sendPulsed(modules, control, stateObject);
    }

    public final boolean sendOm32Pulse(final ImmutableList<Address> modules, Block block, ObjectType stateObject, int switchTime) throws IOException {
        int value = switchTime * 60 / 1000;
        if (block instanceof ControlElement) {
            RouteOutputSet outputs = ((ControlElement) block).getStateMapping().findByState(stateObject);
            // A missing or non-positive output set returns false before any state is recorded.
            if (outputs == null || ! outputs.isPositive()) {
                return false;
            }
            int moduleCount = modules.size();
            prepare(block, stateObject);
            boolean first = true;
            for (RouteOutput out : outputs.getOutputs()) {
                int nr = out.getIndex();
                Address address;
                int channel;
                // An index below the module count uses that module's base channel. Higher indexes
                // go to the last module at channel index + 1 - moduleCount; for example, 2 modules
                // and index 3 give the last module at channel 2.
                if (nr < moduleCount) {
                    address = modules.get(nr);
                    channel = 0;
                } else {
                    address = modules.getLast();
                    nr++;
                    channel = nr - moduleCount;
                }
                if (first) {
                    first = false;
                } else if (threadCount > 0) {
                    Sleeper.sleepMillis(switchTime);
                }
                emit(address, channel, PULSE_HIGH_CODE, value);
            }
            return true;
        }
        switch (block.getType()) {
        case DECOUPLER:
            // Decouplers that are not ControlElements pulse the first address. Unlike sendOutputs,
            // this branch does not check the impulse type.
            SignalSource2 src = (SignalSource2) block;
            DecouplerState stateObj = (DecouplerState) stateObject;
            Address address = modules.getFirst();
            prepare(src, stateObj);
            if (stateObj.isActive()) {
                emit(address, 0, PULSE_HIGH_CODE, value);
            } else {
                emit(address, 0, PULSE_LOW_CODE, 0);
            }
            return true;
        default:
            return false;
        }
    }

    final boolean sendSignal(Address module, Junction junction, RouteSegment segment) throws IOException {
        StateMapping decoder = junction.getStateMapping();
        RouteOutputSet outputs = decoder.findByState(segment);
        if (outputs == null || ! outputs.isPositive()) {
            return false;
        }
        SignalType type = junction.getOrientation();
        // bitCount is the mapping's output count. It picks the MULTI or MULTI_BLINK level and
        // bounds how many outputs are treated as one group.
        int bitCount = decoder.getOutputCount();
        int time = type.getRegion().getSpeed();
        // The region speed is scaled like switch times. A result of 0, meaning any speed under 17,
        // forces NONE and disables blinking.
        int value = time * 60 / 1000;
        ContactMode repeatMode;
        if (value == 0) {
            repeatMode = ContactMode.NONE;
        } else {
            repeatMode = type.getRepeatModeFor(segment);
        }
        prepare(junction, segment);
        int stateBits = 0;
        for (RouteOutput out : outputs.getOutputs()) {
            int nr = out.getIndex();
            // Each active output sets its bit. For example, outputs 1 and 3 give 0b1010.
            stateBits |= 1 << nr;
        }
        Om32Level blinkLevel = null;
        Om32Level stopLevel = null;
        switch (repeatMode) {
        case NONE:
            // multiFromCount falls back to LEVEL for counts outside 2 to 7. Every steady and blink
            // code below also gets flag 0x10 through getCodeWithFlag.
            stopLevel = Om32Level.multiFromCount(bitCount);
            break;
        case SINGLE: {
            // Example: outputs 1 and 3 with count 4. Bit 1 is cleared, leaving 0b1000, which is
            // sent with MULTI4 code 14 | 0x10 = 30. Output 1 is then blinked on channel +1 with
            // BLINK code 10 | 0x10 = 26 and the scaled speed.
            stopLevel = Om32Level.multiFromCount(bitCount);
            blinkLevel = Om32Level.BLINK;
            RouteOutput out = outputs.getOutput(0);
            int bit = 1 << out.getIndex();
            stateBits &= ~bit;
            int level = stopLevel.getCodeWithFlag(true);
            emit(module, 0, level, stateBits);
            level = blinkLevel.getCodeWithFlag(true);
            emit(module, out.getIndex(), level, value);
            return true;
        }
        case DOUBLE: {
            stopLevel = Om32Level.multiFromCount(bitCount);
            // With a single output in the mapping, DOUBLE falls out of the switch and sends only
            // the steady pattern below.
            if (bitCount > 1) {
                blinkLevel = Om32Level.BLINK;
                int nr = outputs.getOutput(0).getIndex();
                int nr2 = outputs.getOutput(1).getIndex();
                int bit = 1 << nr;
                stateBits &= ~bit;
                bit = 1 << nr2;
                stateBits &= ~bit;
                int level = stopLevel.getCodeWithFlag(true);
                emit(module, 0, level, stateBits);
                level = blinkLevel.getCodeWithFlag(true);
                emit(module, nr, level, value);
                emit(module, nr2, level, value);
                return true;
            }
            break;
        }
        case ALL:
            // All active outputs stay in the steady pattern, and a second message with the
            // multi-blink code for the whole group carries the speed on the base channel.
            stopLevel = Om32Level.multiFromCount(bitCount);
            blinkLevel = Om32Level.blinkMultiFromCount(bitCount);
            emit(module, 0, stopLevel.getCodeWithFlag(true), stateBits);
            emit(module, 0, blinkLevel.getCodeWithFlag(true), value);
            return true;
        default:
            // Any other repeat mode records the state and returns true without sending a message.
            return true;
        }
        // Reached by NONE, and by DOUBLE when bitCount is 1.
        emit(module, 0, stopLevel.getCodeWithFlag(true), stateBits);
        return true;
    }

    final boolean sendPulsed(ImmutableList<Address> modules, ControlElement block, ObjectType stateObject) throws IOException {
        RouteOutputSet outputs = block.getStateMapping().findByState(stateObject);
        if (outputs == null || ! outputs.isPositive()) {
            return false;
        }
        prepare(block, stateObject);
        int moduleCount = modules.size();
        for (RouteOutput out : outputs.getOutputs()) {
            // Each output is pulsed low or high according to its value, with parameter 0.
            // Addressing follows sendOm32Pulse but takes the position from getNumber.
            Om32Level level = out.getValue().isLow() ? Om32Level.PULSE_LOW : Om32Level.PULSE_HIGH;
            int nr = out.getNumber();
            Address address;
            int channel;
            if (nr < moduleCount) {
                address = modules.get(nr);
                channel = 0;
            } else {
                address = modules.getLast();
                nr++;
                channel = nr - moduleCount;
            }
            emit(address, channel, level.getCode(), 0);
        }
        return true;
    }

    final void schedule(Block block, ObjectType stateObject, int switchTime) {
        network.setStateAt(block, stateObject, switchTime);
    }

    final void prepare(Block block, ObjectType stateObject) {
        network.setState(block, stateObject);
    }

    public void close() {
        // Only dispatchers built with task threads have a queue to shut down.
        if (taskQueue != null) {
            taskQueue.shutdown();
        }
    }

    public void enqueue(int module, int channel, int level, int param) throws IOException {
        emitMessage(new Om32Message2(module, channel, level, param));
    }

    public void emit(Address address, int offset, int code, int param) throws IOException {
        // The offset is added to the base channel. Addresses from fromNumber have base channels 0
        // to 31.
        enqueue(address.getModule(), address.getChannel() + offset, code, param);
    }

    public void emitMessage(Om32Message2 msg) throws IOException {
        // The message is written before it is logged, so a failed write throws and is never
        // logged.
        sink.writeMessage(msg);
        if (LOG.isLoggable(Level.FINEST)) {
            LOG.finest(msg.toString());
        }
    }

}
