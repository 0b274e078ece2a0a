/*
 * Adapts the generic ProtocolHandler calls to the Motorola generator. Speed, function and
 * accessory requests go to a MotorolaMessageSender whose send method enqueues on the generator.
 * Power changes switch the generator's running flag, purges cancel queued packets by address,
 * flush starts the generator thread once, and close stops it. Calls for CV service, aspects and
 * sent commands return false without doing anything.
 */
package motorola;

import app.layout.model2.Address4;
import app.layout.model2.AddressChain;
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

/**
 * Generate messages for handling Motorola and mfx decoders.
 *
 */
public final class MotorolaListener implements ProtocolHandler {

    private static final ProtocolSet byteOrder = ProtocolSet.of(Protocol.MOTOROLA);

    private final MotorolaGenerator generator;
    private final MotorolaMessageSender commandSender;
    private final AtomicBoolean started = new AtomicBoolean(false);

    private MotorolaListener(final MotorolaGenerator generator) {
        this.generator = generator;
        // The anonymous sender supplies send, so every packet the sender builds ends up in
        // generator.enqueue.
        this.commandSender = new MotorolaMessageSender() {
            @Override
            public void send(MotorolaPacket message) {
                generator.enqueue(message);
            }
        };
    }

    public MotorolaListener(MotorolaSink channel, ErrorHandler errorHandler) {
        this(new MotorolaGenerator(channel, errorHandler));
    }

    @Override
    public void onPowerChanged(boolean power) {
        // Power off pauses sending without dropping the queues.
        generator.setRunning(power);
    }

    @Override
    public void purgeAddress(ProtocolType protocol, int address) {
        if (isReportable(protocol)) {
            // For a Motorola or mfx decoder this drops the urgent and pending packets still
            // held for that address.
            generator.cancel(address);
        }
    }

    // ---------------------------------------------------------
    //  Implementing methods from ProtocolHandler
    // ---------------------------------------------------------

    @Override
    public void sendSpeed(LocoSpeedInfo request, int decoderSpeed) {
        commandSender.sendSpeedStep(request, decoderSpeed);
    }

    @Override
    public void sendFunctions(SpeedSteps request, int state, int flags) {
        commandSender.sendFunctions(request, state, flags);
    }

    @Override
    public boolean sendAccessoryState(SelectableProtocol protocol, Address4 addr, boolean on) {
        // Non-Motorola accessories are refused with false, and no packet is built.
        if (!accepts(protocol))
            return false;
        commandSender.sendState(addr, on);
        return true;
    }

    // ---------------------------------------------------------
    //  Internal methods
    // ---------------------------------------------------------

    public final boolean accepts(SelectableProtocol proto) {
        // sendSpeed and sendFunctions do not call this check; only sendAccessoryState does.
        return proto.isMotorola();
    }

    @Override
    public boolean onCommandSent(Block block, SelectableProtocol protocol, int data1, int data2,
                                 CvValue cv) {
        // Always returns false.
        return false;
    }

    public final boolean isReportable(ProtocolType protocol) {
        // Unlike accepts, this also covers mfx, so purges cancel packets for mfx addresses as
        // well.
        return protocol.isMotorola() || protocol.isMfx();
    }

    // ---------------------------------------------------------
    //  System level stuff
    // ---------------------------------------------------------

    @Override
    public boolean sendAspect(SelectableProtocol proto, int code1, int code2) {
        // Always returns false; this handler sends no aspects.
        return false;
    }

    @Override
    public boolean sendCvService(ProtocolType protocol, int code1, int code2, CvValue cv) {
        return false;
    }

    @Override
    public void close() {
        // Interrupts the thread; if flush was never called, the thread never started and the
        // interrupt has no loop to end.
        generator.stop();
    }

    @Override
    public void purgeVehicle(RouteView route) {
        // Pending packets are cancelled for every address in the route's chain.
        if (isReportable(route.getProtocolType())) {
            // Walks the linked chain until getNext returns null.
            for (AddressChain link = route.getChain(); link != null; link = link.getNext()) {
                generator.cancel(link.getAddress());
            }
        }
    }

    @Override
    public void flush() {
        // Thread.start throws IllegalThreadStateException on a second call, so only the first
        // flush starts the generator and any later flush does nothing.
        if (started.compareAndSet(false, true)) {
            generator.start();
        }
    }

}
