/*
 * Runs a command-station session over a duplex byte stream using a slot-based message protocol.
 * Outbound speed, function, accessory, CV-programming and slot requests go through one
 * LocoConnection, and every inbound message comes back through dispatchMessage, which routes it by
 * opcode. A local SlotTable mirrors the station's slots and maps slot numbers to loco addresses,
 * so inbound slot, function and direction reports reach the vehicles at the slot's address. When a
 * SlotMessageHandler exists, it takes messages this class does not handle itself, and on a virtual
 * master it answers throttle requests as if it were the station. Until initializeStation runs,
 * masterType stays UNKNOWN and features stays null, so type and firmware checks return false.
 */
package app.brivomex.ib;

import app.layout.model2.AccessoryState3;
import app.layout.model2.Address;
import app.layout.model2.Address3;
import app.layout.model2.Address4;
import app.layout.model2.AddressChain;
import app.layout.model2.AccessoryOutputType;
import app.layout.model2.Block;
import app.layout.model2.ChainNode2;
import app.layout.model2.CvValue;
import app.layout.model2.Direction;
import app.layout.model2.FunctionSet;
import app.layout.model2.LocationChain;
import app.layout.model2.ObjectType;
import app.layout.model2.Polarity;
import app.layout.model2.Register;
import app.layout.model2.RouteView;
import app.layout.model2.TaskScheduler;
import app.layout.model2.TrackType;
import app.layout.model2.VehicleState;
import loco.protocol.AddressInfo;
import loco.protocol.DccAddress;
import loco.protocol.SelectableProtocol;
import app.station.AbstractDccController;
import app.station.Accessory;
import app.station.CommandResult2;
import app.station.DuplexStream;
import app.station.LocoSpeedInfo;
import app.station.SpeedStepConverter;
import app.station.SpeedSteps;
import app.station.SwitchData;
import app.station.TrackState;
import app.station.VehicleInfo;
import calnevan.vendor.DccPacket;
import app.p50x.OpCode;
import app.collect.immutable.BitCounts;
import app.collect.immutable.ByteCodec;
import app.collect.immutable.ImmutableSet;
import app.collect.immutable.Sleeper;
import app.archive.Version;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class IbSession extends AbstractDccController<SwitchData> {

    private static final Logger logger18 = Logger.getLogger(IbSession.class.getName());
	/**
	 * Function indexes sent as the three high bits of expanded group 5 when writeFunctions starts
	 * at function 0. They equal the pos-17, pos-9 and pos-1 positions that writeFunctions computes
	 * for a start of 0 once pos has reached 29.
	 */
	private static final int[] functionBitPositions = { 12, 20, 28 };
	/**
	 * Firmware version of intelli box
	 */
	private volatile Version features;

	/**
	 * Age in milliseconds after which a cached slot counts as expired in isSlotExpired.
	 * findOrFetchSlot re-reads an expired slot only when its vehicle is stopped.
	 */
	private final int timeout = 30000;

	/**
	 * Type of master interface
	 */
	private volatile SystemType masterType = SystemType.UNKNOWN;

	/**
	 * Taken from config.getSwitchAcknowledgement(). Accessory addresses at or above it are sent
	 * with SW_ACK instead of SW_REQ. A value of zero selects SW_REQ for every address.
	 */
	private final int shortAddressLimit;

	/**
	 * When true, functions above the first groups go out as expanded slot commands, and
	 * getLocoAddressCommand can choose LOCO_XADR. When false, they go out as LOCO_F912 or as raw
	 * DCC group packets.
	 */
	private final boolean legacySlots;
	/**
	 * When true, handleMultiSense keeps only 11 block bits and reads bit 11 as the polarity.
	 * Otherwise it keeps 12 bits and the polarity is UNKNOWN.
	 */
	private final boolean wideAddressing;

	/**
	 * If non-empty, requestAllFeedbacks throws every switch in this range instead of querying
	 * feedback modules one by one.
	 */
	private final AddressRange feedbackRange;

	/**
	 * Local mirror of the station's slots, keyed by slot number and by loco address. Every slot
	 * read, status change, move and emulated write updates it.
	 */
	private final SlotTable slotManager;

	/**
	 * Its offset is added to the unit numbers in LISSY_REP reports, and its delay sets when an
	 * occupied unit is cleared again.
	 */
	private final SlotInterval lissyTiming;
	private final TaskScheduler scheduler;
	private final LocoConnection commandSender;

	/**
	 * Null unless the config is virtual and the session does not handle both vehicles and
	 * accessories. Most paths check it for null, but the emulated-master handlers use it directly,
	 * since dispatchMessage reaches them only when it exists.
	 */
	private final SlotMessageHandler ibHandler;

	/**
	 * Copies the config into final fields and registers dispatchMessage as the LocoConnection
	 * callback, so every inbound message arrives there.
	 */
	public IbSession(final DuplexStream stream, final CommandStationConfig config) {
		super(config, 16384, 2048);

		this.shortAddressLimit = config.getSwitchAcknowledgement();
		this.legacySlots = config.supportsNewFunctions();
		this.wideAddressing = config.hasRailComPolarity();
		this.feedbackRange = config.getFeedbackReportAddress();

		this.slotManager = new SlotTable(config.getSlotCount());
		this.lissyTiming = SlotInterval.DEFAULT;
		this.scheduler = getGameState().getDisplay().getSettings();

		this.commandSender = new LocoConnection(stream, config.getCallback(), this::dispatchMessage,
				config.getVariant());

		// The handler exists only when config.isVirtual() is true and hasVehicles() and
		// hasAccessories() are not both true.
		this.ibHandler = !config.isVirtual() || (hasVehicles() && hasAccessories()) ? null
				: new SlotMessageHandler(this);
	}

	/**
	 * Walks the vehicle's address chain and sends SLOT_STAT1 with the given status for each
	 * address whose cached slot is in use. An IO error is reported for that slot, and the walk
	 * continues.
	 */
	private void sendSlotFunctions(final RouteView p, final SlotStatus s) {

		// This protocol number is combined with the status into stat1 by
		// ProtocolMapper.encodeFlags.
		final int speedStepMode = p.getAddressInfo().number();
		AddressChain a = p.getChain();
		for (; a != null; a = a.getNext()) {
			final int address = a.getAddress();
			final SlotSnapshot slot = getSlot(address);
			if (slot != null && slot.isInUse()) {
				final int id = slot.getNumber();
				try {
					sendSlotStatus(id, s, speedStepMode);
				} catch (final IOException e) {
					reportIoError(e);
				}
			}
		}

	}

	/**
	 * Sets each accessory from start to end, inclusive, to GREEN, using the player's switch time.
	 * The first IO error stops the loop, so the later addresses in the range are not sent.
	 */
	private void requestFeedbackRange(final AddressRange feedbackRange) {
		if (feedbackRange.isEmpty()) {
			return;
		}
		final Accessory accessory = getPlayer();
		final int delay = accessory.getSwitchTime();
		try {
			for (int address = feedbackRange.getStart(); address <= feedbackRange
					.getEnd(); ++address) {
				final Address4 addr = Address4
						.of(address, AccessoryState3.GREEN);
				setSwitch(
						getAttachmentStore().createElement(addr,
								AccessoryOutputType.DEFAULT, accessory),
						addr.getDirection(), delay);
			}
		} catch (final IOException e) {
			reportIoError(e);
		}
	}

	/**
	 * When legacySlots is set, copies the vehicle's upper function state into the slot before the
	 * handler releases the item. handleSlotMove calls this only for a null move, where source
	 * equals destination.
	 */
	private void syncLocoFunctions(final SlotSnapshot slot, final RouteView p) {

		if (legacySlots) {
			try {
				sendLocoFunctionState(slot, p);
			} catch (final IOException e) {
				reportIoError(e);
			}
		}

		ibHandler.releaseItem(p);
	}

	/**
	 * True for an IB-type master whose firmware does not report at least 1.55, including when no
	 * version is known yet. CV access then uses peer commands through sendProgCommand instead of
	 * programmer-slot writes through writeCv.
	 */
	private boolean hasFeedbackSupport() {
		return masterType().isIntellibox() && !hasFeature(1, 55);
	}

	/**
	 * Values below 128 fit in one 7-bit protocol byte. Callers use this test for loco addresses
	 * and for slot numbers alike.
	 */
	private static boolean isShortAddress(final int locoAddress) {
		return locoAddress < 128;
	}

	/**
	 * Word layout: bits 0 to 10 hold address minus one, 0x800 turns the output on, and 0x1000
	 * selects green. For example, address 5 green gives 4 | 0x800 | 0x1000 = 0x1804. The message
	 * is sent without waiting for a reply.
	 */
	private void sendSwitchRequest(final int address, final AccessoryState3 action)
			throws IOException {
		int sw = ((address - 1) & 0x7ff) | 0x800;
		if (action.isGreen()) {
			sw |= 0x1000;
		}
		final BrivoMexMessage m = BrivoMexMessage.withValue(LocoOpcode.SW_REQ, sw);
		commandSender.send(m);
	}

	/**
	 * A slot is expired when its timestamp plus getSlotTimeout() (30000 ms) lies in the past.
	 */
	private boolean isSlotExpired(final SlotSnapshot slot) {
        return slot.getTimestamp() + getSlotTimeout() < System.currentTimeMillis();
    }

	/**
	 * Builds the inverse of the function-flag branch of handleExpCmd. The first byte holds bits 7
	 * and 8 of the slot, 0x10 for the on state, and 0x8 when the function index has bit 14 set.
	 * For example, slot 300 with function 40 switched on gives cmd (300>>>7)&3 = 2, then | 0x10 =
	 * 0x12, which handleExpCmd reads as group 2 with the state bit set. The function index is
	 * split into two 7-bit parts.
	 */
	private void sendExpandedFunction(final int slotId, final int prefixBits,
			final boolean state) throws IOException {

		int cmd;
		cmd = (slotId >>> 7) & 3;
		int function = prefixBits & 0x7f;
		int param = (prefixBits >>> 7) & 0x7f;
		if (state) {
			cmd |= 0x10;
		}
		if ((prefixBits >>> 14) != 0) {
			cmd |= 8;
		}

		final BrivoMexMessage request = BrivoMexMessage.withFourArgs(
				LocoOpcode.EXP_CMD, cmd, slotId, function, param);
		commandSender.request(request);

		if (logger18.isLoggable(Level.FINE)) {
			logger18.fine("f" + prefixBits + "=" + state);
		}
	}

	/**
	 * Sends one raw DCC packet. An IO error is reported rather than thrown, so callers inside
	 * message handling keep going.
	 */
	private void sendPacket(final DccPacket p) {
		try {
			commandSender.sendDccPacket(p);
		} catch (final IOException e) {
			reportIoError(e);
		}
	}

	/**
	 * Runs from the scheduler after the lissyTiming delay and clears the reported unit again
	 * through scheduleSwitch.
	 */
	private void delayedSwitchFeedback(final int unit) {
		scheduleSwitch(unit);

	}

	/**
	 * Callers pass a slot number here. Slots below 128 get LOCO_DIRF. Higher slots get expanded
	 * group 6 only when legacySlots is set; otherwise nothing is sent for them.
	 */
	private void sendLocoFunctions(final int address, final int bits) throws IOException {

		if (isShortAddress(address)) {
			final BrivoMexMessage request = BrivoMexMessage.withArgs(
					LocoOpcode.LOCO_DIRF, address, bits);
			commandSender.request(request);
		} else if (legacySlots) {
			sendExpandedCommand(address, 6, bits);
		}
	}

	/**
	 * First byte = 0x20 | slot bits 7 and 8. The (cmd1 >> 4) & 8 term is zero for the groups 4 to
	 * 9 used here. handleExpCmd decodes this as group 4 and hands cmd1 to applyFunctionInfo as its
	 * id. For example, slot 200 with group 8 gives first byte 0x21. Returns the station's reply to
	 * the request.
	 */
	private BrivoMexMessage sendExpandedCommand(final int address, final int cmd1,
			final int cmd2) throws IOException {
		return commandSender.request(BrivoMexMessage.withFourArgs(LocoOpcode.EXP_CMD,
				((cmd1 >> 4) & 8) | 0x20 | ((address >>> 7) & 3), address, cmd1, cmd2));
	}

	/**
	 * writeCv and sendProgCommand pass the CV number as the third argument. Only status 1 or 0x40
	 * returns true. Failures report -1 to listeners through sendCommandToAll, and also through
	 * sendAccessoryCommand when address is 0.
	 */
	private boolean runProgrammingTask(BrivoMexMessage msg, int address, int locoAddress) throws IOException {

		int status = 0;
		boolean fired = false;
		// Tries up to four times, waiting 4000 ms each time. A zero status pauses 500 ms and tries
		// again, and any non-zero status ends the loop at once.
		for (int tries = 0; tries < 4; ++tries) {
			status = commandSender.awaitAck(msg, 4 * 1000);
			if (status == 0) {
				Sleeper.sleepMillis(500);
			} else {
				break;
			}
		}

		// Zero after all four tries means no task ran. That is only logged, and nothing is
		// reported to listeners.
		if (status != 0) {
			switch (status) {
			case 0x1:
				logger18.config("Programming task succesfull.");
				fired = true;
				break;
			case 0x40:
				logger18.config("Programming task accepted blind!");
				fired = true;
				break;
			// 0x7F reports -1 only for service-track tasks (address 0). On the main track it is
			// only ignored.
			case 0x7F:
				if (address == 0) {
					logger18.warning("Programming task not implemented.");
					sendCommandToAll(address, locoAddress, -1);
					sendAccessoryCommand(address, locoAddress, -1);
				}
				break;
			default:
				if (logger18.isLoggable(Level.WARNING)) {
					logger18.warning("Programming error " + status);
				}
				sendCommandToAll(address, locoAddress, -1);
				if (address == 0) {
					sendAccessoryCommand(address, locoAddress, -1);
				}
			}
		} else {
			logger18.warning("Programmer busy, task cannot execute.");
		}

		return fired;
	}

	/**
	 * Returns a slot only when a reply holds slot data, or for a null move on a long slot. In
	 * every other case the result is null.
	 */
	private SlotSnapshot moveSlots(final int source, final int dest,
			final boolean parseResponse) throws IOException {

		// When either slot is 128 or above, an expanded group 7 (0x38) command with subcommand 0
		// is used. Its bytes match what handleExpCmd decodes as a move: the destination's bits 7
		// and 8 go in byte 3 and its low 7 bits in byte 4.
		if (!isShortAddress(source) || !isShortAddress(dest)) {
			final int cmd = 0x38 | ((source >>> 7) & 3);
			final int arg1 = source & 0x7f;
			final int cmd2 = (dest >>> 7) & 3;
			final int arg2 = dest & 0x7f;

			commandSender.request(BrivoMexMessage.withFourArgs(LocoOpcode.EXP_CMD, cmd,
					arg1, cmd2, arg2));

            // No slot data comes back for the expanded form, so a null move reads the slot again
            // with RQ_SL_DATA. A real move returns null.
            return source == dest ? requestSlot(dest) : null;
		}

		final BrivoMexMessage m = BrivoMexMessage.withArgs(LocoOpcode.MOVE_SLOTS,
				source, dest);
		final BrivoMexMessage response = commandSender
				.request(m);
		if (response == null) {
			return null;
		}

		// A LONG_ACK whose echoed opcode, with the high bit put back, equals MOVE_SLOTS is a
		// refusal, and its error code is logged. Any other reply is logged as unexpected.
		final LocoOpcode newCmd = response.getOpcode();
		if (newCmd == LocoOpcode.SL_RD_DATA) {
			final SlotSnapshot mt = parseSlotResponse(response,
					parseResponse);
			return mt;
		} else if (newCmd == LocoOpcode.LONG_ACK
				&& (response.getMaskedByte(1) | 0x80) == LocoOpcode.MOVE_SLOTS
						.getCode()) {
			if (logger18.isLoggable(Level.WARNING)) {
				logger18.warning(
						"Could not move slot, error code " + response.getMaskedByte(2));
			}
		} else {
            if (logger18.isLoggable(Level.WARNING)) {
                logger18.warning("Wrong response on Slot request by address " + response);
            }
		}
		return null;
	}

	/**
	 * Sends nothing for an unknown status. After sending, it updates the local slot to match. A
	 * non-null result from setStatus is logged as a change.
	 */
	private void sendSlotStatus(final int slotId, final SlotStatus status,
			final int protocol) throws IOException {
		if (status.isKnown()) {
			final int arg1 = ProtocolMapper.encodeFlags(status, protocol);
			commandSender.request(BrivoMexMessage.withArgs(
					LocoOpcode.SLOT_STAT1, slotId, arg1));
			final SlotSnapshot mt = slotManager.setStatus(slotId, status);
			if (mt != null && logger18.isLoggable(Level.FINE)) {
				logger18.fine("Slot changed: " + mt);
			}
		}
	}

	/**
	 * id is the expanded group number (4 to 9) from handleExpCmd. packetLen is the function offset
	 * of a consist member, or 0 for the chain head. Each case works out a bit window (value,
	 * length, offset) that sendFunctionBits writes. When legacySlots is off and packetLen is 0,
	 * the change is also sent to the loco address as a DCC group packet.
	 */
	private void applyFunctionInfo(final RouteView p, final int id, final int bits,
			final int packetLen) {

		long newFuncs;
		final int newLen;
		final int offset;

		// Any id other than 4 to 9 is ignored.
		switch (id) {
		// Group 4 carries speed. Only the chain head applies it, and no function bits change.
		case 4: {
			if (packetLen == 0) {
				setEntityAttribute(p, getSpeedStepsDown(p, getAdjustedSpeed(p, bits)));
			}
		}
			return;
		// Bits 4, 5 and 6 hold F12, F20 and F28. They are merged into a 17-bit window starting at
		// function 12, where they sit at relative bits 0, 8 and 16.
		case 5: {
		    final FunctionSet current = p.getFunctions();
			final boolean f0 = (bits & (1 << 4)) != 0;
			final boolean f1 = (bits & (1 << 5)) != 0;
			final boolean f2 = (bits & (1 << 6)) != 0;
			if (!legacySlots && packetLen == 0) {
				final int address = p.getAddress();
				if (f0 != current.get(12)) {
					final int f9f12 = (int) current.extractBits(9, 3);
					sendPacket(DccPacket.makeF9F12(address, f0 ? f9f12 | (1 << 3) : f9f12));
				}
				if (f1 != current.get(20)) {
					final int f13f20 = (int) current.extractBits(13, 7);
					sendPacket(DccPacket.makeF13F20(address, f1 ? f13f20 | (1 << 7) : f13f20));
				}
				if (f2 != current.get(28)) {
					final int f21f28 = (int) current.extractBits(21, 7);
					sendPacket(DccPacket.makeF21F28(address, f2 ? f21f28 | (1 << 7) : f21f28));
				}
			}
			// 0000-0000 0000-0001 0000-0001 0000-0001
			final long mask = ~0x10101;
			newFuncs = current.extractBits(12, 17) & mask;

			if (f0) {
				newFuncs |= 1;
			}
			if (f1) {
				newFuncs |= 1 << 8;
			}
			if (f2) {
				newFuncs |= 1 << 16;
			}

			newLen = 17;
			// The window is written 17 bits wide, so the functions between F12, F20 and F28 are
			// written back with the values read from current.
			offset = 12 + packetLen;
		}
			break;
		case 6:
		{
			// In the dirf layout, bit 4 is F0 and bits 0 to 3 are F1 to F4; this reorders them
			// into F0 to F4 as bits 0 to 4. For example, bits 0x13 give 1 | (3 << 1) = 7, which
			// turns on F0, F1 and F2.
			final int speedStep = ((bits & 0x10) >>> 4) | ((bits & 0x0f) << 1);

			if (packetLen == 0) {
				setEntityStatus(p, (bits & (1 << 5)) == 0 ? Direction.FORWARD
						: Direction.BACKWARD);
				if (!legacySlots) {
					sendPacket(DccPacket.makeF0F4(p.getAddress(), speedStep));
				}
			}

			newLen = 5;
			offset = packetLen;
			newFuncs = speedStep;
		}
			break;
		// Low nibble = F5 to F8 and bits 4 to 6 = F9 to F11. The DCC F9 to F12 packet keeps F12
		// from the current state at bit 3, because this group does not carry it.
		case 7:
			if (!legacySlots) {
				if (packetLen == 0) {
					final FunctionSet current = p.getFunctions();
					if (current.extractBits(5, 4) != (bits & 0xf)) {
						sendPacket(DccPacket.makeF5F8(p.getAddress(), bits));
					}
					final long f9f12 = current.extractBits(9, 3);
					final int newF9F12 = bits >>> 4;
					if (f9f12 != newF9F12) {
						final int state = (p.getFunctions().get(12) ? (1
								<< 3) : 0) | newF9F12;
						sendPacket(DccPacket.makeF9F12(p.getAddress(), state));
					}
				}
			}
			newFuncs = bits;
			newLen = 7;
			offset = 5 + packetLen;
			break;
		// Groups 8 and 9 carry F13 to F19 and F21 to F27. F20 or F28 for the DCC packet is taken
		// from the current state as bit 7.
		case 8:
			if (!legacySlots) {
				if (packetLen == 0) {
					final int newState = p.getFunctions().get(20) ? bits | (1 << 7) : bits;
					sendPacket(DccPacket.makeF13F20(p.getAddress(), newState));
				}
			}
			newFuncs = bits;
			newLen = 7;
			offset = 13 + packetLen;
			break;
		case 9:
			if (!legacySlots) {
				if (packetLen == 0) {
					final int newState = p.getFunctions().get(28) ? bits | (1 << 7) : bits;
					sendPacket(DccPacket.makeF21F28(p.getAddress(), newState));
				}
			}
			newFuncs = bits;
			newLen = 7;
			offset = 21 + packetLen;
			break;
		default:
			return;
		}
		sendFunctionBits(p, newFuncs, newLen, offset);
	}

	/**
	 * Decodes a SW_REQ word laid out as in sendSwitchRequest. The output-on bit 0x800 makes the
	 * change immediate only when the master type uses that bit. For example, 0x1804 means address
	 * 5 set to green.
	 */
	private void handleSwitchRequest(final int request) {
		final int address = (request & 0x7ff) + 1;
		final AccessoryState3 action;
		final boolean useAc = masterType().usesOutputBit();
		final boolean immediate = useAc && (request & 0x800) != 0;
		if ((request & 0x1000) != 0) {
			action = AccessoryState3.GREEN;
		} else {
			action = AccessoryState3.RED;
		}
		updateAccessories(address, action, SelectableProtocol.DEFAULT, immediate, null);
	}

	/**
	 * Only a report with exactly one of 0x800 and 0x1000 set changes state: 0x800 means RED and
	 * 0x1000 means GREEN. A report with both bits or with neither is ignored.
	 */
	private void handleSwitchReport(final int report) {
		final int address = (report & 0x7ff) + 1;

		final int firstState = (report & 0x800) != 0 ? 1 : 0;
		final int secondState = (report & 0x1000) != 0 ? 1 : 0;

		if ((firstState ^ secondState) != 0) {
			updateAccessories(address, firstState != 0 ? AccessoryState3.RED
					: AccessoryState3.GREEN, SelectableProtocol.DEFAULT,
					false,
					null);
		}
	}

	/**
	 * Answers a SW_STATE query as the emulated master, with LONG_ACK value 32 for green and 0
	 * otherwise.
	 */
	private void handleSwitchState(final int state) {
		final int address = (state & 0x7ff) + 1;
		final AccessoryState3 action = ibHandler.getFunctionType(address);
		if (logger18.isLoggable(Level.CONFIG)) {
			logger18.config(
					"Switch with address " + address + " requested");
		}
		final int value = action.isGreen() ? 32 : 0;
		sendLongAck(LocoOpcode.SW_STATE, value);
	}

	/**
	 * On a virtual master, a found vehicle and slot are answered with slot data. Address 0, an
	 * unknown vehicle or no free slot get LONG_ACK 0. On a real master, the station answers, so
	 * the request is only recorded in the handler.
	 */
	private void handleLocoAddress(final LocoOpcode command, final int address) {

		if (masterType.isVirtual()) {
			if (address != 0) {
				final RouteView p = ibHandler.acquireItem(address);

				if (p != null) {
					final SlotSnapshot slot = slotManager.acquireSlot(address);
					if (slot != null) {
						sendSlotData(slot, p);

						if (logger18.isLoggable(Level.CONFIG)) {
							logger18.config(
									"Request address=" + address + ", slot=" + slot.getNumber());
						}
						return;
					}
				}
			}
			sendLongAck(command, 0);

		} else {
			if (address != 0) {
				final RouteView p = ibHandler.acquireItem(address);
				ibHandler.updateItemState(p);
				if (logger18.isLoggable(Level.CONFIG)) {
					logger18.config("Address " + address + " requested.");
				}
			}

		}

	}

	/**
	 * Reached from peer command 0x15. Only vehicles whose own address equals the slot address are
	 * reversed, so consist members stay as they are. A stopped vehicle keeps its direction.
	 */
	private void handleDirectionChange(final int slotId) {
		final SlotSnapshot slot = findSlot(slotId);
		if (slot == null) {
			return;
		}
		final int address = slot.getAddress();
		final ImmutableSet<? extends RouteView> list = getLocosInSlot(slot);
		for (final RouteView p : list) {
			if (p.getAddress() == address) {
				final Direction dir = p.getDirection();
				if (dir.isMoving()) {
					setEntityStatus(p, dir.reverse());
					if (logger18.isLoggable(Level.FINE)) {
						logger18.fine("Direction of vehicle " + p.getName()
								+ " changed by IMM.");
					}
				}
			}
		}
		logger18.finest("Direction change processed");
	}

	/**
	 * Runs for every message the LocoConnection receives. As a rule, this class handles vehicle
	 * messages when hasVehicles() is true and accessory messages when hasAccessories() is true.
	 * Otherwise the message goes to ibHandler if it exists, and it is dropped if not.
	 */
	private void dispatchMessage(BrivoMexMessage msg) {
		final LocoOpcode opcode = msg.getOpcode();
		switch (opcode) {
		case ON:
			registerListener(TrackState.GO);
			break;
		case OFF:
			registerListener(TrackState.STOP);
			break;
		case INPUT_REP: {
			final int value = msg.getWord(0, 1);
			if (hasFeedbacks()) {
				handleFeedback(value);
			}
			break;
		}
		case SW_REP: {
			final int value = msg.getWord(0, 1);
			// Bit 0x2000 marks a sensor input carried in a switch report. That word is decoded
			// like INPUT_REP.
			if ((value & 0x2000) != 0) {
				if (hasFeedbacks()) {
					handleFeedback(value);
					if (logger18.isLoggable(Level.FINE)) {
						logger18.fine("INPUT_REP via SW_REP");
					}
				}
			} else if (hasAccessories()) {
				handleSwitchReport(value);
			}
			break;
		}
		case SW_REQ: {
			if (hasAccessories()) {
				final int value = msg.getWord(0, 1);
				if ((value & 0x2000) == 0) {
					if (hasAccessories()) {
						handleSwitchRequest(value);
					}
				}
			} else if (ibHandler != null) {
				final int value = msg.getWord(0, 1);
				ibHandler.onSwitchRequest(value);
			}
		}
			break;
		case SW_STATE: {
			// When accessories are handled here, state queries are left unanswered, because this
			// session is then not acting as their master.
			if (hasAccessories()) {
				break;
			}
			if (ibHandler != null) {
				final int value = msg.getWord(0, 1);
				handleSwitchState(value);
			}
			break;
		}
		case EXP_CMD: {
			if (hasVehicles()) {
				handleExpCmd(msg);
			} else if (ibHandler != null) {
				ibHandler.onExpCommand(msg);
			}
			break;
		}
		case LOCO_SND: {
			if (hasVehicles()) {
				handleLocoFunction(msg.get(0), msg.get(1), 5, 4);
			} else if (ibHandler != null) {
				ibHandler.onFunctions(msg.get(0), msg.get(1), 5, 4);
			}
			break;
		}
		case LOCO_F912: {
			if (hasVehicles()) {
				handleLocoFunction(msg.get(0), msg.get(1), 9, 4);
			} else if (ibHandler != null) {
				ibHandler.onFunctions(msg.get(0), msg.get(1),
						9, 4);
			}
			break;
		}
		case LOCO_DIRF: {
			if (hasVehicles()) {
				handleLocoDirf(msg.get(0), msg.get(1));
			} else if (ibHandler != null) {
				ibHandler.onDirf(msg.get(0), msg.get(1));
			}
			break;
		}
		case LOCO_SPD: {
			if (hasVehicles()) {
				handleLocoSound(msg.get(0), msg.get(1));
			} else if (ibHandler != null) {
				ibHandler.onSpeed(msg.get(0), msg.get(1));
			}
			break;
		}
		case SL_RD_DATA: {
			final int slotId = msg.get(0);
			// Slot 0x7C (124) is the programmer slot that writeCv writes to, so its read-back
			// carries a CV result and not loco data.
			if (slotId == 0x7C) {
				handleProgrammerReply(msg);
			} else if (hasVehicles() || (ibHandler != null && !masterType.isVirtual())) {
				parseSlotData(msg, 0, true);
			}
			break;
		}
		case SL_RD_DATA_EXP: {
			if (hasVehicles() || ibHandler != null) {
				parseExpSlotData(msg, true);
			}
			break;
		}
		case RD_LIM_DATA: {
			if (hasVehicles() || ibHandler != null) {
				parseSlotData(msg, 1, true);
			}
			break;
		}
		case RQ_SL_DATA: {
			// Only an emulated master answers slot requests. In every other case the real station
			// replies.
			if (!hasVehicles() && ibHandler != null && masterType.isVirtual()) {
				handleSlotRequest(opcode, msg.get(0), msg.get(1));
			}
			break;
		}
		case WR_SL_DATA:
		case WR_LIM_DATA:
		// Slot writes from other throttles are only logged when vehicles are handled here. An
		// emulated master confirms or rejects them through handleSlotStatusCheck.
		case WR_SL_DATA_EXP: {
			if (hasVehicles()) {
				if (logger18.isLoggable(Level.FINE)) {
					logger18.fine(msg.toString());
				}
			} else if (ibHandler != null && masterType.isVirtual()) {
				handleSlotStatusCheck(msg);
			}
			break;
		}
		case SLOT_STAT1: {
			if (hasVehicles() || ibHandler != null) {
				handleSlotStatus(msg.get(0), msg.get(1));
			}
			break;
		}
		case LINK_SLOTS:
		case UNLINK_SLOTS:
		case MOVE_SLOTS: {
			if (!hasVehicles() && ibHandler != null) {
				handleSlotMove(msg.get(0), msg.get(1));
			}
			break;
		}
		case LOCO_ADDR:
		case LOCO_XADR: {
			if (!hasVehicles() && ibHandler != null) {
				final int address = msg.getWord(1, 0);
				handleLocoAddress(opcode, address);
			}
			break;
		}
		case IMM_PACKET: {
			final DccPacket packet = msg.getImmPacket();
			if (packet != null) {
				processDccPacket(packet);
			} else if (logger18.isLoggable(Level.FINE)) {
				logger18.fine("Unknown message: " + msg);
			}
			break;
		}
		case PEER_XFER:
		case PEER_XFER_OEM1:
		case SPCL_OEM1: {
			final PeerMessage peer = PeerMessage.parse(msg);
			if (peer != null) {
				handleIbMessage(peer);
			} else {
				if (logger18.isLoggable(Level.FINE)) {
					logger18.fine("Unknown peer " + msg);
				}
			}
			break;
		}
		case SPCL_OEM2: {
			if (logger18.isLoggable(Level.FINE)) {
				logger18.fine("IB: " + msg);
			}
			break;
		}
		case MULTI_SENSE: {
			if (hasFeedbacks()) {
				handleMultiSense(msg);
			}
			break;
		}
		case MULTI_SENSE_L: {
			if (hasFeedbacks()) {
				handleMultiSenseLong(msg);
			}
			break;
		}
		case LISSY_REP: {
			if (hasFeedbacks()) {
				handleLissyReport(msg);
			}
			break;
		}
		case BUSY: {
			logger18.fine("Busy");
			break;
		}
		default:
			if (logger18.isLoggable(Level.FINE)) {
				logger18.fine(msg.toString());
			}
		}
	}

	/**
	 * Decodes the messages built by sendExpandedCommand, sendExpandedFunction and moveSlots. Group
	 * = first byte >> 3, and the slot is 9 bits: bits 0 and 1 of the first byte, then the second
	 * byte. For example, first byte 0x21 and second byte 72 give group 4 and slot 128 + 72 = 200.
	 */
	private void handleExpCmd(final BrivoMexMessage msg) {
		final int cmd = msg.get(0);

		final int group = cmd >> 3;

		final int slotId = ((cmd & 3) << 7) | msg.get(1);

		final int exp = msg.get(2);
		final int value = msg.get(3);
		// In group 7, subcommand 0 is a slot move and subcommand 6 sets the status from a stat1
		// byte. A move with a zero or equal slot number is ignored.
		if (group == 7) {
			final int subCommand = exp >>> 4;
			if (subCommand == 0) {
				final int slotTo = value | ((exp & 3) << 7);
				if (slotId != 0 && slotTo != 0 && slotId != slotTo) {
					slotManager.moveSlot(slotId, slotTo);
				}
			} else if (subCommand == 6) {
				final SlotStatus state = SlotStatus.fromStat1(value);
				slotManager.setStatus(slotId, state);
			}
		} else if ((group & 0xc) == 0) {
			// Groups 0 to 3 carry one function flag. Its index is value << 7 | exp, plus bit 14
			// from group bit 0, and group bit 1 is the on state. Groups 4 and 5 carry a function
			// group, numbered exp plus group bit 0 as bit 7.
			applyFunctionFlags(slotId, value << 7 | exp | ((group & 1) << 14), (group & 2) != 0);
		} else if ((group & 0xE) == 4) {
			applyExpFunction(slotId, exp | ((group & 1) << 7), value);
		}
	}

	/**
	 * Applies a group report to each vehicle at the slot's address according to where that address
	 * sits in its chain. The head (index 0) applies it at offset 0, a later member at its computed
	 * base, and a vehicle whose chain does not contain the address is skipped.
	 */
	private void applyExpFunction(final int slotId, final int infoPrefix, final int info) {
		final SlotSnapshot slot = findSlot(slotId);
		if (slot == null) {
			return;
		}
		final int slotAddress = slot.getAddress();
		final ImmutableSet<? extends RouteView> locos = getLocosInSlot(slot);
		for (final RouteView p : locos) {
			AddressChain a = p.getChain();
			if (a != null) {
				final int offset = a.indexOf(slotAddress);
				if (offset == 0) {
					applyFunctionInfo(p, infoPrefix, info, 0);
				} else if (offset > 0) {
					final AddressInfo decoderType = p.getAddressInfo();
					final int limit = getLevelOf(decoderType);

					// base = min(bits, limit) + (index - 1) * min(effectiveBits, limit). For
					// example, bits 13, effectiveBits 8, limit 28 and chain index 2 give 13 + 8 =
					// 21. A base of 0 or less is not applied.
					int base = Math.min(decoderType.bits(), limit);
					final int delta = Math.min(decoderType.effectiveBits(), limit);
					base += (offset - 1) * delta;
					if (base > 0) {
						applyFunctionInfo(p, infoPrefix, info, base);
					}
				}
			}
		}
	}

	/**
	 * Inputs come in pairs: bits 0 to 10 give the pair, 0x1000 selects its second input, and 0x800
	 * is the state. For example, 0x1805 gives (5 << 1) + 1 = 11, then 12, set to active.
	 */
	private void handleFeedback(final int input) {
		final int state = (input & 0x800) != 0 ? 1 : 0;
		int address = ((input & 0x7ff) << 1) + 1;
		if ((input & 0x1000) != 0) {
			++address;
		}
		setRouteActive(address, state != 0);
		if (logger18.isLoggable(Level.FINEST)) {
			logger18.finest("Feedback " + address + " = " + state);
		}
	}

	/**
	 * The module number in byte 0 is zero-based. Bytes 5 (high) and 6 (low) form a 16-bit mask,
	 * which is bit-reversed with BitCounts.reverse16 before it is stored for the module.
	 */
	private void handleFeedbackModule(final PeerMessage msg) {
		final int unit = msg.getByte(0) + 1;

		final int mask1 = msg.getByte(5) & 0xff;
		final int mask2 = msg.getByte(6) & 0xff;
        // The & 0xff masks keep a negative byte from spreading sign bits into the combined mask.
        int bits = (mask1 << Byte.SIZE) | mask2;
        bits = BitCounts.reverse16(bits);

        setAddressDefault(unit, bits);

        if (logger18.isLoggable(Level.FINE)) {
			final StringBuilder info = new StringBuilder(128);
			info.append("Feedback module=").append(unit).append(", mask=");
            ByteCodec.appendBinary(info, bits, Short.SIZE);
            info.append(" : ");
			msg.appendTo(info);
			logger18.fine(info.toString());
		}

	}

	/**
	 * lengthCode is the first function number of the report (5 or 9), and lengthIndex is its width
	 * in functions.
	 */
	private void handleLocoFunction(final int slotId, final int info,
			final int lengthCode, final int lengthIndex) {
		final SlotSnapshot slot = findSlot(slotId);
		if (slot == null) {
			return;
		}
		// When legacySlots is off, an F9 to F12 report is also sent to the slot's loco address as
		// a DCC packet, before the vehicles are updated.
		if (!legacySlots && lengthCode == 9 && lengthIndex == 4) {
			sendPacket(DccPacket.makeF9F12(slot.getAddress(), info));
		}

		final ImmutableSet<? extends RouteView> locos = getLocosInSlot(slot);
		sendFunctionRangeToVehicles(locos, slot.getAddress(), info, lengthIndex, lengthCode);

	}

	/**
	 * Handles peer command codes 0x8 (version reply, requested by queryIbVersion), 0x11 (module
	 * state), 0x13 (a module status request, which is only logged) and 0x15 (direction change).
	 * Every other code is logged.
	 */
	private void handleIbPeer(final PeerMessage msg) {
		if (!msg.isIntellibox()) {
			logger18.warning("Not an IB peer message");
		} else {
			final int param = msg.getCommand();
			switch (param) {
			case 0x8: {
				handleIbVersion(msg);
				break;
			}
			case 0x11: {
				if (hasFeedbacks()) {
					handleFeedbackModule(msg);
				}
				break;
			}
			case 0x13: {
				if (hasFeedbacks()) {
					if (logger18.isLoggable(Level.FINE)) {
						final int unit = msg.getByte(0) + 1;
						logger18.fine("IB peer: Requesting status of feedback module "
								+ unit);
					}
				}
				break;
			}
			case 0x15: {
				if (hasVehicles()) {
					handleDirectionChange(msg.getByte(0));
				} else if (ibHandler != null) {
					ibHandler.onDirectionChange(msg.getByte(0));
				}
				break;
			}
			default:
				if (logger18.isLoggable(Level.FINE)) {
					logger18.fine("Unknown peer message: " + msg);
				}
				break;
			}
		}
	}

	private void applyFunctionFlags(final int slotId, final int flags, final boolean f) {
		final SlotSnapshot slot = findSlot(slotId);
		if (slot == null) {
			return;
		}
		final int slotAddress = slot.getAddress();
		final ImmutableSet<? extends RouteView> list = getLocosInSlot(slot);
		setFunctionOnVehicles(list, slotAddress, flags, f);

	}

	/**
	 * Block word: 0x2000 means a direction is known, a clear 0x1000 means left, and bits 0 to 11
	 * hold the unit number. Left maps to INVERTED, right to NORMAL, and no direction to UNKNOWN. A
	 * non-zero loco word marks the unit occupied, and the same unit is cleared again after the
	 * lissyTiming delay.
	 */
	private void handleLissyUnit(final int block, final int loco) {
		final SlotInterval lissy = getLissyTiming();

		final boolean hasDirection = (block & 0x2000) != 0;
		final boolean left = (block & 0x1000) == 0;
		final int unit = block & 0xfff;
		final int state = lissy.getOffset() + unit;
		final int address = (loco & 0x3fff);
        applyStateAt(state, loco != 0, LocationChain.create(address,
                hasDirection ? left ? Polarity.INVERTED : Polarity.NORMAL : Polarity.UNKNOWN,
                true));
		scheduler.schedule(() -> delayedSwitchFeedback(state), lissy.getDelay());
		if (logger18.isLoggable(Level.FINE)) {
			final StringBuilder info2 = new StringBuilder();
			info2.append("Lissy unit=").append(unit);
			if (hasDirection) {
                info2.append(" (").append(left ? '<' : '>').append(')');
			}
			info2.append(", loc address=").append(address);
			logger18.info(info2.toString());
		}
	}

	/**
	 * Clears the state at the raw 12-bit unit number. The loco word is not used.
	 */
	private void handleLissyReport1(final int block, final int loco) {
		applyState(block & 0xFFF, VehicleState.getInstance());
	}

	/**
	 * Every report must be 5 bytes long. Type 0 is a unit report, type 1 clears a unit, 0xf goes
	 * to handleMarco, and every other type is dropped.
	 */
	private void handleLissyReport(final BrivoMexMessage m) {
		final int size = m.getSize2();
		if (size != 5) {
			if (logger18.isLoggable(Level.WARNING)) {
				logger18.warning("Illegal size of lissy report message: " + m);
			}
			return;
		}

		final int type = m.get(0);
		final int block = m.getWord(2, 1);
		final int loco = m.getWord(4, 3);
		switch (type) {
		case 0:
			handleLissyUnit(block, loco);
			break;
		case 1:
			handleLissyReport1(block, loco);
			break;
		case 0xf:
			handleMarco(block, loco);
			break;
		default: {
		}
		}
	}

	/**
	 * Applies LOCO_DIRF to each vehicle at the slot's address. The chain head takes the direction
	 * (bit 0x20) and F0 to F4. A later member takes only the functions, through sendFunctionRange
	 * at its chain index minus one.
	 */
	private void handleLocoDirf(final int slotId, final int info) {
		final SlotSnapshot slot = findSlot(slotId);
		if (slot == null) {
			return;
		}

		final int slotAddress = slot.getAddress();
		final ImmutableSet<? extends RouteView> list = getLocosInSlot(slot);

		// Reorders the bits so F0 is bit 0 and F1 to F4 are bits 1 to 4. For example, info 0x32
		// gives (2 << 1) | 1 = 5, which turns on F0 and F2, with backward direction.
		int newFuncs = (info & 0xf) << 1;
		if ((info & 0x10) != 0) {
			newFuncs |= 1;
		}
		for (final RouteView p : list) {
			AddressChain a = p.getChain();
			if (a != null) {
				final int offset = a.indexOf(slotAddress);
				if (offset == 0) {
					setEntityStatus(p, (info & 0x20) == 0 ? Direction.FORWARD
							: Direction.BACKWARD);
					sendFunctionBits(p, newFuncs, 5, 0);
				} else if (offset > 0) {
					sendFunctionRange(p, offset - 1, newFuncs, 5, 0);
				}
			}
		}

	}

	/**
	 * Handles LOCO_SPD. The reported step is adjusted and converted for each vehicle whose own
	 * address equals the slot address.
	 */
	private void handleLocoSound(final int slotId, final int newSpeedStep) {
		final SlotSnapshot slot = findSlot(slotId);
		if (slot == null) {
			return;
		}

		final ImmutableSet<? extends RouteView> list = getLocosInSlot(slot);
		for (final RouteView p : list) {
			final int slotAddress = slot.getAddress();
			if (p.getAddress() == slotAddress) {
				setEntityAttribute(p, getSpeedStepsDown(p, getAdjustedSpeed(p, newSpeedStep)));
			}
		}

	}

	/**
	 * Sets the unit's state to the reported loco address, after adding the lissyTiming offset to
	 * the unit number. Unlike handleLissyUnit, it schedules no clearing.
	 */
	private void handleMarco(final int block, final int loco) {
		final int unit = block & 0xfff;
		final int state = getLissyTiming().getOffset() + unit;
		final int address = (loco & 0x3fff);
		applyState(state, LocationChain.of(address));
		if (logger18.isLoggable(Level.FINE)) {
			logger18.info("MARCo unit=" + unit + ", loc address=" + address);
		}
	}

	/**
	 * Acts as the emulated master for MOVE_SLOTS, LINK_SLOTS and UNLINK_SLOTS. Source 0 is a
	 * dispatch get, destination 0 is a dispatch put, equal numbers mark the slot in use, and
	 * anything else moves the slot. A result is answered with slot data; a null result gets
	 * LONG_ACK 0.
	 */
	private void handleSlotMove(final int source, final int dest) {
		if (!masterType.isVirtual()) {
			return;
		}
		final SlotSnapshot slot;
		if (source == 0) {
			slot = slotManager.dispatchGet();
			logger18.config("Dispatch get");
		} else if (dest == 0) {
			slot = slotManager.dispatchPut(source);
			if (logger18.isLoggable(Level.CONFIG)) {
				logger18.config("Dispatch put slot " + source);
			}
		} else {
			if (source != dest) {
				slot = slotManager.moveSlot(source, dest);
				if (logger18.isLoggable(Level.CONFIG)) {
					logger18.config(
							"Move slot " + source + " to " + dest);
				}
			} else {
				slot = slotManager.setStatus(source, SlotStatus.IN_USE);
				if (logger18.isLoggable(Level.CONFIG)) {
					logger18.config(
							"Null Move slot " + source);
				}
			}

		}

		if (slot != null) {
			final int address = slot.getAddress();
			final RouteView p = ibHandler.acquireItem(address);
			sendSlotData(slot, p);
			if (source == dest) {
				syncLocoFunctions(slot, p);
			}
		} else {
			sendLongAck(LocoOpcode.MOVE_SLOTS, 0);

		}
	}

	/**
	 * Expects a 4-byte message. The block number is made one-based, and bits 12 and up give the
	 * type: 0 resets the states at that block for the address, and 1 applies it with a polarity.
	 * Every other type is ignored.
	 */
	private void handleMultiSense(final BrivoMexMessage msg) {
		final int size = msg.getSize2();
		if (size != 4) {
			if (logger18.isLoggable(Level.WARNING)) {
				logger18.warning(
						"Illegal size of long multi sense message: " + msg);
			}
			return;
		}
		final int block = msg.getWord(1, 0);
		final int loco = msg.getWord(3, 2);
		// With wideAddressing on, the mask 2047 leaves bit 11 free to carry the polarity read
		// below.
		final int state = (block & (wideAddressing ? 2047 : 4095))
				+ 1;
		final ChainNode2 list = getSlotsForPlayer().getFeedbackAt(state);

		final int address = ProtocolMapper.decodeAddress(loco & 0x3FFF);

		final int type = block >>> 12;
		switch (type) {
		case 0:
			resetStates(list, address);
			break;
		case 1:
			final Polarity s;
			if (wideAddressing) {
				s = (block & (1 << 11)) != 0 ? Polarity.INVERTED : Polarity.NORMAL;
			} else {
				s = Polarity.UNKNOWN;
			}
			applySwitch(list, address, s);
			break;
		default: {
		}
		}
	}

	/**
	 * Same as handleMultiSense but 6 bytes long, with a 12-bit block. The polarity comes from bit
	 * 13 of the extra third word.
	 */
	private void handleMultiSenseLong(final BrivoMexMessage msg) {
		final int size = msg.getSize2();
		if (size != 6) {
			if (logger18.isLoggable(Level.WARNING)) {
				logger18.warning(
						"Illegal size of long multi sense message: " + msg);
			}
			return;
		}

		final int block = msg.getWord(1, 0);
		final int loco = msg.getWord(3, 2);
		final int page = msg.getWord(5, 4);
		final ChainNode2 list = getSlotsForPlayer().getFeedbackAt((block & 0xFFF) + 1);
		final int address = ProtocolMapper.decodeAddress(loco & 0x3FFF);

		final int type = block >>> 12;
		switch (type) {
		case 0:
			resetStates(list, address);
			break;
		case 1: {
			final Polarity pol = ((page & (1 << 13)) != 0) ? Polarity.INVERTED : Polarity.NORMAL;
			applySwitch(list, address, pol);
			break;
		}
		default: {
		}
		}
	}

	private void handleIbMessage(final PeerMessage msg) {
		if (msg.isIntellibox()) {
			handleIbPeer(msg);
		} else if (logger18.isLoggable(Level.FINE)) {
			logger18.fine("Not an IB message " + msg);
		}
	}

	/**
	 * Decodes the programmer slot read-back. funcBits 0 gives CV -1. Flag 4, which writeCv sets
	 * for main-track tasks, takes the loco address from bytes 3 and 4. A non-zero status is sent
	 * on as its negative, in place of a value.
	 */
	private void handleProgrammerReply(final BrivoMexMessage msg) {
		int locoAddress = 0;
		final int funcBits = msg.get(1);
		final int valueLow = msg.get(2);
		final int valueIndex = msg.getWord(4, 3);
		msg.get(5);
		final int cvBits = msg.getWord(7, 6);
		final int valueHigh = msg.get(8);
		final int cv;
		final int value;
		if (funcBits == 0) {
			cv = -1;
		} else {
			if ((funcBits & 4) != 0) {
				locoAddress = valueIndex;
			}

			// Keeps the low 8 bits, and moves bits 11 and 12 down to bits 8 and 9, then adds one.
			// For example, cvBits 0x0805 gives 0x005 | 0x100 = 261, so CV 262.
			cv = ((cvBits & 0xff) | ((cvBits >>> 3) & 0x300)) + 1;
		}

		if (valueLow != 0) {
			if (logger18.isLoggable(Level.WARNING)) {
				logger18.warning(ByteCodec.binaryString(valueLow, 7,
						"Programm task failed with status "));
			}
			value = -valueLow;
		} else {
			// Bit 8 of cvBits becomes bit 7 of the value. For example, valueHigh 0x05 with that
			// bit set gives 133.
			value = valueHigh | ((cvBits >>> 1) & (1 << 7));

			if (logger18.isLoggable(Level.CONFIG)) {
				logger18.config(
						"Address " + valueIndex + " : CV " + cv + " = " + value);
			}
		}
		sendCommandToAll(locoAddress, cv, value);
		if (locoAddress == 0) {
			sendAccessoryCommand(locoAddress, cv, value);
		}

	}

	/**
	 * offset is 1 for RD_LIM_DATA, whose first byte is a master slot, and 0 otherwise. A FREE slot
	 * is dropped from the local table. Any other status is stored, and with parseInfo set and
	 * vehicles handled here, its speed, direction and functions are also sent to listeners.
	 */
	private SlotSnapshot parseSlotData(final BrivoMexMessage m, final int offset, final boolean parseInfo) {

		// slot
		// stat1
		// addr
		// speed
		// dirf
		// trk
		// ss2
		// snd
		// id1
		// id2
		int masterSlot = offset > 0 ? m.get(0) : 0;
		final int slotId = m.get(offset);
		final int addressOfSlot = m.getWord(offset + 2, offset + 7);
		final int isAction2 = m.getId(offset + 9);
		final int stat1 = m.get(offset + 1);
		final int stat2 = m.get(offset + 6);
		final SlotStatus status = SlotStatus.fromStat1(stat1);

		final SlotSnapshot mt = new SlotSnapshot(slotId, addressOfSlot, status, isAction2);
		// Every slot message keeps the mirror current, even when no vehicle info is parsed.
		if (status == SlotStatus.FREE) {
			slotManager.removeItem(mt);
		} else {
			slotManager.register(mt);
			if (parseInfo && hasVehicles()) {
				final int speedStep = m.get(offset + 3);
				final int dirf = m.get(offset + 4);
				final int snd = m.get(offset + 8);

				final boolean f0 = (dirf & (1 << 4)) != 0;
				final Direction direction = (dirf & 32) == 0 ? Direction.FORWARD : Direction.BACKWARD;
				final FunctionSet functions = FunctionSet.ofFlagged(f0, dirf & 0xf | (snd << 4));

				final AddressInfo decoder = ProtocolMapper.toDecoderType(stat1, stat2);
				final VehicleInfo nfo = new VehicleInfo(addressOfSlot, speedStep, direction,
						functions, true);
				if (logger18.isLoggable(Level.FINE)) {
					logger18.fine("Slot loc Info " + nfo);
				}
				sendUpdateAdjustingProtocol(nfo, decoder);
			}
		}
		if (logger18.isLoggable(Level.FINE)) {
			logger18.fine(offset > 0 ? "Lim. Master=" + masterSlot + ", Slot=" + slotId + " : " + status
					: "Slot=" + slotId + " : " + status);
		}
		return mt;

	}

	private SlotSnapshot parseSlotResponse(final BrivoMexMessage msg,
			final boolean parseInfo) {

		final int offset;
		final LocoOpcode cmd = msg.getOpcode();
		switch (cmd) {
		case SL_RD_DATA:
			offset = 0;
			break;
		case RD_LIM_DATA:
			offset = 1;
			break;
		case SL_RD_DATA_EXP: {
			return parseExpSlotData(msg, parseInfo);
		}
		default: {
			if (logger18.isLoggable(Level.WARNING)) {
				logger18.warning("Wrong response where slot expected "
						+ msg);
			}
			return null;
		}
		}
		return parseSlotData(msg, offset, parseInfo);

	}

	private void handleSlotRequest(final LocoOpcode command, final int i,
			final int locoAddress) {
		SlotSnapshot slot;

		if (i == 0) {
			logger18.config("Request for master slot");
		}
		slot = slotManager.getByIndex(i);
		if (slot != null) {
			final RouteView p;
			final int address = slot.getAddress();
			if (address > 0) {
				p = ibHandler.acquireItem(address);
			} else {
				p = null;
			}

			sendSlotData(slot, p);
		} else {
			sendLongAck(command, 0);
		}
	}

	/**
	 * Reads the extended slot format. A first byte with any bit above bit 2 set is rejected with
	 * null. The slot number is 9 bits: bits 0 and 1 of byte 0, then byte 1.
	 */
	private SlotSnapshot parseExpSlotData(final BrivoMexMessage m,
			final boolean parseInfo) {
		final int exp = m.get(0);
		if ((exp >> 3) != 0) {
			return null;
		}
		final int slotId = m.get(1) | ((exp & 3) << 7);
		final int stat1 = m.get(2);
		final int addressOfSlot = m.getWord(3, 4);
		final int isAction2 = m.getId(16);
		final SlotStatus status = SlotStatus.fromStat1(stat1);

		final SlotSnapshot mt = new SlotSnapshot(slotId, addressOfSlot, status, isAction2);
		if (status == SlotStatus.FREE) {
			slotManager.removeItem(mt);
		} else {
			slotManager.register(mt);
			if (parseInfo && hasVehicles()) {
				final int speedStep = m.get(6);
				final int dirf = m.get(7);
				final int snd = m.get(8);
				final Direction direction = (snd & 32) == 0 ? Direction.FORWARD : Direction.BACKWARD;

				// Bit layout: snd bits 0 to 3 become F1 to F4, snd bit 4 becomes F0, and bytes 9,
				// 10 and 11 start at F5, F13 and F21. dirf bits 4, 5 and 6 become F12, F20 and F28
				// (bits 12, 20 and 28).
				final FunctionSet functions = FunctionSet.of((snd & 0xf) << 1 | snd >> 4 & 1|
						m.get(9) << 5 | m.get(10) << 13 |
						m.get(11) << 21 | (dirf & 0x10) << 8 | (dirf & 0x20) << 15
						| (dirf & 0x40) << 22);
				final int stat2 = m.get(12);

				// The decoder family is stat2 bits 4 to 6, with snd bit 6 as bit 3.
				final int f = (stat2 & 0x70) >> 4 | ((snd & 0x40) >> 3);
				final AddressInfo decoder = ProtocolMapper.toFamilyType(f, stat2 & 0xf);
				final VehicleInfo nfo = new VehicleInfo(addressOfSlot, speedStep, direction,
						functions, true);
				if (logger18.isLoggable(Level.FINE)) {
					logger18.fine("Slot loc Info " + nfo);
				}
				sendUpdateAdjustingProtocol(nfo, decoder);
			}
		}
		if (logger18.isLoggable(Level.FINE)) {
			logger18.fine("Master=" + exp + ", Slot=" + slotId + " : " + status);
		}
		return mt;
	}

	/**
	 * Writes a task to programmer slot 124. Flags: 4 for main track or 8 for service track, plus
	 * 0x20 when not byte access and 0x40 when not a read. The CV index is zero-based. Returns true
	 * only if runProgrammingTask saw status 1 or 0x40.
	 */
	private boolean writeCv(final int address, final Register key, final CvValue value)
			throws IOException {
		final int cv = key.getIndex();
		final int data = value.getValue();
		int flags;
		if (key.isMain()) {
			flags = 4;
		} else {
			flags = 8;
		}
		if (!value.isByteAccess()) {
			flags |= 0x20;
		}
		if (!value.isRead()) {
			flags |= 0x40;
		}
		final int addressHigh = address >>> 7;
		final int addressLow = address & 0x7f;
		final int mode = key.getKind().getValue();
		final int cvIndex = cv - 1;
		// The packed byte holds CV index bit 7 in bit 0, CV index bits 8 and 9 in bits 4 and 5,
		// and data bit 7 in bit 1. For example, CV 262 (index 261) with data 0x85 gives 0x10 | 2 =
		// 0x12, then 5 and 5.
		return runProgrammingTask(BrivoMexMessage.withData(LocoOpcode.WR_SL_DATA, 124, flags, 0,
				addressHigh, addressLow, mode,
				((cvIndex >>> 7) & 1) | ((cvIndex >>> 4) & 0x30) | ((data >> 6) & 2),
				cvIndex & 0x7f, data & 0x7f), address, cv);
	}

	/**
	 * The previous slot is read only when a handler exists, so a removed vehicle is logged only in
	 * that mode. The local status is always updated.
	 */
	private void handleSlotStatus(final int slotId, final int stat1) {
		final SlotSnapshot previous;
		if (ibHandler != null) {
			previous = slotManager.getByIndex(slotId);
		} else {
			previous = null;
		}
		final SlotStatus status = SlotStatus.fromStat1(stat1);
		final SlotSnapshot changed = slotManager.setStatus(slotId, status);
		if (changed != null) {
			if (logger18.isLoggable(Level.CONFIG)) {
				logger18.config("Slot changed: " + changed);
			}
			if (previous != null && previous.getStatus().isInUse() && !status.isInUse()) {
				final int address = changed.getAddress();
				if (ibHandler.findItem(address) != null && logger18.isLoggable(Level.CONFIG)) {
					logger18.config("Vehicle removed: " + address);
				}
			}
		}
	}

	/**
	 * Uses peer commands. Main-track tasks send the loco address and CV as low-then-high byte
	 * pairs. Service-track tasks send only the CV. A value that is neither a read nor a write
	 * sends nothing, and the task result is not returned.
	 */
	private void sendProgCommand(final int address, final Register key, final CvValue value)
			throws IOException {
		final int cv = key.getIndex();
		final int cvHigh = cv >>> 8;
		final int cvLow = cv & 0xff;
		final boolean mainTrack = key.isMain();
		BrivoMexMessage msg = null;
		if (mainTrack) {
			final int addressHigh = address >>> 8;
			final int addressLow = address & 0xff;
			if (value.isRead()) {
				msg = buildIbCommand(OpCode.DCC_PDR, addressLow, addressHigh, cvLow, cvHigh);
			} else if (value.isWrite()) {
				msg = buildIbCommand(OpCode.DCC_PD, addressLow, addressHigh, cvLow, cvHigh,
						value.getValue());
			}
		} else if (value.isRead()) {
			msg = buildIbCommand(OpCode.PT_DCCRB, cvLow, cvHigh);
		} else if (value.isWrite()) {
			msg = buildIbCommand(OpCode.PT_DCCWD, cvLow, cvHigh, value.getValue());
		}
		if (msg != null) {
			runProgrammingTask(msg, address, cv);
		}
	}

	/**
	 * Emulated-master reply to a slot write. Byte 0 is the slot number, and 0 is always rejected.
	 * LONG_ACK 127 accepts a write that leaves the slot common or in use; every other case gets 0.
	 */
	private void handleSlotStatusCheck(final BrivoMexMessage m) {
		final int count = m.get(0);
		if (count > 0) {

			final int stat1 = m.get(1);

			final int isAction2 = m.getId(9);
			final SlotStatus status = SlotStatus.fromStat1(stat1);

			final SlotSnapshot mt = slotManager.write(count, status, isAction2);
			if (mt != null && mt.isCommonOrInUse()) {
				sendLongAck(m.getOpcode(), 127);
				return;
			}

		}
		sendLongAck(m.getOpcode(), 0);
	}

	private BrivoMexMessage buildIbCommand(final OpCode reg, final int... arguments) {
		return BrivoMexMessage.peerCommand(1, 'I', 'B', reg, arguments);
	}

	/**
	 * Builds a display string from the KPU, PPU, LIPU and DNG bytes, and stores the firmware
	 * version taken from the KPU word.
	 */
	private void handleIbVersion(final PeerMessage msg) {
		final StringBuilder buf = new StringBuilder();
		final SystemType stationType = masterType();
		final int kpu = msg.getWord(0);
		final int ppu = msg.getByte(2);
		final int lipu = msg.getByte(3);
		final int dng = msg.getByte(4);
		if (stationType.isKnown()) {
			buf.append(stationType);
		}
		buf.append(" KPU=");
		ByteCodec.appendHex(buf, (byte) (kpu >> Byte.SIZE), ".");
		ByteCodec.appendHex(buf, (byte) kpu, null);

		buf.append(", PPU=");
		ByteCodec.appendHex(buf, (byte) ppu, ".");

		buf.append(", LIPU=");
		ByteCodec.appendHex(buf, (byte) (lipu), ".");

		buf.append(", DNG=");
		ByteCodec.appendHex(buf, (byte) (dng), ".");
		// Major = bits 12 to 15, minor = bits 8 to 11, patch = bits 4 to 7. For example, KPU
		// 0x2034 gives 2.0.3, which satisfies hasFeature(2, 0).
		features = Version.ofMajorMinorPatch(kpu >> 12, (kpu >> Byte.SIZE) & 0x0f, (kpu >> 4) & 0x0f);

		sendDeviceData(buf.toString());
	}

	/**
	 * Looks up a loco address. On a virtual master it is taken straight from the local table.
	 * Otherwise the address is sent as two 7-bit bytes, high first: 300 becomes 2 and 44.
	 */
	private SlotSnapshot readSlot(final int slotId, final boolean parseInfo)
			throws IOException {

	    if (masterType.isVirtual()) {
		    return slotManager.acquireSlot(slotId);
	    }

		final LocoOpcode cmd = getLocoAddressCommand();
		// A LONG_ACK echoing this command is logged with its error code, and any other reply is
		// logged as unexpected. Both return null.
		final BrivoMexMessage m = BrivoMexMessage.withArgs(cmd, (slotId >>> 7) & 0x7f, slotId & 0x7f);

		final BrivoMexMessage response = commandSender.request(m);
		if (response != null) {
			final LocoOpcode newCmd = response.getOpcode();
			if (newCmd == LocoOpcode.SL_RD_DATA
					|| newCmd == LocoOpcode.SL_RD_DATA_EXP) {
				return parseSlotResponse(response, parseInfo);
			} else if (newCmd == LocoOpcode.LONG_ACK && (response.getMaskedByte(1)
					| 0x80) == cmd.getCode()) {
				if (logger18.isLoggable(Level.WARNING)) {
					logger18.warning(
							"Could not read slot, error code " + response.getMaskedByte(2));
				}
			} else {
				if (logger18.isLoggable(Level.WARNING)) {
					logger18.warning("Wrong response on Slot request by address " + response);
				}
			}
		}
		return null;
	}

	/**
	 * Packs F0 to F4 and the direction into the dirf byte read by handleLocoDirf: F1 to F4 in bits
	 * 0 to 3, F0 as 0x10, backward as 0x20. For example, F0 and F2 on, backward: 5 becomes 2, then
	 * 0x12, then 0x32.
	 */
	private int encodeFunctionState(Direction direction, FunctionSet functionSet) {
		int six = (int) functionSet.extractBits(0, 5);
		int fourBit = (six >>> 1) & 0xf;
		if ((six & 1) != 0) {
			fourBit |= 0x10;
		}
		if (direction.isBackward()) {
			fourBit |= 0x20;
		}
		return fourBit;
	}

	/**
	 * The second byte is 0 for slots below 128, and otherwise bits 7 and 8 of the slot plus 8. For
	 * example, slot 300 is sent as 44 and 10.
	 */
	private SlotSnapshot requestSlot(final int slotId) throws IOException {
		final int lowAddress = slotId & ((1 << 7) - 1);
		// This reply must be slot data; otherwise null is returned after a warning.
		final int highAddress = isShortAddress(slotId) ? 0 : (((slotId >> 7) & 3) | 8);
		final BrivoMexMessage outBrivomex = BrivoMexMessage.withArgs(LocoOpcode.RQ_SL_DATA,
				lowAddress, highAddress);
		final BrivoMexMessage response = commandSender.request(outBrivomex);
		if (response != null) {
			final SlotSnapshot mt = parseSlotResponse(response, true);
			if (mt != null) {
				return mt;
			} else if (logger18.isLoggable(Level.WARNING)) {
				logger18.warning(
						"Wrong response on Slot read by slot " + response);
			}
		}
		return null;
	}

	/**
	 * Without legacySlots, LOCO_ADDR is always used. With it, LOCO_XADR is used for the listed
	 * types, and for an IB-type master only when its firmware reports at least 2.0.
	 */
	private LocoOpcode getLocoAddressCommand() {
		if (!legacySlots) {
			return LocoOpcode.LOCO_ADDR;
		}
		switch (masterType()) {
		case INTELLIBOX: {
			if (hasFeature(2, 0)) {
				return LocoOpcode.LOCO_XADR;
			}
			return LocoOpcode.LOCO_ADDR;
		}
		case IB_USB:
		case DIGITRAX:
		case DR5000: {
			return LocoOpcode.LOCO_XADR;
		}
		default:
			return LocoOpcode.LOCO_ADDR;
		}
	}

	/**
	 * Reads slot 0 and identifies the station from ID bytes 9 and 10. For the 'I','B' pair, byte 2
	 * picks a subtype. A reply for any other slot changes nothing.
	 */
	private void detectMasterType() throws IOException {
		final BrivoMexMessage m = BrivoMexMessage.withArgs(LocoOpcode.RQ_SL_DATA, 0, 0);
		final BrivoMexMessage received = commandSender
				.request(m);
		if (received != null && received.getOpcode() == LocoOpcode.SL_RD_DATA) {
			int slotId = received.get(0);
			if (slotId == 0) {
				SystemType id;
				final int id1 = received.get(9);
				final int id2 = received.get(10);
				// Only a known type is stored and shown, so an unknown result leaves masterType as
				// it was.
				if (id1 == 'I' && id2 == 'B') {
					final int subType = received.get(2);
					switch (subType) {
					case 0x4c:
						id = SystemType.M6021;
						break;
					case 0x42:
						id = SystemType.IB_USB;
						break;
					case 0x44:
						id = SystemType.DAISY;
						break;
					default:
						id = SystemType.INTELLIBOX;
					}
				} else if (id1 == 'D' && id2 == 'R') {
					id = SystemType.DR5000;
				} else if (id1 == 'Z' && id2 == '!') {
					id = SystemType.Z21;
				} else if (id1 == 'H' && id2 == 'D') {
					id = SystemType.HDL;
				} else if (id1 == 'F' && id2 == 'Z') {
					id = SystemType.MINIBOX2;
				} else if (id1 == 8 && id2 == 'W') {
					id = SystemType.DIGITRAX;
				} else {
					// An unrecognised ID pair falls back to the same type as the (8, 'W') pair,
					// and the pair is logged.
					id = SystemType.DIGITRAX;
					if (logger18.isLoggable(Level.CONFIG)) {
						logger18.config(
								"ID1=" + id1 + ", ID2=" + id2);
					}
				}

				if (id.isKnown()) {
					masterType = id;
					sendDeviceData(id.getDisplayName());
				}
			}

		} else if (!hasVehicles() && ibHandler != null) {
			// Without a usable slot-0 reply, the session acts as a virtual master only when it
			// does not handle vehicles and a handler exists.
			masterType = SystemType.VIRTUAL;
			final String info = masterType.getDisplayName();
			sendDeviceData(info);
			logger18.config("Virtual master");
		}
	}

	/**
	 * Addresses outside 1 to maxAddress are never looked up and give null.
	 */
	private SlotSnapshot getSlot(final int address) {
		return (address > 0 && address <= maxAddress) ? slotManager.getByAddress(address) : null;
	}

	/**
	 * Returns the cached slot, or re-reads it when it is missing, or when the vehicle is stopped
	 * and the cache is older than 30 s. A slot that is not in use on a real master is taken over
	 * by a null move. The result can still be null, and callers must check it.
	 */
	private SlotSnapshot findOrFetchSlot(RouteView p, final int address)
			throws IOException {
		SlotSnapshot slot = getSlot(address);
		if (slot == null || (p.getSpeed() == 0 && isSlotExpired(slot))) {
			slot = readSlot(address, false);
			if (slot == null) {
				if (logger18.isLoggable(Level.WARNING)) {
					logger18.warning("Cannot find available slot for loc '"
							+ p.getName() + "' with address " + address);
				}
				return null;
			}
		}
		// On a virtual master, the local table is the station, so no move request is sent.
		if (!slot.isInUse() && !masterType.isVirtual()) {
			final int slotId = slot.getNumber();
			slot = moveSlots(slotId, slotId, false);
		}
		return slot;
	}

	SlotSnapshot findSlot(final int slotId) {
		return slotManager.getByIndex(slotId);
	}

	/**
	 * Sends peer command 0x6 only to IB-type masters. The reply goes through handleIbPeer, where
	 * command 0x8 stores the firmware version.
	 */
	private void queryIbVersion() throws IOException {
		final SystemType type = masterType();
		if (type.isIntellibox()) {
			final BrivoMexMessage m = BrivoMexMessage.peer(1, 'I', 'B', 0x6);
			final BrivoMexMessage received = commandSender.request(m);
			if (received != null) {
				final PeerMessage peer = PeerMessage.parse(received);
				if (peer != null) {
					handleIbPeer(peer);
				}
			}
		}
	}

	/**
	 * Sends the same groups that applyFunctionInfo decodes. Group 5 gets F12, F20 and F28 packed
	 * into bits 4 to 6, groups 8 and 9 get F13 to F19 and F21 to F27, and LOCO_F912 gets F9 to
	 * F12.
	 */
	private void sendLocoFunctionState(final SlotSnapshot slot, final RouteView p)
			throws IOException {
		final int slotId = slot.getNumber();
		final FunctionSet functions = p.getFunctions();
		sendExpandedCommand(slotId, 5, (int) (functions.packBits(12, 20, 28) << 4));
		sendExpandedCommand(slotId, 8, (int) functions.extractBits(13, 7));
		sendExpandedCommand(slotId, 9, (int) functions.extractBits(21, 7));

		final int cmd2 = (int) functions.extractBits(9, 4);
		final BrivoMexMessage request = BrivoMexMessage.withArgs(LocoOpcode.LOCO_F912,
				slotId, cmd2);
		commandSender.request(request);
	}

	/**
	 * The address is one-based here, so writeAccessoryCommand adds 1 to the 11-bit field before
	 * calling.
	 */
	private LocoOpcode selectSwitchCommand(final int address) {
		return (shortAddressLimit == 0 || address < shortAddressLimit) ? LocoOpcode.SW_REQ : LocoOpcode.SW_ACK;
	}

	/**
	 * Echoes the answered opcode with an error code. IO errors are reported, not thrown, because
	 * the callers are message handlers.
	 */
	private void sendLongAck(final LocoOpcode lastCommandOpCode, final int errorCode) {
		final BrivoMexMessage ack = BrivoMexMessage.withArgs(LocoOpcode.LONG_ACK,
				lastCommandOpCode.getCode(), errorCode);
		try {
			commandSender.send(ack);
		} catch (final IOException e) {
			reportIoError(e);
		}
	}

	/**
	 * A null slot gives an empty set, so callers can loop over the result without checking.
	 */
	private ImmutableSet<? extends RouteView> getLocosInSlot(final SlotSnapshot slot) {
		if (slot == null) {
			return ImmutableSet.empty();
		}
		return getAllEntitiesAt(slot.getAddress());
	}

	/**
	 * Builds an SL_RD_DATA reply in the byte order that parseSlotData reads: the address is split
	 * into two 7-bit bytes, and the throttle ID into a low and a high byte. Without a vehicle, the
	 * default protocol is used and speed and functions are zero.
	 */
	private void sendSlotData(final SlotSnapshot slot, final RouteView p) {
		final int id = slot.getNumber();
		final SlotStatus status = slot.getStatus();
		final int slotAddress = slot.getAddress();
		final int address = slotAddress & 0x7f;
		final int address2 = (slotAddress >>> 7) & 0x7f;
		final int id2 = slot.getThrottleId();
		final int id3 = id2 & 0xff;
		final int id4 = id2 >> 8;

		final int stat1;
		final int speedStep;
		int dirf;
		final int snd;
		if (p != null) {
			final int type = p.getAddressInfo().number();

			final FunctionSet functions = p.getFunctions();
			stat1 = ProtocolMapper.encodeFlags(status, type);
			speedStep = SpeedStepConverter.stepToSpeed(p.getSpeedStep(), type);
			functions.extractBits(5, 4);
			dirf = (int) functions.extractBits(1, 4);
			if (functions.get(0)) {
				dirf |= (1 << 4);
			}

			if (p.getDirection().isBackward()) {
				dirf |= (1 << 5);
			}
			snd = (int) functions.extractBits(5, 4);
		} else {
			stat1 = ProtocolMapper.encodeFlags(status, DccAddress.DEFAULT_ADDRESS.number());
			dirf = 0;
			snd = 0;
			speedStep = 0;
		}

		// Byte order: slot, stat1, address low, speed, dirf, track 0x7, stat2 0, address high, snd
		// (F5 to F8), throttle ID low, throttle ID high.
		final BrivoMexMessage second = BrivoMexMessage.withData(
				LocoOpcode.SL_RD_DATA, id, stat1, address, speedStep,
				dirf,
				0x7,
				0, address2,
				snd, id3, id4);
		try {
			commandSender.send(second);
		} catch (final IOException e) {
			reportIoError(e);
		}

	}

	/**
	 * Null until a version reply has been parsed.
	 */
	public final Version getFeatures() {
		return features;
	}

    /**
     * When accessories are handled here, the base class sends them. Otherwise the handler sends
     * each address and state as a SW_REQ through sendSwitchRequest. With neither, nothing is sent.
     */
    @Override
    public void setSwitch(final Block source, final ObjectType objectType, int len)
            throws IOException {
        if (hasAccessories()) {
            super.setSwitch(source, objectType, len);
        } else if (ibHandler != null) {
            ibHandler.forEachAttribute(source, objectType, (a, s) -> sendSwitchRequest(a, s));
        }
	}

	public final boolean hasFeature(final int major, final int minor) {
        final Version f = getFeatures();
        return f != null && f.isAtLeast(major, minor);
    }

	@Override
	protected void releaseHardware() {
		if (ibHandler != null) {
			ibHandler.registerListeners();
		}
		commandSender.close();
	}

	/**
	 * reg holds the word from buildAccessoryCommand, and enable adds the output-on bit.
	 */
	@Override
	protected CommandResult2 writeAccessoryCommand(final SwitchData reg, final boolean enable)
			throws IOException {
		int address = reg.getValue();
		if (enable) {
			// 0x800 switches the output on; buildAccessoryCommand never sets it.
			address |= 0x800;
		}
		final LocoOpcode opcode = selectSwitchCommand((address & 0x7ff) + 1);
		final BrivoMexMessage m = BrivoMexMessage.withValue(opcode, address);
		// An opcode that expects a reply succeeds only on an answer of 0x7F. Any other opcode
		// succeeds when sendWithRetries, with up to 10 tries, returns non-zero.
		final boolean success = opcode.expectsReply() ? commandSender.sendForAck(m) == 0x7F
				: commandSender.sendWithRetries(m, 10) != 0;
		return success ? CommandResult2.SUCCEEDED : CommandResult2.FAILED;
	}

	/**
	 * On the service track, disabling first clears programmer slot 124, and an IB-type master also
	 * gets a peer OEM2 message (0x41 on, 0x40 off). On the main track, only enabling does
	 * something.
	 */
	@Override
	protected void setServiceState(final TrackType tt, final int type) throws IOException {

		final boolean enable = type != 0;
		if (tt.isService()) {
			if (!enable) {
				commandSender.sendForAck(BrivoMexMessage
						.withData(LocoOpcode.WR_SL_DATA, 0x7c, 0));
			}
			if (masterType().isIntellibox()) {
				final int i = enable ? 0x41 : 0x40;
				commandSender.send(BrivoMexMessage.withData(LocoOpcode.PEER_XFER_OEM2, 0x1, 'I', 'B', i));

			}
		} else if (enable) {
			// When the player's options are not set to go, onDisconnect sends track power ON.
			if (!getPlayer().getOptions().isGo()) {
				onDisconnect();
			}
		}
	}

	/**
	 * Sends each function group of the new state (steps) that differs from the last state
	 * (fallback table), and returns whether anything was sent. It returns false, sending nothing,
	 * when no slot is common or in use. pos advances through the function indexes group by group.
	 */
	@Override
	protected boolean writeFunctions(final SpeedSteps steps, final int address, final int first)
			throws IOException {
		final RouteView p = steps.getLoc();
		final SlotSnapshot slot = findOrFetchSlot(p, address);
		if (slot == null || !slot.isCommonOrInUse()) {
			return false;
		}
		final int slotId = slot.getNumber();
		final boolean shortSlot = isShortAddress(slotId);
		final AddressInfo decoder = p.getAddressInfo();
		final FunctionSet current = steps.getFallbackTable();
		final AddressInfo.BitRotation capabilities = decoder.shiftMode();
		int pos;
		boolean changed;

		// In skip-first mode with a later start, only 4 bits go into the dirf message, together
		// with the direction.
		if (first > 0 && capabilities.isSkipFirst()) {
			final int bits = steps.getSpeedValue(first, 4);
			if (bits != (int) current.extractBits(first, 4)) {
				sendLocoFunctions(slotId, p.getDirection().isBackward() ? bits | 0x20 : bits);
				changed = true;
			} else {
				changed = false;
			}
			pos = first + 4;
		} else {
			// For example, F0 and F2 on (0b00101) becomes 0b10010 = 0x12 after rotation, and 0x32
			// when backward.
			int bits = steps.getSpeedValue(first, 5);
			if (bits != (int) current.extractBits(first, 5)) {
				if (first == 0 || !capabilities.isFirstLast()) {
					// move F0 from bit 0 to bit 4
					bits = bits >>> 1 | (bits & 1) << 4;
				}
				sendLocoFunctions(slotId, p.getDirection().isBackward() ? bits | 0x20 : bits);
				changed = true;
			} else {
				changed = false;
			}
			pos = first + 5;
		}

		// LOCO_SND carries the next four functions only for slots below 128.
		if (shortSlot) {
			final int bits = steps.getSpeedValue(pos, 4);
			if (current.extractBits(pos, 4) != bits) {
				commandSender.request(BrivoMexMessage.withArgs(LocoOpcode.LOCO_SND, slotId, bits));
				changed = true;
			}
			pos += 4;
		}

		// For long slots, group 7 carries 7 functions and pos skips 8. The skipped eighth bit of
		// this group, and of groups 8 and 9, is sent in group 5 below.
		if (legacySlots) {
			if (shortSlot) {
				final int bits = steps.getSpeedValue(pos, 4);
				if (current.extractBits(pos, 4) != bits) {
					commandSender.request(BrivoMexMessage.withArgs(LocoOpcode.LOCO_F912, slotId, bits));
					changed = true;
				}
				pos += 4;
			} else {
				final int bits = steps.getSpeedValue(pos, 7);
				if (current.extractBits(pos, 7) != bits) {
					sendExpandedCommand(slotId, 7, bits);
					changed = true;
				}
				pos += 8;
			}
			final int f13f19 = steps.getSpeedValue(pos, 7);
			if (current.extractBits(pos, 7) != f13f19) {
				sendExpandedCommand(slotId, 8, f13f19);
				changed = true;
			}
			pos += 8;
			final int f21f27 = steps.getSpeedValue(pos, 7);
			if (current.extractBits(pos, 7) != f21f27) {
				sendExpandedCommand(slotId, 9, f21f27);
				changed = true;
			}
			pos += 8;
			// For example, first 0 on a short slot: pos goes 5, 9, 13, 21, 29, so pos-17, pos-9
			// and pos-1 are 12, 20 and 28, the same as functionBitPositions.
			final int[] positions;
			if (first == 0) {
				positions = functionBitPositions;
			} else {
				positions = new int[] { pos - 17, pos - 9, pos - 1 };
			}
			final int highBits = steps.getSpeedFor(positions);
			if (current.packBits(positions) != highBits) {
				sendExpandedCommand(slotId, 5, highBits << 4);
				changed = true;
			}
			// Functions above the grouped ranges are sent one at a time as expanded flags.
			final int last = p.getPinTable().lastIndex();
			for (; pos <= last; pos++) {
				final boolean state = steps.isStepValid(pos);
				if (current.get(pos) != state) {
					sendExpandedFunction(slotId, pos, state);
					changed = true;
				}
			}
		} else {
			// DCC packets are used for DCC decoders when an IB-type master's firmware is below
			// 2.0, or when another master type supports IMM packets. Without them, nothing above
			// F12 is sent.
			final SystemType type = masterType();
			final boolean useDcc;
			if (decoder.protocol().isDcc()) {
				if (type.isIntellibox()) {
					useDcc = !hasFeature(2, 0);
				} else {
					useDcc = type.supportsImmPackets();
				}
			} else {
				useDcc = false;
			}
			final int f9f12 = steps.getSpeedValue(pos, 4);
			if (current.extractBits(pos, 4) != f9f12) {
				if (type.supportsF912()) {
					commandSender.request(BrivoMexMessage.withArgs(LocoOpcode.LOCO_F912, slotId, f9f12));
					changed = true;
				} else if (useDcc) {
					changed |= commandSender.sendDccPacket(DccPacket.makeF9F12(address, f9f12));
				}
			}
			pos += 4;
			if (useDcc) {
				final int f13f20 = steps.getSpeedValue(pos, 8);
				if (current.extractBits(pos, 8) != f13f20) {
					changed |= commandSender.sendDccPacket(DccPacket.makeF13F20(address, f13f20));
				}
				pos += 8;
				final int f21f28 = steps.getSpeedValue(pos, 8);
				if (current.extractBits(pos, 8) != f21f28) {
					changed |= commandSender.sendDccPacket(DccPacket.makeF21F28(address, f21f28));
				}
				pos += 8;
				final int last = p.getPinTable().lastIndex();
				// F29-F68 are only sent as group packets for LONG_126_ALT decoders whose
				// highest function is above 28. For other decoders the loop below sends any
				// remaining functions one at a time.
				if (decoder == DccAddress.LONG_126_ALT && last > 28) {
					final int f29f36 = steps.getSpeedValue(pos, 8);
					if (f29f36 != (int) current.extractBits(pos, 8)) {
						changed |= commandSender.sendDccPacket(DccPacket.makeF29F36(address, f29f36));
					}
					pos += 8;
					final int f37f44 = steps.getSpeedValue(pos, 8);
					if (f37f44 != (int) current.extractBits(pos, 8)) {
						changed |= commandSender.sendDccPacket(DccPacket.makeF37F44(address, f37f44));
					}
					pos += 8;
					final int f45f52 = steps.getSpeedValue(pos, 8);
					if (f45f52 != (int) current.extractBits(pos, 8)) {
						changed |= commandSender.sendDccPacket(DccPacket.makeF45F52(address, f45f52));
					}
					pos += 8;
					final int f53f60 = steps.getSpeedValue(pos, 8);
					if (f53f60 != (int) current.extractBits(pos, 8)) {
						changed |= commandSender.sendDccPacket(DccPacket.makeF53F60(address, f53f60));
					}
					pos += 8;
					final int f61f68 = steps.getSpeedValue(pos, 8);
					if (f61f68 != (int) current.extractBits(pos, 8)) {
						changed |= commandSender.sendDccPacket(DccPacket.makeF61F68(address, f61f68));
					}
					pos += 8;
				}
				// The remaining functions, up to the pin table's last index, each go out as a
				// single binary-state packet.
				for (; pos <= last; pos++) {
					final boolean state = steps.isStepValid(pos);
					if (current.get(pos) != state) {
						changed |= commandSender.sendDccPacket(DccPacket.makeBinaryState(address, pos, state));
					}
				}
			}
		}

		return changed;
	}

	/**
	 * Subtracts 3 from the address; onOperation adds the same 3 before sending CV packets.
	 */
	@Override
	protected boolean setAspect(final Block b, final int address, final int i) throws IOException {
		return commandSender.sendDccPacket(DccPacket.makeAspect(address - 3, i));
	}

	@Override
	protected final boolean writeSpeedStep(final LocoSpeedInfo info, final int speed)
			throws IOException {
		return writeConvertedSpeed(info, speed);
	}

	/**
	 * The handler's listeners are registered before the base class closes the session.
	 */
	@Override
	public void close() throws IOException {
		if (ibHandler != null) {
			ibHandler.registerListeners();
		}
		super.close();
	}

	/**
	 * Uses the first address in the chain. The dirf message carries the current F0 to F4 with the
	 * new direction, and the local direction is set only when a usable slot exists.
	 */
	@Override
	public void onStateChange(final RouteView p, final Direction direction) throws IOException {
		final AddressChain a = p.getChain();
		if (a != null) {

			final SlotSnapshot slot = findOrFetchSlot(p, a.getAddress());
			if (slot != null && slot.isCommonOrInUse()) {
				final int data = encodeFunctionState(direction, p.getFunctions());
				sendLocoFunctions(slot.getNumber(), data);
				setEntityStatus(p, direction);
			}
		}

	}

	/**
	 * When the direction changed, the dirf message is sent here, so it reaches the slot before the
	 * speed is written.
	 */
	@Override
	protected final boolean canWriteSpeed(LocoSpeedInfo info) throws IOException {
		final SlotSnapshot slot = findOrFetchSlot(info.getLoc(), info.getAddress());
		if (slot != null && slot.isCommonOrInUse()) {
			if (info.isDirectionChanged()) {
				final int data = encodeFunctionState(info.getDirection(),
						info.getFunctions());
				sendLocoFunctions(slot.getNumber(), data);
			}
			return true;
		}
		return false;
	}

	/**
	 * Slots below 128 use LOCO_SPD; higher slots use expanded group 4. Returns true for any usable
	 * slot, even when hasDecoderStep() is false and nothing is sent.
	 */
	@Override
    protected boolean writeSpeedSteps(final LocoSpeedInfo info,
			final int value) throws IOException {
		final SlotSnapshot slot = findOrFetchSlot(info.getLoc(), info.getAddress());
		if (slot != null && slot.isCommonOrInUse()) {
			if (info.hasDecoderStep()) {
				final int slotId = slot.getNumber();
				if (isShortAddress(slotId)) {
					BrivoMexMessage msg;
					msg = BrivoMexMessage.withArgs(LocoOpcode.LOCO_SPD,
							slotId, value);
					commandSender.request(msg);
				} else {
					sendExpandedCommand(slotId, 4, value);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Sends OFF and waits for the reply before recording power off locally.
	 */
	@Override
	public void onFinish() throws IOException {
		commandSender.request(BrivoMexMessage.create(LocoOpcode.OFF));
        setTrackPowerOff();
	}

	/**
	 * Sends ON and waits for the reply before recording power on locally.
	 */
	@Override
	public void onDisconnect() throws IOException {

		commandSender.request(BrivoMexMessage.create(LocoOpcode.ON));

        setTrackPowerOn();

	}


	/**
	 * An empty range queries modules 1 to getCapacity() one at a time. Otherwise it throws the
	 * configured switches.
	 */
	public void requestAllFeedbacks() throws IOException {
		if (feedbackRange.isEmpty()) {
			final int capacity = getCapacity();
			for (int i = 1; i <= capacity; ++i) {
				checkFeedbackModule(i);
			}
		} else {
			requestFeedbackRange(feedbackRange);
		}

	}

	/**
	 * The module number is sent zero-based with peer command 19 (0x13). A reply that parses is
	 * handled like any inbound peer message.
	 */
	public void requestFeedback(final int address) throws IOException {
		final BrivoMexMessage message = BrivoMexMessage.peer(1, 'I', 'B', 19, address - 1);

		final BrivoMexMessage received = commandSender.request(message);
		if (received != null) {
			final PeerMessage peer = PeerMessage.parse(received);
			if (peer != null) {
				handleIbPeer(peer);
			}
		}

	}

	/**
	 * Clears the state at the given unit, with no vehicle attached.
	 */
	final void scheduleSwitch(int address) {
        applyStateAt(address, false, VehicleState.getInstance());
    }

    /**
     * Index zero switches the track service state. Main-track access needs a chain address above
     * 0. Without peer support it uses writeCv, and on failure it falls back to a DCC CV packet
     * when the master supports IMM packets and the decoder is DCC; otherwise it reports -1.
     * Service-track access uses address 0 and ignores skipped values.
     */
    @Override
    public void onCommand(final RouteView p,
                          final Address3 flags,
                          final Register key,
                          final CvValue value) throws IOException {
        if (key.isIndexZero()) {
            setServiceState(key.getKind(), value.getValue());
        } else if (key.isMain()) {
            int address;
            AddressChain a = p.getChain();
            if (a == null) {
                address = 0;
            } else {
                address = a.getAddress();
            }
            if (address <= 0) {
                return;
            }

            // Peer support selects sendProgCommand; without it, programmer-slot writes are used.
            if (!hasFeedbackSupport()) {
                if (!writeCv(address, key, value)) {
                    final int cv = key.getIndex();
                    if (masterType().supportsImmPackets() && p.getAddressInfo().protocol().isDcc()) {
                        commandSender.sendDccPacket(DccPacket.makeCvOperation(address, cv, value));
                        return;
                    }
                    sendCommandToAll(address, cv, -1);
                }
                return;
            }
            sendProgCommand(address, key, value);
        } else {
            if (value.isSkipped()) {
                return;
            }
            if (!hasFeedbackSupport()) {
                writeCv(0, key, value);
                return;
            }
            sendProgCommand(0, key, value);
        }
    }

	/**
	 * Input is flushed first, so stale bytes are not read as the slot-0 reply. Version detection
	 * must follow type detection, because queryIbVersion only asks IB-type masters.
	 */
	@Override
	protected void initializeStation() throws IOException {
		commandSender.flushInput();
		detectMasterType();
		queryIbVersion();
	}

	@Override
	protected void initializeDevices() throws IOException {
		requestAllFeedbacks();
		logger18.fine("All feedbacks have been read");
	}

	/**
	 * Other master types get no module query.
	 */
	@Override
	public void checkFeedbackModule(final int address) throws IOException {
		if (masterType().isIntellibox()) {
			requestFeedback(address);
		}
	}

	public final SystemType masterType() {
		return masterType;
	}

	@Override
	protected void finishInitialization() {
		if (hasVehicles() && logger18.isLoggable(Level.CONFIG)) {
			logger18.config(slotManager.toString());
		}
	}

	public SlotInterval getLissyTiming() {
		return lissyTiming;
	}

	/**
	 * Looks up each chain address in the local table only. It sends no request, and the results
	 * are not used.
	 */
	public void prefetchSlots(RouteView p) {
		AddressChain a = p.getChain();
		for (; a != null; a = a.getNext()) {
			final int address =
					a.getAddress();
			getSlot(address);
		}
	}

    /**
     * Handles accessory decoder CVs. On the main track it needs an address above 0 and a DCC
     * track. The DEFAULT state object uses the long CV form, ASPECT uses the short form, and any
     * other type is ignored. The service track works as in onCommand.
     */
    @Override
    public void onOperation(final Block b,
                             final Address3 flags,
                             final Register key,
                             final CvValue value) throws IOException {

        if (key.isIndexZero()) {
            setServiceState(key.getKind(), value.getValue());
        } else if (key.isMain()) {
            int address;
            final Address addr = b.getSwitchState();
            if (addr == null) {
                address = 0;
            } else {
                address = addr.getNumber();
            }
            if (address <= 0) {
                return;
            }
            if (!getEffectiveTrack(b).isDcc()) {
                return;
            }

            // The same offset of 3 that setAspect subtracts.
            address += 3;

            final int cv = key.getIndex();
            DccPacket m;
            switch (b.getStateObject()) {
                case DEFAULT:
                    m = DccPacket.makeCvLong(address, cv, value);
                    break;
                case ASPECT:
                    m = DccPacket.makeCvShort(address, cv, value);
                    break;
                default: return;
            }

            commandSender.sendDccPacket(m);
        } else {
            if (value.isSkipped()) {
                return;
            }
            if (hasFeedbackSupport()) {
                sendProgCommand(0, key, value);
            } else {
                writeCv(0, key, value);
            }

        }
    }

	/**
	 * Sends SW_STATE for each address in the chain, masked to 10 bits, and waits for each ack. The
	 * ack values are not used here.
	 */
	@Override
	public void requestAccessoryState(final Block b) throws IOException {
		Address a = b.getSwitchState();
		for (; a != null; a = a.getNext()) {
			final int addr = a.getNumber();
			BrivoMexMessage m = BrivoMexMessage.withValue(LocoOpcode.SW_STATE, addr & 0x3ff);
			commandSender.sendForAck(m);
		}

	}

	public final int getSlotTimeout() {
		return timeout;
	}

	/**
	 * Uses the local table first, then RQ_SL_DATA. An IO error is reported and null is returned.
	 */
	public final SlotSnapshot getOrRequestSlot(final int address) {
		SlotSnapshot slot = findSlot(address);
		if (slot == null) {
			try {
				slot = requestSlot(address);
			} catch (final IOException e) {
				reportIoError(e);
			}
		}
		return slot;
	}

	/**
	 * Reads each chain address with parseInfo set, so the slot replies also update the vehicle's
	 * speed, direction and functions.
	 */
	@Override
	public void requestVehicleState(final RouteView p) throws IOException {
        AddressChain a = p.getChain();
        for (; a != null; a = a.getNext()) {
            final int address =
                    a.getAddress();
            readSlot(address, true);
        }
    }

    /**
     * Same layout as sendSwitchRequest but without the output-on bit, which writeAccessoryCommand
     * adds. For example, address 1 red gives 0.
     */
    @Override
    protected SwitchData buildAccessoryCommand(final Address4 addr, int len, final Block b) {
        int value = ((addr.getNumber() - 1) & 0x7ff) |
				(addr.getDirection().isGreen() ? 0x1000 : 0);
        return SwitchData.of(value);
    }

    /**
     * After base setup, a stopped vehicle with no functions on has its slots marked IDLE. This is
     * not done on a virtual master.
     */
    @Override
    public void initVehicle(final RouteView p) throws IOException {
        super.initVehicle(p);
        if (p.getSpeed() == 0 && !p.getFunctions().any() && !masterType.isVirtual()) {
            sendSlotFunctions(p, SlotStatus.IDLE);
        }
    }
}
