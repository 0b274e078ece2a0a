package app.station.slx;

import app.control.feedback.FeedbackController;
import app.layout.model2.AccessoryState3;
import app.layout.model2.Direction;
import app.layout.model2.RouteView;
import app.station.BaseController;
import loco.protocol.DecoderType;

public final class BusDecoderHandler extends BaseController<FeedbackController> {

	public BusDecoderHandler(FeedbackController station) {
		super(station);
	}

	public boolean updateFeedbackBits(int address, int newValue, int oldValue) {
		// Only bits that changed are applied: a set bit gives RED, a cleared bit gives GREEN.
		int diff = oldValue ^ newValue;

		// Each bus address covers eight consecutive feedback items.
		int baseAddress = ((address - 1) << 3) + 1;
		// Address 1 covers items 1..8 and address 2 covers items 9..16, with bit 0 mapping to the
		// lowest item.
		for (int index = 0; index < 8; ++index) {
			int bit = 1 << index;
			if ((diff & bit) != 0) {
				applyToItems(baseAddress + index, (bit & newValue) != 0 ? AccessoryState3.RED : AccessoryState3.GREEN, true);
			}
		}
		return true;
	}

	public boolean setLocoSpeed(int address, int speed) {
		RouteView item = acquireItem(address);
		if (item == null) {
			return false;
		}
		int index = item.getChain().indexOf(address);
		if (index < 0) {
			// Address out of range
			return false;
		}
		int length;
		long value;
		int offset;
		
		// Brarevan decoders store a full byte at index * 8. Others store bits 0-4 as speed, bit 5
		// as direction and bits 6-7 as two function bits at offset 0 for slot 0. Later slots take
		// 8 bits starting at offset 2; slot 2 starts at 10.
		if (item.getAddressInfo() == DecoderType.BRAREVAN) {
			length = 8;
			value = speed & 0xFF;
			offset = index * length;
		} else if (index == 0) {
			int speedStep = speed & 0x1F;
			Direction direction = (speed & 0x20) != 0 ? Direction.BACKWARD : Direction.FORWARD;
			int functions = (speed >>> 6) & 0x3;
			// The 31-step value is scaled to the decoder's range: halved below 16 steps, kept
			// below 32, doubled below 64, quadrupled otherwise, then capped at steps. 20 with 128
			// steps gives 80.
			if (speedStep > 0) {
				int steps = item.getSpeedSteps();
				if (steps < 16) {
					speedStep >>= 1;
				} else if (steps < 32) {
					
				} else if (steps < 64) {
					speedStep <<= 1;
				} else {
					speedStep <<= 2;
				}
				if (speedStep > steps) {
					speedStep = steps;
				}
			}
			updateSpeedStep(item, speedStep);
			setDirection(item, direction);
			length = 2;
			value = functions;
			offset = 0;
		} else {
			length = 8;
			value = speed & 0xFF;
			offset = (index - 1) * length + 2;
		}
		setLongValue(item, value, length, offset);
		return true;
	}
	
	@Override
	public int adjustIndex(RouteView item, int value) {
		// Reverse scaling of the values above: 80 with 128 steps gives 20. Zero or negative gives
		// 0.
		if (value > 0) {
			int scale = item.getSpeedSteps();
			if (scale < 16) {
				value <<= 1;
			} else if (scale < 32) {
				
			} else if (scale < 64) {
				value >>= 1;
			} else {
				value >>= 2; 
			}
		} else {
			value = 0;
		}
		return value;
	}
}
