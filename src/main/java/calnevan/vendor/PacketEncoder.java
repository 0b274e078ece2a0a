/*
 * Turns application requests into DccPacket objects and passes each one to emit, which a subclass
 * supplies. Accessory and decoder-CV requests go through mapAddress, locomotive requests through
 * toLongAddress, and service-mode CV requests keep the address given. The three settings are read
 * once in the constructor. sendFunctions walks the function groups in order, comparing desired
 * bits against a fallback table and emitting a packet only for the groups that differ.
 */
package calnevan.vendor;

import app.layout.model2.AccessoryState3;
import app.layout.model2.Address4;
import app.layout.model2.CvValue;
import app.layout.model2.Direction;
import app.layout.model2.FunctionSet;
import app.layout.model2.RouteView;
import loco.protocol.AddressInfo;
import loco.protocol.DccAddress;
import app.station.LocoSpeedInfo;
import app.station.SpeedSteps;

/**
 * The translation layer from application messages to DCC message bytes.
 *
 */
public abstract class PacketEncoder {

    private final int maxAddress;
    private final boolean offsetAddressing;
    private final boolean compactState;

    public PacketEncoder(EncoderSettings config) {
        maxAddress = config.getMaxAddress();
        offsetAddressing = config.isOffsetAddressing();
        compactState = config.isCompactState();
    }

    private int mapAddress(int address) {
        // With offset addressing, accessory 1 becomes 4; without it, it becomes 0.
        return offsetAddressing ? (address + 3) : address - 1;
    }

    private int toLongAddress(int address) {
        // At or above maxAddress the address gets the 0xC000 flag, which moves it onto the
        // two-byte path in DccPacket. With maxAddress 128, address 3 stays short and 300 becomes
        // 0xC12C.
        return address >= maxAddress ? (address | 0xC000) : address;
    }

    /*
     * Receives each packet produced by this encoder.
     */
    public abstract void emit(DccPacket packet);

    public final void sendCvWrite(int address, int cv, CvValue value) {
        DccPacket message = DccPacket.makeCvLong(mapAddress(address), cv, value);
        emit(message);
    }

    public final void sendState(Address4 address, boolean value) {
        int addr = mapAddress(address.getNumber());
        AccessoryState3 action = address.getDirection();
        // In compact mode the accessory direction is reversed before encoding.
        DccPacket message = DccPacket.makeState(addr, value, compactState ? action.opposite() : action);
        emit(message);
    }

    public final void sendCvService(int nodeAddress, int cv, CvValue value) {
        DccPacket message = DccPacket.makeCvOperation(nodeAddress, cv, value);
        emit(message);
    }

    public final void sendSpeed(LocoSpeedInfo info, int speed) {
        AddressInfo ai = info.getSpeedTable();
        int locoAddr = toLongAddress(info.getAddress());
        Direction forward = info.getDirection();
        DccPacket pack;
        // A speed table of 14 sends the loco's flag as the F0 bit, 126 selects the 126-step form,
        // and any other number falls back to 28 steps.
        switch (ai.number()) {
            case 14:
                pack = DccPacket.makeSpeed14(locoAddr, speed, forward, info.getFlag());
                break;
            case 126:
                pack = DccPacket.makeSpeed126(locoAddr, speed, forward);
                break;
            default:
                pack = DccPacket.makeSpeed28(locoAddr, speed, forward);
                break;
        }
        emit(pack);
    }

    public final void sendAspect(int address, int value) {
        DccPacket message = DccPacket.makeAspect(mapAddress(address), value);
        emit(message);
    }

    public final void sendCvDirect(int nodeAddress, int cv, CvValue value) {
        DccPacket message = DccPacket.makeCvShort(mapAddress(nodeAddress), cv, value);
        emit(message);
    }

    public final void sendFunctions(SpeedSteps state, int address, int group) {
        AddressInfo ai = state.getAddressInfo();
        int locoAddr = toLongAddress(address);
        FunctionSet fallback = state.getFallbackTable();
        int maxFunction = state.getMaxStep();
        AddressInfo.BitRotation shift = ai.shiftMode();
        int next;
        // The first group, or normal bit rotation, covers F0 plus four functions; otherwise only
        // four bits are read and F0 stays clear.
        if (group == 0 || shift.isNormal()) {
            if (ai.number() == 14) {
                // in 14 step mode F0 travels with the speed packet
                boolean light = state.isStepValid(group);
                if (light != fallback.get(group)) {
                    RouteView loc = state.getLoc();
                    emit(DccPacket.makeSpeed14(locoAddr, loc.getSpeedStep(), loc.getDirection(), light));
                }
                int first = group + 1;
                int functions = state.getSpeedValue(first, 4);
                // Shifting left by one leaves bit 0 empty, since makeF0F4 reads bit 0 as F0 and
                // bits 1 to 4 as F1 to F4.
                if (functions != (int) fallback.extractBits(first, 4))
                    emit(DccPacket.makeF0F4(locoAddr, functions << 1));
            } else {
                // Five bits, with bit 0 as F0, match makeF0F4's layout directly.
                int functions = state.getSpeedValue(group, 5);
                if (functions != (int) fallback.extractBits(group, 5)) {
                    emit(DccPacket.makeF0F4(locoAddr, functions));
                }
            }
            // F0-F4 (5 bits)
            next = group + 5;
        } else {
            int functions = state.getSpeedValue(group, 4);
            if (functions != (int) fallback.extractBits(group, 4))
                emit(DccPacket.makeF0F4(locoAddr, functions << 1));
            // F1-F4 (4 bits)
            next = group + 4;
        }
        // fn 5-8 (4 bits)
        int functions = state.getSpeedValue(next, 4);
        // Starting from group 0 in normal mode, the group starts run 5, 9, 13, 21 and then 29.
        if (functions != (int) fallback.extractBits(next, 4))
            emit(DccPacket.makeF5F8(locoAddr, functions));
        // fn 9-12 (4 bits)
        next += 4;
        functions = state.getSpeedValue(next, 4);
        if (functions != (int) fallback.extractBits(next, 4))
            emit(DccPacket.makeF9F12(locoAddr, functions));
        // fn 13-20 (8 bits)
        next += 4;
        functions = state.getSpeedValue(next, 8);
        if (functions != (int) fallback.extractBits(next, 8))
            emit(DccPacket.makeF13F20(locoAddr, functions));
        // fn 21-28 (8 bits)
        next += 8;
        functions = state.getSpeedValue(next, 8);
        if (functions != (int) fallback.extractBits(next, 8))
            emit(DccPacket.makeF21F28(locoAddr, functions));
        next += 8;
        // The five further eight-bit groups are sent only for LONG_126_ALT and when more than 28
        // functions are in use.
        if (ai == DccAddress.LONG_126_ALT && maxFunction > 28) {
                // fn 29-36 (8 bits)
                functions = state.getSpeedValue(next, 8);
                if (functions != (int) fallback.extractBits(next, 8))
                    emit(DccPacket.makeF29F36(locoAddr, functions));
                // fn 37-44 (8 bits)
                next += 8;
                functions = state.getSpeedValue(next, 8);
                if (functions != (int) fallback.extractBits(next, 8))
                    emit(DccPacket.makeF37F44(locoAddr, functions));
                // fn 45-52 (8 bits)
                next += 8;
                functions = state.getSpeedValue(next, 8);
                if (functions != (int) fallback.extractBits(next, 8))
                    emit(DccPacket.makeF45F52(locoAddr, functions));
                // fn 53-60 (8 bits)
                next += 8;
                functions = state.getSpeedValue(next, 8);
                if (functions != (int) fallback.extractBits(next, 8))
                    emit(DccPacket.makeF53F60(locoAddr, functions));
                // fn 61-68 (8 bits)
                next += 8;
                functions = state.getSpeedValue(next, 8);
                if (functions != (int) fallback.extractBits(next, 8))
                    emit(DccPacket.makeF61F68(locoAddr, functions));
                next += 8;
        }
        // binary states
        for (int fno = next; fno <= maxFunction; ++fno) {
            boolean v = state.isStepValid(fno);
            if (fallback.get(fno) != v) {
                DccPacket p = DccPacket.makeBinaryState(locoAddr, fno, v);
                emit(p);
            }
        }
    }

}
