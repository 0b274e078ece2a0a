/*
 * Turns locomotive speed, function and accessory requests into MotorolaPacket objects and hands
 * each one to the abstract send. Speeds are first scaled to the Motorola range by scaleSpeed.
 * Functions go one of two ways: decoders of type MOTOROLA_OLD get a single F1234 packet, and all
 * other decoders get one packet per changed F1 to F4, plus a speed packet when only F0 changed.
 */
package motorola;

import app.layout.model2.Address4;
import app.layout.model2.Direction;
import app.layout.model2.FunctionSet;
import app.layout.model2.RouteView;
import loco.protocol.AddressInfo;
import loco.protocol.DecoderType;
import app.station.LocoSpeedInfo;
import app.station.SpeedSteps;

/**
 * Creates Motorola packets for locomotive and accessory commands.
 *
 */
public abstract class MotorolaMessageSender {

    /**
     * A maxSpeed of 14 keeps the speed unchanged, and 27 or 28 fold the step into a half-step
     * form. Any other maxSpeed scales linearly down to 14, and a maxSpeed of 0 makes that division
     * throw ArithmeticException.
     */
    private int scaleSpeed(int speed, int maxSpeed) {
        switch (maxSpeed) {
        case 14:
            break;
        case 28:
        case 27: {
            if (speed > 1) {
                // Steps 0 and 1 pass through unchanged. Odd steps map to their half; even steps
                // also set bit 0x10. Step 5 gives (5+1)>>1 = 3; step 6 gives 7>>1 = 3, which
                // becomes 0x13.
                int decoded = (speed + 1) >> 1;
                speed = ((speed & 0x01) == 0) ? (0x10 | decoded) : decoded;
            }
            break;
        }
        // Integer division rounds down: step 63 of 126 gives 63 * 14 / 126 = 7.
        default: speed = speed * 14 / maxSpeed;
        }
        return speed;
    }

    public abstract void send(MotorolaPacket message);

    public final void sendState(Address4 addr, boolean on) {
        send(MotorolaPacket.forAccessory(addr.getNumber(), on, addr.getDirection()));
    }

    public final void sendSpeedStep(LocoSpeedInfo request, int decoderSpeed) {
        // The value of request.getSpeed() is passed as the packet's address argument, and the
        // scaled decoder speed as its speed.
        int address = request.getSpeed();
        int value = scaleSpeed(decoderSpeed, request.getMaxSpeed());
        Direction direction = request.getDirection();
        send(MotorolaPacket.forSpeed(address, request.getFlag(), value, direction));
    }

    public final void sendFunctions(SpeedSteps request, int state, int flags) {
        AddressInfo f = request.getAddressInfo();
        // Compares by identity with the MOTOROLA_OLD constant.
        if (f == DecoderType.MOTOROLA_OLD) {
            int code = request.getSpeedValue(flags, f.effectiveBits());

            // A flags value of zero or below leaves the code unshifted: skip-first shifts it left
            // one bit, and first-last rotates it right by effectiveBits.
            if (flags > 0) {
                AddressInfo.BitRotation rotation = f.shiftMode();
                int shiftValue = f.effectiveBits();
                if (rotation.isSkipFirst()) {
                    code <<= 1;
                } else if (rotation.isFirstLast()) {
                    code = AddressInfo.BitRotation.rotateRight(code, shiftValue);
                }
            }
            send(MotorolaPacket.forF1234(state, code));
        } else {
            int offs;
            // With flags at or below zero, F1 to F4 sit at flags+1 to flags+4, and F0 is read only
            // when flags is 0.
            if (flags <= 0) {
                offs = flags;
            } else {
                AddressInfo.BitRotation rotation = f.shiftMode();
                // Normal rotation keeps F0 at index flags with F1 to F4 just after it. Otherwise
                // F1 to F4 start at index flags: for flags 1 with first-last, F1 to F4 are indices
                // 1 to 4 and F0 is index 5.
                if (rotation.isNormal()) {
                    offs = flags;
                } else {
                    offs = flags - 1;
                    if (rotation.isSkipFirst()) {
                        flags = -1; // no separate F0 bit
                    } else {
                        flags += 4; // F0 bit follows the four function bits
                    }
                }
            }

            boolean latestFlagF0 = false;

            RouteView loc = request.getLoc();
            int rawSpeed = loc.getSpeedStep();
            int speed = scaleSpeed(rawSpeed, loc.getSpeedSteps());
            FunctionSet f0todatuFromConfig = request.getFallbackTable();

            // A negative flags value means there is no F0 bit, so latestFlagF0 stays false.
            if (flags >= 0) {
                latestFlagF0 = request.isStepValid(flags);
            }

            boolean isSent = false;
            // Each function packet carries the current F0 state and the scaled speed along with
            // the one changed function.
            for (int i = 1; i < 5; ++i) {
                int cmdFlags = offs + i;
                boolean flagF1 = request.isStepValid(cmdFlags);
                // Only functions whose state differs from the fallback table are sent; unchanged
                // ones produce no packet.
                if (flagF1 != f0todatuFromConfig.get(cmdFlags)) {
                    send(MotorolaPacket.forFunction(state, latestFlagF0, speed, i, flagF1));
                    isSent = true;
                }
            }

            // Each function packet already carries F0, so F0 needs its own speed packet only when
            // no function packet went out.
            if (!isSent && flags >= 0) {
                if (latestFlagF0 != f0todatuFromConfig.get(flags)) {
                    // Send F0 alone when it changed and no function packet was sent above
                    send(MotorolaPacket.forSpeed(state, latestFlagF0, speed, loc.getDirection()));
                }
            }
        }
    }

}
