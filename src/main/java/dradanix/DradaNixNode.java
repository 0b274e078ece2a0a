/*
 * Drives Art-Net DMX output for the station. At startup it sends a poll, turns each poll reply
 * into ports keyed by universe address and registers the replying node. Later it writes signal
 * light states into the ports' channel buffers. Poll replies reach handlePollReply either as the
 * synchronous answer in sendPoll or as events through handlePacket. Changed channels are sent at
 * once only after finishInitialization has set started2 and no timer exists. With a positive
 * transmission interval, the timer resends dirty ports instead, and it shares the port list with
 * setSwitch callers.
 */
package dradanix;

import app.archive.Version;
import app.collect.immutable.ImmutableList;
import app.collect.immutable.MapFactory;
import app.layout.model2.AccessoryOutputType;
import app.layout.model2.Address;
import app.layout.model2.Address3;
import app.layout.model2.Address4;
import app.layout.model2.Block;
import app.layout.model2.LightState;
import app.layout.model2.LightType;
import app.layout.model2.ObjectType;
import app.layout.model2.ObjectType2;
import app.layout.model2.RouteEntry;
import app.layout.model2.Signal;
import app.station.AbstractDccController;
import app.station.DuplexStream;
import app.station.LocoSpeedInfo;
import app.station.SpeedSteps;
import app.station.TaskScheduler;
import app.layout.model.Accessory;
import app.layout.model.NodeList;
import app.layout.model.Zone;

import java.io.EOFException;
import java.io.IOException;
import java.util.Map;
import java.util.logging.Logger;

public final class DradaNixNode extends AbstractDccController<Address4> {

    // ----- standard constants
    private static final Logger log = Logger.getLogger(DradaNixNode.class.getName());

    // ----- instance fields
    private ImmutableList<Accessory> pending = ImmutableList.empty();
    /**
     * Set only in finishInitialization. It is volatile so that setSwitch on another thread sees it,
     * and until it is set changes are only stored in the ports.
     */
    private volatile boolean started2 = false;
    private final int timerInterval; // interval for automatic output updates
    private final TaskScheduler timer; // null when no interval is set
    private final DradaNixTransceiver transceiver;
    private final DradaNixPortList ports;

    /**
     * The timer exists only for a positive transmission interval, and its null check is what
     * setSwitch and startTimer use to choose between sending at once and periodic refresh.
     */
    public DradaNixNode(DuplexStream stream, DradaNixNodeFactory pm) {
        super(pm, 0, 32768);
        timerInterval = pm.getTransmissionInterval();
        timer = timerInterval > 0 ? new TaskScheduler("Art-Net timer") : null;
        DradaNixNode self = this;
        // Packets that the transceiver passes on as events arrive at handlePacket through this
        // listener.
        transceiver = new DradaNixTransceiver(stream, pm.getCallback(), packet -> self.handlePacket(packet));
        ports = new DradaNixPortList();
    }

    /**
     * Registers a node once per base address: a reply matching an already pending accessory is
     * ignored. Otherwise the accessory is appended and the whole pending list is sent again as one
     * zone. Synchronized because both sendPoll and handlePacket lead here.
     */
    private synchronized void addNode(final Address3 address, Map<String,Object> props) {
        for (Accessory z : pending) {
            if (z.getDevice().matches(address)) { // node already known
                return;
            }
        }
        pending = pending.withAppended(Accessory.create(address, props));
        sendDeviceData(Zone.createWithAccessories("", pending));
    }

    //#### timer
    private void stopTimer() {
        TaskScheduler timer = this.timer;
        if (timer != null && !timer.isShutdown()) {
            timer.shutdown(50);
            log.fine("Art-Net timer canceled");
        }
    }

    /**
     * Sends only dirty ports; copyDmxTo clears the flag while the packet is built, so an unchanged
     * port is not sent again on the next tick.
     */
    private void sendDirtyPorts() throws IOException {
        for (DradaNixPort port : ports) {
            if (port.isDirty()) {
                transceiver.sendDmx(port);
            }
        }
    }

    /**
     * The label joins the device name and port index, e.g. name "Box" with port index 2 gives "Box
     * → 2".
     */
    private RouteEntry buildPortInfo(DradaNixPort port) {
        String name = port.getName() + " → " + port.getPortIndex();
        return new RouteEntry(ObjectType2.ACCESSORY, port.getUniverse(), name, port.getDescription());
    }

    /**
     * Schedules timerTick with the configured interval as its delay; nothing is scheduled when the
     * factory gave no positive interval.
     */
    private void startTimer() {
        TaskScheduler timer = this.timer;
        if (timer != null) {
            int interval = timerInterval;
            if (interval > 0) {
                DradaNixNode self = this;
                timer.scheduleWithDelay(interval, () -> self.timerTick());
            }
        }
    }

    /**
     * Passes 0 as both priority and flags, then waits for the answer; a null result means the
     * transceiver gave up and no ports are created.
     */
    private void sendPoll() throws IOException {
        int priority = 0, target = 0;
        DradaNixPacket packet;
        packet = transceiver.request(DradaNixPacket.createPoll(priority, target));
        if (packet != null) {
            handlePollReply(packet);
        }
    }

    /**
     * Only poll replies are acted on; every other opcode, UNKNOWN included, is just logged.
     */
    private void handlePacket(DradaNixPacket packet) {
        switch (packet.getOpCode()) {
            case POLL_REPLY:
                handlePollReply(packet);
                break;
            default:
                log.fine("Unknown " + packet);
                break;
        }
    }

    /**
     * Replies under 194 bytes are dropped. The port count is the low nibble of byte 0xad, so at
     * most 15 ports are examined, and zero ports registers nothing.
     */
    private void handlePollReply(DradaNixPacket p) {
        int len = p.getSize();
        if (len < 194) {
            log.warning("Poll Reply too short " + p);
            return;
        }
        // device and its ports common information
        String name = p.readString(0x1a, 18); // short name
        int nPorts = p.unsignedByte(0xad) & 15; // number of ports
        if (nPorts == 0) {
            log.config("No ports available for " + name);
            return;
        }
        String extra = null, nodeName = name;
        int oldSize = ports.size();
        extra = p.readString(0x2c, 64); // additional info
        // net and subnet
        int address0 = p.unsignedByte(18) << 8;
        int subnet = p.unsignedByte(19) & 0xf;
        address0 |= subnet << 4;
        // mf ends as ((high word << 16) | hi) << 16, leaving the low 16 bits free for the port
        // index, e.g. hi 0x1234 and high word 1 give 0x1_1234_0000.
        int hi = p.readLowWord(20); // manufacturer code
        long mf = p.readHighWord(24);
        mf = (mf << 16) | hi;
        mf <<= 16; // compose the base address without the port index
        Address3 addr3 = Address3.fromLong(mf);
        for (int i = 0; i < nPorts; i++) {
            int pi = p.unsignedByte(0xae + i); // port properties
            // A port is taken only when bit 7 of its property byte is set and bits 0-3 and 5 are
            // clear. Its index is the low nibble at 0xbe+i, and index 0 reuses the base address.
            if ((pi & 0x80) != 0 && (pi & 0x2f) == 0) {
                int j = (p.unsignedByte(0xbe + i)) & 15;
                Address3 ad = j == 0 ? addr3 : Address3.fromLong(mf | j);
                // An existing port for the same universe is kept, so repeated replies neither
                // duplicate ports nor rename them.
                ports.getOrCreate(ad, name, extra);
            }
        }
        if (ports.size() != oldSize) { // at least one added (keep old ones)
            // Properties are published only when this reply added a port; bytes 16 and 17 become
            // the major and minor version.
            int hiV = p.unsignedByte(16), loV = p.unsignedByte(17);
            Version ver = Version.ofMajorMinor(hiV, loV);
            int code = hi;
            String vendorName = Manufacturer.describe(code);
            Map<String, Object> props = MapFactory.newHashMap(5);
            props.put("name", nodeName);
            props.put("vendor", vendorName);
            props.put("address", address0); // subnet, net
            props.put("ports", nPorts);
            props.put("version", ver);
            props.put("description", extra);
            addNode(addr3, props);
            publishNodes();
        }
    }

    /**
     * An I/O failure stops the periodic refresh and is reported, and an end of stream skips the
     * warning log. Other exceptions are only logged and leave the timer running.
     */
    private void timerTick() {
        try {
            sendDirtyPorts();
        } catch (EOFException e) {
            stopTimer();
            reportIoError(e);
        } catch (IOException e) {
            stopTimer();
            log.warning("Universes could not be checked:" + e);
            reportIoError(e);
        } catch (Exception e) {
            log.severe("Unexpected exception in timer task:" + e);
        }
    }

    private void publishNodes() {
        DradaNixNode self = this;
        addNode(NodeList.create(ImmutableList.mapCollectionNonNull(ports.getPorts(), port -> self.buildPortInfo(port))));
    }

    //#### Interface - command
    @Override
    public final void requestAccessoryState(Block block) { // nothing
    }

    /**
     * Acts only on DMX512 blocks. Without a switch address, or with an opposite one, only the
     * attachment is applied and no channel changes.
     */
    @Override
    public void setSwitch(Block block, ObjectType stateObject, int d) throws IOException {
        if (block.getStateObject() != AccessoryOutputType.DMX512) {
            return;
        }
        Address addr = block.getSwitchState();
        if (addr == null || addr.isOpposite()) {
            applyAttachment(block, stateObject);
            return;
        }
        // The block id is used as the universe; a missing port or a block that is not a Signal
        // changes nothing.
        DradaNixPort port = ports.findByUniverse(block.getId());
        if (port != null && block instanceof Signal) {
            Signal sig = (Signal) block;
            LightType lt = sig.getStyle();
            LightState rule = (LightState) stateObject;
            int count = lt.getChannels();
            if (count > 0) {
                // The first channel comes from addr, each next one from the following tail
                // address, and consecutive numbers follow once the chain ends. E.g. addr 10 with a
                // single tail 20 and 3 channels writes 10, 20, 21.
                int bit = addr.getNumber();
                Address tail = addr.getTail();
                for (int i = 0; i < count; i++) {
                    // Each channel gets an 8-bit brightness taken from the light state; setChannel
                    // ignores channel numbers outside 1..512.
                    int brightness = lt.extractBits(i, rule, 8);
                    port.setChannel(bit, brightness);
                    if (tail != null) {
                        bit = tail.getNumber();
                        tail = tail.getTail();
                    } else {
                        bit++;
                    }
                }
                if (started2 && timer == null) { // no timer refreshes the ports, so send now
                    transceiver.sendDmx(port);
                }
                // The attachment is applied only when the light type has at least one channel.
                applyAttachment(block, stateObject);
            }
        }
    }

    @Override
    protected void releaseHardware() {
        transceiver.close();
    }

    @Override
    protected void clearQueue() {
        // The periodic refresh is stopped before the base class clears its queue.
        stopTimer();
        super.clearQueue();
    }

    @Override
    protected boolean writeFunctions(SpeedSteps steps, int locoStatus, int functions) {
        return false;
    }

    @Override
    protected boolean writeSpeedStep(LocoSpeedInfo info, int locoStatus) {
        return false;
    }

    @Override
    protected void initializeStation() throws IOException {
        // Pending input is discarded first so that a stale poll reply cannot be taken as the
        // answer to this poll.
        transceiver.flushInput();
        sendPoll();
    }

    @Override
    protected void initializeDevices() {
        // n/a
    }

    @Override
    protected void finishInitialization() throws IOException {
        started2 = true; // flag for ending init
        for (DradaNixPort port : ports) { // send all ports once
            transceiver.sendDmx(port);
        }
        startTimer(); // periodic refresh if an interval is set
    }
}
