/*
 * Connects the station's protocol handler calls to DCC packet generation. Each send method checks
 * that the protocol is DCC, passes the request to a PacketEncoder whose emit queues the packet on
 * a PacketGenerator, and returns whether the request was taken. Power changes switch the
 * generator's output on and off, flush starts its thread once and close interrupts it. The purge
 * methods drop pending packets for an address or for every address in a route's chain.
 */
package calnevan.vendor;

import app.layout.model2.AddressChain;
import app.layout.model2.Address4;
import app.layout.model2.Block;
import app.layout.model2.CvValue;
import app.layout.model2.RouteView;
import loco.protocol.ProtocolType;
import loco.protocol.SelectableProtocol;
import app.station.ErrorHandler;
import app.station.LocoSpeedInfo;
import app.station.Protocol;
import app.station.ProtocolHandler;
import app.station.ProtocolSet;
import app.station.SpeedSteps;
import java.util.concurrent.atomic.AtomicBoolean;

public final class DccTrackSink implements ProtocolHandler {

    private static final ProtocolSet protocol = ProtocolSet.of(Protocol.DCC);

    private final PacketGenerator generator;

    private final PacketEncoder encoder;

    /**
     * Lets flush start the generator thread only once, even when called from several threads.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);

    private DccTrackSink(PacketGenerator generator, EncoderSettings settings) {
        this.generator = generator;
        // Every packet the encoder builds goes straight to generator.enqueue, which picks a queue
        // by packet type.
        encoder = new PacketEncoder(settings) {

            @Override
            public void emit(DccPacket packet) {
                generator.enqueue(packet);
            }
        };
    }

    /**
     * Builds a private generator, so this sink owns its thread and queues.
     */
    public DccTrackSink(PacketOutput output, EncoderSettings settings, ErrorHandler errorView) {
        this(new PacketGenerator(output, errorView), settings);
    }

    @Override
    public void onPowerChanged(boolean onOff) {
        // The generator only sends while enabled; queued packets are kept while power is off.
        generator.setEnabled(onOff);
    }

    @Override
    public void purgeAddress(ProtocolType type, int address) {
        // For a DCC protocol type this drops any pending speed and function packets for that
        // address.
        if (isProgTrack(type))
            generator.purgeAddress(address);
    }

    @Override
    public void sendSpeed(LocoSpeedInfo info, int speed) {
        encoder.sendSpeed(info, speed);
    }

    @Override
    public void sendFunctions(SpeedSteps info, int address, int group) {
        encoder.sendFunctions(info, address, group);
    }

    @Override
    public boolean sendAccessoryState(SelectableProtocol protocol, Address4 address, boolean value) {
        // Returning false tells the caller this handler did not take the request.
        if (!isMainTrack(protocol))
            return false;
        encoder.sendState(address, value);
        return true;
    }

    public final boolean isMainTrack(SelectableProtocol protocol) {
        return protocol.isDcc();
    }

    @Override
    public boolean onCommandSent(Block mb, SelectableProtocol protocol, int nodeAddress, int cv, CvValue value) {
        if (!isMainTrack(protocol))
            return false;
        // DEFAULT sends the CV with makeCvLong and ASPECT with makeCvShort, both on the mapped
        // address; any other state object is refused.
        switch (mb.getStateObject()) {
            case DEFAULT:
                encoder.sendCvWrite(nodeAddress, cv, value);
                break;
            case ASPECT:
                encoder.sendCvDirect(nodeAddress, cv, value);
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Tests the same isDcc condition as isMainTrack.
     */
    public final boolean isProgTrack(ProtocolType protocol) {
        return protocol.isDcc();
    }

    @Override
    public boolean sendAspect(SelectableProtocol protocol, int nodeAddress, int aspect) {
        if (!isMainTrack(protocol))
            return false;
        encoder.sendAspect(nodeAddress, aspect);
        return true;
    }

    @Override
    public boolean sendCvService(ProtocolType protocol, int nodeAddress, int cv, CvValue value) {
        if (!isProgTrack(protocol))
            return false;
        // Service-mode CV packets keep the caller's address and are not remapped.
        encoder.sendCvService(nodeAddress, cv, value);
        return true;
    }

    @Override
    public void close() {
        generator.stop();
    }

    @Override
    public void purgeVehicle(RouteView route) {
        if (isProgTrack(route.getAddressInfo().protocol())) {
            // Walks the whole address chain and purges each address in it.
            for (AddressChain mb = route.getChain(); mb != null; mb = mb.getNext()) {
                generator.purgeAddress(mb.getAddress());
            }
        }
    }

    @Override
    public void flush() {
        // Starts the generator thread. Thread.start throws if called twice, so only the first
        // flush starts it and any later flush does nothing; close interrupts the thread for good.
        if (started.compareAndSet(false, true)) {
            generator.start();
        }
    }

}
