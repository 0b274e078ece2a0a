package app.central;

import app.station.TrackState;
import app.station.DecoderMappingCache;
import app.station.SpeedSteps;
import app.station.TaskScheduler;
import app.station.LocoSpeedInfo;
import app.station.AbstractDccController;
import app.station.DuplexStream;
import app.station.CommandResult2;
import app.layout.model.Channel;
import app.layout.model.DeviceState;
import app.layout.model.NodeList;
import app.layout.model.Zone;
import app.layout.model2.ElementId;
import app.layout.model2.AddressChain;
import app.layout.model2.Register;
import app.layout.model2.Locomotive3;
import loco.protocol.SelectableProtocol;
import loco.protocol.DccAddress;
import loco.protocol.DecoderType;
import loco.protocol.AddressInfo;
import loco.protocol.ProtocolType;
import loco.protocol.Address;
import app.layout.model2.RouteView;
import app.layout.model2.CvValue;
import app.layout.model2.Address3;
import app.layout.model2.Booster;
import app.layout.model2.AccessoryState3;
import app.layout.model2.ItemRepository;
import app.layout.model2.PowerReading;
import app.layout.model2.LocomotiveType;
import app.layout.model2.Platform2;
import app.layout.model2.BoosterState;
import app.layout.model2.Train;
import app.layout.model2.RouteEntry;
import app.layout.model2.ObjectType2;
import app.layout.model2.Direction;
import app.layout.model2.NamedPinTable;
import app.layout.model2.FunctionSet;
import app.layout.model2.Block;
import app.layout.model2.MeasurementType2;
import app.layout.model2.Address4;
import app.layout.model2.RouteLink;
import app.collect.immutable.MapFactory;
import app.collect.immutable.ByteCodec;
import app.collect.immutable.ImmutableList;
import app.collect.immutable.Sets;
import app.collect.immutable.ImmutableSet;
import app.collect.immutable.Status;
import app.collect.immutable.ArrayBuilder;
import app.collect.immutable.Builders;
import app.collect.immutable.ParseUtil;
import app.collect.immutable.Crc16;
import app.text.TextEncoding;
import app.draw.Color2;
import app.archive.Version;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * The data model for the handling of a central station.
 * It contains all entities managed by the station and
 * is aware of what is going on on the track.
 */
public class CentralStation extends AbstractDccController<ProtocolAddress>
{
	private static final Logger		logger = Logger.getLogger(CentralStation.class.getName());

	private static final boolean 	rangeFeedback;
	private static final Crc16		crc;
	static
		{
		// feedback.range defaults to false when the property is not set.
		rangeFeedback = ParseUtil.parseBoolean(System.getProperty("feedback.range"), false);

		crc = new Crc16();
		}
	/**
	 * The version of the GUI device.
	 */
	private volatile Version		guiState;
	/**
	 * The counter for the MFX protocol.
	 */
	private final AtomicInteger 	mfxCounter = new AtomicInteger();
	/**
	 * The CAN connection.
	 */
	protected final CanConnection 	connection;
	/**
	 * The set with accessory errors.
	 */
	private final Set<Integer>		accessoryErrors;
	/**
	 * The channel state information for all vehicles.
	 */
	private final DecoderMappingCache 	channelState;
	/**
	 * The devices for channel readout.
	 */
	private final Map<Address3,CanDevice>		devices;
	/**
	 * The list of the bus feedback devices.
	 */
	private final DeviceRangeList				feedbackSources;
	/**
	 * S88 startup flag.
	 */
	private final AtomicBoolean 	s88Started;
	/**
	 * The channel timer interval.
	 */
	private final int 				channelTimerPeriod;
	/**
	 * The timer for the channel readout.
	 */
	private final TaskScheduler		channelTimer;
	/**
	 * The number of S88 bus modules.
	 */
	private final int				s88Count;
	/**
	 * The CAN id of the bus feedback device.
	 */
	private final int				canId;
	/**
	 * If true the locomotive database is imported.
	 */
	private final boolean			loadLocsDb;
	/**
	 * The address limit that selects the DCC address format.
	 */
	private final int				ackWindow;

	/**
	 * Creates a new data model.
	 *
	 * @param 	stream		The reader / writer for the I/O stream to the central station.
	 * @param 	settings	The settings for the central station.
	 */
	public CentralStation( DuplexStream stream, CentralSettings settings )
		{
		super(settings,32768,16384);
		final CentralStation station = this;

		// Every incoming message is passed to dispatchEvent.
		connection = new CanConnection(stream, settings.getCallback(), message -> station.dispatchEvent(message));
		accessoryErrors = Sets.newHashSet();
		channelState = new DecoderMappingCache();
		devices = new ConcurrentHashMap<>();
		feedbackSources = new DeviceRangeList();
		s88Started = new AtomicBoolean(false);
		channelTimerPeriod = settings.getChannelInterval();
		// A period of 0 or less creates no timer. A period of exactly 0 also stops pingDevice from
		// registering devices.
		channelTimer = channelTimerPeriod > 0 ? new TaskScheduler("Channel timer") : null;
		s88Count = settings.getS88ModuleCount();
		canId = settings.getCanFeedbackId();
		loadLocsDb = settings.isImportLocs();
		ackWindow = settings.getMaxAddress();
		}

	/**
	 * Translates an accessory address to a switch index.
	 *
	 * @param 	address		The accessory address.
	 *
	 * @return	The switch index or 0 if there is no index in this address range.
	 */
	private int accessoryIndex( int address )
		{
		int start = 0;

		// Each protocol block counts switches from 1: 0x3000 gives 1 for Motorola, 0x3805 gives 6
		// for DCC and 0x2800 gives 1 for Brarevan. toChannelAddress is the inverse, and
		// handleAccessory repeats the same ranges.
		if( address >= 0x3000 && address < 0x3400 )
			{
			start = 0x3000;
			}
		else if( address >= 0x3800 && address < 0x4000 )
			{
			start = 0x3800;
			}
		else if( address >= 0x2800 && address < 0x2C00 )
			{
			start = 0x2800;
			}

		return start == 0 ? 0 : address - start + 1;
		}

	/**
	 * Handles a ping message.
	 *
	 * @param 	message		The ping message.
	 */
	private void handlePing( CanMessage message )
		{
		if( message.getSize2() < 8 )
			{
			logger.warning("Illegal data size of ping message");

			return;
			}

		final int				uid = message.readDataInt(0);
		final int				typeCode = message.readDataShort(6);
		final StationType		type = StationType.fromCode(typeCode);

		// Feedback ranges and GUI updates only happen when pingDevice has just registered the
		// device. Repeated pings from a known device change nothing.
		switch( type )
			{
			case LINKS88:
				if( pingDevice(uid,type,Version.ofMajorMinor(message.readDataByte(4),message.readDataByte(5))) )
					{
					if( logger.isLoggable(Level.CONFIG) )
						logger.config(ByteCodec.hexString(uid,4,"LinkS88 UID="));

					updateGuiState();
					initLinks88(uid);
					}

				break;

			case GFP:
				if( pingDevice(uid,type,Version.ofMajorMinor(message.readDataByte(4),message.readDataByte(5))) )
					{
					if( logger.isLoggable(Level.CONFIG) )
						logger.config(ByteCodec.hexString(uid,4,"GFP UID="));
					updateGuiState();
					}

				break;

			case GFP3:
				if( pingDevice(uid,type,Version.ofMajorMinor(message.readDataByte(4),message.readDataByte(5))) )
					{
					if( logger.isLoggable(Level.CONFIG) )
						logger.config(ByteCodec.hexString(uid,4,"GFP3 UID="));
					updateGuiState();
					initS88(uid);
					}

				break;

			case GB:
				if( pingDevice(uid,type,Version.ofMajorMinor(message.readDataByte(4),message.readDataByte(5))) )
					{
					if( logger.isLoggable(Level.CONFIG) )
						logger.config(ByteCodec.hexString(uid,4,"GB UID="));
					updateGuiState();
					}

				break;

			case CS_GUI:
				// The GUI version is stored on every ping, and isGuiOwned reads it when the S88
				// range type is chosen.
				guiState = Version.ofMajorMinor(message.readDataByte(4),message.readDataByte(5));

				if( logger.isLoggable(Level.CONFIG) )
					logger.config(ByteCodec.hexString(uid,4,"CS_GUI UID="));

				updateGuiState();

				break;

			default:
				if( logger.isLoggable(Level.CONFIG) )
					logger.config(ByteCodec.hexString(uid,4,"Type=" + typeCode + ", UID="));

				break;
			}
		}

	/**
	 * Translates a switch address to a channel address.
	 *
	 * @param 	address		The switch address.
	 * @param 	protocol	The current protocol.
	 *
	 * @return	The channel address or 0 if there is no channel.
	 */
	private int toChannelAddress( Address4 address, SelectableProtocol protocol )
		{
		int number = address.getNumber();
		int start = 0;

		// BUS shares the Motorola base 0x3000. Under DCC, number 6 gives 0x3805.
		switch( protocol )
			{
			case MOTOROLA:
				start = 0x3000;
				break;

			case DCC:
				start = 0x3800;
				break;

			case BRAREVAN:
				start = 0x2800;
				break;

			case BUS:
				start = 0x3000;

				break;

			default:
				break;
			}

		return start == 0 ? 0 : start + number - 1;
		}

	/**
	 * Handles a status message from a device.
	 *
	 * @param 	message		The status message.
	 * @param	channel2	The requested channel or null for an event.
	 */
	private void handleStatus( CanMessage message, Channel channel2 )
		{
		final int size = message.getSize2();

		if( size < 5 )
			{
			logger.warning("Illegal data size of status message");

			return;
			}

		final int						uid = message.readDataInt(0);
		final int						index = message.readDataByte(5);

		// Messages of 5 to 7 bytes pass the first size check but carry no value.
		if( size < 8 )
			{
			logger.fine("No data in status message");

			return;
			}

		final Address3						address = Address3.ofUid(uid);
		final CanDevice	accessory = devices.get(address);

		if( accessory != null )
			{
			final int								value = message.readDataShort(6);
			final Channel					channel = accessory.setChannelValue(index,value,channel2);

			// Values are always stored on the device. Boosters are only updated after start and
			// for a specific device address.
			if( isBusy() )
				{
				if( channel != null && address.isSpecific() )
					applyCurrentValue(address,channel.getDevice(),channel.interpolate(value));
				}
			}
		}

	/**
	 * Translates the channel name to a measurement type.
	 *
	 * @param 	source		The name of the channel source.
	 *
	 * @return	The related measurement type.
	 */
	private final MeasurementType2 parseCurrentSource( String source )
		{
		if( source.startsWith("VOLT") )
			return MeasurementType2.VOLTAGE;

		// TEMP must match exactly, while the other names match by prefix.
		if( source.equals("TEMP") )
			return MeasurementType2.TEMPERATURE;

		if( source.startsWith("TRACK") )
			return MeasurementType2.CURRENT_BOOSTER;

		if( source.startsWith("MAIN") || source.startsWith("HGL") )
			return MeasurementType2.CURRENT_MAIN;

		if( source.startsWith("PROG") || source.startsWith("PGL") )
			return MeasurementType2.CURRENT_PROGRAM;

		return MeasurementType2.NONE;
		}

	/**
	 * Handles a system message from the central station.
	 *
	 * @param 	message		The system message.
	 */
	private void handleSystem( CanMessage message )
		{
		if( message.getSize2() < 5 )
			{
			logger.warning("Illegal data size of system message");

			return;
			}

		BoosterState state;
		final int uid = message.readDataInt(0);

		// Byte 4 holds the system subcommand. Only 0, 1 and 10 reach notifyTrackPower; the other
		// known codes go to their own handlers, and unknown codes are ignored.
		switch( message.readDataByte(4) )
			{
			case 0:
				state = BoosterState.OFF;
				break;

			case 1:
				state = BoosterState.ON;
				break;

			case 2:
				handleHalt(message);

				return;

			case 3:
				final ProtocolType protocol = protocolOf(uid);
				final int offset = toProtocolOffset(protocol,uid);
				final Collection<? extends RouteView> locs = locsFor(protocol,offset);

				for( RouteView loc : locs )
					{
					// Every matching vehicle at this address is set to speed 0.
					if( loc.getAddress() == offset )
						setEntityAttribute(loc,0);
					}

				logger.info("LOC_HALT: " + uid);

				return;

			case 4:
				handleCycleStop(message);

				return;

			case 5:
				handleLocProtocol(message);

				return;

			case 9:
				handleMfxCounter(message);

				return;

			case 10:
				// The overload is logged for its channel and then reported as ALARM.
				handleOverloadChannel(message);
				state = BoosterState.ALARM;
				break;

			case 11:
				handleStatus(message, null);

				return;

			case 12:
				handleOverload(message);

				return;

			default:
				return;
			}

		notifyTrackPower(uid,state);
		}

	/**
	 * Translates the raw color data.
	 *
	 * @param 	data			The raw data to decode.
	 * @param	shift			The bit shift index.
	 *
	 * @return	A color component value between 0 and 255.
	 */
	private int extractBits( int data, int shift )

	{
	// bits 06-07, 04-05, 02-03 = red, green, blue
		final int		v = data >>> shift & 0x03;

	// The 2 bit value is scaled so that 0, 1, 2 and 3 become 0, 85, 170 and 255.
	return v * 255 / 3;
	}

	/**
	 * Imports a vehicle from a data set.
	 *
	 * @param 	tempMap			The property map for this vehicle.
	 * @param 	tempFunctions	The function map.
	 * @param 	uidSort			The highest function number of this vehicle or -1.
	 *
	 * @return	The vehicle or null if no name was found or the protocol is not supported.
	 */
	private RouteView importVehicle( Map<String,String> tempMap, Map<Integer,Platform2> tempFunctions, int uidSort )
		{
		final String 	name = tempMap.get("name");

		if( name == null )
			return null;

		final String	uidText = tempMap.get("uid");
		final int		uid = LocUtils.parseNumber(uidText,0);
		final ProtocolType protocol = protocolOf(uid);

		// Only real vehicle protocols are imported. The protocol follows from the uid ranges in
		// protocolOf.
		if( !protocol.isKnown() || protocol.isMulti() )
			return null;

		final ElementId	 mfx = ElementId.parse(tempMap.get("mfxuid"));
		final int 		address = toProtocolOffset(protocol,uid);
		final Direction	direction = LocUtils.parseDirection(tempMap.get("richtung"));
		final int 		symbol = LocUtils.parseNumber(tempMap.get("symbol"),0);
		final LocomotiveType type = LocUtils.toEngineType(symbol);
		final String	decoder = tempMap.get("xprot");
		boolean 		imported = false;
		RouteView			loc;

		// The symbol number decides between the wagon lookup and the locomotive lookup.
		if( type.isMisc() )
			loc = findWagonByKey(mfx,name,address,protocol);
			else
			loc = findLocByKey(mfx,name,address,protocol);

		if( loc == null )
			{
			if( type.isMisc() )
				{
				final String 	uName = makeUniqueWagonName(name);
				final RouteLink	wagon = getWagonStore().createRoute(uName,name,true);

				loc = wagon;
				wagon.applyRule(LocUtils.protocolOf(protocol,decoder));
				}
			else
				{
				final String 	uName = makeUniqueLocName(name);
				final Train		train = getLocStore().create(uName,name,type,true,direction);

				loc = train;
				train.setDisplay(LocUtils.decoderFor(protocol,decoder));
				}

			// A uidSort of -1 means the record had no functions, so no function table is set.
			if( uidSort >= 0 )
				loc.setPinTable(LocUtils.toFunctionArray(tempFunctions,uidSort));

			initializeWith(loc);
			loc.setElementId(mfx);

			final AddressChain addresses = AddressChain.ofCached(address);

			loc.setAddress(addresses);

			imported = true;
			}
		else
			{
			if( loc instanceof Train train )
				{
				final Address addressInfo = LocUtils.decoderFor(protocol,decoder);

				// For DCC the display format is always refreshed. For other protocols it changes
				// only when the decoder protocol differs.
				if( protocol.isDcc() || protocol != addressInfo.protocol() )
					train.setDisplay(addressInfo);
				}
			else if( loc instanceof RouteLink link )
				{
				final DecoderType addressInfo = LocUtils.protocolOf(protocol,decoder);

				if( loc.getAddressInfo() != addressInfo )
					link.applyRule(addressInfo);
				}

			if( uidSort >= 0 )
				{
				final NamedPinTable functions = loc.getPinTable();

				// An existing non-empty function table is merged and only replaced when the merge
				// returns a new table.
				if( functions != null && functions.size() != 0 )
					{
					final NamedPinTable newFunctions = LocUtils.mergeFunctions(functions,tempFunctions);

					if( newFunctions != functions )
						loc.setPinTable(newFunctions);
					}
				else
					loc.setPinTable(LocUtils.toFunctionArray(tempFunctions,uidSort));
				}
			}

		if( imported )
			{
			// Only newly created vehicles are announced, and updates to existing ones stay silent.
			notifyVehicleAdded(loc);

			if( logger.isLoggable(Level.INFO) )
				logger.info("Vehicle '" + loc.getName() + "' has been added.");
			}

		return loc;
		}

	/**
	 * Requests a configuration file from the central station.
	 *
	 * @param 	name		The name of the configuration.
	 *
	 * @return	The buffer stream or null if the data could not be requested.
	 *
	 * @throws	IOException		Thrown if some I/O operation failed.
	 */
	private ByteBuffer requestConfig( String name ) throws IOException
		{
		final CanMessage message = CanMessage.createWithText(0,CanCommand.CONFIG_REQUEST,8,name);
		final ConfigStreamMatcher filter = new ConfigStreamMatcher();
		final List<CanMessage> rsp = connection.requestWithFilter(message,filter);

		if( rsp.size() > 0 )
			{
			final int streamId = filter.getStreamId();
			final short checksum = filter.getChecksum();
			// The CRC covers the whole joined array of 8 bytes per answer.
			final byte[] data = concatBytes(rsp,rsp.size() << 3);

			if( crc.checksum(data) == checksum )
				{
				// The value from getStreamId becomes the buffer limit, so bytes beyond it are not
				// visible to the reader.
				return ByteBuffer.wrap(data,0,streamId);
				}

			logger.warning("CRC value incorrect for " + name);
			}
		else
			logger.warning("Configuration '" + name  + "' has no data");

		return null;
		}

	/**
	 * Handles a locomotive direction message.
	 *
	 * @param 	message		The locomotive direction message.
	 */
	private void handleLocDirection( CanMessage message )
		{
		if( message.getSize2() < 5 )
			{
			logger.warning("Illegal data size of loc direction message");

			return;
			}

		final int 		id = message.readDataInt(0);
		final int 		dirValue = message.readDataByte(4); // 1=forward, 2=backward, 3=toggle, others=no direction
		final ProtocolType protocol = protocolOf(id);
		final int 		address = toProtocolOffset(protocol,id);
		final Collection<? extends RouteView> locs = locsFor(protocol,address);

		if( locs.isEmpty() )
			{
			// Unknown vehicles with a valid address are recorded in the context. The -1 from
			// toProtocolOffset is skipped.
			if( address >= 0 )
				getContext().notifyDelay(address);
			}
		else
			{
			for( RouteView loc : locs )
				{
				Direction direction = getDirection(loc,dirValue);

				if( direction.isMoving() )
					setEntityStatus(loc,direction);
				}
			}

		logger.fine("Loc id=" + id + ", direction=" + dirValue);
		}

	/**
	 * Translates an external protocol identifier.
	 *
	 * @param 	dccProtocol		The protocol identifier.
	 *
	 * @return	The protocol or null if the identifier is unknown.
	 */
	private Address toDccProtocol( int dccProtocol )
		{
		switch( dccProtocol )
			{
			// Codes 0 and 3 both mean LONG_28, and codes 2 and 4 both mean LONG_126. Other codes
			// give null and leave the vehicle unchanged.
			case 0:
			case 3:
				return DccAddress.LONG_28;

			case 1:
				return DccAddress.SHORT_14;

			case 2:
				return DccAddress.LONG_126;

			case 4:
				return DccAddress.LONG_126;
			}

		return null;
		}

	/**
	 * Handles a locomotive function message.
	 *
	 * @param 	message		The locomotive function message.
	 */
	private void handleLocFunction( CanMessage message )
		{
		if( message.getSize2() < 6 )
			{
			logger.warning("Illegal data size of loc function message");

			return;
			}

		final int 		id = message.readDataInt(0);
		final int 		fnIndex = message.readDataByte(4);
		final int 		value = message.readDataByte(5);
		final ProtocolType protocol = protocolOf(id);
		final int 		address = toProtocolOffset(protocol,id);

		// Any nonzero value byte switches the function on.
		setFunctionOnVehicles(locsFor(protocol,address),address,fnIndex,value != 0);
		}

	/**
	 * Merges raw buffers.
	 *
	 * @param 	store		The buffer list.
	 * @param 	capacity	The estimated capacity.
	 *
	 * @return	The merged buffer.
	 */
	private byte[] concatBytes( List<CanMessage> store, int capacity )
		{
		// The capacity allows 8 bytes per message, and each copyData call receives the room that
		// is still left.
		byte[] data = new byte[capacity];
		int pos = 0;
		int remaining = capacity;

		for( CanMessage msg : store )
			{
			int size = msg.copyData(data,pos,remaining);

			pos += size;
			remaining -= size;
			}

		return data;
		}

	/**
	 * Handles a locomotive protocol message.
	 *
	 * @param 	message		The locomotive protocol message.
	 */
	private void handleLocProtocol( CanMessage message )
		{
		if( message.getSize2() < 6 )
			{
			logger.warning("Illegal data size of loc protocol message");

			return;
			}

		final int 		id = message.readDataInt(0);
		final ProtocolType protocol = protocolOf(id);
		final int 		address = toProtocolOffset(protocol,id);
		final int 		dccProtocol = message.readDataByte(5);
		final Address dccProtocolInfo = decodeProtocol(protocol,dccProtocol);

		if( dccProtocolInfo != null )
			{
			final Collection<? extends RouteView> locs = locsFor(protocol,address);

			for( RouteView loc : locs )
				{
				// Only Locomotive3 vehicles get the new display format.
				if( loc instanceof Locomotive3 )
					((Locomotive3)loc).setDisplay(dccProtocolInfo);
				}
			}

		if( logger.isLoggable(Level.FINE) )
			logger.fine("Loc id=" + id + ", protocol=" + dccProtocol);
		}

	/**
	 * Merges raw buffers.
	 *
	 * @param 	store		The buffer list.
	 * @param 	capacity	The estimated capacity.
	 *
	 * @return	The merged buffer or null if the capacity is 0.
	 */
	private ByteBuffer collectBuffer( List<CanMessage> store, int capacity )
		{
		// No answer gives null, which parseChannel0 and parseChannel report as not available.
		if( capacity == 0 )
			return null;

		final ByteBuffer data = ByteBuffer.allocate(capacity);

		for( CanMessage msg : store )
			capacity -= msg.writeDataTo(data,capacity);

		// The flip makes the copied bytes readable from position 0.
		data.flip();

		return data;
		}

	/**
	 * Handles a locomotive speed message.
	 *
	 * @param 	message		The locomotive speed message.
	 */
	private void handleLocSpeed( CanMessage message )
		{
		final int size = message.getSize2();

		// A 4 byte message is a speed request without a value and changes nothing.
		if( size == 4 )
			{
			logger.fine("Speed request received as event");

			return;
			}

		if( size < 6 )
			{
			logger.warning("Illegal data size of loc speed message");

			return;
			}

		final int 		id = message.readDataInt(0);
		final int 		value = message.readDataShort(4);
		final ProtocolType protocol = protocolOf(id);
		final int 		address = toProtocolOffset(protocol,id);
		final Collection<? extends RouteView> locs = locsFor(protocol,address);

		for( RouteView loc : locs )
			{
			// Only vehicles at exactly this address are updated.
			if( loc.getAddress() == address )
				setEntityAttribute(loc,getSpeedStepsUp(loc,value));
			}

		if( logger.isLoggable(Level.FINE) )
			logger.fine("Loc id=" + id + ", speed=" + value);
		}

	/**
	 * Translates an external protocol identifier.
	 *
	 * @param 	protocol1	The CAN protocol.
	 * @param	protocol2	The device internal protocol.
	 *
	 * @return	The protocol or null if the identifier is unknown.
	 */
	private Address decodeProtocol( ProtocolType protocol1, int protocol2 )
		{
		Address protocol;

		switch( protocol1 )
			{
			case DCC:
				protocol = toDccProtocol(protocol2);

				break;

			default:
				protocol = null;

				break;
			}

		return protocol;
		}

	/**
	 * Parses a locomotive database file.
	 *
	 * @param 	text		The file to parse.
	 */
	private void parseLocsDatabase( String text )
		{
		// The text is line based, and leading dots are stripped from each line. A line starting
		// with lokomotive begins a new record and imports the previous one.
		final StringTokenizer tokenizer = new StringTokenizer(text,"\r\n");
		final Map<String,String> tempMap = MapFactory.newHashMap();
		final Map<Integer,Platform2> tempFunctions = MapFactory.newOrderedMap();
		int uidSort = -1;
		boolean inLoco = false;
		boolean inFunctions = false;
		int tempNr = -1;

		while( tokenizer.hasMoreTokens() )
			{
			String token = tokenizer.nextToken().trim();

			if( token.startsWith("lokomotive") )
				{
				if( !tempMap.isEmpty() )
					{
					importVehicle(tempMap,tempFunctions,uidSort);
					tempMap.clear();
					tempFunctions.clear();
					}

				uidSort = -1;
				inLoco = true;
				inFunctions = false;
				}
			else if( inLoco )
				{
				final int len = token.length();
				int pos = 0;

				while( pos < len && token.charAt(pos) == '.' )
					{
					pos++;
					}

				final String key = token.substring(pos);

				// Once funktionen has been seen, all further key=value lines of this record are
				// read as function entries. Vehicle properties after it are not stored.
				if( key.startsWith("funktionen") )
					{
					inFunctions = true;
					tempNr = -1;
					}
				else
					{
					final int dpos = key.indexOf('=');

					// Lines without '=' or with '=' at position 0 are ignored.
					if( dpos > 0 )
						{
						final String id = key.substring(0,dpos);
						final String value = key.substring(dpos + 1);

						if( inFunctions )
							{
							// An nr line must come before its typ line. Negative or unparsable
							// numbers are dropped.
							if( id.startsWith("nr") )
								tempNr = LocUtils.parseNumber(value,-1);
							else if( id.startsWith("typ") )
								{
								final int number = LocUtils.parseNumber(value,-1);

								if( tempNr >= 0 && number >= 0 )
									{
									final Platform2 function = LocUtils.createFunction(number);

									// uidSort ends as the highest function number, or -1 if the
									// record had no function.
									if( tempNr > uidSort )
										uidSort = tempNr;

									tempFunctions.put(tempNr,function);
									}
								}
							}
						else
							tempMap.put(id,value);
						}
					}
				}
			}

		// The last record has no following lokomotive line, so it is imported here.
		if( !tempMap.isEmpty() )
			importVehicle(tempMap,tempFunctions,uidSort);
		}

	/**
	 * Reads the number of S88 devices from a device.
	 *
	 * @param 	id			The CAN id of the device.
	 *
	 * @return	The number of S88 devices.
	 */
	private int readS88Count( int id )
		{
		// An id of 0 gives 0 without a request. An I/O error is reported and also gives 0.
		if( id != 0 )
			{
			try
				{
				return queryAddressValue(id);
				}
			catch( IOException e )
				{
				reportIoError(e);
				}
			}

		return 0;
		}

	/**
	 * Decompresses the locomotive database.
	 *
	 * @param 	buf			The buffer with the compressed file.
	 */
	private void decompressLocs( ByteBuffer buf )
		{
		if( buf == null )
			return;

		final byte[] data = buf.array();
		final int 	size = buf.limit();
		// getInt reads the uncompressed size from the first 4 bytes, and the target array is sized
		// with it.
		final byte[] target = new byte[buf.getInt()];
		final Inflater inflater = new Inflater();

		inflater.setInput(data,4,size - 4); // the first 4 bytes hold the uncompressed size

		try
			{
			// A single inflate call fills at most the announced size. A result of 0 bytes parses
			// nothing.
			final int len = inflater.inflate(target);

			if( len > 0 )
				{
				final String text = TextEncoding.UTF8.decodeRange(target,0,len);

				parseLocsDatabase(text);
				}
			}
		catch( DataFormatException ex )
			{
			logger.warning("Could not decompress locs database");
			ex.printStackTrace();
			}
		finally
			{
			// end releases the inflater's native resources on every path.
			inflater.end();
			}
		}

	/**
	 * Translates an external direction identifier.
	 *
	 * @param 	route		The vehicle with the current direction.
	 * @param	direction	The new direction.
	 *
	 * @return	The direction or NONE if the value is unknown.
	 */
	private Direction getDirection( RouteView route, int direction )
		{
		switch( direction )
			{
			case 0:
				return Direction.NONE;

			case 1:
				return Direction.FORWARD;

			case 2:
				return Direction.BACKWARD;

			case 3: // reverse current direction
				return route.getDirection().reverse();
			}

		return Direction.NONE;
		}

	/**
	 * Reads the channel values of all known devices.
	 *
	 * @throws	IOException		Thrown if some I/O operation failed.
	 */
	private void checkChannels() throws IOException
		{
		if( devices.isEmpty() )
			return;

		for( CanDevice accessory : devices.values() )
			{
			final int			uid = accessory.getDevice().intValue(0);

			for( Channel channel : accessory.getChannels() )
				{
				final int		index = channel.getAddress();
				// Each channel is polled with system subcommand 11, the same code that
				// handleSystem passes to handleStatus for events.
				final CanMessage	message = requestMessage(1,CanCommand.SYSTEM,uid,11,index);

				if( message != null )
					handleStatus(message,channel);
				}
			}

		// After polling, the markers are rebuilt from all devices.
		updateChannelDevices();
		}

	/**
	 * Returns the protocol address for the given vehicle.
	 *
	 * @param	train	The vehicle.
	 *
	 * @return The protocol address.
	 */
	private int toLocoAddress( RouteView train )
		{
		return toProtocolAddress(train.getAddressInfo(),train.getAddress());
		}

	/**
	 * Returns the protocol address for the given protocol and vehicle address.
	 *
	 * @param 	protocol	The protocol.
	 * @param 	address		The vehicle address.
	 *
	 * @return	The protocol address or 0 if the address is out of range.
	 */
	private int toProtocolAddress( AddressInfo protocol, int address )
		{
		switch( protocol.protocol() )
			{
			case MFX:
				// Vehicle addresses from 1024 upward are mapped into the block starting at 16384,
				// so address 1024 becomes 16384 and 1030 becomes 16390. Addresses 1 to 1023 are
				// sent unchanged. toProtocolOffset and protocolOf use the same bases, so a change
				// here has to be made in all three places.
				if( address >= 1024 && address < 1024 + 16384 )
					return address - 1024 + 16384;

				if( address > 0 && address < 1024 )
					return address;

				break;

			case MULTI:
				if( address >= 0 && address < 1024 )
					return address + 11264;

				break;

			case MOTOROLA:
				if( address > 0 && address < 1024 )
					return address;

				break;

			case BRAREVAN:
				if( address >= 0 && address < 16384 )
					return address + 2048;

				break;

			case BRAREVAN2:

				if( address >= 0 && address < 16384 )
					return address + 32768;

				break;

			case DCC:
				if( address >= 0 && address < 16384 )
					return address + 49152;

				break;

			default:
				break;
			}

		return 0;
		}

	/**
	 * Reads a zero terminated string from the given data stream.
	 *
	 * @param 	buf			The data stream.
	 * @param	sb			The string builder to use.
	 *
	 * @return	The read string.
	 */
	private String readString( ByteBuffer buf, StringBuilder sb )
		{
		sb.setLength(0);

		while( buf.hasRemaining() )
			{
			// Each byte is cast to one char, with no multi-byte decoding. The end of the buffer
			// ends the string like a zero byte.
			char value = (char)buf.get();

			if( value == 0 )
				break;

			sb.append(value);
			}

		return sb.toString();
		}

	/**
	 * Reads a string of limited size from the given data stream.
	 *
	 * @param 	buf			The data stream.
	 * @param	sb			The string builder to use.
	 * @param	size		The maximum number of bytes to read.
	 * @param	zero		If true zero bytes are skipped instead of terminating the string.
	 *
	 * @return	The read string.
	 */
	private String readFixedString( ByteBuffer buf, StringBuilder sb, int size, boolean zero )
		{
		sb.setLength(0);

		for( int i = 0; i < size && buf.hasRemaining(); i++ )
			{
			char value = (char)buf.get();

			// When zero is false, the first zero ends the string and the remaining bytes of the
			// field stay unread.
			if( value != 0 )
				sb.append(value);
			else if( !zero )
				break;
			}

		return sb.toString();
		}

	/**
	 * Returns the speed scale factor for the given speed steps.
	 *
	 * @param 	steps		The speed steps that the locomotive supports.
	 *
	 * @return	The speed scale factor.
	 */
	private int speedStepsFor( int steps )
		{
		// The listed values equal Math.round(999f / (steps - 1)) for those step counts. For
		// example, 999 / 27 = 37 for 28 steps, and 999 / 125 ≈ 7.99 rounds to 8 for 126 steps.
		switch( steps )
			{
			case 14:
				steps = 77;

				break;

			case 27:
				steps = 38;

				break;

			case 31:
				steps = 33;

				break;

			case 28:
				steps = 37;

				break;

			case 126:
			case 127:
				steps = 8;

				break;

			default:
				steps = Math.round(999f / (steps - 1));

				break;
			}

		return steps;
		}

	/**
	 * Reads the device status for a channel.
	 *
	 * @param 	id			The device id.
	 * @param 	channel		The channel id.
	 *
	 * @return	A byte buffer with the status data or null if no data was received.
	 *
	 * @throws	IOException		Thrown if some I/O operation failed.
	 */
	private ByteBuffer requestChannelData( int id, int channel ) throws IOException
		{
		final CanMessage message = CanMessage.createWithIntsAndData(channelOffset(4),CanCommand.STATUS_CONFIG,id,channel);
		final ConfigMessageFilter filter = new ConfigMessageFilter(id,channel);
		final List<CanMessage> rsp = connection.requestWithFilter(message,filter);

		// Each answer carries at most 8 data bytes.
		return collectBuffer(rsp,rsp.size() * 8);
		}

	/**
	 * Reads the S88 device count.
	 *
	 * @param 	id			The device id or 0.
	 *
	 * @return	The number of S88 devices.
	 *
	 * @throws	IOException		Thrown if some I/O operation failed.
	 */
	private int queryAddressValue( int id ) throws IOException
		{
		final CanMessage message = CanMessage.createWithIntsAndData(channelOffset(2),CanCommand.SYSTEM,id,12);
		final CanMessage rsp = connection.request(message);

		// Only a 7 byte answer that echoes the id and subcommand 12 is accepted. Anything else
		// gives 0.
		if( rsp != null && rsp.getSize2() == 7 )
			{
			if( rsp.readDataInt(0) == id && rsp.readDataByte(4) == 12 )
				return rsp.readDataShort(5);
			}

		return 0;
		}

	/**
	 * Translates a protocol address to the vehicle address.
	 *
	 * @param 	protocolClass	The protocol class of the address.
	 * @param 	uid				The protocol address.
	 *
	 * @return	The vehicle address or -1 if the protocol is unknown.
	 */
	private int toProtocolOffset( ProtocolType protocolClass, int uid )
		{
		// This is the inverse of toProtocolAddress with the same bases: DCC 49155 gives 3, MFX
		// 16390 gives 1030 and MULTI 11300 gives 36. NONE and any other class give -1, which
		// callers treat as no address.
		switch( protocolClass )
			{
			case DCC:
				return uid - 49152;

			case MOTOROLA:
				return uid;

			case MFX:
				return uid - 16384 + 1024;

			case BRAREVAN:
				return uid - 2048;

			case BRAREVAN2:
				return uid - 32768;

			case MULTI:
				return uid - 11264;

			default:
				return -1;
			}
		}

	/**
	 * Requests the direction of the locomotive.
	 *
	 * @param 	loc			The locomotive to query.
	 * @param	locAddress	The locomotive address.
	 *
	 * @throws	IOException		Thrown if some I/O operation failed.
	 */
	private void requestLocDirection( RouteView loc, int locAddress ) throws IOException
		{
		final CanMessage message = requestMessage(4,CanCommand.LOC_DIRECTION,locAddress);

		// Answers for other addresses are ignored.
		if( message != null && message.getSize2() >= 5 && message.readDataInt(0) == locAddress )
			{
			final Direction direction = getDirection(loc,message.readDataByte(4));

			if( direction.isMoving() )
				setEntityStatus(loc,direction);
			}
		}

	/**
	 * Synchronizes functions.
	 *
	 * @param 	loc			The locomotive.
	 * @param	locAddress	The locomotive address.
	 *
	 * @throws	IOException		Thrown if some I/O operation failed.
	 */
	private void syncFunctions( RouteView loc, int locAddress ) throws IOException
		{
		final AddressChain chain = loc.getChain();

		// Vehicles without an address chain are not synchronised.
		if( chain == null )
			return;

		final AddressInfo decoder = loc.getAddressInfo();
		final FunctionSet currentFunctions = loc.getFunctions();
		final NamedPinTable settings = loc.getPinTable();
		final int functionCount = settings.lastIndex() + 1;
		final int speedSteps = getLevelOf(decoder);
		final int maxCount = Math.min(decoder.bits(),speedSteps);

		// Each configured function up to maxCount is read from the station, and the local state
		// changes only where it differs. Null entries are skipped before the limit check.
		for( int i = 0; i < functionCount; i++ )
			{
			final Platform2 fn = settings.getPin(i);

			if( fn == null )
				continue;

			if( i >= maxCount )
				break;

			final CanMessage message = requestMessage(4,CanCommand.LOC_FUNCTION,locAddress,i);

			if( message != null && message.getSize2() >= 6 && message.readDataInt(0) == locAddress )
				{
				final int fnIndex = message.readDataByte(4) + 0;
				final boolean value = message.readDataByte(5) != 0;

				if( currentFunctions.get(fnIndex) != value )
					setEntityFlag(loc,fnIndex,value);
				}
			}
		}

	/**
	 * Computes the protocol class of the given address.
	 *
	 * @param 	address		The address.
	 *
	 * @return	The protocol class.
	 */
	private ProtocolType protocolOf( int address )
		{
		// The six ranges do not overlap, so the order of the checks does not matter. A value in a
		// gap, such as 1500, yields NONE.
		if( address >= 0 && address < 1024 )
			return ProtocolType.MOTOROLA;
		if( address >= 16384 && address < 16384 + 16384 )
			return ProtocolType.MFX;
		if( address >= 49152 && address < 49152 + 16384 )
			return ProtocolType.DCC;
		if( address >= 2048 && address < 2048 + 1024 )
			return ProtocolType.BRAREVAN;
		if( address >= 32768 && address < 32768 + 16384 )
			return ProtocolType.BRAREVAN2;
		if( address >= 11264 && address < 11264 + 1024 )
			return ProtocolType.MULTI;

		return ProtocolType.NONE;
		}

	/**
	 * Requests a locomotive speed.
	 *
	 * @param 	loc			The locomotive to query.
	 * @param	locAddress	The locomotive address.
	 *
	 * @return	True if the request succeeds.
	 *
	 * @throws	IOException			Thrown if some I/O operation failed.
	 */
	private boolean requestLocSpeed( RouteView loc, int locAddress ) throws IOException
		{
		final CanMessage message = requestMessage(4,CanCommand.LOC_SPEED,locAddress);

		if( message != null && message.getSize2() >= 6 && message.readDataInt(0) == locAddress )
			{
			setEntityAttribute(loc,getSpeedStepsUp(loc,message.readDataShort(4)));

			return true;
			}

		return false;
		}

	/**
	 * Returns a collection of locomotives with the given address.
	 *
	 * @param 	protocol	The mask for locomotive selection.
	 * @param 	address		The address of the locomotive to search.
	 *
	 * @return	A possible empty collection of locomotives.
	 */
	private Collection<? extends RouteView> locsFor( ProtocolType protocol, int address )
		{
		final ImmutableSet<? extends RouteView> locs = getAllEntitiesAt(address);

		if( locs.isEmpty() )
			return locs;

		final int size = locs.size();

		// A single match is returned without copying. Otherwise the matching vehicles are
		// collected into a new list.
		if( size == 1 )
			{
			if( matchesProtocol(locs.first(),protocol) )
				return locs;

			return ImmutableSet.empty();
			}

		final List<RouteView> store = Builders.createBuilderWithCapacity(size);

		for( RouteView loc : locs )
			{
			if( matchesProtocol(loc,protocol) )
				store.add(loc);
			}

		return store;
		}

	/**
	 * Marks an accessory as defect or not defect.
	 *
	 * @param 	address		The accessory address.
	 * @param 	flag		The defect flag.
	 *
	 * @return	True if the error flag has been changed.
	 */
	private synchronized boolean setAccessoryError( int address, boolean flag )
		{
		final Integer val = address;

		if( flag )
			{
			// This returns true only on an actual change, so a repeated report is logged once.
			if( accessoryErrors.add(val) )
				{
				if( logger.isLoggable(Level.FINE) )
					logger.fine("Accessory " + address + " in error state");

				return true;
				}
			}
		else
			{
			if( accessoryErrors.remove(val) )
				{
				if( logger.isLoggable(Level.FINE) )
					logger.fine("Accessory " + address + " okay again");

				return true;
				}
			}

		return false;
		}

	/**
	 * Returns the error state of an accessory.
	 *
	 * @param 	address		The accessory address.
	 *
	 * @return	The defect flag.
	 */
	private synchronized boolean isAccessoryError( int address )
		{
		return accessoryErrors.contains(address);
		}

	/**
	 * Ignores bytes in the given data buffer.
	 *
	 * @param 	buf			The data buffer.
	 * @param 	len			The number of bytes to ignore.
	 */
	private void skipBytes( ByteBuffer buf, int len )
		{
		for( int i = 0; i < len; i++ )
			buf.get();
		}

	/**
	 * Updates the channel devices after setup.
	 */
	private void updateChannelDevices()
		{
		setMarkers(ImmutableList.mapCollectionNonNull(devices.values(),da -> DeviceState.create(da.getDevice(),da.getChannelValues())));
		}

	/**
	 * Sends a command to the station.
	 *
	 * @param 	command			The command.
	 * @param 	address			The locomotive address.
	 * @param 	data			The command data.
	 *
	 * @return	True if the command was successful.
	 *
	 * @throws	IOException		Thrown if some I/O operation failed.
	 */
	private boolean sendCommand( CanCommand command, int address, int... data ) throws IOException
		{
		return connection.requestSucceeded(CanMessage.createWithIntsAndData(channelOffset(4),command,address,data));
		}

	/**
	 * Sends a function command to the station.
	 *
	 * @param 	address			The locomotive address.
	 * @param 	fnIndex			The function index.
	 * @param 	value			The function state.
	 *
	 * @return	True if the command is successful.
	 *
	 * @throws	IOException		Thrown if some I/O operation failed.
	 */
	private boolean sendFunction( int address, int fnIndex, boolean value ) throws IOException
		{
		return sendCommand(CanCommand.LOC_FUNCTION,address,fnIndex,value ? 1 : 0);
		}

	/**
	 * Returns true if the given vehicle matched the given protocol class.
	 *
	 * @param 	loc			The vehicle to check.
	 * @param 	protocol		The protocol class.
	 *
	 * @return	True if the vehicle uses this protocol.
	 */
	private boolean matchesProtocol( RouteView loc, ProtocolType protocol )
		{
		return loc.getAddressInfo().protocol() == protocol;
		}

	/**
	 * Handles an accessory message from the central station.
	 *
	 * @param 	message		The accessory message.
	 */
	private void handleAccessory( CanMessage message )
		{
		if( message.getSize2() < 6 )
			{
			logger.warning("Illegal data size of accessory message");

			return;
			}

		int address = message.readDataInt(0);
		int state = message.readDataByte(4);
		int time = message.readDataByte(5);
		SelectableProtocol protocol = SelectableProtocol.DEFAULT;
		int index = 0;

		if( address >= 0x3000 && address < 0x3400 )
			{
			index = address - 0x3000 + 1;
			protocol = SelectableProtocol.MOTOROLA;
			}
		else if( address >= 0x3800 && address < 0x4000 )
			{
			index = address - 0x3800 + 1;
			protocol = SelectableProtocol.DCC;
			}
		else if( address >= 0x2800 && address < 0x2C00 )
			{
			index = address - 0x2800 + 1;
			protocol = SelectableProtocol.BRAREVAN;
			}

		if( index > 0 )
			{
			if( logger.isLoggable(Level.FINER) )
				logger.finer(ByteCodec.hexString(state,1,"Address " + index + " (" + time + ") = 0x"));

			boolean effect;
			AccessoryState3 value;

			// 0xFF marks the accessory as defective and changes no state. 0xFD and 0xFE are
			// reported as bus feedback with a fixed colour and clear the defect mark. Other values
			// from 0xF0 up are ignored, and ordinary states are dropped while the accessory is
			// marked defective.
			if( state == 0xFF )
				{
				setAccessoryError(index,true);
				}
			else
				{
				if( state == 0xFD )
					{
					setAccessoryError(index,false);
					effect = false;
					value = AccessoryState3.GREEN;
					protocol = SelectableProtocol.BUS;
					}
				else if( state == 0xFE )
					{
					setAccessoryError(index,false);
					effect = false;
					value = AccessoryState3.RED;
					protocol = SelectableProtocol.BUS;
					}
				else
					{
					if( state >= 0xF0 )
						return;

					if( isAccessoryError(index) )
						return;

					// A nonzero time byte means the output was switched with a pulse.
					effect = time != 0;
					value = state != 0 ? AccessoryState3.GREEN : AccessoryState3.RED;
					}

				updateAccessories(index,value,protocol,effect,null);
				}
			}
		}

	/**
	 * Applies current booster power state to a booster.
	 *
	 * @param 	uid				The link id.
	 * @param 	state			The new state.
	 */
	private void notifyTrackPower( int uid, BoosterState state )
		{
		Iterable<Booster> list;
		final Address3 posId = Address3.ofUid(uid);
		final ItemRepository trackPowerContext = getScheduleStore();

		// A specific device address affects only the boosters at that address. A broadcast also
		// switches the global track state and applies to all boosters from getOwnedSchedules.
		if( posId.isSpecific() )
			list = getSchedulesAt(uid);
		else
			{
			switch( state )
				{
				case ALARM:
				case OFF:
					registerListener(TrackState.STOP);

					break;

				case ON:
					registerListener(TrackState.GO);

					break;
				default:
					break;
				}

			list = getOwnedSchedules();
			}

		for( Booster ts : list )
			addToSchedule(ts,state);
		}

	/**
	 * Initializes feedback devices.
	 */
	private void initCanBus()
		{
		// The bus range is added when a CAN id is configured or when no other feedback source
		// exists yet.
		if( canId != 0 || feedbackSources.isEmpty() )
			{
			feedbackSources.addRange(DeviceRange.RangeType.BUS,canId,0,792); // 24*33
			if( logger.isLoggable(Level.CONFIG) )
				logger.config("CAN id=" + canId);
			}
		}

	/**
	 * Parses a channel definition.
	 *
	 * @param 	data			The data buffer.
	 *
	 * @return	The channel or null if an error occurred.
	 */
	private Channel parseChannel( ByteBuffer data )
		{
		if( data == null )
			{
			logger.warning("No channel information available");

			return null;
			}

		// The fixed part is exactly 16 bytes: two single bytes, four colour bytes, one short step
		// and four short shifts. Four zero-terminated strings follow it.
		if( data.remaining() < 16 )
			{
			logger.warning("Channel information too small");

			return null;
			}

		final byte offset = data.get();
		final StringBuilder sb = new StringBuilder();
		final byte unit = data.get();
		final Color2[] colors = new Color2[4];

		for( int i = 0; i < 4; i++ )
			{
			int rgb = data.get() & 0xFF;

			// Each colour byte holds 2 bits per component.
			colors[i] = Color2.rgb(extractBits(rgb,6),extractBits(rgb,4),extractBits(rgb,2));
			}

		final float step = data.getShort();
		final float[]	shifts = new float[4];

		for( int i = 0; i < 4; i++ )
			{
			shifts[i] = data.getShort();
			}

		final String name = readString(data,sb);
		final String minText = readString(data,sb);
		final String maxText = readString(data,sb);
		final String suffix = readString(data,sb);
		final MeasurementType2 source = parseCurrentSource(name);
		// Known sources are shown with their display name, and all others with the raw channel
		// name.
		final String text = source.isMeasured() ? source.getLabel() : name;
		// Limits that cannot be parsed fall back to 0 and 1.
		final float min = ParseUtil.toFloat(minText,0f);
		final float max = ParseUtil.toFloat(maxText,1f);

		return new Channel(offset,source,text,suffix,unit,min,max,step,shifts,colors);
		}

	/**
	 * Initializes LinkS88-feedback devices.
	 *
	 * @param 	id		The CAN id of the LinkS88 device.
	 */
	private void initLinks88( int id )
		{
		final DeviceRange.RangeType type = DeviceRange.RangeType.LINKS88;
		final int count = readS88Count(id);

		// All five ranges use the value from readS88Count.
		feedbackSources.addRange(type,count,0,16);
		feedbackSources.addRange(type,count,100,64);
		feedbackSources.addRange(type,count,1000,496);
		feedbackSources.addRange(type,count,2000,496);
		feedbackSources.addRange(type,count,3000,496);
		if( logger.isLoggable(Level.CONFIG) )
			logger.config("LinkS88 id=" + count);
		}

	/**
	 * Parses channel zero, the device definition.
	 *
	 * @param 	data			The data buffer.
	 *
	 * @return	The holder for the device data or null if an error occurred.
	 */
	private DeviceInfo2 parseChannel0( ByteBuffer data )
		{
		final String error;

		if( data == null )
			error = "Channel 0 information not available";
		else if( data.remaining() < 16 )
			error = "Channel 0 information too small";
		else
			{
			final StringBuilder sb = new StringBuilder();
			final byte offset = data.get();

			// The layout is one index byte, three skipped bytes, a 4 byte serial, an 8 byte
			// article, a zero-terminated name and a name of at most 16 bytes. The first four
			// fields fill the 16 byte minimum.
			skipBytes(data,3);

			final int serial = data.getInt();
			// Zero bytes inside the article are skipped, so all 8 bytes are always consumed.
			final String article = readFixedString(data,sb,8,true);
			final String name = readString(data,sb);
			final String cachedName = readFixedString(data,sb,16,false);

			return new DeviceInfo2(offset,serial,article,name,cachedName);
			}

		logger.warning(error);

		return null;
		}

	/**
	 * Initializes S88-feedback devices.
	 *
	 * @param 	id		The CAN id of the device.
	 */
	private void initS88( int id )
		{
		if( s88Count > 0 )
			{
			// getAndSet makes sure the range is added once, whether initializeDevices or a GFP3
			// ping gets here first.
			final boolean started = s88Started.getAndSet(true);

			if( !started )
				{
				final int count = readS88Count(id);
				// S88 is chosen only when readS88Count gave 0 and the GUI version is unknown or
				// below 3.8. Otherwise S88N is used.
				final DeviceRange.RangeType type = count == 0 && !isGuiOwned(3,8) ? //
						DeviceRange.RangeType.S88 : DeviceRange.RangeType.S88N;

				// There are 16 contacts per module, so 2 modules give 32.
				feedbackSources.addRange(type,count,0,s88Count * 16);
				if( logger.isLoggable(Level.CONFIG) )
					logger.config("S88 id=" + count);
				}
			}
		}

	/**
	 * Handles a cycle stop message from the central station.
	 *
	 * @param 	message		The cycle stop message.
	 */
	private void handleCycleStop( CanMessage message )
		{
		logger.fine("Cycle stop: " + message);
		}

	/**
	 * Handles an overload message.
	 *
	 * @param 	message		The overload message.
	 */
	private void handleOverload( CanMessage message )
		{
		final int size = message.getSize2();

		if( size < 5 )
			{
			logger.warning("Illegal data size of overload message");

			return;
			}

		// Only 7 byte messages are logged with their id, and shorter ones are accepted silently.
		if( size == 7 )
			{
			final int value = message.readDataInt(0);
			final int id = message.readDataShort(5);

			if( logger.isLoggable(Level.CONFIG) )
				logger.config(ByteCodec.hexString(value,4,id + " ID="));
			}
		}

	/**
	 * Cancels the channel timer.
	 */
	private void cancelChannelTimer()
		{
		if( channelTimer != null && !channelTimer.isShutdown() )
			{
			channelTimer.shutdown(50);
			logger.fine("Channel timer canceled");
			}
		}

	/**
	 * The timer task that reads the channels of all devices.
	 */
	private void checkChannelsTask()
		{
		try
			{
			checkChannels();
			}
		catch( EOFException e )
			{
			// I/O errors stop the timer, so a lost connection is not polled again. Other
			// exceptions are only logged, and the timer keeps running.
			cancelChannelTimer();
			reportIoError(e);
			}
		catch( IOException e )
			{
			cancelChannelTimer();
			logger.warning("Channels could not be checked:" + e);
			reportIoError(e);
			}
		catch( Exception ex )
			{
			logger.severe("Unexpected exception in channel timer task:" + ex);
			}
		}

	/**
	 * Handles all CAN events.
	 *
	 * @param 	msg		The CAN message.
	 */
	private void dispatchEvent( CanMessage msg )
		{
		final CanCommand command = msg.getCommand();

		// Messages that are not responses are dropped, except feedback events.
		if( !msg.isResponse() )
			{
			if( command == CanCommand.FEEDBACK_EVENT )
				handleFeedback(msg);

			return;
			}

		switch( command )
			{
			case PING:

				// This is always true here, because non-responses have already returned above.
				if( msg.isResponse() )
					handlePing(msg);

				break;

			case DISCOVERY:
				handleDiscovery(msg);

				break;

			case LOC_SPEED:
				handleLocSpeed(msg);

				break;

			case LOC_FUNCTION:
				handleLocFunction(msg);

				break;

			case LOC_DIRECTION:
				handleLocDirection(msg);

				break;

			case SYSTEM:
				handleSystem(msg);

				break;

			case FEEDBACK_EVENT:
				handleFeedback(msg);

				break;

			case S88_POLLING:
				handleS88Poll(msg);

				break;

			case VERIFY:
				handleVerify(msg);

				break;

			case BIND:
				handleBind(msg);

				break;

			case ACCESSORY:
				handleAccessory(msg);

				break;

			case READ_CONFIG:
				handleReadConfig(msg);

				break;

			case WRITE_CONFIG:
				handleWriteConfig(msg);

				break;

			case STATUS_CONFIG:
			case CONFIG_STREAM:
			case CONFIG_REQUEST:
				if( logger.isLoggable(Level.CONFIG) )
					logger.config("Event: " + msg);

				break;

			default:
				if( logger.isLoggable(Level.FINER) )
					logger.finer("Event: " + msg);

				break;
			}
		}

	/**
	 * Synchronizes the protocol and direction for a locomotive address.
	 *
	 * @param 	loc			The vehicle to use.
	 * @param 	protocol	The related protocol.
	 * @param 	locAddress	The locomotive address.
	 *
	 * @throws	IOException		Thrown if some I/O operation failed.
	 */
	private void syncLocCommand( RouteView loc, AddressInfo protocol, int locAddress ) throws IOException
		{
		// check this command for already set data
		if( !channelState.update(loc,protocol).isValid() )
			{
			// Protocol and direction are only sent when the cache reports a change for this
			// vehicle. releaseHardware clears the cache, so both are sent again after a reset.
			final int address = toProtocolAddress(protocol,locAddress);
			final ProtocolType dynamics = protocol.protocol();

			if( dynamics.isDcc() )
				{
				// Vehicle addresses below ackWindow use the short DCC format and all others use
				// the long format.
				final boolean shortAddress = locAddress < ackWindow;
				final int dccAddress = LocUtils.functionStateCode(protocol.number(),shortAddress);
				final CanMessage message = // DCC protocol
						CanMessage.createWithIntsAndData(channelOffset(4),CanCommand.SYSTEM,address,5,dccAddress);

				// System subcommand 5 is the code that handleSystem routes to handleLocProtocol.
				// Its result is not checked, and the direction is sent regardless.
				connection.requestSucceeded(message);
				}

			final int direction = LocUtils.directionCode(loc.getDirection());

			sendCommand(CanCommand.LOC_DIRECTION,address,direction);
			}
		}

	/**
	 * Handles a feedback response event.
	 *
	 * @param 	message		The feedback event message.
	 */
	private void handleFeedback( CanMessage message )
		{
		int size = message.getSize2();

		// Messages shorter than 8 bytes carry no contact change. A 6 byte message may be an
		// overload discovery answer, a 5 byte message is only logged and a 4 byte message is
		// accepted silently.
		if( size < 8 )
			{
			if( !handleOverloadDiscovery(message) )
				{
				if( size == 5 )
					{
					if( logger.isLoggable(Level.FINE) )
						logger.fine("ID=" + message.readDataShort(0) + ", address=" + message.readDataShort(2) //
								+ ", value=" + message.readDataByte(4));
					}
				else if( size != 4 )
					logger.warning("Illegal data size " + size + " of feedback message ");
				}

			return;
			}

		final int 		id = message.readDataShort(0);
		final int 		address = message.readDataShort(2);
		final int 		state = message.readDataByte(5);
		// Contacts known to a feedback range are mapped to their layout index. Unknown contacts
		// fall back to the raw address.
		final int 		index = feedbackSources.lookupDeviceAddress(id,address);

		if( index < 0 )
			setRouteActive(address,state != 0);
		else
			setRouteActive(index,state != 0);

		if( logger.isLoggable(Level.FINER) )
			{
			// The time field counts 10 ms units, so a value of 25 is logged as 250 ms.
			logger.finer("Feedback id=" + id + ", address= " + address + ", oldValue=" + message.readDataByte(4) + //
					", newValue=" + message.readDataByte(5) + ", time=" + (message.readDataShort(6) * 10) + " ms");
			}
		}

	/**
	 * Registers a new CAN device.
	 *
	 * @param 	uid			The uid of the device.
	 * @param 	type		The type of the device.
	 * @param 	version		The GFP version.
	 *
	 * @return	True if a new device has been registered.
	 */
	private boolean pingDevice( int uid, StationType type, Version version )
		{
		// A channel timer period of exactly 0 disables device registration. Then no channels are
		// read, and LinkS88 and GFP3 pings set up no ranges.
		if( channelTimerPeriod == 0 )
			return false;

		final Address3 canAddress = Address3.ofUid(uid);
		CanDevice accessory = devices.get(canAddress);

		if( accessory != null )
			{
			if( logger.isLoggable(Level.FINE) )
				logger.fine("Ping from device " + canAddress + ", GFP=" + version);

			return false;
			}

		try
			{
			accessory = createDevice(canAddress,type,version);
			}
		catch( IOException e )
			{
			reportIoError(e);
			}

		// A device whose channel 0 cannot be read is not stored, so a later ping tries again.
		if( accessory != null )
			{
			devices.put(canAddress,accessory);

			return true;
			}

		return false;
		}

	/**
	 * Handles a halt message from the central station.
	 *
	 * @param 	message		The halt message.
	 */
	private void handleHalt( CanMessage message )
		{
		logger.info("Halt: " + message);
		}

	/**
	 * Requests a single feedback value.
	 *
	 * @param 	id			The id of the feedback device.
	 * @param 	address		The address in the range.
	 *
	 * @return	True if the request has been received.
	 *
	 * @throws	IOException		Thrown if some I/O operation failed.
	 */
	private boolean requestFeedback( int id, int address ) throws IOException
		{
		CanMessage message = CanMessage.createWithIntsAndData(channelOffset(2),CanCommand.FEEDBACK_EVENT,id,address);
		CanMessage response = connection.request(message);

		if( response != null )
			{
			handleFeedback(response);

			return true;
			}

		if( logger.isLoggable(Level.FINE) )
			logger.fine("No response for feedback at address " + address);

		return false;
		}

	/**
	 * Applies a value measured for a booster.
	 *
	 * @param 	address		The device address.
	 * @param 	measurement	The measurement type.
	 * @param 	value		The new value.
	 */
	private void applyCurrentValue( Address3 address, MeasurementType2 measurement, float value )
		{
		final AbstractSet<Booster> store = getSchedulesAt(address.intValue(0));

		if( store.isEmpty() )
			return;

		for( Booster entry : store )
			{
			final PowerReading cv = entry.getPowerReading();
			final PowerReading cv2;

			switch( measurement )
				{
				case CURRENT_BOOSTER:
				case CURRENT_MAIN:
				case CURRENT:
					cv2 = cv.withCurrent(value);

					break;

				case VOLTAGE:
					cv2 = cv.withVoltage(value);

					break;

				case TEMPERATURE:
					cv2 = cv.withTemperature(value);

					break;

				default:
					cv2 = cv;

					break;
				}

			// Only a changed reading is stored. Program track currents and unknown types leave the
			// reading unchanged.
			if( cv != cv2 )
				entry.setPowerReading(cv2);
			}
		}

	/**
	 * Reads feedback values.
	 *
	 * @param 	range		The range to use.
	 * @param 	address		The first address in the range.
	 * @param 	value		The number of addresses to read.
	 *
	 * @throws	IOException			Thrown if some I/O operation failed.
	 */
	private void readFeedbacks( DeviceRange range, int address, int value ) throws IOException
		{
		final long timeStart = System.currentTimeMillis();
		int id = range.id;
		// Range requests are used only when the feedback.range property is set and the range
		// belongs to the S88 family. All other ranges are polled one address at a time.
		boolean range2 = rangeFeedback && range.isS88Family();

		if( !range2 )
			{
			if( logger.isLoggable(Level.CONFIG) )
				logger.config("Individual feedback requests (" + address + "-" + (address + value - 1) + ") for ID " + id);

			int i = 0;

			while( i < value )
				{
				final int pos = address + i;

				if( requestFeedback(id,pos) )
					{
					i++;
					continue;
					}

				// On a bus the rest of the module is skipped, while other range types stop at the
				// first failed address.
				if( logger.isLoggable(Level.WARNING) )
					logger.warning("Feedback request address=" + pos + " failed for ID " + id);

				// skip the rest of the module on a bus
				if( range.isBus() )
					i += 8;
				else
					break;
				}
			}
		else
			{
			if( logger.isLoggable(Level.CONFIG) )
				logger.config("Range feedback request (" + address + "-" + (address + value - 1) + ") for ID " + id);

			// The response returned by request is not used here.
			CanMessage message = CanMessage.createWithThreeIntsAndData(channelOffset(2),CanCommand.FEEDBACK_EVENT,id,address,value,1);

			connection.request(message);
			}

		if( logger.isLoggable(Level.CONFIG) )
			logger.config("Reading feedbacks took " + (System.currentTimeMillis() - timeStart) + " ms");
		}

	/**
	 * Handles the new MFX counter value message.
	 *
	 * @param 	message		The MFX counter message.
	 */
	private void handleMfxCounter( CanMessage message )
		{
		if( message.getSize2() < 7 )
			{
			logger.warning("Illegal data size of new MFX counter message");

			return;
			}

		int id = message.readDataInt(0);
		int value = message.readDataShort(5);
		final String status = ByteCodec.hexString(id,4,"New MFX counter " + value + ", GFP=");

		registerCallback(Status.of(status,5));

		if( logger.isLoggable(Level.CONFIG) )
			logger.config(status);
		}

	/**
	 * Handles an overload discovery.
	 *
	 * @param 	message		The overload message.
	 *
	 * @return	True if the message contained a discovery response.
	 */
	private boolean handleOverloadDiscovery( CanMessage message )
		{
		// A discovery answer is marked by 0xAB in bytes 0 and 4. Byte 1 and the value from byte 2
		// are passed on to setAddressDefault.
		if( message.getSize2() == 6
				&& message.readDataByte(0) == 0xAB //
				&& message.readDataByte(4) == 0xAB )
			{
			int posId = message.readDataByte(1);
			int uid = message.readDataShort(2);

			setAddressDefault(posId,uid);

			return true;
			}

		return false;
		}

	/**
	 * Reads or writes a configuration value of a decoder.
	 *
	 * @param 	address		The protocol address of the decoder.
	 * @param 	reg			The register to access.
	 * @param 	pm			The value to write or the read request.
	 *
	 * @return	True if a valid answer was received.
	 *
	 * @throws	IOException		Thrown if some I/O operation failed.
	 */
	private boolean writeConfig( int address, Register reg, CvValue pm ) throws IOException
		{
		int pos = reg.getIndex();
		// The register index carries the CV index in its high byte and the CV number in its low
		// byte, so 0x0105 gives index 1 and position 5.
		int index = pos >> 8;
		int pos2 = pos & 0xFF;
		final CanMessage message;

		if( pm.isReadRequest() )
			message = CanMessage.createWithIntsAndData(channelOffset(4),CanCommand.READ_CONFIG,address,index,pos2,1);
		else
			{
			// Bitwise writes set the upper four bits of the value and 0x20 in the flag byte. The
			// flag 0x80 marks a main track write.
			final int value = pm.isBitwise() ? pm.getValue() | 0xF0 : pm.getValue();
			final int flags = reg.isMain() ? 0x80 : 0;
			final int direction = pm.isBitwise() ? flags | 0x20 : flags;

			message = CanMessage.createWithIntsAndData(channelOffset(4),CanCommand.WRITE_CONFIG,address,index,pos2,value,direction);
			}

		final CanMessage response = connection.request(message);

		return response != null && handleConfigAnswer(response);
		}

	/**
	 * Handles an overload message with the channel data.
	 *
	 * @param 	msg			The message with the status data.
	 */
	private void handleOverloadChannel( CanMessage msg )
		{
		int	size = msg.getSize2();

		if( size < 5 )
			{
			logger.warning("Illegal data size of overload message");

			return;
			}

		final int						id = msg.readDataInt(0);
		final int						index = msg.readDataByte(5);
		final Address3						address =  Address3.ofUid(id);
		final CanDevice	accessory = devices.get(address);

		if( accessory == null )
			logger.warning("Overload for channel " + index + " on unknown device " + id);
		else
			{
			final Channel channel = accessory.findChannel(index);

			if( channel == null )
				logger.warning("Overload for unknown channel " + index + " on known device " + id);
			else
				logger.warning("Overload for " + channel.getName());
			}
		}

	/**
	 * Schedules the channel timer.
	 */
	private void scheduleChannelTimer()
		{
		if( channelTimer != null && channelTimerPeriod > 0 )
			channelTimer.scheduleWithDelay(channelTimerPeriod,() -> checkChannelsTask());
		}

	/**
	 * Creates a new device with its channels.
	 *
	 * @param 	uid			The CAN id of the device.
	 * @param 	type		The type of the device.
	 * @param 	version		The GFP version of the device.
	 *
	 * @return	The created device or null if an error occurred.
	 *
	 * @throws	IOException		Thrown if the device operation fails.
	 */
	private CanDevice createDevice( Address3 uid, StationType type, Version version ) throws IOException
		{
		final int address = uid.intValue(0);
		// Channel 0 describes the device and gives the number of further channels. These are then
		// read one by one as channels 1 to that count.
		final ByteBuffer channel0 = requestChannelData(address,0);
		final DeviceInfo2 channel = parseChannel0(channel0);

		if( channel == null )
			return null;

		final int max = channel.getChannels();
		final ArrayBuilder<Channel> channels =  max == 0 ? null : ArrayBuilder.createWithCapacity(max);

		for( int i = 0; i < max; i++ )
			{
			final int index = i + 1;
			final ByteBuffer data = requestChannelData(address,index);
			final Channel loco = parseChannel(data);

			// Channels that cannot be read are left out, and the device is still created.
			if( loco != null )
				channels.add(loco);
			else
				{
				if( logger.isLoggable(Level.WARNING) )
					logger.warning("Channel " + index + " could not be read for " + channel.getName());
				}
			}

		final ImmutableList<Channel> active = channels == null ? ImmutableList.empty() : channels.build();

		return CanDevice.create(uid,type,channel.getSerialNumber(),channel.getArticle(),channel.getName(),channel.getArticle(),version,active);
		}

	/**
	 * Handles an S88 polling message.
	 *
	 * @param 	message		The S88 polling message.
	 */
	private void handleS88Poll( CanMessage message )
		{
		if( message.getSize2() < 7 )
			{
			logger.warning("Illegal data size of S88 polling message");

			return;
			}

		int module = message.readDataByte(4);
		int bitIndex = message.readDataShort(5);

		// The module byte counts from 0 and is passed on counting from 1.
		setAddressRange(module + 1,bitIndex,65535);
		}

	@Override
	protected void releaseHardware()
		{
		connection.close();
		// Clearing the cache makes syncLocCommand send protocol and direction again for every
		// vehicle.
		channelState.clear();
		}

	/**
	 * Requests all CAN devices to send a ping message.
	 *
	 * @throws	IOException		Thrown if some I/O operation failed.
	 */
	protected final void requestPings() throws IOException
		{
		final CanMessage message = CanMessage.createWithData(channelOffset(4),CanCommand.PING);
		final List<CanMessage> resp = connection.requestAllUnique(message);

		// If no device answers while vehicles are configured, the connection is restarted instead
		// of handling pings.
		if( resp.isEmpty() && hasVehicles() )
			connection.throwEof();
		else
			{
			for( CanMessage ping : resp )
				handlePing(ping);
			}
		}

	/**
	 * Handles a verify message.
	 *
	 * @param 	message		The verify message.
	 */
	protected final void handleVerify( CanMessage message )
		{
		if( message.getSize2() < 6 )
			{
			logger.warning("Illegal verify message");

			return;
			}

		int uidObject = message.readDataInt(0);
		int sidObject = message.readDataShort(4);

		if( logger.isLoggable(Level.CONFIG) )
			logger.config("Vehicle with " + ByteCodec.hexString(uidObject,4,"UID=") + " verified to SID " + sidObject);

		updateVehicleAddress(uidObject,sidObject);
		}

	/**
	 * Handles a write config response.
	 *
	 * @param 	msg		The message with the write config.
	 */
	protected final void handleWriteConfig( CanMessage msg )
		{
		handleConfigAnswer(msg);
		}

	/**
	 * Returns the CAN id of the first known device.
	 *
	 * @return	The CAN id or 0 if no device is known.
	 */
	protected final int getModuleId()
		{
		// With several devices, the result depends on the iteration order of the concurrent map.
		for( CanDevice accessory : devices.values() )
			return accessory.getDevice().intValue(0);

		return 0;
		}

	/**
	 * Reads a set of configuration data bytes.
	 *
	 * @param 	id			The device id.
	 * @param 	address		The packet address.
	 * @param 	index		The start byte offset within the data range.
	 * @param 	count		The number of data bytes.
	 *
	 * @return	The byte array or null if not all bytes were received.
	 *
	 * @throws	IOException		Thrown if some I/O operation failed.
	 */
	protected final byte[] readConfigBytes( int id, int address, int index, int count ) throws IOException
		{
		// The CV index takes bits 10 to 15 and the address takes bits 0 to 9. Index 1 and address
		// 3 give 1027, which is sent as the bytes 0x04 and 0x03. The filter recognises answers by
		// the low 10 bits of this value and stops at the answer whose upper bits equal lastIndex.
		final int packed = ((index & 0x3F) << 10) | (address & 0x3FF);
		final int lastIndex = index + count - 1;
		final CanMessage message = CanMessage.createWithIntsAndData(0,CanCommand.READ_CONFIG,id,packed >>> 8,packed & 0xFF,
				count);
		final List<CanMessage> list = connection.requestWithFilter(message,new CanMessageFilter()
			{
				@Override
				public boolean isCollected( CanMessage msg )
					{
					// Only 7 byte answers carry a data byte.
					return msg.getSize2() == 7;
					}

				@Override
				public boolean isAccepted( CanMessage msg )
					{
					if( msg.isResponse() && msg.getSize2() >= 6 && msg.getCommand() == CanCommand.READ_CONFIG )
						{
						int nid = msg.readDataInt(0);
						int naddress = msg.readDataShort(4);

						return nid == id && (naddress & 0x3FF) == address;
						}

					return false;
					}

				@Override
				public boolean isStop( CanMessage msg )
					{
					return (msg.readDataShort(4) >>> 10) == lastIndex;
					}
			});

		// A single missing or surplus answer discards the whole read. The bytes are taken in the
		// order the answers arrived.
		if( count != list.size() )
			return null;

		final byte[] data = new byte[count];

		index = 0;

		for( final CanMessage rsp : list )
			data[index++] = (byte)rsp.readDataByte(6);

		return data;
		}

	/**
	 * Disables the channel timer.
	 */
	@Override
	protected void clearQueue()
		{
		cancelChannelTimer();
		super.clearQueue();
		}

	/**
	 * Reads the device name.
	 *
	 * @param 	id			The device id.
	 *
	 * @return	The device name or null if an error occurred.
	 *
	 * @throws	IOException		Thrown if some I/O operation failed.
	 */
	protected final String readDeviceName( int id ) throws IOException
		{
		// This reads 16 bytes from index 1 of address 3. The name ends at the first zero byte or
		// after 16 bytes.
		final byte[] data = readConfigBytes(id,3,1,16);

		if( data == null )
			return null;

		int len = 16;

		for( int i = 0; i < data.length; i++ )
			{
			if( data[i] == 0 )
				{
				len = i;
				break;
				}
			}

		return TextEncoding.UTF8.decodeRange(data,0,len);
		}

	/**
	 * Returns the current MFX counter value.
	 *
	 * @return	The current MFX counter.
	 */
	protected final int mfxCounterValue()
		{
		return mfxCounter.get();
		}

	/**
	 * Returns the channel offset to use on this station.
	 *
	 * @param 	advance		The position to skip.
	 *
	 * @return	The offset, always 0.
	 */
	protected int channelOffset( int advance )
		{
		// This method is protected and not final, so a subclass can supply another offset. The
		// advance argument is ignored here.
		return 0;
		}

	@Override
	protected final ProtocolAddress buildAccessoryCommand( Address4 address, int time, Block data )
		{
		final SelectableProtocol protocol = getEffectiveTrack(data);
		final int channelAddress = toChannelAddress(address,protocol);
		// The second output of a switch uses channel 1, and every other output uses channel 0.
		final int channel = address.getDirection().isGreen() ? 1 : 0;

		return new ProtocolAddress(channelAddress,channel,time,protocol);
		}

	/**
	 * Returns the vehicle with the given UID.
	 *
	 * @param 	uid			The UID of the vehicle.
	 *
	 * @return	The vehicle or null if not found.
	 */
	protected final RouteView findVehicleByAddress( int uid )
		{
		// Locomotives are searched before wagons, and the first match wins.
		for( Train loco : getLocList() )
			{
			if( loco.getElementId().getValue() == uid )
				return loco;
			}

		for( RouteLink wagon : getWagonList() )
			{
			if( wagon.getElementId().getValue() == uid )
				return wagon;
			}

		return null;
		}

	/**
	 * Writes function settings.
	 *
	 * @param 	vehicle		The vehicle state to write.
	 * @param 	index		The vehicle address.
	 * @param 	startBit	The first function index or 0 for all functions.
	 *
	 * @return	True if a command succeeded.
	 *
	 * @throws	IOException		Thrown if some I/O operation failed.
	 */
	@Override
	protected final boolean writeFunctions( SpeedSteps vehicle, int index, int startBit ) throws IOException
		{
		// The result is true if at least one sent command succeeded. When no state differs,
		// nothing is sent and false is returned.
		boolean result = false;
		RouteView route = vehicle.getLoc();
		final AddressInfo addressInfo = vehicle.getAddressInfo();
		final int speedSteps = getLevelOf(addressInfo);

		syncLocCommand(route,addressInfo,index);

		int address = toProtocolAddress(addressInfo,index);
		NamedPinTable settings = route.getPinTable();
		final FunctionSet currentFunctions = vehicle.getFallbackTable();

		// A startBit of 0 sends every configured function whose state differs from the known
		// state. The count is limited by the decoder's function count and by getLevelOf.
		if( startBit == 0 )
			{
			final int maxFns = Math.min(addressInfo.bits(),speedSteps);
			final int functionCount = Math.min(settings.lastIndex() + 1,maxFns);

			for( int i = 0; i < functionCount; i++ )
				{
				final Platform2 fn = settings.getPin(i);

				if( fn != null )
					{
					final boolean value = vehicle.isStepValid(i);

					if( currentFunctions.get(i) != value )
						result |= sendFunction(address,i,value);
					}
				}
			}
		else
			{
			final AddressInfo.BitRotation rotation = addressInfo.shiftMode();
			int max = Math.min(addressInfo.effectiveBits(),speedSteps);

			// With a shifted rotation, the last function of the group is sent as function 0 and
			// the group shrinks by one. For example, with group size 4, startBit 1 and one-based
			// numbering, function 4 is sent as 0, then functions 1 to 3 are sent as 1 to 3.
			if( rotation.isFirstLast() )
				{
				int fnIndex = startBit + max - 1;
				final Platform2 fn = settings.getPin(fnIndex);

				if( fn != null )
					{
					final boolean value = vehicle.isStepValid(fnIndex);

					if( currentFunctions.get(fnIndex) != value )
						result |= sendFunction(address,0,value);
					}

				max--;
				}

			// One-based decoders number the group outputs from 1, zero-based ones from 0.
			final int offset = !rotation.isNormal() ? 1 : 0;

			for( int i = 0; i < max; i++ )
				{
				final Platform2 fn = settings.getPin(startBit);

				if( fn != null )
					{
					final boolean value = vehicle.isStepValid(startBit);

					if( currentFunctions.get(startBit) != value )
						result |= sendFunction(address,offset + i,value);
					}

				startBit++;
				}
			}

		return result;
		}

	/**
	 * Sends the system state 1 to the given booster.
	 *
	 * @param 	canId		The CAN id of the booster or 0 for all boosters.
	 *
	 * @return	True if a response was received.
	 *
	 * @throws	IOException		Thrown if some I/O operation failed.
	 */
	protected final boolean requestPowerOn( int canId ) throws IOException
		{
		CanMessage message = requestMessage(1,CanCommand.SYSTEM,canId,0x01);

		if( message != null )
			{
			handleSystem(message);

			return true;
			}

		return false;
		}

	/**
	 * Sets the MFX count on the given GFP.
	 *
	 * @param 	uidGfp		The UID of the GFP to set.
	 * @param 	value		The MFX count to set.
	 *
	 * @return	True if the command was successful.
	 *
	 * @throws	IOException		Thrown if some I/O operation failed.
	 */
	protected final boolean setMfxCount( int uidGfp, int value ) throws IOException
		{
		// The value is sent as two bytes, so 300 is sent as 1 and 44.
		final CanMessage message = CanMessage.createWithIntsAndData(channelOffset(4),CanCommand.SYSTEM,uidGfp,0x09,value >>> 8,value & 0xFF);
		final CanMessage response = connection.request(message);

		if( response != null )
			{
			handleMfxCounter(response);

			if( logger.isLoggable(Level.CONFIG) )
				logger.config(ByteCodec.hexString(uidGfp,4,"GFP UID=") + " set to MFX count " + value);

			return true;
			}

		return false;
		}

	/**
	 * Writes the speed step to the station.
	 *
	 * @param 	info		The vehicle to use.
	 * @param 	lastStep	The speed step to send.
	 *
	 * @return	True if the command was successful.
	 */
	@Override
	protected final boolean writeSpeedStep( LocoSpeedInfo info, int lastStep ) throws IOException
		{
		final RouteView route = info.getLoc();
		final AddressInfo addressInfo = route.getAddressInfo();
		final int locAddress = info.getAddress();
		final int address = toProtocolAddress(addressInfo,locAddress);
		boolean result = true;

		// The protocol and direction are synchronised before the speed command is built and sent.
		syncLocCommand(route,addressInfo,locAddress);

		final CanMessage command;

		// Emergency stop uses system subcommand 3. When this code arrives from the station,
		// handleSystem sets speed 0 for the matching vehicles.
		if( info.isStopped() )
			command = CanMessage.createWithIntsAndData(channelOffset(3),CanCommand.SYSTEM,address,0x03);
		else
			{
			int step = getSpeedStepsDown(route,lastStep);

			command = CanMessage.createWithValue(channelOffset(4),CanCommand.LOC_SPEED,address,step);

			if( logger.isLoggable(Level.FINER) )
				logger.finer("Loc id=" + address + ", speed=" + step);
			}

		// If the direction command fails, the && below keeps the speed command from being sent.
		if( info.isDirectionChanged() )
			result = sendCommand(CanCommand.LOC_DIRECTION,address,LocUtils.directionCode(info.getDirection()));

		return result && connection.requestSucceeded(command);
		}

	/**
	 * Returns true if the known GUI version matches.
	 *
	 * @param 	major		The major GUI version.
	 * @param 	minor		The minor GUI version.
	 *
	 * @return	True if matching.
	 */
	protected final boolean isGuiOwned( int major, int minor )
		{
		Version record = guiState;

		// Before any CS_GUI ping the version is unknown, and the answer is false.
		return record != null && record.isAtLeast(major,minor);
		}

	/**
	 * Sends the system state 0 to the given device.
	 *
	 * @param 	index		The CAN id of the device or 0 for all devices.
	 *
	 * @return	True if a response was received.
	 *
	 * @throws	IOException		Thrown if some I/O operation failed.
	 */
	protected final boolean requestStatus( int index ) throws IOException
		{
		CanMessage message = requestMessage(1,CanCommand.SYSTEM,index,0x00);

		if( message != null )
			{
			handleSystem(message);

			return true;
			}

		return false;
		}

	/**
	 * Returns the next MFX counter value.
	 *
	 * @return	The next MFX counter, the range is not checked.
	 */
	protected final int nextMfxCounter()
		{
		return mfxCounter.incrementAndGet();
		}

	/**
	 * Initializes the connected hardware.
	 *
	 * @throws 	IOException		Thrown if some I/O operation failed.
	 */
	protected void initChannel() throws IOException
		{
		final CanMessage message = CanMessage.createWithData(channelOffset(4),CanCommand.INIT,0,0,0,0,17);

		connection.send(message);
		logger.config("Gleisprocessor initialized");
		}

	/**
	 * Updates the status values.
	 */
	final void updateGuiState()
		{
		final Version state2 = guiState;
		// The status text and the booster nodes are built from one snapshot of the devices.
		final ImmutableList<CanDevice> devices2 = ImmutableList.copyOfMapValues(devices);
		final StringBuilder sb = new StringBuilder();

		sb.append("GUI=");

		if( state2 != null )
			state2.appendTo(sb,"");
		else
			sb.append("???");

		sendDeviceData(Zone.createWithAccessories(sb.toString(),ImmutableList.copyOf(devices2)));

		if( isBusy() )
			{
			addNode(NodeList.create( //
					ImmutableList.mapCollectionNonNull(devices2,device -> {
						// Only boosters become nodes, and only after start.
						if( !device.getController().isGleisBoxType() )
							return null;

						Address3 canAddress = device.getDevice();
						String name = device.getName();

						// A booster with an empty name keeps it, without article and serial.
						if( !name.isEmpty() )
							name += " (" + device.getAttribute("article") + ") \u2192 " + device.getAttribute("serial");

						return new RouteEntry(ObjectType2.BOOSTER,canAddress,name,canAddress.toHexString("ID=0x"));
					})));
			}
		}

	/**
	 * Requests a verify message.
	 *
	 * @param 	uid			The UID of the device.
	 * @param 	sid			The SID of the device.
	 *
	 * @return	True if a verify response was received.
	 *
	 * @throws	IOException			Thrown if some I/O operation failed.
	 */
	protected final boolean verifyDiscovery( int uid, int sid ) throws IOException
		{
		final CanMessage message = CanMessage.createWithValue(channelOffset(4),CanCommand.VERIFY,uid,sid);
		final CanMessage response = connection.request(message);

		// Only a 7 byte answer counts, whereas bindDiscovery accepts any answer.
		if( response != null && response.getSize2() == 7 )
			{
			if( logger.isLoggable(Level.CONFIG) )
				logger.config(ByteCodec.hexString(uid,4,"Discovery UID=") + " verified to SID " + sid);

			return true;
			}

		return false;
		}

	/**
	 * Requests a generic message.
	 *
	 * @param 	rsp			The channel offset position.
	 * @param 	command		The target command.
	 * @param 	address		The command address.
	 * @param 	values		Additional parameter values.
	 *
	 * @return	The response or null if no response was received.
	 *
	 * @throws	IOException		Thrown if some I/O operation failed.
	 */
	protected final CanMessage requestMessage( int rsp, CanCommand command, int address, int... values )
		throws IOException
		{
		// rsp is only passed to channelOffset.
		CanMessage message = CanMessage.createWithIntsAndData(channelOffset(rsp),command,address,values);

		return connection.request(message);
		}

	/**
	 * Sends an accessory command.
	 *
	 * @param 	address		The accessory address.
	 * @param 	activate	True to activate the accessory output.
	 *
	 * @return	The command result.
	 */
	@Override
	protected final CommandResult2 writeAccessoryCommand( ProtocolAddress address, boolean activate )
		throws IOException
		{
		int id = address.getModule();

		// toChannelAddress returns 0 for a protocol without an address base, so such accessories
		// are never sent.
		if( id == 0 )
			return CommandResult2.FAILED;

		int ch = address.getPort();
		int time = 0;
		int state = 0;

		if( activate )
			{
			int duration = address.getNumber();
			int maxDuration = getPlayer().getSwitchTime();
			// With no duration and a default of 200 ms, the pulse is min(4000, 5000) = 4000 ms.
			// With a duration of 100 it is min(300, 200) = 200 ms. Only an activation gets a time,
			// so a deactivation is sent without time bytes.
			int minuteDuration = duration > 0 ? duration + maxDuration : maxDuration * 20;
			int minimum = Math.min(minuteDuration,duration > 0 ? duration * 2 : 5000);
			time = minimum;

			state = 0x01;
			}

		final CanMessage message;

		if( time > 0 )
			{
			// For example, 4000 ms becomes 400 units, sent high byte first as 0x01 and 0x90.
			time = Math.round(time / 10.0f); // units of 10 ms
			message = CanMessage.createWithIntsAndData(channelOffset(4),CanCommand.ACCESSORY,id,ch,state,time >>> 8,
					time & 255);
			}
		else
			message = CanMessage.createWithIntsAndData(channelOffset(4),CanCommand.ACCESSORY,id,ch,state);

		if( !connection.requestSucceeded(message) )
			return CommandResult2.FAILED;

		return !activate && address.getProtocol().isBus() ? CommandResult2.NOTIFIED : CommandResult2.SUCCEEDED;
		}

	/**
	 * Sends the system state 0 to all devices.
	 *
	 * @throws	IOException		Thrown if some I/O operation failed.
	 */
	@Override
	public void onFinish() throws IOException
		{
		// Subcommand 0 goes to all devices, and the answer updates the boosters through
		// handleSystem.
		requestStatus(0);
		}

	/**
	 * Handles a bind discovery response.
	 *
	 * @param 	message		The bind message.
	 */
	protected final void handleBind( CanMessage message )
		{
		if( message.getSize2() < 6 )
			{
			logger.warning("Illegal bind message");

			return;
			}

		final int uidObject = message.readDataInt(0);
		final int sidObject = message.readDataShort(4);

		if( logger.isLoggable(Level.CONFIG) )
			logger.config("Vehicle with " + ByteCodec.hexString(uidObject,4,"UID=") + " bound to SID " + sidObject);

		updateVehicleAddress(uidObject,sidObject);
		}

	@Override
	protected final int getSpeedStepsUp( RouteView loc, int rawValue )
		{
		if( rawValue <= 1 )
			return rawValue;
		int v = loc.getSpeedSteps();

		if( rawValue >= 1000 )
			return v;

		// Raw speeds run from 0 to 1000. The values 0 and 1 pass through unchanged, and 1000 or
		// more means the highest step. With 28 steps the factor is 37, so raw 500 gives 499 / 37 +
		// 1 = 14.
		return (rawValue - 1) / speedStepsFor(v) + 1;
		}

	/**
	 * Sends the system state 1 to all devices.
	 *
	 * @throws	IOException		Thrown if some I/O operation failed.
	 */
	@Override
	public void onDisconnect() throws IOException
		{
		requestPowerOn(0);
		}

	@Override
	protected final int getSpeedStepsDown( RouteView loc, int rawValue )
		{
		if( rawValue <= 1 )
			return rawValue;
		int v = loc.getSpeedSteps();

		if( rawValue >= v )
			return 1000;

		// This is the inverse of getSpeedStepsUp. With 28 steps, step 14 gives 13 * 37 + 1 = 482,
		// and any step at or above the step count is sent as 1000.
		return (rawValue - 1) * speedStepsFor(v) + 1;
		}

	/**
	 * Handles a configuration answer.
	 *
	 * @param 	message		The message with the configuration data.
	 *
	 * @return	True if a configuration value was applied.
	 */
	protected final boolean handleConfigAnswer( CanMessage message )
		{
		final int size = message.getSize2();

		if( size < 6 )
			{
			logger.warning("Illegal config message");

			return false;
			}

		// A 6 byte answer carries no value.
		if( size == 6 )
			{
			logger.config("No answer available");

			return false;
			}

		final int id = message.readDataInt(0);
		final int packed = message.readDataShort(4);
		final int value = message.readDataByte(6);
		final int cv = packed & 0x3FF;
		// This uses the same packing as readConfigBytes: cv in the low 10 bits and the index in
		// the 6 bits above.
		final int index = packed >>> 10 & 0x3F;

		// A 7 byte answer has no status byte and is treated as if all status bits were set, so it
		// always passes this check.
		if( ((size == 7 ? -1 : message.readDataByte(7)) & 0xC0) != 0 )
			{
			if( logger.isLoggable(Level.CONFIG) )
				logger.config("Object with ID " + id + ", cv=" + cv + "." + index + ", value=" + value);

			// Only index 0 is passed to the vehicle or accessory listeners. Other indices are
			// logged and reported as not applied.
			if( index == 0 )
				{
				final ProtocolType protocol = protocolOf(id);

				if( protocol.isKnown() )
					sendCommandToAll(toProtocolOffset(protocol,id),cv,value);
				else
					sendAccessoryCommand(accessoryIndex(id),cv,value);

				return true;
				}
			}

		return false;
		}

	/**
	 * Requests a bind message.
	 *
	 * @param 	uid			The UID of the device.
	 * @param 	sid			The SID of the device.
	 *
	 * @return	True if a bind response was received.
	 *
	 * @throws	IOException			Thrown if some I/O operation failed.
	 */
	protected final boolean bindDiscovery( int uid, int sid ) throws IOException
		{
		final CanMessage message = CanMessage.createWithValue(channelOffset(4),CanCommand.BIND,uid,sid);

		if( connection.request(message) != null )
			{
			if( logger.isLoggable(Level.CONFIG) )
				logger.config(ByteCodec.hexString(uid,4,"Discovery UID=") + " bound to SID " + sid);

			return true;
			}

		return false;
		}

	@Override
	public void onCommand( RouteView vehicle, Address3 deviceAddress, Register register, CvValue value ) throws IOException
		{
		if( register.isIndexZero() )
			setServiceState(register.getKind(),value.getValue());
		else
			{
			final AddressInfo addressInfo = vehicle.getAddressInfo();
			final AddressChain chain = vehicle.getChain();
			final int locAddress = chain != null ? chain.getAddress() : 0;

			// Main track writes need an address above 0, while programming track writes are sent
			// even with address 0. A failed write is reported as value -1.
			if( (locAddress > 0 || !register.isMain()) && !writeConfig(toProtocolAddress(addressInfo,locAddress),register,value) )
				sendCommandToAll(locAddress,register.getIndex(),-1);
			}
		}

	@Override
	protected void initializeStation() throws IOException
		{
		// The init message is sent after connecting and before the pings.
		connection.flushInput();
		initChannel();
		requestPings();
		}

	/**
	 * Initializes the MFX counter from the highest MFX address of all vehicles.
	 */
	protected final void initMfxCounter()
		{
		// The counter ends as the highest SID plus one, where the SID is the address minus 1024.
		// Addresses 1025 and 1030 give SIDs 1 and 6 and a counter of 7. Only vehicles with a valid
		// element id count, and addresses below 1024 give negative SIDs and are ignored.
		int max = 0;

		for( Train loco : getLocList() )
			{
			if( loco.getAddressInfo().protocol().isMfx() && loco.getElementId().isSet() )
				{
				int sid = loco.getAddress();

				if( sid > 0 )
					{
					sid -= 1024;

					if( sid >= max )
						{
						sid++;
						max = sid;
						}
					}
				}
			}

		for( RouteLink wagon : getWagonList() )
			{
			if( wagon.getAddressInfo().protocol().isMfx() && wagon.getElementId().isSet() )
				{
				int sid = wagon.getAddress();

				if( sid > 0 )
					{
					sid -= 1024;

					if( sid >= max )
						{
						sid++;
						max = sid;
						}
					}
				}
			}

		mfxCounter.set(max);
		}

	@Override
	protected void initializeDevices() throws IOException
		{
		initS88(0);
		initCanBus();
		readAllFeedbacks();
		}

	/**
	 * Handles a discovery message.
	 *
	 * @param 	message		The discovery message.
	 */
	protected final void handleDiscovery( CanMessage message )
		{
		final int size = message.getSize2();

		// An empty message is ignored silently, and 1 to 4 bytes are logged as invalid.
		if( size == 0 )
			return;

		if( size < 5 )
			{
			logger.warning("Illegal data size of discovery message");

			return;
			}

		final int uid = message.readDataInt(0);
		final int range = message.readDataByte(4);

		if( message.isResponse() && size == 5 )
			{
			if( logger.isLoggable(Level.FINE) )
				logger.fine("Range=" + range);

			// Only 5 byte responses whose range byte modulo 64 equals 32 start an MFX discovery.
			if( range % 64 == 32 )
				{
				registerCallback(Status.of(ByteCodec.hexString(uid,4,"MFX UID="),5));

				try
					{
					onMfxDiscovery(uid);
					}
				catch( IOException e )
					{
					reportIoError(e);
					}
				}
			}
		}

	@Override
	public final void checkFeedbackModule( int module ) throws IOException
		{
		// Modules are numbered from 1 and cover 16 contacts each, so module 2 covers 16 to 31. For
		// a range starting at 0 with 792 contacts, this reads 16 contacts beginning at offset +
		// 17.
		final int end = module * 16;
		final int start = end - 16;

		for( DeviceRange range : feedbackSources )
			{
			final int first = range.base + range.offset;

			if( first < end )
				{
				final int count = range.count;

				if( start < first + count )
					{
					int skip;
					int len;

					// When the range begins inside the module, reading starts at the range's first
					// contact and runs to the end of the module.
					if( start < first )
						{
						skip = 0;
						len = start + 16 - first;
						}
					else
						{
						skip = start - first;
						len = Math.min(16,count - skip);
						}

					readFeedbacks(range,range.offset + 1 + skip,len);
					}
				}
			}
		}

	@Override
	protected void finishInitialization() throws IOException
		{
		super.finishInitialization();
		// Channel polling is scheduled only after the base tasks have started.
		scheduleChannelTimer();
		}

	@Override
	public final void releaseVehicle( RouteView vehicle, Address3 deviceAddress, Object data ) throws IOException
		{
		final int address = toLocoAddress(vehicle);

		// This sends system subcommand 4, which handleSystem routes to handleCycleStop when it
		// arrives as a response.
		sendCommand(CanCommand.SYSTEM,address,4);
		}

	@Override
	protected void setupVehicles() throws IOException
		{
		// The database is imported before initMfxCounter, so imported MFX vehicles count towards
		// the counter.
		if( loadLocsDb )
			decompressLocs(requestConfig("loks"));

		initMfxCounter();
		super.setupVehicles();
		}

	@Override
	public void onOperation( Block accessory, Address3 deviceAddress, Register register, CvValue value ) throws IOException
		{
		if( register.isIndexZero() )
			setServiceState(register.getKind(),value.getValue());
		else
			{
			final SelectableProtocol protocol = accessory.getListener();
			final app.layout.model2.Address block = accessory.getSwitchState();

			// Without a block, nothing is written or reported.
			if( block != null )
				{
				final Address4 address = block.getHead();

				if( !writeConfig(toChannelAddress(address,protocol),register,value) )
					sendAccessoryCommand(address.getNumber(),register.getIndex(),-1);
				}
			}
		}

	@Override
	public final void requestAccessoryState( Block accessory )
		{
		}

	/**
	 * Called when a new MFX decoder has been discovered.
	 *
	 * @param 	uid			The UID of the decoder.
	 *
	 * @throws	IOException		Thrown if some I/O operation failed.
	 */
	protected void onMfxDiscovery( int uid ) throws IOException
		{
		}

	@Override
	public final void onEvent( Booster booster, BoosterState state ) throws IOException
		{
		final Address3 address = booster.getId();

		// Broadcast addresses are ignored here, and only specific devices are switched.
		if( address.isSpecific() )
			{
			final int id = address.intValue(0);

			if( state.isOff() )
				requestStatus(id);
			else if( state.isOn() )
				requestPowerOn(id);
			}
		}

	/**
	 * Reads the values of all known feedback modules.
	 *
	 * @throws	IOException		Thrown if some I/O operation failed.
	 */
	public final void readAllFeedbacks() throws IOException
		{
		// Only contacts below the module count times 16 are read, and a range reaching beyond that
		// is cut.
		final int end = getCapacity() * 16;

		for( DeviceRange range : feedbackSources )
			{
			final int first = range.base + range.offset;

			if( first < end )
				{
				final int count = Math.min(range.count,end - first);

				readFeedbacks(range,range.offset + 1,count);
				}
			}
		}

	/**
	 * Updates the address of an MFX vehicle after a bind or verify.
	 *
	 * @param 	uid			The UID of the vehicle.
	 * @param 	sid			The new SID of the vehicle.
	 */
	protected final void updateVehicleAddress( int uid, int sid )
		{
		final RouteView vehicle = findVehicleByAddress(uid);

		if( vehicle != null && vehicle.getAddressInfo().protocol().isMfx() )
			{
			// SID 6 becomes address 1030, the inverse of the subtraction in initMfxCounter.
			final int address = sid + 1024;

			if( vehicle.getAddress() != address )
				{
				vehicle.setAddress(AddressChain.ofCached(address));

				if( logger.isLoggable(Level.CONFIG) )
					logger.config("Vehicle address changed to " + address);
				}

			final int current = mfxCounter.get();

			// compareAndSet raises the counter only if no other thread changed it since get. A
			// lost race is not retried.
			if( sid > current )
				mfxCounter.compareAndSet(current,sid);
			}
		}

	@Override
	public final void requestVehicleState( RouteView vehicle ) throws IOException
		{
		final int address = toLocoAddress(vehicle);

		// An address of 0 is out of range for its protocol, so nothing is queried.
		if( address > 0 )
			{
			// The direction is only read after a successful speed query, while the functions are
			// always synchronised.
			if( requestLocSpeed(vehicle,address) )
				requestLocDirection(vehicle,address);

			syncFunctions(vehicle,address);
			}
		}

	/**
	 * Handles a read config response.
	 *
	 * @param 	msg		The message with the read config.
	 */
	protected final void handleReadConfig( CanMessage msg )
		{
		handleConfigAnswer(msg);
		}
}
