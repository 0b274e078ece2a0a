/*
 * Drives OC32 modules through a ModuleSet engine, which reads packets from a duplex stream and
 * hands each one to handleEvent. initializeStation broadcasts four system queries. Their replies
 * reach handleSystem, which stores ID, DCC address, hardware and version in each ModuleState and
 * republishes the whole module list whenever a value changes. Operational aspect events become
 * feedback values for matching signal locations, or a route activation when no location matches.
 * Outgoing messages go to the engine, and releasing the hardware closes it.
 */
package accessory.pm32;

import app.archive.Version;
import app.collect.immutable.ArrayBuilder;
import app.collect.immutable.MapFactory;
import app.collect.immutable.Messages;
import app.layout.model.Accessory;
import app.layout.model.NodeList;
import app.layout.model.Zone;
import app.layout.model2.Address3;
import app.layout.model2.FeedbackType;
import app.layout.model2.ObjectType2;
import app.layout.model2.RouteEntry;
import app.layout.model2.Signal3;
import app.layout.model2.TimedValue;
import app.station.DuplexStream;

import java.io.IOException;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * OC32 module controller. Publishes the connected modules and handles their
 * events.
 * 
 */
@SuppressWarnings("hiding")
public final class ModuleController extends Om32Base {
	private static final Logger LOG10 = Logger
			.getLogger(ModuleController.class.getName());

	/** Modules menu label */
	public static final String MODULE_LABEL = Messages
			.translate("interface.device.module") + " ";

	/** Engine for communication with connected modules */
	private final ModuleSet engine;

	/**
	 * Create new instance for given stream
	 */
	public ModuleController(DuplexStream stream, ChannelConfig config) {
		// The channel comes from the configuration, and a negative value means none.
		this(stream, config, config.getChannel());
	}

	/**
	 * Create new controller for a given stream.
	 * 
	 * @param stream
	 *            The stream
	 * @param config
	 *            The device configuration
	 * @param channel
	 *            The channel or &lt; 0 for none
	 */
	private ModuleController(final DuplexStream stream,
			final ChannelConfig config, int channel) {
		// Sizes 16 slots without a channel and 96 with one, the same as ModuleSet's state array of
		// 16 or 16 * 6 entries.
		super(config, channel < 0 ? 16 : 96, config.getMaximumQueueCount());

		// The engine keeps the raw channel, so a negative value makes it build request messages
		// without an address byte.
		engine = new ModuleSet(stream, config.getCallback(),
				(packet) -> this.handleEvent(packet), config.getTimeout(),
				channel);
	}

	/**
	 * Collect modules and publish them
	 */
	private void publishModules() {
		Collection<ModuleState> modules = engine.getModules();
		int moduleCount = modules.size();
		ArrayBuilder<Accessory> targetModules = ArrayBuilder
				.createWithCapacity(moduleCount);
		// Capacity is twice the module count, because each module can add both an accessory entry
		// and an input entry.
		ArrayBuilder<RouteEntry> bundle = ArrayBuilder
				.createWithCapacity(moduleCount + modules.size());

		for (ModuleState module : modules) {
			String version = module.getVersion();
			// A module stays out of both lists until its version reply has arrived, because the
			// version string is empty until then; moduleCount still counts it.
			if (version.length() > 0) {
				int moduleNumber = module.getSlot();
				String name = module.getId();
				String hardware = module.getHardware();
				int address = module.getDccAddress();
				Address3 channelAddress = Oc32Utils.fromIndex(moduleNumber);
				Map<String, Object> map = MapFactory.newHashMap(5);
				map.put("module", moduleNumber);
				map.put("name", name);
				map.put("address", address);
				map.put("version", version);
				map.put("driver", hardware);
				targetModules.add(Accessory.create(channelAddress, map));

				// A module named "Yard" in slot 3 gets the label "Yard → 3"; an unnamed one gets
				// the translated module label followed by its number.
				String label = name.isEmpty() ? MODULE_LABEL + moduleNumber
						: name + " \u2192 " + moduleNumber;
				String description = moduleNumber + " \u2192 " + hardware;
				bundle.add(new RouteEntry(ObjectType2.ACCESSORY, channelAddress,
						128, label, description));
				// Adds input entries only when the parsed version is at least 3.0. hasAspect stays
				// false until a version reply has been stored.
				if (module.hasAspect(3, 0)) {
					bundle.add(new RouteEntry(ObjectType2.INPUT, channelAddress,
							128, label, description));
				}
			}
		}
		addNode(NodeList.create(bundle.build()));
		// The zone label uses the full module count, including modules that were skipped.
		sendDeviceData(Zone.createWithAccessories(
				"modules=" + moduleCount, targetModules.build()));
	}

	/**
	 * Show hardware identifier as string
	 * 
	 * @param type
	 *            The hardware type
	 * @return String, like Res, Sink, Source or Sink/Source
	 */
	private String hardwareName(final int type) {
		// Codes 0 to 3 each map to a name, and any other code shows as "?".
		switch (type) {
		case 0:
			return "Res";
		case 1:
			return "Sink";
		case 2:
			return "Source";
		case 3:
			return "Sink/Source";
		default:
			return "?";
		}
	}

	/**
	 * Do basic processing of feedback event. The data contains the pin and the
	 * aspect of the module.
	 * 
	 * @param event
	 *            The event
	 */
	private void handleAspectEvent(final Message event) {
		int size = event.getSize2();
		// Four data bytes are needed: marker 0, type 1, pin and aspect.
		if (size < 4) {
			LOG10.warning("Aspect event has not enought bytes");
			return;
		}
		// getByte takes an absolute index, so index + n reads data byte n.
		int index = event.getDataOffset();
		if (event.getByte(index) != 0) {
			LOG10.warning("Not an aspect event: " + event);
			return;
		}
		int type = event.getByte(index + 1);
		if (type != 1) {
			LOG10.warning("Not an aspect event: " + event);
			return;
		}

		// getType returns the address byte when the message has one; otherwise it returns the
		// module from the header.
		int module = event.getType();
		int pin = event.getByte(index + 2);
		int aspect = event.getByte(index + 3);

		Address3 source = Oc32Utils.fromSource(ObjectType2.INPUT, module, pin);
		AbstractSet<Signal3> locations = getSwitchStore().findAll(source);
		if (locations.isEmpty()) {
			// For module 2 and pin 5 the route key is (2 << 7) + 5 + 1 = 262. A nonzero aspect
			// activates the route.
			setRouteActive((module << 7) + pin + 1, aspect != 0);
		} else {
			for (Signal3 loc : locations) {
				FeedbackType status = loc.getStatus();
				TimedValue change;
				// For a single-bit location with aspect 0x7f, the value is set to true first and
				// then set again XORed with the status bit mask. In every other case the aspect is
				// stored as received.
				if (status.isMultiBit() || aspect != 0x7f) {
					change = TimedValue.ofNow(aspect);
				} else {
					// convert to bit mask
					change = TimedValue.ofBooleanNow(true);
					setLocationConfig(loc, change);
					change = change.xor(status.getBitMask());
				}
				setLocationConfig(loc, change);
			}
		}
		if (LOG10.isLoggable(Level.FINE)) {
			LOG10.info("Feedback event for module " + module + " on pin " + pin
					+ " with aspect " + aspect);
		}
	}

	/**
	 * Do basic processing of incoming event.
	 * 
	 * @param event
	 *            The event
	 */
	private void handleEvent(final Message event) {
		// Data byte 0 selects the handler: 0x00 means an operational event and 0x70 a system
		// reply, the same code initializeStation sends.
		int subType = event.getDataByte(0);
		switch (subType) {
		case 0x00:
			handleOperational(event);
			break;
		case 0x70:
			handleSystem(event);
			break;
		default:
			LOG10.info("Event: " + event);
		}
	}

	/**
	 * Do basic processing of incoming operational event.
	 * 
	 * @param event
	 *            The event
	 */
	private void handleOperational(final Message event) {
		if (event.getSize2() < 2) {
			LOG10.warning("Operational event has only one data byte");
			return;
		}
		// Only subtype 1 is processed; other operational events are just logged.
		int subType = event.getDataByte(1);
		if (subType == 1) {
			handleAspectEvent(event);
		} else if (LOG10.isLoggable(Level.CONFIG)) {
			LOG10.config("Event: " + event);
		}
	}

	/**
	 * Do basic processing of incoming system message.
	 * 
	 * @param response
	 *            The event
	 */
	private void handleSystem(final Message response) {
		if (response.getSize2() < 2) {
			LOG10.warning("System response has only one data byte");
			return;
		}
		int subType = response.getDataByte(1);
		int module = response.getType();
		// Replies for slots the engine has no state for are only logged.
		ModuleState state = engine.getModule(module);
		if (state == null) {
			if (LOG10.isLoggable(Level.FINE)) {
				LOG10.info("System for module " + module + " : " + response);
			}
			return;
		}

		String prefix;
		String what;
		switch (subType) {
		case 0x01:
			// Data bytes 2 to 5 hold four hardware codes. Codes 1, 2, 0 and 7 give
			// "Sink:Source:Res:?".
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < 4; i++) {
				if (i != 0) {
					sb.append(':');
				}
				sb.append(hardwareName(response.getDataByte(i + 2)));
			}
			what = sb.toString();
			// The module list is republished only when the value changes, so repeating an
			// identical reply publishes nothing.
			if (!what.equals(state.getHardware())) {
				state.setHardware(what);
				publishModules();
			}
			// The state is already updated at this point; the log text is only built when CONFIG
			// logging is enabled.
			if (!LOG10.isLoggable(Level.CONFIG)) {
				return;
			}
			prefix = "Hardware of module ";
			break;

		case 0x04:
			int dccAddress = response.getDataByte(2);
			if (state.getDccAddress() != dccAddress) {
				state.setDccAddress(dccAddress);
				publishModules();
			}
			if (!LOG10.isLoggable(Level.CONFIG)) {
				return;
			}
			prefix = "DCC address of module ";
			what = "" + dccAddress;
			break;

		case 0x0A:
			// Answer to user ID
			String id = response.getString(2, 0);
			if (!id.equals(state.getId())) {
				state.setId(id);
				publishModules();
			}
			if (!LOG10.isLoggable(Level.CONFIG)) {
				return;
			}
			prefix = "ID of module ";
			what = id;
			break;

		case 0x00:
			int v = response.getDataByte(2);
			int r = response.getDataByte(3);
			int p = response.getDataByte(4);
			int bt = response.getDataByte(5);
			what = v + "." + r + "." + p + "." + bt;
			if (!what.equals(state.getVersion())) {
				Version info = Version.of(v, r, p, bt);
				state.setVersion(info, what);
				publishModules();
			}
			if (!LOG10.isLoggable(Level.CONFIG)) {
				return;
			}
			prefix = "Software version of module ";
			break;

		default:
			if (LOG10.isLoggable(Level.FINE)) {
				LOG10.info("System: " + response);
			}
			return;
		}
		LOG10.config(prefix + module + " is " + what);
	}

	/**
	 * Releases the hardware
	 */
	@Override
	protected void releaseHardware() {
		super.releaseHardware();
		// The base release runs before the engine is closed.
		engine.close();
	}

	/**
	 * Send a message to a module
	 */
	@Override
	public void writeMessage(final Om32Message2 message) {
		// The engine turns the message into the four values 0, command, output and parameter and
		// queues them for the message's module.
		engine.writeMessage(message);
	}

	/**
	 * Initialize the connected devices, get modules and DCC addresses
	 * 
	 * @throws IOException
	 *             If something fails
	 */
	@Override
	protected void initializeStation() throws IOException {
		// Stale input is discarded first. Each query is then broadcast with system code 0x70 and
		// is answered through the handleSystem subtypes 0x0A, 0x04, 0x01 and 0x00.
		engine.flushInput();
		engine.send(0x70, 0x0A);
		engine.send(0x70, 0x04);
		engine.send(0x70, 0x01);
		engine.send(0x70, 0x00);
	}
}
