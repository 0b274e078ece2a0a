package app.station;

import calnevan.vendor.DccPacket;
import calnevan.vendor.EncoderSettings;
import calnevan.vendor.PacketEncoder;
import motorola.MotorolaMessageSender;
import motorola.MotorolaPacket;
import loco.protocol.ProtocolType;
import loco.protocol.SelectableProtocol;
import app.layout.model2.Address4;
import app.layout.model2.AddressChain;
import app.layout.model2.Block;
import app.layout.model2.CvValue;
import app.layout.model2.RouteView;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Packet handler that can deal with locomotive commands.
 */
public final class LocoCommandRouter implements ProtocolHandler
{
    /** The underlying protocol handler. */
    private final MultiGenerator handler;
    /** The internal DCC protocol handler. */
    private final PacketEncoder dccHandler;
    /** The internal Motorola protocol handler. */
    private final MotorolaMessageSender legacyHandler;

    private final ProtocolSet sink;

    private final AtomicBoolean started = new AtomicBoolean(false);

    /**
     * Constructor.
     *
     * @param queue     The underlying message queue used for communicating.
     * @param protocols Defines the output queues the handler can send it's packets to.
     * @param settings  Used settings for messages generation.
     */
    public LocoCommandRouter(MultiGenerator queue, ProtocolSet protocols, EncoderSettings settings)
    {
        this.handler = queue;
        this.sink    = protocols;
        // Both encoders push every packet straight into the same MultiGenerator, so DCC and
        // Motorola packets share one queue.
        this.dccHandler = new PacketEncoder(settings)
        {
            @Override
            public void emit(DccPacket message)
            {
                queue.enqueue(message);
            }
        };

        this.legacyHandler = new MotorolaMessageSender()
        {
            @Override
            public void send(MotorolaPacket message)
            {
                queue.enqueue(message);
            }
        };
    }

    /**
     * Constructor.
     *
     * @param queue     Sends created messages.
     * @param protocols Defines the output queues the handler can send it's packets to.
     * @param settings  Used settings for messages generation.
     * @param handler   A handler for error messages.
     */
    public LocoCommandRouter(MessageFilter<Packet2> queue, ProtocolSet protocols, EncoderSettings settings, ErrorHandler handler)
    {
        // Wraps the filter and error handler in a new MultiGenerator owned by this router.
        this(new MultiGenerator(queue, handler), protocols, settings);
    }

    @Override
    public void onPowerChanged(boolean running)
    {
        handler.setRunning(running);
    }

    @Override
    public void purgeAddress(ProtocolType protocol, int slot)
    {
        // Only DCC, Motorola and MFX slots are cleared. Replies for other protocols are ignored.
        if (isAddressable(protocol))
            handler.purgeAddress(protocol, slot);
    }

    @Override
    public void sendSpeed(LocoSpeedInfo formats, int slot)
    {
        // MFX speed goes through the Motorola sender. Speed step kinds without a case are ignored.
        switch (formats.getSpeedStep())
        {
        case DCC:
            dccHandler.sendSpeed(formats, slot);
            break;

        case MFX:
        case MOTOROLA:
            legacyHandler.sendSpeedStep(formats, slot);
        }
    }

    @Override
    public void sendFunctions(SpeedSteps options, int functions, int directions)
    {
        // Functions are dispatched on the protocol, with MFX again sent through the Motorola
        // sender and other protocols ignored.
        switch (options.getAddressInfo().protocol())
        {
        case DCC:
            dccHandler.sendFunctions(options, functions, directions);
            break;

        case MFX:
        case MOTOROLA:
            legacyHandler.sendFunctions(options, functions, directions);
        }
    }

    @Override
    public boolean sendAccessoryState(SelectableProtocol specifics, Address4 address, boolean high)
    {
        // DCC is checked first. Returning false tells the caller that neither encoder handled the
        // request.
        if (specifics.isDcc())
        {
            dccHandler.sendState(address, high);
            return true;
        }

        if (specifics.isMotorola())
        {
            legacyHandler.sendState(address, high);
            return true;
        }

        return false;
    }

    /**
     * Check if a protocol can be used as a slot.
     *
     * @param protocol  The destination interface.
     * @return  {@code true} if the stream can be delivered; {@code false} otherwise.
     */
    public boolean isAddressable(ProtocolType protocol)
    {
        return  protocol.isDcc() ||
                protocol.isMotorola() ||
                protocol.isMfx();
    }

    @Override
    public boolean onCommandSent(Block function, SelectableProtocol protocol, int address, int state, CvValue cv)
    {
        // Only DCC with a DEFAULT or ASPECT state produces a packet. Any other combination returns
        // false.
        if (protocol.isDcc())
        {
            switch (function.getStateObject())
            {
            case DEFAULT:
                dccHandler.sendCvWrite(address, state, cv);
                break;

            case ASPECT:
                dccHandler.sendCvDirect(address, state, cv);
                break;

            default:
                return false;
            }

            return true;
        }

        return false;
    }

    @Override
    public boolean sendAspect(SelectableProtocol specifics, int address, int value)
    {
        if (specifics.isDcc())
        {
            dccHandler.sendAspect(address, value);
            return true;
        }

        return false;
    }

    @Override
    public boolean sendCvService(ProtocolType type, int index, int value, CvValue cv)
    {
        if (type.isDcc())
        {
            dccHandler.sendCvService(index, value, cv);
            return true;
        }

        return false;
    }

    @Override
    public void close()
    {
        // Stops the generator for good; a thread cannot be started again.
        handler.stop();
    }

    @Override
    public void purgeVehicle(RouteView info)
    {
        ProtocolType type    = info.getAddressInfo().protocol();

        if (isAddressable(type))
        {
            // Walks the linked address chain until null and clears the generator slot of each
            // address.
            for (AddressChain address = info.getChain(); address != null; address = address.getNext())
                handler.purgeAddress(type, address.getAddress());
        }
    }

    @Override
    public void flush()
    {
        // Only the first flush starts the generator; a later one does nothing.
        if (started.compareAndSet(false, true))
            handler.start();
    }
}
