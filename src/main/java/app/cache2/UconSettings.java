/*
 * Settings of the µCon-Manager module, which supports only booster control types and creates a
 * BoosterManager for each stream. It stores the event interval with a default of 500 ms. It also
 * stores the enabled protocols packed into one int, with one protocol code per 4-bit nibble and
 * the first protocol in the lowest nibble.
 */
package app.cache2;

import app.layout.model2.AccessoryOutputType;
import app.layout.model2.BitOperation;
import app.layout.model2.ControlType;
import app.layout.model2.DecoderCapabilities;
import loco.protocol.AddressInfo;
import app.station.BaseAccessory;
import app.station.BaseDecoder;
import app.station.ConfigVariable;
import app.station.ControlHandler;
import app.station.DecoderController;
import app.station.DuplexStream;
import app.station.Protocol;
import app.station.ProtocolController;
import app.collect.immutable.BitEnumSet;
import app.collect.immutable.ImmutableList;
import app.collect.immutable.ImmutableSet;

/** Features of the µCon-Manager module. */
public final class UconSettings extends BaseDecoder implements DecoderController, ProtocolController {
	public static final BitEnumSet<ControlType> boosterFlags = BitEnumSet.of(ControlType.BOOSTERS);
	
	private static final DecoderCapabilities bufferSettings = 
			DecoderCapabilities.withMain(
					0x400, true,
					BitOperation.WRITE_BYTE,
					BitOperation.WRITE_BIT
			);
	
	public UconSettings(ControlHandler station) {
		super(station);
	}

	@Override
	public boolean isSupported(ControlType controlType) {
		return controlType.isBoosters();
	}

	public int getEventInterval() {
		return getIntValue(ConfigVariable.EVENT_INTERVAL, 500);
	}

	@Override
	public BoosterManager createHandler(DuplexStream station) {
		return new BoosterManager(station, this);
	}
	
	@Override
	public int getSupportedSteps(AddressInfo addr) {
		// MFX addresses report 28 steps; any other address reports its own number.
		return addr.protocol().isMfx() ? 28 : addr.number();
	}

	@Override
	public int getDefaultLimit(AddressInfo addr) {
		// MFX gets a limit of 5; other addresses use their bit count.
		return addr.protocol().isMfx() ? 5 :
		       addr.bits();
	}

	public void setEventInterval(int millis) {
		setIntOption(ConfigVariable.EVENT_INTERVAL, millis, 500);
	}

	@Override
	public ImmutableSet<AccessoryOutputType> findDecoders(app.layout.model2.DeviceType deviceType) {
		return BaseAccessory.ALL_FLAG_SET;
	}

	public ImmutableList<Protocol> getProtocols() {
		int present = getIntValue(ConfigVariable.PROTOCOLS, 1);
		// A stored 0 means no protocol is enabled.
		if (present == 0) return ImmutableList.empty();
		int first = present & 0xF;
		// For example, 0x01 gives one protocol, code 1. 0x21 gives code 1 followed by code 2. Only
		// the two lowest nibbles are read.
		if (first == present) return ImmutableList.ofSingle(Protocol.forCode(first));
		int second = (present >>> 4) & 0xF;
		return ImmutableList.of2(Protocol.forCode(first),
		                         Protocol.forCode(second));
	}

	@Override
	public void setProtocols(ImmutableList<Protocol> enabled) {
		int val;
		if (enabled != null) {
			int encoded = 0;
			int shift = 0;
			for (Protocol p : enabled) {
				// Each protocol takes the next nibble, so values v1 and v2 are stored as v1 + (v2
				// << 4); a null list stores 0. A third protocol would go to a nibble that
				// getProtocols does not read.
				encoded += p.getValue() << shift;
				shift += 4;
			}
			val = encoded;
		} else {
			val = 0;
		}
		setIntOption(ConfigVariable.PROTOCOLS, val, 1);
	}
}
