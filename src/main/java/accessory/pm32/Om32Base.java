/*
 * Turns accessory switch requests into OM32 output messages. Blocks with a wide address, or with
 * neither a switch-state address chain nor a valid id, go to the inherited AbstractDccController
 * path, for which this class supplies buildAccessoryCommand and writeAccessoryCommand. Aspect-type
 * blocks go straight to the Om32Dispatcher. The dispatcher writes back through this object as its
 * Om32Writer, and subclasses supply writeMessage. Loco speed and function writes are refused by
 * returning false.
 */
package accessory.pm32;

import app.layout.model2.AccessoryOutputType;
import app.layout.model2.Address4;
import app.layout.model2.Block;
import app.layout.model2.DecoderOptions;
import app.layout.model2.ObjectType;
import app.station.AbstractDccController;
import app.station.BaseAccessory;
import app.station.CommandResult2;
import app.station.LocoSpeedInfo;
import app.station.SpeedSteps;

import java.io.IOException;

public abstract class Om32Base extends AbstractDccController<SwitchTiming> implements Om32Writer {
    /**
     * These are raw integer codes with the extra bits from codeForMulti and getCode already
     * applied, so they can be passed straight to enqueue.
     */
    private static final int BLINK_MULTI6_CODE = Om32Level.codeForMulti(6);
    private static final int MULTI2_CODE = Om32Level.codeForMulti(2);
    
    private static final int PULSE_HIGH_CODE = Om32Level.PULSE_HIGH.getCode();
    private static final int PULSE_LOW_CODE = Om32Level.PULSE_LOW.getCode();

    protected final Om32Dispatcher encoder;

    public Om32Base(BaseAccessory settings, int maxModules, int maximumQueueCount) {
        super(settings, 0, 8192);
        // The dispatcher's sink is this object. maxModules caps accepted module numbers, and a
        // maximumQueueCount above zero makes dispatch run on a task queue instead of the caller's
        // thread.
        encoder = new Om32Dispatcher(settings.getSettings().getBuffer(), this, maxModules, maximumQueueCount);
    }

    @Override
    public final void setSwitch(Block block, ObjectType stateObject, int switchTime) throws IOException {
        AccessoryOutputType type = block.getStateObject();
        // A block with no switch-state chain but a valid id still reaches the dispatcher, which
        // handles OC32-tagged ids.
        if (type.hasWideAddress() || (block.getSwitchState() == null && ! block.getId().isValid())) {
            super.setSwitch(block, stateObject, switchTime);
            return;
        }
        if (type.isAspectType()) {
            // dispatch returns true only when something was sent or queued. Only then is a block
            // flagged ADDR_DUPLICATE passed on to propagateToLinked.
            if (encoder.dispatch(block, stateObject, switchTime)) {
                if (block.hasFlag(DecoderOptions.ADDR_DUPLICATE)) {
                    propagateToLinked(block, stateObject);
                }
            }
        }
    }

    @Override
    public final void onComplete(Block block, ObjectType stateObject) throws IOException {
        AccessoryOutputType type = block.getStateObject();
        if (type.hasWideAddress() || (! block.getId().isValid() && block.getSwitchState() == null)) {
            super.onComplete(block, stateObject);
            return;
        }
        if (type.isAspectType()) {
            // The completion path dispatches with a switch time of 0, so pulse lengths computed
            // from it are 0.
            if (encoder.dispatch(block, stateObject, 0)) {
                if (block.hasFlag(DecoderOptions.ADDR_DUPLICATE)) {
                    propagateToLinked(block, stateObject);
                }
            }
        }
    }

    @Override
    protected void releaseHardware() {
        encoder.close();
    }

    @Override
    protected boolean writeFunctions(SpeedSteps steps, int functions, int prevFunctions) {
        return false;
    }

    @Override
    protected final boolean writeSpeedStep(LocoSpeedInfo decoder, int speed) {
        return false;
    }

    @Override
    protected int getAccessoryDelay(int prevNr) {
        // Integer division: prevNr 1 to 64 gives 0 and 65 to 128 gives 1. prevNr 0 also gives 0,
        // because -1 / 64 truncates toward zero.
        return (prevNr - 1) / 64;
    }

    @Override
    protected final SwitchTiming buildAccessoryCommand(Address4 nextAddress, int switchTime, Block block8) {
        // Scales milliseconds by 60/1000 with truncation. 250 gives 15, and anything under 17
        // gives 0.
        int period = switchTime * 60 / 1000;
        int moduleNr, channel, special = -1;
        int code = 0;
        // Accessory numbers are 1-based, so addr is the 0-based position.
        int addr = nextAddress.getNumber() - 1;
        switch (block8.getStateObject()) {
        case DECODER63:
            // Example: addr 200 gives module 0, code 201 & 63 = 9, and special ((200 >>> 6) & 3)
            // << 3 = 24. That makes channel 30, or 31 for red.
            moduleNr = addr >>> 8;
            code = (addr + 1) & 63;
            special = ((addr >>> 6) & 3) << 3;
            channel = 6 + special;
            if (nextAddress.getDirection().isRed()) {
                channel++;
            }
            break;
        default:
            // Special stays -1 here, so writeAccessoryCommand sends no extra messages.
            moduleNr = addr >>> 4;
            channel = addr & 0x0f;
            if (nextAddress.getDirection().isRed()) {
                channel++;
            }
        }
        return new SwitchTiming(moduleNr, channel, period, special, code);
    }

    @Override
    protected final CommandResult2 writeAccessoryCommand(SwitchTiming command, boolean value) throws IOException {
        int module = command.module();
        int channel = command.switchOutput();
        // buildAccessoryCommand stored its special offset in the delay slot, so a value of -1
        // means no DECODER63 extras.
        int special = command.delay();
        if (value) {
            // When switching on, a DECODER63 command first sets channel 6+special with the 2-way
            // multi code, then channel special with the 6-way blink code carrying the stored code.
            // Only after that is the output pulsed high for period.
            if (special >= 0) {
                encoder.enqueue(module, 6 + special, MULTI2_CODE, 0);
                encoder.enqueue(module, special, BLINK_MULTI6_CODE, command.hold());
            }
            encoder.enqueue(module, channel, PULSE_HIGH_CODE, command.period());
        } else {
            // Switching off reverses the order: the output is pulsed low first, and then the blink
            // on channel special is cleared with parameter 0.
            encoder.enqueue(module, channel, PULSE_LOW_CODE, 0);
            if (special >= 0) {
                encoder.enqueue(module, special, BLINK_MULTI6_CODE, 0);
            }
        }
        return CommandResult2.SUCCEEDED;
    }

    @Override
    protected final void initializeDevices() {
    }

}
