/*
 * Applies slot-addressed bus commands to layout items. Each handler resolves the slot number
 * through the session's slot table to an address, then to a RouteView, and does nothing when
 * either lookup fails. Speed steps and function bits are written into bit fields by setLongValue,
 * which takes value, length and offset.
 */
package app.brivomex.ib;

import app.layout.model2.AccessoryState3;
import app.layout.model2.Direction;
import app.layout.model2.RouteView;
import app.station.AddressableItem;
import app.station.BaseController;
import app.station.SpeedStepConverter;

public final class SlotMessageHandler extends BaseController<IbSession> {

	public SlotMessageHandler(IbSession control) {
		super(control);
	}

	private RouteView findSlot(int slotId) {
		AddressableItem entry = controller.findSlot(slotId);
		return entry != null ? findItemById(entry.getAddress()) : null;
	}

	private void applySwitchCommand(RouteView item, int sw1, int sw2) {
		long v;
		int off;
		int len;
		switch (sw1) {
			case 5:
				// bits 4..6 of sw2 become bits 0, 8 and 16 of the 17-bit field at offset 12
				v = item.getFunctions().extractBits(12, 17) & ~0x10101L;
				if ((sw2 & 1 << 4) != 0) v |= 1L;
				if ((sw2 & 1 << 5) != 0) v |= 0x100L;
				if ((sw2 & 1 << 6) != 0) v |= 0x1_0000L;
				setLongValue(item, v, 17, 12);
				return;
			case 6:
				off = 0;
				len = 5;
				// Same encoding as onDirf: the low four bits move up one and bit 4 becomes bit 0,
				// e.g. sw2 0x13 gives 7.
				v = (sw2 & 0xF) << 1 | (sw2 & 0x10) >>> 4;
				break;
			case 7:
				off = 5;
				len = 7;
				v = sw2;
				break;
			case 8:
				setLongValue(item, sw2, 7, 13);
				return;
			default:
				return;
			case 9:
				off = 21;
				len = 7;
				v = sw2;
		}

		setLongValue(item, v, len, off);
	}

	@Override protected void onItemChanged(RouteView item) {
		controller.prefetchSlots(item);
	}


	public void onSwitchRequest(int value) {
		// Only requests with bit 11 set act; the low 11 bits plus one give the address, so 0x1805
		// switches address 6 to GREEN because bit 12 is set.
		boolean s2 = (value & 1 << 11) != 0;
		if (s2) {
			applyToItems((value & 2047) + 1, (value & 1 << 12) != 0 ? AccessoryState3.GREEN : AccessoryState3.RED, s2);
		}
	}

	public void onDirectionChange(int slotId) {
		RouteView swc = findSlot(slotId);
		if (swc == null) return;
		Direction dir = swc.getDirection();
		if (dir.isMoving()) setDirection(swc, dir.reverse());
	}

	public void onFunctions(int slotId, int v, int off, int len) {
		RouteView swc = findSlot(slotId);
		if (swc != null) setLongValue(swc, v, len, off);
	}

	public void onExpCommand(BrivoMexMessage m) {
		RouteView swc = findSlot(m.get(1));
		if (swc == null) return;

		int byte0 = m.get(0) & 0xFF;

		if (byte0 == 0x20) {
			int arg0 = m.get(2), arg1 = m.get(3);
			applySwitchCommand(swc, arg0, arg1);
			return;
		}

		// Outside the 0x20 form, any of bits 1 to 3 set makes this a no-op; bit 4 picks the flag
		// for the function number built from bytes 2 and 3.
		if ((byte0 & 0xE) != 0) return;
		boolean f2 = (byte0 & 1 << 4) != 0;

		setFunction(swc, m.getWord(2, 3), f2);
	}

	public void onDirf(int slotId, int v) {
		RouteView swc = findSlot(slotId);
		if (swc == null) return;
		Direction dir = (v & 1 << 5) == 0 ? Direction.FORWARD : Direction.BACKWARD;
		// e.g. v = 0x15 gives step 11 and, with bit 5 clear, FORWARD.
		int step = ((v & 15) << 1) | ((v & 1 << 4) != 0 ? 1 : 0);
		setDirection(swc, dir);
		setLongValue(swc, step, 5, 0);
	}

	public void onSpeed(int id, int speed) {

		RouteView swc = findSlot(id);
		if (swc == null) return;

		// 0 sets step 0, values above 1 are converted for the item's step count, and anything
		// else, including 1 and negatives, clears the mode and stops the item.
		if (speed == 0) {
			updateSpeedStep(swc, 0);
		}
		else if (speed > 1) {
			final int step = SpeedStepConverter.speedToStep(speed, swc.getSpeedSteps());
			updateSpeedStep(swc, step);
		}
		else {
			updateMode(swc, 0);
			swc.stop();
		}
	}
}
