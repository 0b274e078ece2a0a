/*
 * Accessory controller that turns accessory switch commands into pulse requests to modules, and
 * module switch events back into accessory state. buildAccessoryCommand splits a 1-based accessory
 * number into a module and an output in groups of 64, and writeAccessoryCommand sends the request
 * to that module when the command is on. Events from Pm32Driver2 reach onEvent, where switch
 * events rebuild the accessory number and update attached blocks. Aspect-type accessories go
 * through Om32Dispatcher instead. initializeStation must run before switching, since it flushes
 * input, broadcasts the pulse duration and reports the module count.
 */
package accessory.pm32;

import app.layout.model2.AccessoryOutputType;
import app.layout.model2.AccessoryState3;
import app.layout.model2.AccessoryState6;
import app.layout.model2.Address4;
import app.layout.model2.Block;
import app.layout.model2.RouteList;
import app.layout.model2.DecoderOptions;
import app.layout.model2.ObjectType;
import app.station.AbstractDccController;
import app.station.CommandResult2;
import app.station.DuplexStream;
import app.station.LocoSpeedInfo;
import app.station.SpeedSteps;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/** PM32/OM32 accessory controller. */
public final class Pm32Driver extends AbstractDccController<PulseSetting> {

    private static final Logger LOGGER = Logger.getLogger(Pm32Driver.class.getName());

    private final boolean succeedOnSend;

    private final Pm32Driver2 pm32Modules;
    private final Om32Dispatcher accessoryHandler;

    /** Creates the driver. */
    public Pm32Driver(DuplexStream stream, Pm32Factory factory) {
        super(factory, 0, 32 * 16);

        // Always false here, so writeAccessoryCommand reports NOTIFIED and incoming switch events
        // are always applied to attachments.
        this.succeedOnSend = false;
        Pm32Driver self = this;
        // Module events are delivered back to onEvent through this lambda.
        this.pm32Modules = new Pm32Driver2(stream, factory.getCallback(), (Pm32Message msg) -> self.onEvent(msg), factory.getTransmissionInterval(), true);
        this.accessoryHandler = new Om32Dispatcher(factory.getSettings().getBuffer(), pm32Modules);
    }

    private void logModuleCount() {
        sendDeviceData("PM32 modules=" + pm32Modules.getModuleCount());
    }

    private void onEvent(Pm32Message msg) {
        final OpcodeType opcode = msg.getOpcode();
        switch (opcode) {
        case SWITCH_GREEN:
        case SWITCH_RED:
            handleAccessorySwitch(msg);
            break;
        default:
            LOGGER.fine("Event: " + msg);
            break;
        }
    }

    private void handleAccessorySwitch(Pm32Message msg) {
        // Reverses the numbering in buildAccessoryCommand: module 2 with parameter 5 gives
        // 2*64+5+1 = 134.
        int address = msg.getModule() * 64 + msg.getParameter(0) + 1;
        AccessoryState3 direction = msg.getOpcode() == OpcodeType.SWITCH_RED ? AccessoryState3.RED : AccessoryState3.GREEN;
        if (LOGGER.isLoggable(Level.FINE))
            LOGGER.fine("Accessory " + address + " -> " + direction);
        if (!succeedOnSend) {
            // Walks the linked attachment list and applies the state only when createNode yields
            // something other than NO and canEnter returns false for that block.
            for (RouteList a = findAttachment(address, direction); a != null; a = a.getNext()) {
                Block b = a.getItem();
                ObjectType d = b.createNode(address, direction, false);
                if (d != AccessoryState6.NO && !b.canEnter(d))
                    applyAttachment(b, d);
            }
        }
    }

    @Override
    public void setSwitch(Block accessory, ObjectType dir, int power) throws IOException {
        AccessoryOutputType type = accessory.getStateObject();
        // Types with inversion, and accessories without a switch state, use the base handling.
        // Aspect types go to the dispatcher, and linked accessories follow only if ADDR_DUPLICATE
        // is set.
        if (type.hasInvert() || accessory.getSwitchState() == null) {
            // Types with inversion, and accessories without a switch state, use the base handling.
            super.setSwitch(accessory, dir, power);
        } else if (type.isAspectType() && this.accessoryHandler.dispatch(accessory, dir, power)) {
            // Linked accessories follow only when dispatch accepted the command and ADDR_DUPLICATE
            // is set.
            if (accessory.hasFlag(DecoderOptions.ADDR_DUPLICATE))
                propagateToLinked(accessory, dir);
        }
    }

    @Override
    protected void releaseHardware() {
        // The dispatcher is closed before the module link it writes through.
        accessoryHandler.close();
        pm32Modules.close();
    }

    @Override
    protected boolean writeFunctions(SpeedSteps dir, int dccAddress, int functions) {
        // not implemented
        return false;
    }

    @Override
    protected boolean writeSpeedStep(LocoSpeedInfo status, int dir) {
        // not implemented
        return false;
    }

    @Override
    protected int getAccessoryDelay(int nr) {
        // Gives the 0-based module group of a 1-based number: 1 to 64 give 0 and 65 gives 1.
        return ((nr - 1) / 64);
    }

    @Override
    protected PulseSetting buildAccessoryCommand(Address4 numBits, int delay, Block block) {
        // we start addressing with 0
        int nr = (numBits.getNumber() - 1) & 0x1FF;
        final int moduleId = nr / 64;
        final OpcodeType opcodeType = numBits.getDirection().isRed() ? OpcodeType.SWITCH_RED : OpcodeType.SWITCH_GREEN;
        nr %= 64;
        // Scales the delay by 60/1000, so 500 becomes 30, with integer division dropping any
        // remainder.
        delay = delay * 60 / 1000;
        return new PulseSetting(moduleId, opcodeType, nr, delay);
    }

    @Override
    protected void initializeStation() throws IOException {
        pm32Modules.flushInput();
        // The switch time is scaled the same way as the accessory delay before it is broadcast to
        // all modules.
        int time = getPlayer().getSwitchTime() * 60 / 1000;
        pm32Modules.broadcast(new OpcodeRequest(OpcodeType.PULSE_DURATION, time));
        logModuleCount();
    }

    @Override
    protected void initializeDevices() {
    }

    @Override
    protected CommandResult2 writeAccessoryCommand(PulseSetting command, boolean on) {
        // Only true sends a request; false sends nothing but still returns a result.
        if (on)
            pm32Modules.notifyModule(command.getModule(), new OpcodeRequest(command.getOpcode(), command.getNumber(), command.getPeriod()));
        // An off command sends nothing but still returns a result.
        return succeedOnSend ? CommandResult2.SUCCEEDED : CommandResult2.NOTIFIED;
    }

}
