/*
 * Feedback controller for the bus interface, doing all traffic through a BusEventManager.
 * Unsolicited messages and answers to register reads both go to dispatchEvent, which passes
 * address and value to the matching SxBusState. The hooks split the work: initializeStation
 * flushes input, initAccessories2 writes stored accessory states or refreshes them,
 * finishInitialization enables automatic feedback, clearQueue disables it, and releaseHardware
 * closes the event manager. The accessory and feedback bus numbers are read from the layout once,
 * when the controller is built.
 */
package c.a.n.d.bus;

import app.layout.model2.InterfaceFlags;
import app.layout.model2.RouteView;
import app.station.DuplexStream;
import app.control.feedback.FeedbackController;
import app.control.feedback.SxBusState;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class BusController extends FeedbackController {
    private static final Logger logger = Logger.getLogger(BusController.class.getName());
    private final int accessoryBus;
    private final int feedbackBus;
    private final BusEventManager events;


    /**
     * The bus numbers are copied here, so later changes to the layout's options do not reach this
     * controller.
     */
    protected BusController(DuplexStream ch, BusLayout layout, int firstBus, int busOffset, int... offsets) {
        super(layout, firstBus, busOffset, offsets);

        this.accessoryBus = layout.getAccessoryBus();
        this.feedbackBus = layout.getFeedbackBus();
        this.events = new BusEventManager(ch, layout.getCallback(), message -> dispatchEvent(message), getBusCount());
    }


    /**
     * getBus gives null for a bus number the controller does not use; such messages are only
     * logged.
     */
    private void dispatchEvent(BusMessage event) {
        final SxBusState bus = getBus(event.getBus());
        if (bus != null) {
            handleChannelChange(bus, event.getAddress(), event.getValue());
            if(logger.isLoggable(Level.FINER)) {
                logger.finer("Event: " + event);
            }
        } else {
            if(logger.isLoggable(Level.FINE)) {
                logger.fine("Event on unused bus: " + event);
            }
        }
    }


    @Override
    protected void releaseHardware() {
        events.close();
    }


    /**
     * A null answer means sendRequest saw no reply within one second; the timeout is already
     * logged there.
     */
    @Override
    protected void writeChannel(SxBusState bus, int channel) throws IOException {
        //Read the channel; an answer is handled like an event.
        final BusMessage event = events.readRegister(bus.getBusNumber(), channel);
        if (event != null) {
            dispatchEvent(event);
        }
    }


    @Override
    protected void clearQueue() {
        // A failure to disable feedback is only logged; the finally block makes sure the base
        // queue is cleared either way.
        try {
            setAutoFeedback(false);
        } catch (IOException ex) {
            logger.warning("Could not disable automatic feedback");
        } finally {
            super.clearQueue();
        }
    }


    @Override
    protected boolean writeAccessory(SxBusState bus, int address, int value) throws IOException {
        events.sendCommand(bus.getBusNumber(), address, value);
        bus.exchangeValue(address, value);
        return true;
    }


    /**
     * When turning off, address 113 gets 0 first; then each bus, from the highest index down to 0,
     * gets address 113 with mode 4 (on) or 5 (off), 0 and its last address. Only when turning on
     * is 1 written to address 113 at the end. Since bus 0 is handled last, the event manager's
     * selected bus ends at 0 when several buses exist.
     */
    protected void setAutoFeedback(boolean on) throws IOException {
        if (!on) {
            events.sendCommand(0, 113, 0);
        }

        final int mode = (on ? 4 : 5);
        final int size = getBusCount();
        for (int b = size - 1; b >= 0; b--) {
            final SxBusState bus = getBus(b);
            //The address range ends at most with address 111.
            final int last = Math.min(bus.getChannelCount(), 111);
            events.sendMessage(BusMessage.newMessage(b, 113, mode, 0, last));
        }

        if (on) {
            events.sendCommand(0, 113, (on ? 1 : 0));
        }
    }


    @Override
    protected final boolean usesHalfSpeedSteps(RouteView route) {
        return false;
    }


    @Override
    protected boolean handleSpecialChannel(SxBusState bus, int channel, int value) {
        // Channels 127 and 109 carry the power state, taken from the value's bit; any other
        // channel returns false and is handled as normal data.
        if (channel != 127 && channel != 109) {
            return false;
        }

        setPowerFromBit(value);
        return true;
    }


    @Override
    protected final SxBusState getPrimaryBus() {
        // A negative accessory bus number means there is no primary bus.
        return (accessoryBus < 0 ? null : getBus(accessoryBus));
    }


    @Override
    protected void initAccessories2() throws IOException {
        // With INIT_ACCESSORIES set, the stored states are written and their switching time is
        // waited out; no refresh is sent then.
        if (isPlayerAllowed(InterfaceFlags.INIT_ACCESSORIES)) {
            reportError(initAccessories());
            return;
        }

        //Initialise state of accessories
        refreshAccessories();
    }


    @Override
    protected void initializeStation() throws IOException {
        // The event manager's flushInput also resends the current bus selection after discarding
        // input.
        events.flushInput();
    }


    @Override
    protected final SxBusState getActiveBus() {
        // A negative feedback bus number means there is no active bus.
        return (feedbackBus < 0 ? null : getBus(feedbackBus));
    }


    @Override
    protected void finishInitialization() throws IOException {
        setAutoFeedback(true);
    }
}
