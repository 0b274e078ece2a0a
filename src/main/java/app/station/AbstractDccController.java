package app.station;

import app.collect.immutable.ImmutableList;
import app.collect.immutable.ImmutableSet;
import app.collect.immutable.Sleeper;
import app.layout.model2.AccessoryState3;
import app.layout.model2.AccessoryState6;
import app.layout.model2.Address3;
import app.layout.model2.Address4;
import app.layout.model2.AddressChain;
import app.layout.model2.AddressOptions;
import app.layout.model2.Block;
import app.layout.model2.ChainNode;
import app.layout.model2.ControlElement;
import app.layout.model2.ControlType;
import app.layout.model2.Direction;
import app.layout.model2.FunctionSet;
import app.layout.model2.InterfaceFlags;
import app.layout.model2.Locomotive3;
import app.layout.model2.ObjectType;
import app.layout.model2.RouteOutput;
import app.layout.model2.RouteView;
import app.loco.command.ReleaseCommand;
import app.queue.QueueGroup;
import calnevan.vendor.DccPacket;
import loco.protocol.Address;
import loco.protocol.AddressInfo;
import loco.protocol.DecoderType;
import loco.protocol.MotorolaAddress;
import loco.protocol.ProtocolType;
import loco.protocol.SelectableProtocol;

import java.io.IOException;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class handles commands for controllers based on the DCC Standard.
 *
 * @param <S> The accessory command type
 */
public abstract class AbstractDccController<S extends Payload> extends AbstractController {

	private static final Logger LOG6 = Logger.getLogger(AbstractDccController.class.getName());

	/**
	 * The highest vehicle decoder address that can be used with the station.
	 */
	protected final int maxAddress;

	/**
	 * Accessory addresses from this value on cannot be set by the interface.
	 */
	protected final int minAddress;

	/**
	 * A queue for accessory commands
	 */
	protected final QueueGroup commandQueue;

	/**
	 * Create the controller.
	 * @param item The base object passed to the super class
	 * @param maxAddress The highest vehicle decoder address
	 * @param minAddress The first accessory address that cannot be set
	 */
	protected AbstractDccController(BaseAccessory item, int maxAddress, int minAddress) {
		super(item);

		// store the parameters
		this.maxAddress = maxAddress;
		this.minAddress = minAddress;

		// queue for the accessory commands
		commandQueue = new QueueGroup("Accessory Queue", 4);
	}

	/**
	 * Parse a DCC package for accessory control
	 * @param packet The received DCC packet
	 */
	private void handleExtendedAccessory(DccPacket packet) {

		// check the first byte
		int byte1 = packet.unsignedByte(1);

		// check if it is basic accessory (bit 7 set)
		boolean isBasic = (byte1 & 0x80) != 0;

		// get the address
		final int address = packet.getAddress();

		// if it is basic accessory
		if (isBasic) {
			// get the high bit
			boolean highBit =(byte1 & 0x08) != 0;

			// get the position bit
			boolean posBit = (byte1 & 0x01) != 0;

			// create the position
			AccessoryState3 position = posBit ? AccessoryState3.GREEN : AccessoryState3.RED;

			// update the accessory
			updateAccessories(address, position, SelectableProtocol.DCC, highBit, null);

			// bus activity
			return;
		}

		// the aspect of the extended accessory
		final int aspect = packet.unsignedByte(2);

		// report for debug
		if (LOG6.isLoggable(Level.FINE)) LOG6.fine("DCC Extended Accessory: address=" + address + ", aspect=" + aspect);
	}

	/**
	 * Parse an Advanced Operation DCC package.
	 * @param packet The received DCC packet
	 */
	private void handleAdvancedOperation(DccPacket packet) {

		// get the index after the address
		int index = packet.repeatCount();

		// the instruction byte
		final int opcode = packet.unsignedByte(index);

		// Only the binary state instructions break out of this switch to the parsing below. Every
		// other case either sends a function group and returns, or is ignored.
		switch (opcode) {
			// function groups of 8 functions: F29-F36 ... F61-F68
			case 0xD8:
				// Each 0xD8..0xDC opcode carries eight functions in the following byte. The first
				// function number steps by 8: 29, 37, 45, 53, 61.
				sendFunctionsAt(packet.getAddress(), packet.unsignedByte(index + 1), 8, 29);
				return;
			case 0xD9:
				sendFunctionsAt(packet.getAddress(), packet.unsignedByte(index + 1), 8, 37);
				return;
			case 0xDA:
				sendFunctionsAt(packet.getAddress(), packet.unsignedByte(index + 1), 8, 45);
				return;
			case 0xDB:
				sendFunctionsAt(packet.getAddress(), packet.unsignedByte(index + 1), 8, 53);
				return;
			case 0xDC:
				sendFunctionsAt(packet.getAddress(), packet.unsignedByte(index + 1), 8, 61);
				return;

			// function groups F13-F20 and F21-F28
			case 0xDE:
				sendFunctionsAt(packet.getAddress(), packet.unsignedByte(index + 1), 8, 13);
				return;
			case 0xDF:
				sendFunctionsAt(packet.getAddress(), packet.unsignedByte(index + 1), 8, 21);
				return;

			// Binary State
			case 0xC0:
			// 0xC0 and 0xDD share the binary state parsing below. Bit 7 of the next byte is the
			// on/off flag and its low seven bits are the state number.
			case 0xDD:
				break;

			default:
				// Unknown advanced instructions are ignored.
				return;
		}

		// get the address
		final int address = packet.getAddress();
		// get the low byte
		final int lsb = packet.unsignedByte(index + 1);
		// the state is stored in bit 7
		boolean enabled = (lsb & 0x80) != 0;
		// the lower bits of the state number
		int state = lsb & 0x7F;
		// skip the instruction and the low byte
		index += 2;
		// there may be a second byte
		if (index < packet.getSize()) {
			// add the high byte
			state |= (packet.unsignedByte(index) << 7);
		}
		// a single binary state
		if (state != 0) {
			// get the vehicles
			final Collection<? extends RouteView> locs = getAllEntitiesAt(address);
			// send the binary state
			setFunctionOnVehicles(locs, address, state, enabled);
			// done
			return;
		}
		// state 0 clears all functions
		sendFunctionsAt(packet.getAddress(), 0L, 64, 1);
	}

	/**
	 * Delegator for {@linkplain QueueGroup#submit}
	 * @param address The accessory address used for the delay
	 * @param task The task to run
	 */
	protected final void queueDelayed(int address, Runnable task) {
		// address specific delay
		int delay = address > 0 ? getAccessoryDelay(address) : 0;
		// submit to queue
		commandQueue.submit(delay, task);
	}

	/**
	 * Activate an accessory output.
	 * <p>If the station does not switch the output off by itself, the output is switched off after the given duration.</p>
	 * @param addr The accessory address to set
	 * @param duration The switching duration
	 * @param item The accessory
	 * @return The command result
	 */
	private CommandResult2 activateAccessory(Address4 addr, int duration, Block item) {
		// the command
		final S payload;

		// try to create a message
		try {
			// If the payload cannot be built, nothing is written and FAILED is returned.
			payload = buildAccessoryCommand(addr, duration, item);
		}

		// did not work
		catch (IOException e1) {
			// report to the user
			reportIoError(e1);
			// return a failure
			return CommandResult2.FAILED;
		}

		// try to send the payload
		CommandResult2 result;
		try {
			// write and flush the command
			result = writeAccessoryCommand(payload, true);
		}

		// can't send instruction to the command station
		catch (IOException e1) {
			// report!
			LOG6.severe("Could not write (ON) accessory on address " + addr);
			// report the issue on the command station
			reportIoError(e1);
			// not a success
			result = CommandResult2.FAILED;
		}

		// apparently, we have to send an off message
		if (result != CommandResult2.NOTIFIED && duration > 0) {
			// wait for the switching duration
			reportError(duration);

			// try to send the instruction again
			try {
				// write and flush the command
				result = writeAccessoryCommand(payload, false);
			}

			// can't send instruction to the command station
			catch (IOException e1) {
				// report!
				LOG6.severe("Could not write (OFF) accessory on address " + addr);
				// report the issue on the command station
				reportIoError(e1);
				// not a success
				result = CommandResult2.FAILED;
			}
		}

		return result;
	}

	/**
	 * Send speed, direction and functions of all active vehicles of the collection.
	 * @param collection The vehicle collection
	 * @return The number of initialized vehicles
	 * @throws IOException An error from the command channel
	 */
	private int initVehicleCollection(final ImmutableList<? extends RouteView> collection) throws IOException {

		// check for empty
		if (collection.isEmpty()) {
			return 0;
		}

		// the number of initialized vehicles
		int readCount = 0;

		// for each vehicle
		for (final RouteView loc : collection) {
			// check if it is configured
			if (loc.isActive() && loc.getAddressInfo() != DecoderType.NONE) {
				// initialize the vehicle
				initVehicle(loc);
				// count
				++readCount;
				// short pause between the vehicles
				Sleeper.sleepMillis(60L);
			}
		}

		// return the count
		return readCount;
	}

	/**
	 * Read the vehicle speed steps, considering the half-speed mode as well.
	 * @param vehicle The vehicle
	 * @return The number of speed steps
	 */
	private int getAdjustedSpeedSteps(RouteView vehicle) {
		// the decoder's maximum
		int speedSteps = vehicle.getSpeedSteps();
		// check if the half speed is enabled
		if (usesHalfSpeedSteps(vehicle)) {
			// the following algorithm will divide by two and always round up
			++speedSteps;
			// divide by 2
			speedSteps >>= 1;
		}
		// done
		return speedSteps;
	}

	/**
	 * Send changed functions of a vehicle.
	 * @param vehicle The vehicle
	 * @param functions The function states
	 * @throws IOException An error from the command channel
	 */
	@Override
	public void setVehicleFunctions(RouteView vehicle, FunctionSet functions) throws IOException {
		// the command
		final SpeedSteps set;
		// With vehicle control, all functions are sent. Without it, only changed functions are
		// sent, and only if the settings allow function control.
		if (hasVehicles()) {
			set = SpeedSteps.ofLocTable(vehicle, functions);
		} else {
			// functions are only sent if the settings allow it
			if (!getGameState().isFunctionControl()) {
				return;
			}
			set = SpeedSteps.ofTable(vehicle, functions);
		}
		// send the command
		sendCommand(set);
	}

	/**
	 * Set a binary state on each of the vehicles.
	 * @param vehicles The vehicles
	 * @param address The decoder address
	 * @param function The function number
	 * @param enabled The function state
	 */
	protected final void setFunctionOnVehicles(Collection<? extends RouteView> vehicles, int address, int function, boolean enabled) {
		for (final RouteView loc : vehicles) {
			setFunctionOnVehicle(loc, address, function, enabled);
		}
	}

	/**
	 * Set a single function of a vehicle, considering the position of the address in the vehicle's address chain.
	 * @param vehicle The vehicle
	 * @param address The decoder address
	 * @param function The function number on that decoder
	 * @param enabled The function state
	 */
	protected final void setFunctionOnVehicle(RouteView vehicle, int address, int function, boolean enabled) {
		// position of the address in the chain
		final int position = vehicle.getChain().indexOf(address);
		// get the decoder description
		final AddressInfo decoder = vehicle.getAddressInfo();
		// get the max number of function bits in first decoder
		final int maxBitOffset = getLevelOf(decoder);
		// the number of functions of the first decoder
		final int limit = Math.min(decoder.bits(), maxBitOffset);

		// the leader address
		if (position == 0) {
			// On the leader, functions at or above the limit are ignored. An address not in the
			// chain (position -1) changes nothing.
			if (function < limit) {
				setEntityFlag(vehicle, function, enabled);
			}
		}

		// a follower address
		else if (position > 0) {
			// the size of a follower group
			final int groupSize = getLevelFor(decoder, maxBitOffset);
			// the first function of the group
			final int groupStart = limit + (position - 1) * groupSize;
			// the resulting function index
			final int index;

			// Example: a limit of 5 and a group size of 4 put follower position 2 at groupStart =
			// 5 + 1 * 4 = 9. NORMAL maps function 2 to 11. SKIP_FIRST maps it to 10 and ignores
			// function 0. FIRST_LAST maps function 2 to 10 and function 0 to 9 + 4 - 1 = 12.
			switch (decoder.shiftMode()) {
				case NORMAL:
					index = groupStart + function;
					break;
				case SKIP_FIRST:
					if (function > 0) {
						index = groupStart + function - 1;
						break;
					}
					return;
				case FIRST_LAST:
					if (function > 0) {
						index = groupStart + function - 1;
					} else {
						// the first function is mapped to the last bit of the group
						index = groupStart + groupSize - 1;
					}
					break;
				default:
					return;
			}
			setEntityFlag(vehicle, index, enabled);
		}
	}

	/**
	 * Set a binary state on the vehicles with the given protocol.
	 * @param protocol The protocol
	 * @param address The decoder address
	 * @param function The function number
	 * @param enabled The function state
	 */
	protected final void setFunctionForProtocol(ProtocolType protocol, int address, int function, boolean enabled) {
		for (final RouteView loc : getAllEntitiesAt(address)) {
			if (loc.getProtocolType() == protocol) {
				setFunctionOnVehicle(loc, address, function, enabled);
			}
		}
	}

	/**
	 * Clear the queue and call the super class.
	 * @throws IOException An I/O exception occurs in the socket communication or the locomotive file
	 */
	@Override
	public final void forceClose() throws IOException {
		// close old commands
		clearQueue();

		// do the basics
		super.forceClose();
	}

	/**
	 * Send function bits to the vehicles with the given protocol.
	 * @param protocol The protocol
	 * @param address The decoder address
	 * @param bits The function bits
	 * @param count The number of bits
	 * @param offset The first function number
	 */
	protected final void sendFunctionBitsForProtocol(ProtocolType protocol, int address, long bits, int count, int offset) {
		for (final RouteView loc : getAllEntitiesAt(address)) {
			if (loc.getProtocolType() == protocol) {
				sendFunctionBits(loc, bits, count, offset);
			}
		}
	}

	/**
	 * Send function bits to the vehicles, considering the position of the address in each vehicle's address chain.
	 * @param vehicles The vehicles
	 * @param address The decoder address
	 * @param optionalBits The function bits
	 * @param count The number of bits
	 * @param bitOffset The first function number on the decoder
	 */
	protected final void sendFunctionRangeToVehicles(ImmutableSet<? extends RouteView> vehicles, int address, long optionalBits, int count, int bitOffset) {
		for (final RouteView vehicle : vehicles) {
			final AddressChain chain = vehicle.getChain();
			// Vehicles without an address chain are skipped. A position of -1 means the address is
			// not part of the vehicle.
			if (chain != null) {
				// position of the address in the chain
				final int position = chain.indexOf(address);
				if (position == 0) {
					sendFunctionBits(vehicle, optionalBits, count, bitOffset);
				} else if (position > 0) {
					sendFunctionRange(vehicle, position - 1, optionalBits, count, bitOffset);
				}
			}
		}
	}

	@Override
	public void onSend(RouteView vehicle, int speed, Direction direction) throws IOException {
		// process the status change
		processLocoCommand(LocoSpeedInfo.ofDirection(vehicle, speed /* speed step */, direction));
	}

	/**
	 * Convert a speed step using the speed step count of the vehicle.
	 * @param vehicle The vehicle
	 * @param speed The speed step
	 * @return The converted speed step
	 */
	protected int getSpeedStepsUp(RouteView vehicle, int speed) {
		// check if it is moving
		if (speed < 2)
			// 0 => 0
			return 0;

		// Speeds 0 and 1 both map to step 0, so only speeds from 2 on are converted.
		return SpeedStepConverter.speedToStep(speed, getAdjustedSpeedSteps(vehicle));
	}

	/**
	 * Report a direction change for a specific vehicle.
	 * @param vehicle The vehicle
	 * @param direction The new direction
	 * @throws IOException An I/O exception occurs in the socket communication or the locomotive file
	 */
	@Override
	public void onStateChange(RouteView vehicle, Direction direction) throws IOException {
		// process the direction change
		processLocoCommand(LocoSpeedInfo.ofDirectionOnly(vehicle, direction));
	}

	@Override
	public void onAccessory(RouteView vehicle, Accessory vehicleAccessory, Address3 address) throws IOException {
		// check if an accessory is given
		if (vehicleAccessory != null) {
			// send the vehicle state
			initVehicle(vehicle);
			// check if the accessory is active
			if (vehicleAccessory.isActive()) {
				// release the accessory
				vehicleAccessory.setObserver(new ReleaseCommand<>(vehicle, address));
			}
		}
	}

	@Override
	public void onFinish() throws IOException {
		// turn off power
		setTrackPowerOff();
	}

	/**
	 * Send the functions of the vehicle
	 * @param vehicle The vehicle
	 * @throws IOException An I/O exception occurs in the socket communication or the locomotive file
	 */
	public void sendVehicleFunctions(RouteView vehicle) throws IOException {
		// create a set for all functions
		final SpeedSteps set = SpeedSteps.ofLoc(vehicle);
		// send the command
		sendCommand(set);
	}

	/**
	 * Switch the track power on.
	 * @throws IOException An I/O exception occurs in the socket communication or the locomotive file
	 */
	@Override
	public void onDisconnect() throws IOException {
		// power on
		setTrackPowerOn();
	}

	/**
	 * Start up the station.
	 *
	 * <pre>
	 * Progress 0: connection is established
	 * Progess 15: station setup done
	 * Progress 20: track power on
	 * Progress 30: initialize accessories
	 * Progress 50: initialize vehicles
	 * Progress 70: initialize devices
	 * Progress 90: finish
	 * Progress 100: end of execution
	 * </pre>
	 *
	 * @throws IOException An I/O exception occurs in the socket communication
	 */
	@Override
	public final void onStart() throws IOException {

		// Zero progress, connection is established
		setProgress(0);

		// Step 1: Specific station setup, before track power is activated
		initializeStation();

		// progress 15
		setProgress(15);

		// Step 1.1: switch the track power on
		onDisconnect();

		// progress 20
		setProgress(20);

		// give the station some time
		Sleeper.sleepMillis(200L);

		// progress 30
		setProgress(30);

		// Step 2: Initialize accessories
		if (hasAccessories()) {
			initAccessories2();
		}

		// progress 50
		setProgress(50);

		// Step 3: Initialize vehicles
		if (hasVehicles()) {
			setupVehicles();
		}

		// progress 70
		setProgress(70);

		// Step 4: Initialize devices
		if (hasFeedbacks()) {
			initializeDevices();
		}

		// progress 90
		setProgress(90);

		// Step 5.1: Run code that depends on previous steps
		finishInitialization();

		// done
		setProgress(100);

		// Step 5.2: report the progress of the accessory queue
		runQueueWithProgress();
	}

	/**
	 * Called at the end of each queued accessory command.
	 */
	final void reportInitialProgress() {
		reportError(25);
	}

	/**
	 * Switch an accessory to the given state.
	 * @param item The accessory
	 * @param type The target state
	 * @param duration The switching duration, -2 if the state shall not be applied
	 * @throws IOException An I/O exception occurs in the socket communication or the locomotive file
	 */
	@Override
	public void setSwitch(Block item, ObjectType type, int duration) throws IOException {
		// evaluate the number of aspects
		final int aspects = item.getStateObject().getCapacity();

		// area for accessory
		if (aspects > 2) {
			// get the address for the set state
			final app.layout.model2.Address state = item.getSwitchState();

			// no address is linked
			if (state == null || state.isOpposite()) {
				// deactivate all dependencies
				removeAttachment(item, type);

				// apply the current state
				if (!item.canEnter(type)) {
					applyAttachment(item, type);
				}
			}

			// an address is defined
			else {
				// get the address number
				final int address = state.getNumber();

				// check if the address can be set
				if (isAddressAllowed(address, item, type)) {
					// store the number of aspects
					final int aspects1 = aspects;
					// start a delayed operation
					queueDelayed(address, new Runnable() {

						@Override
						public void run() {
							// deactivate all dependencies
							removeAttachment(item, type);

							// set the aspect
							if (setSignalAspects(item, type, state, aspects1)) {
								// apply the entity status
								if (!item.canEnter(type)) {
									applyAttachment(item, type);
								}
							}

							// Reports progress after each queued command, whether or not the
							// aspect was set.
							reportInitialProgress();
						}

						@Override
						public String toString() {
							return "Switch aspect " + item.getName() + " (" + address + ") = " + type;
						}

					});
				}
			}
		}

		// area for an accessory
		else {
			// get the address for the state
			final app.layout.model2.Address address = item.getStateFor(type);

			// no address is linked
			if (address == null || address.isOpposite()) {
				// deactivate all dependencies
				removeAttachment(item, type);

				// apply the current state
				if (duration != -2 && !item.canEnter(type)) {
					// Duration -2 removes dependencies without applying the new state.
					applyAttachment(item, type);
				}
			}

			// an address is defined
			else {
				// get the address number
				final int number1 = address.getNumber();
				// check if the address can be set
				if (isAddressAllowed(number1, item, type)) {
					// start a delayed operation
					queueDelayed(number1, new Runnable() {

						@Override
						public void run() {
							// deactivate all dependencies
							removeAttachment(item, type);

							// switch the accessories
							if (activateAccessoryChain(item, type, address, duration)) {
								// apply the current state
								if (duration != -2) {
									// Applied even if the item can still enter the state, unlike
									// the signal path above.
									applyAttachment(item, type);
								}
							}

							reportInitialProgress();
						}

						@Override
						public String toString() {
							return "Switch key " + item.getName() + " (" + address + ") = " + type;
						}

					});
				}
			}
		}	
	}

	@Override
	public void onSelect(RouteView vehicle, int speed) throws IOException {
		// process the command
		processLocoCommand(LocoSpeedInfo.of(vehicle, speed));
	}

	@Override
	public void onEnable(RouteView vehicle, int function, boolean enable) throws IOException {
		// create a message
		final SpeedSteps set = SpeedSteps.of(vehicle, function, enable);
		// send the command
		sendCommand(set);
	}

	/**
	 * Speed and direction are sent before the functions.
	 */
	@Override
	public void initVehicle(RouteView vehicle) throws IOException {
		// send the current speed step and direction
		onSend(vehicle, vehicle.getSpeedStep(), vehicle.getDirection());
		// send the functions
		sendVehicleFunctions(vehicle);
	}

	@Override
	public void onComplete(Block item, ObjectType type) throws IOException {
		// get the address for the state
		final app.layout.model2.Address address = item.getStateFor(type);

		// no address is linked
		if (address == null) {
			if (!item.canEnter(type)) {
				// apply the current state
				applyAttachment(item, type);
			}
		}

		// an address is defined
		else {
			// get the address number
			final int number = address.getNumber();

			// check if the address can be set
			if (isAddressAllowed(number, item, type)) {
				// start a delayed operation
				queueDelayed(number, new Runnable() {

					@Override
					public void run() {
						// switch the accessories off
						if (deactivateAccessoryChain(item, type, address)) {
							// apply the current state
							applyAttachment(item, type);
						}
					}

					@Override
					public String toString() {
						return "End switch " + item.getName() + " (" + number + ") = " + type;
					}

				});
			}
		}
	}

	/**
	 * Turn on the track power
	 */
	protected final void setTrackPowerOn() {
		// send a power on event
		registerListener(TrackState.GO);

		// report for debug
		if (LOG6.isLoggable(Level.CONFIG)) LOG6.config(getPlayer().getName() + " -> GO");
	}

	/**
	 * Turn off the track power
	 */
	protected final void setTrackPowerOff() {
		// send a stop event
		registerListener(TrackState.STOP);

		// report for debug
		if (LOG6.isLoggable(Level.CONFIG)) LOG6.config(getPlayer().getName() + " -> STOP");
	}

	/**
	 * Switch all accessories of the address list on.
	 * @param item The accessory
	 * @param type The target state
	 * @param address The first address of the list
	 * @param duration The switching duration
	 * @return Activation was successful 
	 */
	protected boolean activateAccessoryChain(Block item, ObjectType type, app.layout.model2.Address address, int duration) {
		// end if the accessory cannot be set or the last accessory was handled
		boolean success = true;

		// continue while there is more configured addresses
		for (; address != null; address = address.getTail()) {
			// get the accessory address
			final Address4 addr = address.getHead();

			// check if the address is allowed
			if (isAddressAllowed(addr.getNumber(), item, type)) {
				// set the address
				final CommandResult2 result = activateAccessory(addr, duration, item);

				// or a failure occured
				if (result == CommandResult2.FAILED) {
					// return error
					success = false;
					// leave the loop
					break;
				}

				// the accessory was switched
				if (result == CommandResult2.SUCCEEDED) {
					// A SUCCEEDED result still counts as a failure if the item can still enter the
					// state afterwards. The loop goes on with the next address.
					if (item.canEnter(type)) {
						success = false;
					}

					// set the dependent accesssories
					connectAdjacentEntities(item, addr, true);
				}

				// not switched yet
				else {
					// Results other than SUCCEEDED and FAILED, such as NOTIFIED, make the chain
					// report false but do not stop it.
					success = false;
				}
			}

			// leave the loop
			else {
				// we leave loop and set this flag
				success = false;
				// A disallowed address stops the walk, so later addresses in the list are not
				// switched.
				break;
			}
		}

		// True only if every address returned SUCCEEDED and the item could not enter the state
		// after any of them. An empty list (null address) yields true.
		return success;
	}

	/**
	 * Adjust the speed step for vehicles using half speed steps.
	 * @param vehicle The vehicle
	 * @param speed The speed step
	 * @return The adjusted speed step
	 */
	protected int getAdjustedSpeed(RouteView vehicle, int speed) {
		// check if the loc is in half speed mode
		if (speed > 0 && usesHalfSpeedSteps(vehicle)) {
			// the current speed step of the vehicle
			final int current = vehicle.getSpeedStep();
			// double the step
			speed = speed << 1;
			// take the lower step if the vehicle is slower
			if (current < speed) {
				// Example: speed 5 doubles to 10. A vehicle currently at 9 is given 9, and one at
				// 10 or above keeps 10.
				--speed;
			}
		}

		// done
		return speed;
	}

	/**
	 * Send a vehicle update to all vehicles using the address.
	 * @param info The vehicle status
	 */
	protected final void sendUpdateToAll(VehicleInfo info) {
		// for each vehicle
		for (final RouteView loc : getAllEntitiesAt(info.getId())) {
			// send the command to each vehicle
			sendUpdateToVehicle(loc, info);
		}
	}

	/**
	 * Send a vehicle update to all vehicles with the same protocol and address.
	 * @param status The vehicle status
	 * @param info The decoder description
	 */
	protected final void sendUpdateAdjustingProtocol(VehicleInfo status, AddressInfo info) {
		// get the vehicles with the same address
		final Collection<? extends RouteView> rts = getAllEntitiesAt(status.getId());
		// get the protocol for easy access
		final ProtocolType protocol = info.protocol();

		// check if it has a protocol
		if (protocol == ProtocolType.NONE) {
			// send the command to each vehicle
			for (final RouteView loc : rts) {
				sendUpdateToVehicle(loc, status);
			}
		}

		// a special protocol is used
		else {
			// for each vehicle
			for (final RouteView loc : rts) {
				// get the decoder protocol
				final ProtocolType current = loc.getAddressInfo().protocol();
				// another protocol
				if (current != protocol) {
					// the vehicle's protocol is not known: adjust it
					if (!current.isKnown()) {
						if (info instanceof Address && loc instanceof Locomotive3) {
							((Locomotive3) loc).setDisplay((Address) info);
						}
					} else {
						// skip the loc of another protocol
						continue;
					}
				}

				// send an update
				sendUpdateToVehicle(loc, status);
			}
		}
	}

	/**
	 * Send a vehicle update to all vehicles with the given protocol.
	 * @param info The vehicle status
	 * @param protocol The protocol
	 */
	protected final void sendUpdateForProtocol(VehicleInfo info, ProtocolType protocol) {
		// check if it has a protocol
		if (protocol == ProtocolType.NONE) {
			// send the command to each vehicle
			for (final RouteView loc : getAllEntitiesAt(info.getId())) {
				sendUpdateToVehicle(loc, info);
			}
		}

		// a special protocol is used
		else {
			// send the command to vehicles for the same protocol
			for (final RouteView loc : getAllEntitiesAt(info.getId())) {
				// skip the loc of another protocol
				if (loc.getAddressInfo().protocol() == protocol) {
					sendUpdateToVehicle(loc, info);
				}
			}
		}
	}

	/**
	 * Apply a vehicle update, considering the position of the address in the vehicle's address chain.
	 * @param vehicle The vehicle
	 * @param info The vehicle status
	 */
	protected final void sendUpdateToVehicle(RouteView vehicle, VehicleInfo info) {
		// the address chain of the vehicle
		final AddressChain linked = vehicle.getChain();
		// the position of the address in the chain
		final int position = linked.indexOf(info.getId());
		// get the function collection
		final FunctionSet functions = info.getFunctions();
		// bit mask
		long bits;
		// number of bits and first function number
		int count, offset;

		// we have a leader entity
		if (position == 0) {
			// traction device?
			if (vehicle.hasSpeed()) {
				// the speed step
				final int speedStep = getAdjustedSpeed(vehicle, info.isActive() ? getSpeedStepsUp(vehicle, info.getSpeed()) : info.getSpeed());
				// set the speed
				setVehicleAttribute(vehicle, speedStep, info.getDirection());
			}

			// a single address
			if (linked.isLast()) {
				// A vehicle with a single address takes the whole received function set, not just
				// the first decoder's range.
				applyEntityEffect(vehicle, functions);
				return;
			}

			// get the decoder description
			final AddressInfo decoder = vehicle.getAddressInfo();
			// get the max number of function bits in first decoder
			final int width = getLevelOf(decoder);
			// get the number of functions of the first decoder
			count = Math.min(decoder.bits(), width);
			// the first function
			offset = 0;
			// get the lowest function bits
			bits = functions.extractBits(0, count);
		}

		// follower
		else if (position > 0) {
			// get the decoder description
			final AddressInfo decoder = vehicle.getAddressInfo();
			// get the max number of function bits in first decoder
			final int width = getLevelOf(decoder);
			// the size of a follower group
			final int trailerWidth = getLevelFor(decoder, width);

			// check for a valid group size
			if (trailerWidth <= 0) {
				// A non-positive group size means followers carry no functions, so nothing is sent
				// for them.
				return;
			}

			// the number of functions of the first decoder
			final int limit = Math.min(decoder.bits(), width);
			// get the first function of the group
			offset = limit + (position - 1) * trailerWidth;

			// get the bit rotation mode
			final AddressInfo.BitRotation rotation = decoder.shiftMode();

			// check the rotation
			if (rotation.isSkipFirst()) {
				// skip the first bit
				bits = functions.extractBits(1, trailerWidth);
			}

			else {
				bits = functions.extractBits(0, trailerWidth);
				// move the first bit to the end
				if (rotation.isFirstLast()) {
					// FIRST_LAST rotates over exactly trailerWidth bits, so function 0 of the
					// follower is not mixed into a neighbouring group.
					bits = AddressInfo.BitRotation.rotateRight(bits, trailerWidth);
				}
			}

			// we use the group size
			count = trailerWidth;
		}

		// the address is not in the chain
		else {
			// send nothing
			return;
		}

		// send all functions in one step
		sendFunctionBits(vehicle, bits, count, offset);
	}

	/**
	 * Set speed and direction of the vehicles with the given protocol.
	 * @param protocol The protocol
	 * @param address The decoder address
	 * @param speedStep The speed step
	 * @param direction The direction
	 */
	protected final void setSpeedForProtocol(ProtocolType protocol, int address, int speedStep, Direction direction) {
		// set direction and speed for all vehicles on same protocol
		for (final RouteView loc : getAllEntitiesAt(address)) {
			if (loc.getProtocolType() == protocol) {
				setVehicleAttribute(loc, speedStep, direction);
			}
		}
	}

	/**
	 * Change a range of functions of the vehicle.
	 * @param vehicle The vehicle
	 * @param bits The function bits
	 * @param count The number of bits
	 * @param offset The first function number
	 */
	protected final void sendFunctionBits(RouteView vehicle, long bits, int count, int offset) {
		// change the functions of the vehicle
		applyEntityEffect(vehicle, vehicle.getFunctions().setBits(bits, count, offset));
	}

	/**
	 * Clear the accessory queue
	 */
	protected void clearQueue() {
		// clear remaining items
		commandQueue.shutdown();
	}

	/**
	 * Evaluate a received DCC packet.
	 * @param packet The received DCC packet
	 */
	protected final void processDccPacket(DccPacket packet) {

		// an accessory packet
		if (packet.isAccessoryPacket()) {
			// parse the data
			handleExtendedAccessory(packet);

			// bus activity
			return;
		}

		// get the index of the instruction byte
		int index = packet.repeatCount();

		// get the byte that constitutes the instruction
		int command = packet.unsignedByte(index);

		// evaluate the instruction type
		switch (command >>> 5) {

			// CV access packets are only logged.
			case 7:
				// report for debug
				if (LOG6.isLoggable(Level.FINE)) LOG6.fine("CV access: " + packet);
				break;
			case 6:
				// advanced operation
				handleAdvancedOperation(packet);
				return;
			case 5:
				// Functions F5-F8 or F9-F12
				sendFunctionsAt(packet.getAddress(), command & 0x0F, 4, (command & 0x10) == 0 ? 9 : 5);
				break;
			case 4:
				// Functions F1-F4
				sendFunctionsAt(packet.getAddress(), command & 0x0F, 4, 1);
				break;

			case 3:
			case 2:
				// report for debug
				if (LOG6.isLoggable(Level.FINE)) LOG6.fine("Speed and direction: " + packet);
				break;
			case 1:
				// report for debug
				if (LOG6.isLoggable(Level.FINE)) LOG6.fine("Advanced operation: " + packet);
				break;
			case 0:
				// report for debug
				if (LOG6.isLoggable(Level.FINE)) LOG6.fine("Decoder control: " + packet);
				break;
		}
	}

	/**
	 * Set the signal aspect on a specific signal object.
	 *
	 * @param item The signal
	 * @param type The target state
	 * @param address The address list
	 * @param aspects The number of aspects per address
	 * @return false if an aspect could not be set
	 */
	protected final boolean setSignalAspects(Block item, ObjectType type, app.layout.model2.Address address, int aspects) {
		// the command result
		boolean result = true;

		// get all positions of the state
		for (RouteOutput position : RouteLookups.lookupPositions(item, type, 5)) {
			// get the position
			final int pos = position.getIndex();
			// the aspect on the address
			final int local = pos % aspects;
			// get the address number
			final int number = address.getNumberAt(pos / aspects);

			try {
				// set the aspect
				if (setAspect(item, number, local) == false) {
					// A rejected aspect stops the remaining positions. An IOException is only
					// logged and reported, and it leaves the result true.
					result = false;
					break;
				}
			}

			// can't send a message
			catch (IOException e1) {
				// report!
				LOG6.severe("Could not write aspect on address " + number);
				// report the issue on the command station
				reportIoError(e1);
			}
		}

		// done
		return result;
	}

	/**
	 * Switch all accessories of the address list off.
	 * @param item The accessory
	 * @param type The target state
	 * @param address The first address of the list
	 * @return true if all accessories were switched
	 */
	protected boolean deactivateAccessoryChain(Block item, ObjectType type, app.layout.model2.Address address) {
		// end if the accessory cannot be set or the last accessory was handled
		boolean success = true;
		// continue while there is more configured addresses
		for (; address != null; address = address.getTail()) {
			// get the accessory address
			final Address4 addr = address.getHead();

			// check if the address is allowed
			if (isAddressAllowed(addr.getNumber(), item, type)) {

				// set the address
				final CommandResult2 msgResult = sendAccessoryOff(addr, item);

				// or a failure occured
				if (msgResult == CommandResult2.FAILED) {
					// return error
					success = false;
					// leave the loop
					break;
				}

				// the accessory was switched
				if (msgResult == CommandResult2.SUCCEEDED) {
					// Same result rules as activateAccessoryChain: SUCCEEDED only counts if the
					// state can no longer be entered.
					if (item.canEnter(type)) {
						success = false;
					}

					// set the dependent accesssories
					connectAdjacentEntities(item, addr, true);
				}

				// not switched yet
				else {
					success = false;
				}
			}

			// leave the loop
			else {
				// we leave loop and set this flag
				success = false;
				break;
			}


		}

		return success;
	}

	/**
	 * Return an address specific delay for queued accessory commands.
	 * @param number The accessory address
	 * @return The delay
	 */
	protected int getAccessoryDelay(int number) {
		// The default has no delay. Subclasses may return a per-address delay for the queue.
		return 0;
	}

	/**
	 * Write an accessory command.
	 * @param message The command
	 * @param on true to switch on, false to switch off
	 * @return The command result
	 * @throws IOException An error from the command channel
	 */
	protected CommandResult2 writeAccessoryCommand(S message, boolean on) throws IOException {
		// The default writes nothing and reports FAILED. Subclasses must override this for
		// accessories to switch.
		return CommandResult2.FAILED;
	}

	/**
	 * Switch an accessory output off.
	 * @param addr The accessory address
	 * @param item The accessory
	 * @return The command result
	 */
	private CommandResult2 sendAccessoryOff(Address4 addr, Block item) {
		try {
			// write and flush the command
			return writeAccessoryCommand(buildAccessoryCommand(addr, 0, item), false);
		}

		// can't send instruction to the command station
		catch (IOException e1) {
			// report!
			LOG6.severe("Could not write (OFF) accessory on address " + addr.getNumber());
			// report the issue on the command station
			reportIoError(e1);
			// not a success
			return CommandResult2.FAILED;
		}
	}

	/**
	 * Set an aspect on a signal address.
	 * @param item The signal
	 * @param number The address
	 * @param aspect The aspect
	 * @return true if the setting was done
	 * @throws IOException An error from the command channel
	 */
	protected boolean setAspect(Block item, int number, int aspect) throws IOException {
		return false;
	}

	/**
	 * Write the speed step, setting both half speed steps for vehicles in half speed mode.
	 *
	 * @param info The speed information
	 * @return The written speed step or -1 on failure
	 * @throws IOException Propagated exception from socket or file
	 */
	protected final int setHalfSpeedStep(LocoSpeedInfo info) throws IOException {
		// the speed step
		int speed = info.getDecoderStep();

		// half speed mode
		if (speed > 0 && speed <= 27 && usesHalfSpeedSteps(info.getLoc())) {
			// the half step
			int halfStep = speed >> 1;

			// odd speed step
			if ((speed & 0x01) != 0) {
				// update the lower step
				if (writeSpeedStep(info, halfStep)) {
					// the higher step
					++halfStep;
					// An odd speed needs the lower and the higher half step. Example: speed 7
					// writes step 3, then step 4, and returns 7. If step 4 fails, 6 is returned.
					if (writeSpeedStep(info, halfStep)) {
						return speed;
					}
					LOG6.warning("Could only set lower one of two half speed steps");
					// Only the lower half step was written, so the effective speed is one below
					// the request.
					return speed - 1;
				}
			}
			// even speed step: update the higher step first
			else if (writeSpeedStep(info, halfStep + 1)) {
				// update the lower step
				if (writeSpeedStep(info, halfStep)) {
					// An even speed writes the higher half step first. Example: speed 8 writes
					// step 5, then step 4.
					return speed;
				}
				LOG6.warning("Could only set higher one of two half speed steps");
				// Only the higher half step was written, so the effective speed is reported two
				// above the request, capped at 27. Example: a request of 8 writes 5 and then fails
				// on 4, so 10 is returned.
				speed += 2;
				return Math.min(speed, 27);
			}
		}

		// the benign case
		else if (writeSpeedStep(info, speed)) {
			// done
			return speed;
		}

		// update error
		return -1;
	}

	/**
	 * Write a speed step to the station.
	 * @param info The speed information
	 * @param step The speed step to send
	 * @return true if the speed step was set
	 * @throws IOException An error from the command channel
	 */
	protected abstract boolean writeSpeedStep(LocoSpeedInfo info, int step) throws IOException;

	/**
	 * Stop the vehicle.
	 * @param info The speed info for the vehicle
	 * @return true if the stop was successful
	 * @throws IOException An error from the command channel
	 */
	protected boolean stopVehicle(LocoSpeedInfo info) throws IOException {
		return writeSpeedStep(info, 0);
	}

	/**
	 * Check if a command can be sent to an accessory address.
	 * @param number The accessory address
	 * @param item The accessory
	 * @param type The target state
	 * @return false if the address cannot be set by the interface
	 */
	final boolean isAddressAllowed(int number, Block item, ObjectType type) {
		// the address is allowed
		if (number < minAddress) {
			// Addresses strictly below minAddress are allowed. minAddress itself and above are
			// rejected with a warning on every call.
			return true;
		}

		// report for warning
		if (LOG6.isLoggable(Level.WARNING)) LOG6.warning("Accessory '" + item.getName() + "' cannot be set to " + type + " by interface ");

		// outside the allowed range
		return false;
	}

	/**
	 * Write functions of a vehicle for one decoder address.
	 * @param set The functions
	 * @param address The decoder address
	 * @param optionalBitGroup The first function number for that address
	 * @return true if something has been written
	 * @throws IOException An error from the command channel
	 */
	protected abstract boolean writeFunctions(SpeedSteps set, int address, int optionalBitGroup) throws IOException;

	/**
	 * Send the functions to all addresses of the vehicle.
	 * @param set The functions
	 * @throws IOException An error from the command channel
	 */
	public final void sendCommand(SpeedSteps set) throws IOException {
		// get the vehicle
		final RouteView vehicle = set.getLoc();
		// get the address chain
		final AddressChain chain = vehicle.getChain();
		// get the decoder description
		final AddressInfo decoder = vehicle.getAddressInfo();

		// check for analog
		if (decoder.protocol().isAnalog()) {
			// write the command
			if (writeFunctions(set, chain != null ? chain.getAddress() : 0, 0)) {
				// set the effect, if the command success
				applyEntityEffect(vehicle, set.getTable());
			}

			return;
		}

		// no address chain: cannot be set
		if (chain == null) {
			return;
		}

		// the leader address
		int address = chain.getAddress();

		// check the leader address
		if (!isAddressInRange(decoder, address)) {
			// report
			if (LOG6.isLoggable(Level.WARNING)) LOG6.warning("Could not write functions for " + vehicle.getName() + " with address " + address);
			// return without sending
			return;
		}

		// write leader functions
		boolean done = writeFunctions(set, address, 0);

		// send functions for all other addresses
		AddressChain next = chain.getNext();
		if (next != null) {
			// the number of function bits of the first decoder
			final int offset = getLevelOf(decoder);
			// get the group size
			final int group = getLevelFor(decoder, offset);
			// the highest function number
			final int maxBitOffset = vehicle.getPinTable().lastIndex();

			// send functions for all attached addresses
			for (int optionalBits = Math.min(decoder.bits(), offset); next != null && optionalBits <= maxBitOffset; optionalBits += group, next = next.getNext()) {
				// get the address
				address = next.getAddress();
				// send functions if the address fits
				if (isAddressInRange(decoder, address)) {
					// A follower out of range is skipped, but it still takes its group position,
					// so later followers keep their function numbers.
					done |= writeFunctions(set, address, optionalBits);
				}
			}
		}

		// all sent
		if (done) {
			// update internal state, if something has been sent
			applyPendingUpdate(set);
		}
	}

	/**
	 * Clear the queue and close.
	 *
	 * @throws IOException An I/O exception occurs in the socket communication or the locomotive file
	 */
	@Override
	public void close() throws IOException {
		// close old commands
		clearQueue();

		// the basics
		super.close();
	}

	/**
	 * Returns true if the vehicle uses half speed steps.
	 * @param vehicle The vehicle
	 * @return The defined state
	 */
	protected boolean usesHalfSpeedSteps(RouteView vehicle) {
		// Compared by identity: only this one decoder description enables half speed steps unless
		// a subclass overrides the check.
		return vehicle.getAddressInfo() == MotorolaAddress.C90X;
	}

	/**
	 * Report the progress of the queued accessory commands.
	 */
	protected void runQueueWithProgress() {

		// number of commands to execute
		final int total = commandQueue.size();

		// available
		if (total > 0) {
			// Progress events are only sent when there is something queued. With an empty queue no
			// -1 end event is dispatched either.
			commandQueue.drain(new QueueGroup.DrainCallback() {

				@Override
				public void onEmpty() {
					// report end
					setProgress(-1 /* end */);
				}

				@Override
				public void onSize(int size) {
					// Integer percentage of the queue already drained, with total fixed before the
					// drain started. Example: total 8 and 2 left gives 100 - 200 / 8 = 75.
					setProgress(100 - (size * 100 / total)); /* percent */
				}

			});
		}
	}

	/**
	 * Send the function bits of the first decoder address.
	 * @param vehicle The vehicle
	 * @param optionalBits The function bits
	 */
	protected final void sendFunctionGroup(RouteView vehicle, long optionalBits) {

		// get the decoder description
		final AddressInfo decoder = vehicle.getAddressInfo();
		// get the max number of function bits in first decoder
		final int maxBitOffset = getLevelOf(decoder);
		// limit for this group
		final int limit = Math.min(decoder.bits(), maxBitOffset);

		// only send if something can be set
		if (limit > 0) {
			// send the function bits at once
			sendFunctionBits(vehicle, optionalBits, Math.min(limit, 64), 0);
		}
	}

	/**
	 * Send the function bits of a follower address.
	 * @param vehicle The vehicle
	 * @param index The follower index
	 * @param optionalBits The function bits
	 */
	protected final void sendFunctionWord(RouteView vehicle, int index, long optionalBits) {
		// get the decoder description
		final AddressInfo decoder = vehicle.getAddressInfo();
		// get the max number of function bits in first decoder
		final int maxBitOffset = getLevelOf(decoder);
		// the size of a follower group
		final int groupSize = getLevelFor(decoder, maxBitOffset);

		if (groupSize > 0) {
			// the first function of the group
			final int offset = Math.min(decoder.bits(), maxBitOffset) + index * groupSize;
			// get the rotation mode
			final AddressInfo.BitRotation rotation = decoder.shiftMode();

			if (rotation.isSkipFirst()) {
				// SKIP_FIRST drops function 0 of the follower, so bit 1 becomes the first function
				// of the group.
				optionalBits >>>= 1;
			} else if (rotation.isFirstLast()) {
				optionalBits = AddressInfo.BitRotation.rotateRight(optionalBits, groupSize);
			}

			sendFunctionBits(vehicle, optionalBits, groupSize, offset);
		}
	}

	/**
	 * Update the states of the accessories using the address.
	 * @param address The accessory address
	 * @param aspect The aspect value
	 * @param isFeedback true if a feedback message came back from the accessory
	 */
	protected void updateAspectOnAccessories(int address, int aspect, boolean isFeedback) {
		// find all matching accesories on the interface
		for (ChainNode node = findAttachment(address, AccessoryState3.BOTH); node != null; node = node.getNext()) {
			// get the accessory
			final Block item = (Block) node.getItem();

			// check if we have a control element
			if (item instanceof ControlElement) {
				// get the state for the aspect
				final ObjectType type = ((ControlElement) item).getStateMapping().stateFor(aspect);

				// check that the state is active
				if (type.isActive()) {
					// deactivate all dependencies
					if (isFeedback) {
						// A feedback removes dependencies. Otherwise the state is only applied if
						// the item cannot enter it yet.
						removeAttachment(item, type);
					}

					// apply the current state
					else if (!item.canEnter(type)) {
						applyAttachment(item, type);
					}
				}
			}
		}	
	}

	/**
	 * Change a range of functions of a follower address.
	 * @param vehicle The vehicle
	 * @param index The follower index
	 * @param optionalBits The function bits
	 * @param count The number of bits
	 * @param bitOffset The first function number on the decoder
	 */
	protected final void sendFunctionRange(RouteView vehicle, int index, long optionalBits, int count, int bitOffset) {

		// get the decoder description
		AddressInfo decoder = vehicle.getAddressInfo();
		// get the max number of function bits in first decoder
		final int maxBitOffset = getLevelOf(decoder);
		// the size of a follower group
		final int optionalBitsLength = getLevelFor(decoder, maxBitOffset);

		// check for a valid group size
		if (optionalBitsLength > 0) {
			// the first function number
			int optionalBitsOffset = Math.min(decoder.bits(), maxBitOffset) + (index * optionalBitsLength) + bitOffset;
			// get the rotation mode
			AddressInfo.BitRotation rotation = decoder.shiftMode();

			// check the rotation
			if (rotation.isSkipFirst()) {
				// skip the first bit
				if (bitOffset == 0) {
					// With SKIP_FIRST, bit 0 of the follower is dropped when the range starts at
					// its first function, and the count shrinks by one.
					optionalBits = optionalBits >>> 1;
					--count;
				}

				else {
					// A range that starts later is placed one function lower, because SKIP_FIRST
					// maps decoder function n to group position n - 1. Example: a limit of 5, a
					// group of 4, index 0 and bitOffset 1 give offset 6, moved to 5.
					--optionalBitsOffset;
				}
			}

			// the first bit is mapped to the end of the group
			else if (bitOffset == 0 && rotation.isFirstLast()) {

				// the first bit
				boolean isFirst = (optionalBits & 0x01) != 0;

				// send the other bits
				if (count > 1) {
					// Decoder functions 1..count-1 go to the start of the group. Function 0 is
					// written separately to the last slot of the group, offset + length - 1.
					sendFunctionBits(vehicle, optionalBits >>> 1, count - 1, optionalBitsOffset);
				}

				// set the first bit
				setEntityFlag(vehicle, (optionalBitsOffset + optionalBitsLength - 1), isFirst);

				// done
				return;
			}

			// change the functions of the vehicle
			sendFunctionBits(vehicle, optionalBits, count, optionalBitsOffset);
		}
	}

	/**
	 * Set new function states to the vehicles.
	 * @param vehicles The vehicles
	 * @param address The decoder address
	 * @param optionalBits The set of function states
	 */
	protected final void applyFunctionStates(ImmutableSet<? extends RouteView> vehicles, int address, long optionalBits) {
		// the position of the address in the chain
		int position;

		// send functions to the vehicles
		for (RouteView vehicle : vehicles) {
			position = vehicle.getChain().indexOf(address);

			// the leader address
			if (position == 0) {
				sendFunctionGroup(vehicle, optionalBits);
			}

			// a follower in the vehicle chain
			else if (position > 0) {
				// Follower indices are zero-based here, so chain position 1 is follower 0.
				sendFunctionWord(vehicle, position - 1, optionalBits);
			}
		}
	}

	/**
	 * Send function bits to all vehicles using the address.
	 * @param address The decoder address
	 * @param bits The function bits
	 * @param count The number of bits
	 * @param offset The first function number
	 */
	protected final void sendFunctionsAt(int address, long bits, int count, int offset) {
		for (final RouteView loc : getAllEntitiesAt(address)) {
			sendFunctionBits(loc, bits, count, offset);
		}
	}

	/**
	 * Station specific setup, called before the track power is switched on.
	 * @throws IOException An error from the command channel
	 */
	protected abstract void initializeStation() throws IOException;

	/**
	 * Station specific initialization of devices, called after accessories and vehicles are initialized.
	 * @throws IOException An error from the command channel
	 */
	protected abstract void initializeDevices() throws IOException;

	/**
	 * Pause the queue while the track power is stopped.
	 * @param trackState The current track state
	 */
	@Override
	public final void registerListener(TrackState trackState) {
		// evaluate pause
		commandQueue.setPaused(trackState.isStop());
		// the basics
		super.registerListener(trackState);
	}

	/**
	 * Initialize the accessories.
	 * @throws IOException An error from the command channel
	 */
	protected void initAccessories2() throws IOException {
		// The options are tried in priority order: write the stored states, else read them from
		// the station, else restore them locally.
		if (isPlayerAllowed(InterfaceFlags.INIT_ACCESSORIES)) {
			initAccessories();
		} else if (isFeatureEnabled(ControlType.ACCESSORIES)) {
			pollAccessories();
		} else {
			refreshAccessories();
		}
	}

	/**
	 * Initialize the vehicles.
	 * @throws IOException An error from the command channel
	 */
	protected void setupVehicles() throws IOException {

		// write the vehicle states to the station
		if (isPlayerAllowed(InterfaceFlags.INIT_VEHICLES) || !isFeatureEnabled(ControlType.VEHICLES)) {
			// Stored states are also written when vehicle control is not enabled, because there is
			// nothing to read back then.
			initializeVehicles();
		}

		// read the vehicle states
		else {
			readAllVehicles(false);
		}
	}

	/**
	 * Called after accessories, vehicles and devices are initialized.
	 * @throws IOException An error from the command channel
	 */
	protected void finishInitialization() throws IOException {}

	/**
	 * Send speed, direction and functions of all vehicles.
	 * @return The number of initialized vehicles
	 * @throws IOException An error from the command channel
	 */
	protected final int initializeVehicles() throws IOException {
		LOG6.config("Initializing vehicles");
		// The count is the sum over locomotives, multiple units and trains; each collection counts
		// only active vehicles that have a decoder.
		final int count = initVehicleCollection(getLocList()) + initVehicleCollection(getWagonList()) + initVehicleCollection(getOwnedVehicleList());
		if (LOG6.isLoggable(Level.CONFIG)) LOG6.config(count + " vehicles have been set to their speed, direction and functions");
		return count;
	}

	/**
	 * Tests if a decoder address is within the allowed range.
	 * @param info The decoder description
	 * @param address The decoder address
	 * @return true if the address can be used
	 */
	protected final boolean isAddressInRange(AddressInfo info, int address) {
		// check the address
		if (address <= 0 || address > info.maxNumber() || address > maxAddress) {
			// Valid addresses run from 1 up to the smaller of the decoder's maxNumber() and the
			// station's maxAddress. Zero and negative addresses are rejected.
			return false;
		}

		return true;
	}

	/**
	 * Check if the decoder description matches the address.
	 * @param info The decoder description
	 * @param address The address
	 * @return true if both are the same or use the same protocol
	 */
	protected final boolean isSameDecoder(AddressInfo info, Address address) {
		if (info == address) {
			return true;
		}
		// Matches either the identical object, or a DecoderType whose protocol equals that of the
		// address.
		return info instanceof DecoderType && info.protocol() == address.protocol();
	}

	/**
	 * Write a speed after converting it to the station's speed steps.
	 * @param info The speed information
	 * @param speed The speed
	 * @return true if the speed was written
	 * @throws IOException An error from the command channel
	 */
	protected final boolean writeConvertedSpeed(LocoSpeedInfo info, int speed) throws IOException {
		// A stop request is written as station step 1, not as a converted speed.
		return writeSpeedSteps(info, info.isStopped() ? 1 : getSpeedStepsDown(info.getLoc(), speed));
	}

	/**
	 * Check if the speed of the vehicle can be written.
	 * @param info The speed information
	 * @return true if the speed can be written
	 * @throws IOException An error from the command channel
	 */
	protected boolean canWriteSpeed(LocoSpeedInfo info) throws IOException {
		return true;
	}

	/**
	 * Write a converted speed.
	 * @param info The speed information
	 * @param speed The station's speed step
	 * @return true if the speed was written
	 * @throws IOException An error from the command channel
	 */
	protected boolean writeSpeedSteps(LocoSpeedInfo info, int speed) throws IOException {
		return false;
	}

	/**
	 * Convert a speed to the station's speed step.
	 * @param vehicle The vehicle
	 * @param speed The speed
	 * @return The station's speed step
	 */
	protected int getSpeedStepsDown(RouteView vehicle, int speed) {
		// Zero and negative speeds are written as station step 0.
		if (speed <= 0) {
			return 0;
		}
		return SpeedStepConverter.stepToSpeed(speed, getAdjustedSpeedSteps(vehicle));
	}

	/**
	 * Build the command for an accessory address.
	 * @param addr The accessory address
	 * @param duration The switching duration
	 * @param item The accessory
	 * @return The command
	 * @throws IOException An error from the command channel
	 */
	protected S buildAccessoryCommand(Address4 addr, int duration, Block item) throws IOException {
		// The default builds no command.
		return null;
	}

	/**
	 * Write a speed or direction change and apply it to the vehicle.
	 * @param info The speed information
	 */
	public final void processLocoCommand(LocoSpeedInfo info) {
		final AddressInfo decoder = info.getSpeedTable();
		// Analog decoders skip the address range check.
		if (decoder.protocol().isAnalog() || isAddressInRange(decoder, info.getAddress())) {
			// the written speed step, -2 on failure
			int step;
			try {
				if (info.isStopped()) {
					// A stop always writes speed step 0 through stopVehicle, bypassing the half
					// step logic.
					if (stopVehicle(info)) {
						step = 0;
					} else {
						step = -2;
					}
				} else if (canWriteSpeed(info)) {
					step = setHalfSpeedStep(info);
				} else {
					step = -2;
				}
			} catch (IOException e1) {
				LOG6.warning("Could not write loc with address : " + info.getAddress());
				reportIoError(e1);
				step = -2;
			}

			// -2 and -1 mark a failed write, and then the vehicle state is left untouched.
			if (step != -2 && step != -1) {
				final RouteView vehicle = info.getLoc();
				if (info.hasDirection()) {
					final Direction direction = info.getDirection();
					if (info.hasDecoderStep()) {
						setVehicleAttribute(vehicle, step, direction);
					} else {
						setEntityStatus(vehicle, direction);
					}
				} else if (info.hasDecoderStep()) {
					setEntityAttribute(vehicle, step);
				}
			}
		}
	}

	/**
	 * Update the accessories using the address.
	 * @param address The accessory address
	 * @param position The output
	 * @param source The protocol of the message
	 * @param isRefresh true to remove the attachment, false to apply it
	 * @param optionalOutputs Optional outputs to attach
	 */
	protected void updateAccessories(int address, AccessoryState3 position, SelectableProtocol source, boolean isRefresh, AddressOptions optionalOutputs) {
		// for each accessory on the address
		for (ChainNode node = findAttachment(address, position); node != null; node = node.getNext()) {
			// get the accessory
			final Block item = (Block) node.getItem();

			// check the source against the protocol of the accessory
			if (source.isDefault() || getEffectiveTrack(item) == source) {
				// get the state object
				final ObjectType type = item.createNode(address, position, isRefresh);

				// a valid state
				if (type != AccessoryState6.NO) {
					// A refresh removes the attachment and never applies it.
					if (isRefresh) {
						removeAttachment(item, type);
					}

					else if (!item.canEnter(type)) {
						applyAttachment(item, type);
					}
				}

				// attach the outputs
				if (optionalOutputs != null) {
					// Outputs are attached even when no valid state was found.
					setAttachmentOptions(item, optionalOutputs);
				}
			}
		}
	}
}
