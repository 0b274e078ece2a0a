package app.layout.model2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.io2.ItemReader;
import app.io2.ProtocolWriter;
import org.junit.Test;

/**
 * Rules of the model types that the interlocking, the throttle and the wire format rest on.
 */
public class ModelRulesTest {

    /** The aspects InterlockingBlock builds for a route limit, read back as computeTargetSpeed reads them. */
    @Test
    public void signalLimitBitsReadBackAsTheInterlockingReadsThem() {
        // a distance (bit 24): restricted with the digit, capped by the shunt limit
        SignalAspect distance = SignalAspect.getGreen().withDistance(4);
        assertEquals(0x1000143, distance.getBits());
        assertTrue(distance.isRestricted() && distance.isShuntLimited() && !distance.isRepeat());
        assertSame(distance, distance.withDistance(4));
        // the restricted-limit index (bit 25): capped by the restricted limit
        SignalAspect index = SignalAspect.getGreen().withSpeedIndex(6);
        assertTrue(index.isRepeat() && !index.isShuntLimited());
        assertEquals(6, index.getSpeedDigit());
        // a short block turns a green advance into a short brake
        SignalAspect shortBrake = SignalAspect.getYellowC().withShortBrake();
        assertTrue(shortBrake.isGoType() && shortBrake.hasFlashBit() && shortBrake.isGreenAdvance());
        assertTrue(shortBrake.toString().startsWith("Short"));
        // the advance shown to the next signal, and the sentinels that are compared by identity
        assertSame(SignalAspect.getGreenYellow(), SignalAspect.getGreen().toAdvanced());
        assertSame(SignalAspect.getFlashRed(), SignalAspect.fromCode(4).toAdvanced());
        assertTrue(SignalAspect.fromCode(-1).isUndefined() && SignalAspect.fromCode(-2).isBlocked());
        // route digits from the speed control's display steps
        assertEquals(7, SignalAspect.getGreenShort().withRouteDigit(
            app.model.SpeedControl.DEFAULT.indexFor(75)).getRouteDigit());
    }

    /** Address3 on the wire: writeAddress3 puts getBits() as the byte count, readAddress3 takes it back. */
    @Test
    public void addressesCrossTheWireWithTheirByteCount() {
        Address3 uid = Address3.ofUid(0x80000001);
        Address3 node = Address3.indexed(0x7f0102030405a1L, 3);
        Address3 wide = Address3.of(0x0123456789L);
        ProtocolWriter out = new ProtocolWriter(64, null, false);
        out.writeAddress3(uid);
        out.writeAddress3(node);
        out.writeAddress3(wide);
        out.writeAddress3(Address3.EMPTY);
        out.writeByte(0x5a);
        ItemReader in = new ItemReader(null, null);
        in.open(out.build());
        Address3 uid2 = in.readAddress3();
        assertEquals(uid, uid2);
        assertEquals(4, uid2.getBits());
        Address3 node2 = in.readAddress3();
        assertEquals(node, node2);
        assertEquals(3, node2.getParam());
        assertEquals(wide, in.readAddress3());
        assertFalse(in.readAddress3().isSet());
        assertEquals(0x5a, in.readByte());
    }

    /** The throttle's step-mode change (Locomotive.applySpeedStep): resample, then the nearest step. */
    @Test
    public void speedProfileResampleKeepsTheRunningSpeed() {
        SpeedProfile steps14 = SpeedProfile.ofLinear(140, 14);
        SpeedProfile steps28 = SpeedProfile.resample(steps14, 28);
        assertEquals(29, steps28.length());
        assertEquals(140f, steps28.getMaxSpeed(), 0f);
        assertEquals(15f, steps28.speedAt(3), 0.001f);
        assertEquals(14, steps28.nearestIndex(steps14.speedAt(7), 5f));
        assertEquals(0, steps28.nearestIndex(steps14.speedAt(0), 5f));
        // between two steps: the upper one only when it is closer and within the tolerance
        assertEquals(7, steps14.nearestIndex(74f, 5f));
        assertEquals(8, steps14.nearestIndex(77f, 5f));
        assertEquals(steps14, SpeedProfile.resample(steps28, 14));
        assertSame(steps14, SpeedProfile.resample(steps14, 14));
    }
}
