package app.loco;

import app.layout.model2.AddressChain;
import app.layout.model2.Direction;
import app.layout.model2.FunctionCatalog;
import app.layout.model2.FunctionSet;
import app.layout.model2.LocomotiveType;
import app.layout.model2.NamedPinTable;
import app.layout.model2.Platform2;
import app.layout.model2.RouteLink;
import app.layout.model2.RouteView;
import app.layout.model2.Train;
import loco.protocol.Address;
import loco.protocol.AddressInfo;
import loco.protocol.ProtocolType;
import app.station.DuplexStream;
import app.collect.immutable.Builders;
import app.collect.immutable.Sets;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Synchronizes the locos of the layout with the loco database of the command station.
 */
public final class LocDatabaseSync extends Station {
	private static final Logger log3 = Logger.getLogger(LocDatabaseSync.class.getName());
	private final boolean storeBack;
	private final boolean importLocs;
	
	public LocDatabaseSync(DuplexStream stream, DatabaseSettings settings) {
		super(stream, settings);
		this.storeBack = settings.isStoreBack();
		this.importLocs = settings.isImportLocs();
	}

	/**
	 * Request all loc entries from the loco database of the command station.
	 * 
	 * @return the loco config message objects
	 * @throws IOException if a read error occurs
	 */
	private List<XpressNetMessage> readLocDatabase() throws IOException {
		// The request and the filter below together collect the database dump; the station replies
		// with several messages per entry, and collectResponses returns them in arrival order.
		final XpressNetMessage request = XpressNetMessage.create(XpressNetOpcode.GET_LOCOMOTIVE, 
				0xd8, 0xff, 0xff);
		// isLast matches the header message whose address field is 0xffff; accept keeps database
		// messages whose data byte 1 lies in 0xe0..0xe7.
		final MessageFilter filter = new MessageFilter() {
			
			@Override
			public boolean isLast(XpressNetMessage msg) {
				return msg.getOpcode() == XpressNetOpcode.LOC_DATABASE
						&& msg.getDataByte(1) == 0xe0
						&& msg.getDataInt(2) == 0xffff; 
			}
			
			@Override
			public boolean accept(XpressNetMessage msg) {
				return msg.getOpcode() == XpressNetOpcode.LOC_DATABASE
						&& (msg.getDataByte(1) & 0xf8) == 0xe0
						&& msg.getDataInt(2) != 0xfff;
			}
		};
		return this.getCommandStation().collectResponses(request, filter);
	}
	
	/**
	 * Builds five messages in a fixed order: main entry, name characters 0-9 and 10-19, function
	 * types 0-9 and 10-15.
	 */
	private List<XpressNetMessage> toDatabaseMessages(RouteView loc) {
		// Serves first as the list capacity and is then reused as the read index into name and
		// funcBytes.
		int i = 5;
		final List<XpressNetMessage> list = Builders.createBuilderWithCapacity(i);
		
		// Splits the extended address into two bytes, e.g. 0x1234 gives addrHigh 0x12 and addrLow
		// 0x34.
		final int number = DecoderUtil.toExtendedAddress(loc.getAddress());
		final int addrHigh = (number >>> 8) & 0xff;
		final int addrLow = number & 0xff;
		final AddressInfo info = loc.getAddressInfo();
		final NamedPinTable functions = loc.getPinTable();
		
		/*
		 * Write main loco entry
		 */
		final int num = info.number();
		// The two name messages read name[0..9] and then name[10..19]; encodeLocName always
		// returns exactly 20 bytes, so i ends at 20.
		i = 0;
		final int speedSteps = DecoderUtil.getSpeedStepCode(num);
		final int type = LocCodec.codeFromFunctionType(info);
		final byte[] name = LocCodec.encodeLocName(loc.getName());
		final byte[] funcBytes = LocCodec.packFunctionBytes(functions);
		final int speed = DecoderUtil.nextStepValue(loc.getSpeedStep(), num);
		// Bit 7 marks forward, and readLocEntry reads the same bit back as FORWARD; for example,
		// speed 20 forward gives 148.
		final int diFlags = loc.getDirection().isForward()
				? speed | 128 
				: speed;
		// Vehicles that are not trains get 0x80, which engineTypeFromByte decodes as MISC.
		final int engineType = loc instanceof Train
				? LocCodec.byteFromEngineType(((Train) loc).getBody())
				: 0x80;
		final int param = (int) loc.getFunctions().extractBits(0, 0b1101);
		final int f31f0 = LocCodec.functionBitmask(functions);
		// Parameters and function flags are packed with bits 1-4 in bits 0-3, bit 0 in bit 4 and
		// bits 5 and up in the next byte; LocCodec.encodeAddress reverses this. For example, F0
		// and F1 on (0b11) give 0x11, then 0x00.
		final XpressNetMessage mainMsg = XpressNetMessage.create(XpressNetOpcode.LOC_CREATE,
															0xda,                     // Subheader
															addrHigh,                 // Addr: MSB
															addrLow,                  // Addr: LSB
															type,                     // Decoder type
															speedSteps,               // Speed steps
															diFlags,                  // Speed and direction flag
															(param >>> 1) & 0x0f |    // Parameters
																	(param << 4) & 0x10,
															(param >>> 5) & 0xff,
															(f31f0 >>> 1) & 0x0f |    // Function flags
																	(f31f0 << 4) & 0x10,
															(f31f0 >>> 5) & 0xff,
															0,
															engineType);              // Engine type
		list.add(mainMsg);
		
		// Set first 10 characters of loco name
		XpressNetMessage infoMsg = XpressNetMessage.create(XpressNetOpcode.LOC_DATABASE,
															0xdb,                     // Subheader
															addrHigh,                 // Addr: MSB
															addrLow,                  // Addr: LSB
															name[i++], name[i++],     // Name is padded with 0x20
															name[i++], name[i++], name[i++],
															name[i++], name[i++], name[i++], name[i++], name[i++]);
		list.add(infoMsg);
		// Set rest of loco name
		infoMsg = XpressNetMessage.create(XpressNetOpcode.LOC_DATABASE,
															0xdc,                     // Subheader
															addrHigh,                 // Addr: MSB
															addrLow,                  // Addr: LSB
															name[i++], name[i++],
															name[i++], name[i++], name[i++],
															name[i++], name[i++], name[i++], name[i++], name[i++]);
		list.add(infoMsg);
		
		// Set function types of the first 10 functions
		i = 0;
		infoMsg = XpressNetMessage.create(XpressNetOpcode.LOC_DATABASE,
															0xdd,                     // Subheader
															addrHigh,                 // Addr: MSB
															addrLow,                  // Addr: LSB
															funcBytes[i++], funcBytes[i++],
															funcBytes[i++], funcBytes[i++], funcBytes[i++],
															funcBytes[i++], funcBytes[i++], funcBytes[i++], funcBytes[i++], funcBytes[i++]);
		list.add(infoMsg);
		// Set function types of the remaining functions
		infoMsg = XpressNetMessage.create(XpressNetOpcode.LOC_DATABASE,
															0xde,                     // Subheader
															addrHigh,                 // Addr: MSB
															addrLow,                  // Addr: LSB
															funcBytes[i++], funcBytes[i++],
															funcBytes[i++], funcBytes[i++], funcBytes[i++],
															funcBytes[i++], 0x00, 0x00, 0x00, 0x00);
		list.add(infoMsg);

		return list;
	}

	/**
	 * Read the loco header that starts at given index from the message list
	 * 
	 * @param msg the loco config message objects, must not be empty
	 * @return a loco or {@code null}
	 */
	private RouteView readLocEntry(List<XpressNetMessage> msg, int idx, int msgCount) {
		XpressNetMessage str = msg.get(idx);
		if (str.getOpcode() != XpressNetOpcode.LOC_DATABASE || str.getDataByte(1) != 0xe0) {
			final Logger lgr = log3;
			if (lgr.isLoggable(Level.WARNING)) {
				lgr.warning("Loc entry is not start of loc entry " + str);
			}
			return null;
		}
		final int number = str.getDataInt(2);
		if (number == 0xffff) {
			log3.warning("Empty loc entry");
			return null; // Skip this entry
		}
		
		// Only the low 14 bits hold the address, e.g. 0xc003 gives 3.
		final int address = number & 0x3fff;
		
		// Read name
		final byte[] name = new byte[20];
		str = msg.get(idx + 1);
		str.copyDataTo(4, name, 0, 10);
		str = msg.get(idx + 2);
		str.copyDataTo(4, name, 10, 10);
		final String locName = LocCodec.decodeLocName(name, 0, name.length);
		
		// Read main entry
		str = msg.get(idx);
		final Address display = LocCodec.functionTypeFromCode(str.getDataByte(5));
		final ProtocolType protocol = display != null ? display.protocol() : null;
		final boolean controlled = (str.getDataByte(6) & 8) != 0;
		final int flag_127 = LocCodec.encodeAddress(str.getDataByte(8), str.getDataByte(9));
		final int data = str.getDataByte(7);
		// Engine type
		final int engineByte = str.getDataByte(13);
		final LocomotiveType type = LocCodec.engineTypeFromByte(engineByte);
		// Set direction
		final Direction dir;
		if ((data & 0x80) != 0) {
			dir = Direction.FORWARD;
		} else {
			dir = Direction.BACKWARD;
		}
		// Set functions state
		final FunctionSet funcState = FunctionSet.of(flag_127);
		// Apply
		Train train = findOrCreateLoc(locName, address, protocol);
		// A new train is added to the store only at the end, after display, functions, speed and
		// state are applied.
		boolean create = false;
		if (train != null) {
			if (type != null)
				train.setBody(type);
		} else {
			final RouteLink wagon = findWagonByNameOrAddress(locName, address, protocol);
			if (wagon != null) {
				// A matching wagon receives only the function states; name, speed and direction
				// from the entry are not applied to it.
				applyEntityEffect(wagon, funcState);
				return wagon;
			}
			// No train with this name and protocol is present in layout yet, create a new one
			final String id = makeUniqueLocName(locName);
			// A new train whose engine byte is unknown falls back to MISC.
			final LocomotiveType body = type != null ? type : LocomotiveType.MISC; 
			train = getLocStore().create(id, locName, body, true, dir);
			train.setAddress(AddressChain.ofCached(address));
			initializeWith(train);
			create = true;
		}
		
		if (display != null)
			train.setDisplay(display);
		
		// Process extra section of loco
		if (msgCount > 4) {
			// Function flags of the extra function names
			final int flag_1039 = LocCodec.encodeAddress(str.getDataByte(10), str.getDataByte(11));
			// More function names, match them into existing functions
			final byte[] name2 = new byte[16];
			// The extra function type codes are 10 bytes from idx+3 and 6 from idx+4, 16 in all,
			// matching packFunctionBytes.
			XpressNetMessage extra = msg.get(idx + 3);
			extra.copyDataTo(4, name2, 0, 10);
			extra = msg.get(idx + 4);
			extra.copyDataTo(4, name2, 10, 6);
			applyFunctionNames(train, name2, flag_1039);
		}
		
		// The low 7 bits are the speed and bit 7 the direction, as written by toDatabaseMessages.
		final int speed = data & 0x7f;
		// Converts the database step value to the step scale of the train's own protocol level.
		setVehicleAttribute(train, DecoderUtil.convertSpeedSteps(speed, train.getLevel().number()), dir);
		scaleEntity(train, train.getMaxSpeed());

		// Apply function states
		applyEntityEffect(train, funcState);
		addControlledLoc(train, controlled);
		if (create)
			getLocStore().add(train);

		return train;
	}
	
	private void processDatabase(List<XpressNetMessage> buffer) throws IOException {
		final int count = buffer.size();
		if (count == 0) {
			log3.warning("Could not read database");
			return;
		}
		
		final Collection<Train> trains = getLocList();
		final Collection<RouteLink> wagons = getWagonList();
		// The linked set keeps trains before decoder-equipped wagons, which fixes the write-back
		// order; wagons without a decoder are never written back.
		final Set<RouteView> vehicles = Sets.newLinkedHashSetWithExpectedSize(trains.size());
		vehicles.addAll(trains);
		for (RouteLink w : wagons)
			if (w.getRule() != null)
				vehicles.add(w);

		// Each loc entry consists of six messages
		final int loadable = 6;
		// Integer division drops a trailing partial entry, e.g. 20 messages give 3 entries and 2
		// are ignored.
		final int locCount = count / loadable;

		int i, loaded = 0;
		for (i = 0; i < locCount; i++) {
			RouteView loc = readLocEntry(buffer, i * loadable, loadable);
			// The first entry that cannot be read stops the loop, leaving loaded below locCount.
			if (loc == null)
				break;
			++loaded;
			// Removing matched vehicles leaves only those the database lacks.
			vehicles.remove(loc);
		}
		
		final Logger lgr = log3;
		// Write-back happens only when every entry was read, and it stops at the first failed
		// write.
		if (loaded == locCount) {
			if (lgr.isLoggable(Level.CONFIG)) {
				lgr.config(locCount + " loc entries read and processed from database");
			}
			// Write locs of the layout that were not found in the database back to it
			for (RouteView loc : vehicles) {
				if (!writeLocEntry(loc))
					break;
			}

		} else if (lgr.isLoggable(Level.WARNING)) {
			lgr.warning("Expected " + locCount + ", but only " + loaded + " entries processed");
		}
	}
	
	/**
	 * Position i in names is function i, and bit i of flags is passed as the third argument of
	 * resolve. The array is sized to also hold existing functions beyond names.length.
	 */
	private void applyFunctionNames(RouteView rv, byte[] names, int flags) {
		final NamedPinTable table = rv.getPinTable();
		final int now = table.lastIndex() + 1;
		final int count = Math.max(names.length, now);
		final FunctionCatalog catalog = FunctionCatalog.forType(rv.getState());
		final Platform2[] matched = new Platform2[count];
		boolean change = false;
		for (int i = 0; i < names.length; i++) {
			final String name = LocCodec.functionNameFromCode(names[i] & 0xff);
			final Platform2 platform = catalog.resolve(name, null, (flags & (1 << i)) != 0);
			final Platform2 prev = table.getPin(i);
			// A name that cannot be resolved, or resolves to the current pin, keeps the current
			// pin.
			if (platform != null && !platform.equals(prev)) { 
				matched[i] = platform;
				change = true;
			} else {
				matched[i] = prev;
			}
		}
		// The table is replaced only when at least one function changed.
		if (change) {
			// Keep the functions that have no name in the database
			for (int i = names.length; i < now; i++)
				matched[i] = table.getPin(i);
			rv.setPinTable(NamedPinTable.of(matched));
		}
	}

	private void requestRamSwap() throws IOException {
		sendRamSwapRequest(0x40, 0);
	}
	
	/**
	 * The reply must echo loc and id. Action 0x30 is logged as success and 0x31 as failure; any
	 * other action is ignored without logging.
	 */
	private void sendRamSwapRequest(int id, int loc) throws IOException {
		final XpressNetMessage request = XpressNetMessage.create(XpressNetOpcode.RAM_SWAP, id, loc);
		final XpressNetMessage response = this.getCommandStation().sendAndWait(request);
		if (response != null && response.getOpcode() == XpressNetOpcode.RAM_ANSWER) {
			final int action = response.getDataByte(1);
			final int data = response.getDataByte(2);
			final Logger lgr = log3;
			if (data != loc) {
				lgr.warning("Different module received");
			} else if (response.getDataByte(3) != id) {
				lgr.warning("Different id received");
			} else if (action == 0x30) {
				lgr.info("RAM action succeeded");
			} else if (action != 0x31) {
				return;
			} else {
				lgr.warning("RAM action failed");
			}
		} else {
			final Logger lgr = log3;
			if (lgr.isLoggable(Level.WARNING)) {
				lgr.warning("Unexpected answer on RAM request: " + response);
			}
		}
	}

	/**
	 * If the RAM swap throws, super.close() is not reached.
	 */
	@Override
	public void close() throws IOException {
		if (storeBack) {
			requestRamSwap();
		}
		super.close();
	}
	
	@Override
	protected void setupVehicles() throws IOException {
		// Import is on by default; see DatabaseSettings.
		if (importLocs)
			processDatabase(readLocDatabase());
	}
	
	/**
	 * Write the entry of the given loc to the loco database.
	 *
	 * @param loc the loc to write
	 * @return {@code true} if all messages of the entry were written
	 * @throws IOException if a write error occurs
	 */
	public boolean writeLocEntry(RouteView loc) throws IOException {
		if (loc == null) {
			log3.warning("Tried to write a loc entry for null loc");
			return false;
		}
		
		for (XpressNetMessage msg : toDatabaseMessages(loc)) {
			if (!this.getCommandStation().sendAndCheck(msg)) {
				final Logger lgr = log3;
				if (lgr.isLoggable(Level.WARNING)) {
					lgr.warning("Could not write loc entry: " + msg);
				}
				return false;
			}
		}
		
		return true;
	}

}
