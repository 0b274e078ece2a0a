package app.layout.model2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import app.event.listener.PropertyListener;
import app.io2.ItemReader;
import app.io2.ProtocolWriter;
import app.signal.ObserverAdapter;
import app.signal.TrackItem;
import java.util.ArrayList;
import java.util.List;

import c.a.n.e.table.SignalGroup;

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

    /** A switch of an on/off light (HeightItem's column drag): a positive value lights it, 0 puts it out. */
    @Test
    public void onOffLightFollowsTheValue() {
        assertSame(LightState.FULL, LightType.ON_OFF.applyToValue(LightState.OFF, 0, 1));
        assertSame(LightState.OFF, LightType.ON_OFF.applyToValue(LightState.FULL, 0, 0));
    }

    /** A blocked signal draws its type's empty aspect. */
    @Test
    public void blockedSignalDrawsTheEmptyAspect() {
        SignalType type = SignalType.AT_H1954;
        assertSame(type.getEmptyAspect(), SignalAspect.getBlocked().buildDrawing(type, type.getKind()));
    }

    /** A tracker moved from the old to the new stops (ListenerSet.updateFromSets) holds the new ones. */
    @Test
    public void trackerFollowsTheStopsFromOldToNew() {
        TrackItem s1 = new TrackItem("S1", "S1", false);
        TrackItem s2 = new TrackItem("S2", "S2", false);
        ObserverAdapter stops = new ObserverAdapter(new PropertyListener<Locomotive2, ActionProperty>() {
            @Override
            public void propertyChanged(Locomotive2 source, ActionProperty key, Object oldValue) {
            }

            @Override
            public void released(Locomotive2 source) {
            }
        });
        assertTrue(stops.updateFromSets(StopSelection.EMPTY, StopSelection.of(s1), null));
        List<Locomotive2> held = new ArrayList<>();
        stops.forEach(held::add);
        assertEquals(List.of(s1), held);
        assertTrue(stops.updateFromSets(StopSelection.of(s1), StopSelection.of(s2), null));
        held.clear();
        stops.forEach(held::add);
        assertEquals(List.of(s2), held);
    }

    /** A block side without positions (SideParser leaves brake and stop NaN) equals its copy. */
    @Test
    public void sidesWithUnsetPositionsAreEqual() {
        BlockSideInfo side = new BlockSideInfo(null, null, null, false, 0f, 0f, null, null, null, null,
            Float.NaN, Float.NaN, Platform.EMPTY, BlockSpeeds.ZERO, BlockSideInfo.typeToken, SignalGroup.NONE);
        BlockSideInfo same = new BlockSideInfo(null, null, null, false, 0f, 0f, null, null, null, null,
            Float.NaN, Float.NaN, Platform.EMPTY, BlockSpeeds.ZERO, BlockSideInfo.typeToken, SignalGroup.NONE);
        assertEquals(side, same);
        assertEquals(side.hashCode(), same.hashCode());
    }

    /** The advance action on a light (ControlCycler.advance, as ActionDispatcher runs it) switches it. */
    @Test
    public void advancingALightTogglesIt() {
        LightSignal light = new LightSignal("L1", "", LightState.UNLIT, LightType.ON_OFF);
        ControlCycler.advance(light, true);
        assertSame(LightState.LIT, light.getHead());
        ControlCycler.advance(light, true);
        assertSame(LightState.UNLIT, light.getHead());
    }

    /** Stored operators and system actions (ItemReader reads them with fromValue) come back as the same constant. */
    @Test
    public void storedValuesReadBackAsTheirConstant() {
        for (LogicalOperator operator : LogicalOperator.values()) {
            assertSame(operator, LogicalOperator.OR.fromValue(operator.getValue()));
        }
        for (ControlAction action : ControlAction.values()) {
            assertSame(action, ControlAction.BEEP.fromValue(action.getValue()));
        }
    }

    /** A single waiting or departure action (the shunting route's light) lands in its own list. */
    @Test
    public void singleActionsLandInTheirList() {
        TrainFunction light = new TrainFunction(null,
            TrackStep.of(FunctionCatalog.getLocomotiveCatalog().find("light.shunt"), FunctionState.ON), 0);
        TrainTimes waiting = TrainTimes.ofWaiting(light);
        assertEquals(List.of(light), List.copyOf(waiting.getWaiting().getItems()));
        assertTrue(waiting.getDeparture().isEmpty());
        TrainTimes departure = TrainTimes.ofDeparture(light);
        assertEquals(List.of(light), List.copyOf(departure.getDeparture().getItems()));
        assertTrue(departure.getWaiting().isEmpty());
    }
}
