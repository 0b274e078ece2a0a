/*
 * Builds one Accessory from an XML "interface" element and its children during SAX parsing. begin
 * reads the type, checks it against the parse context and creates the Accessory. Each start tag
 * then arrives at startChildElement, which records the open child in the section field and stores
 * that child's attributes. Tags it does not handle go to readCommandStationElement, which fills
 * the settings object returned by getBehavior according to the accessory's type. Text content is
 * stored in endElement. Values from the control, options, nodes and protocols sub-parsers are
 * stored in childFinished. endElement only finishes the interface itself when no child section is
 * open.
 */
package app.layout.xml;

import app.net.DatagramTarget;
import app.net.FileTarget;
import app.net.Target;
import app.layout.model2.ControlType;
import app.layout.model2.Delay;
import app.layout.model2.ImageFile;
import app.layout.model2.InterfaceFlags;
import loco.protocol.SelectableProtocol;
import app.station.Accessory;
import app.station.BaseDecoder;
import app.station.CommandStation;
import app.station.ConnectionType;
import app.station.ProtocolController;
import app.station.Stateful;
import calnevan.protocol.AccessoryFeatures;
import c.a.n.d.bus.BusLayout;
import app.can.schnitte.CounterModule;
import privolin.turntable.TurntableFactory;
import app.decoder.convert.SettingsBase;
import driver.v4.DsiSettings;
import driver.v4.FeedbackSet;
import app.p50x.BaseHandler;
import app.control.accessory.ProtocolSettings;
import app.brivomex.ib.AddressRange;
import app.brivomex.ib.CommandStationConfig;
import app.central.CanSettings;
import app.central.CentralSettings;
import app.nce.link.NceDriver;
import accessory.pm32.ChannelConfig;
import accessory.pm32.DeviceConfig;
import accessory.pm32.IntervalSettingBase;
import accessory.pm32.Om32Config;
import app.net.framing.RmxConnection;
import app.control.feedback.AbstractSizedController;
import app.control.feedback.BrarevanSettings;
import app.station.slx.BusConfig;
import app.cache2.UconSettings;
import app.loco.BaseSettings;
import app.loco.DatabaseSettings;
import app.loco.DecoderSettings;
import app.station.xpressnet.NeuronSettings;
import app.loco.PrefixSettings;
import app.loco.RootSettings;
import app.loco.Z21Settings;
import app.brarevan.driver.Sx2DriverFactory;
import app.collect.immutable.BitEnumSet;
import app.collect.immutable.ParseUtil;
import app.xml.XmlElementHandler;
import app.xml.XmlErrors;
import app.xml.XmlUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import nl.gallafen.communication.serial.BaudRate;
import nl.gallafen.communication.serial.DataBits;
import nl.gallafen.communication.serial.FlowControl;
import nl.gallafen.communication.serial.Parity;
import nl.gallafen.communication.serial.PortType;
import nl.gallafen.communication.serial.PortSettings;
import nl.gallafen.communication.serial.StopBits;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parses an interface entry including the command station specific tags.
 */
public class InterfaceXmlHandler extends BaseElementParser<Accessory> {

	/**
	 * Used only by begin, to log a type that the parse context rejects before the exception is
	 * thrown.
	 */
	private static final Logger LOGGER = Logger.getLogger(InterfaceXmlHandler.class.getName());

	/**
	 * Records which direct child of the interface element is open. NONE means the parser sits
	 * directly inside "interface". That is the only state in which startChildElement accepts a new
	 * child, and the only state in which endElement treats the end tag as the interface's own.
	 */
	private enum Section {
		NONE, DESCRIPTION, ID, CONTROL, OPTIONS, NODES, SERIAL, SOCKET, DATAGRAM, MULTICAST, FILE, FEEDBACK_DELAY,
		ACCESSORY, LOCOMOTIVE, FEEDBACK, BUS, DEVICE, S88_MODULES, PROTOCOLS, PROTOCOL, QUEUE, TRANSMISSION, CHANNEL, RECEIVER,
		MFX, HFI, FLASH, POLARITY, ACCELERATION, SYNCHRONIZATION, IMAGE, COMMENT
	}

	/**
	 * The object being filled. begin creates it, clear sets it to null, and result returns it.
	 * Every other method dereferences it, so begin must run before them.
	 */
	private Accessory accessory;
	/**
	 * Set by each recognized start tag and reset to NONE by endElement or childFinished, so child
	 * elements cannot nest inside each other here.
	 */
	private Section section = Section.NONE;
	/**
	 * The control and options parsers are built once in the constructor and reused for every
	 * interface. childFinished tells them apart by identity (child == controlParser).
	 */
	private final EnumFlagsParser<ControlType> controlParser;
	private final OptionCollection<InterfaceFlags> optionsParser;
	private final NodesParser nodesParser;
	private final ProtocolsParser protocolsParser;

	/**
	 * Each sub-parser gets the same parse context as this handler. The two anonymous subclasses
	 * only decide how a single type string becomes an enum constant.
	 */
	public InterfaceXmlHandler(ParseContext root) {
		super(root);
		controlParser = new EnumFlagsParser<>(root, "control", "type", ControlType.class) {
			@Override
			protected ControlType parseValue(String typeValue) {
				if ("locomotives".equals(typeValue) || "cars".equals(typeValue)) {
					// both names select vehicle control
					return ControlType.VEHICLES;
				}
				// Any value other than the two vehicle aliases is looked up by name in ControlType
				// through the shared enum helper.
				return EnumFlagsParser.parseEnum(getEnumClass(), typeValue);
			}
		};
		// Option names map one to one onto InterfaceFlags constants, with no aliases.
		optionsParser = new OptionCollection<>(root, InterfaceFlags.class) {
			@Override
			protected InterfaceFlags parseValue(String typeValue) {
				return EnumFlagsParser.parseEnum(getEnumClass(), typeValue);
			}
		};
		nodesParser = new NodesParser(root);
		protocolsParser = new ProtocolsParser(root);
	}

	/**
	 * Turns the type attribute into a CommandStation, first rewriting four alternative spellings
	 * to their enum names. For example, "zimo" in any letter case becomes "MX1" and "CAN_BAHN"
	 * becomes "CDB_PC". Any other value, including an absent one, is passed on unchanged to
	 * XmlUtil.parseEnumValue, which does the actual lookup.
	 */
	private CommandStation readType(final String tag, Attributes attributes,
			String name) throws SAXException {
		String value = attributes.getValue(name);
		// The alias checks ignore case, but the replacement value is always written in the exact
		// spelling of the enum constant.
		if("ZIMO".equalsIgnoreCase(value)) {
			value = "MX1";
		} else if("CAN_BAHN".equalsIgnoreCase(value)) {
			value = "CDB_PC";
		} else if("BRIVOMEX_IP".equalsIgnoreCase(value)) {
			value = "BRIVOMEX_TCP";
		} else if("LSD_SC".equalsIgnoreCase(value)) {
			value = "LODI_SC";
		}
		return XmlUtil.parseEnumValue(CommandStation.class, tag, name, value);
	}

	/**
	 * Read the block counts to fill the {@link FeedbackSet}.
	 * 
	 * @param tag the tag name for error reporting
	 * @param attributes the attribute source
	 * @return the packed feedback set
	 * @throws SAXException for any syntax error
	 */
	private FeedbackSet readCounts(final String tag, Attributes attributes) throws SAXException {
		// A missing "counts" attribute gives -1, which selects the older three-field layout. For
		// example, left="2" right="1" packs (2, 0, 1), because a missing middle counts as 0.
		int num = XmlUtil.intAttribute(tag, attributes, "counts", -1);
		if(num < 0) {
			int left = XmlUtil.intAttribute(tag, attributes, "left", 0);
			int middle = XmlUtil.intAttribute(tag, attributes, "middle", 0);
			int right = XmlUtil.intAttribute(tag, attributes, "right", 0);
			return FeedbackSet.pack(left, middle, right);
		}
		// With counts="3" the attributes count1, count2 and count3 are read into a three-element
		// array, and any missing one becomes 0. With counts="0" an empty array is packed.
		int[] blockCounts = new int[num];
		for(int i = 0; i < num; i++) {
			blockCounts[i] = XmlUtil.intAttribute(tag, attributes, "count" + (i + 1), 0);
		}
		return FeedbackSet.pack(blockCounts);
	}

	/**
	 * The transport kind (serial, socket, datagram, multicast or file) comes from the command
	 * station type, not from the XML. The connection elements use it to decide whether they are
	 * allowed at all.
	 */
	private ConnectionType getCapabilities() {
		return accessory.getType().getTransport();
	}

	/**
	 * Read the {@link BaseDecoder} options common to some command stations.
	 * 
	 * @param tag the tag name for error reporting
	 * @param attributes the attribute source
	 * @throws SAXException for any syntax error
	 */
	private void readAccessoryOptions(final String tag,
			final Attributes attributes) throws SAXException {
		// The cast assumes the behavior of the current type is a BaseDecoder. Only the type cases
		// that call this method rely on that.
		BaseDecoder decoder = (BaseDecoder) accessory.getBehavior();
		boolean offset = XmlUtil.optionalBoolean(tag, attributes, "accessory-offset",
				decoder.isOffsetAddressing());
		// As everywhere in this class, the current value of the decoder is the fallback. An absent
		// attribute therefore leaves the setting as it was. Note that the fallback for the invert
		// flag is read from isCompactState.
		boolean invert = XmlUtil.optionalBoolean(tag, attributes, "invert-accessory-output",
				decoder.isCompactState());
		decoder.setAccessoryOffset(offset);
		decoder.setInvertAccessoryOutput(invert);
	}

	/**
	 * Read the long address offset for a {@link BaseDecoder}.
	 * 
	 * @param tag the tag name for error reporting
	 * @param attributes the attribute source
	 * @throws SAXException for any syntax error
	 */
	private void readLongAddressOffset(final String tag,
			final Attributes attributes) throws SAXException {
		// Shared by the "locomotive" tag of several types.
		BaseDecoder decoder = (BaseDecoder) accessory.getBehavior();
		// The fallback is the decoder's maximum address, not its current offset. A "locomotive"
		// tag without this attribute therefore sets the offset to getMaxAddress().
		int offset = XmlUtil.intAttribute(tag, attributes, "long-address-offset",
				decoder.getMaxAddress());
		decoder.setLongAddressOffset(offset);
	}

	/**
	 * Handle all interface specific elements.
	 * 
	 * @param tag the tag name
	 * @param attributes the element attributes
	 */
	public void readCommandStationElement(final String tag,
			final Attributes attributes) throws SAXException {
		// Each case lists the child tags that one family of command stations accepts. It sets the
		// section so that endElement can close the tag, then casts getBehavior() to that family's
		// settings class and copies the attributes into it. If that family does not know the tag,
		// unexpectedChild is called.
		switch (accessory.getType()) {
			case MARKLIN:
				if ("transmission".equals(tag)) {
					section = Section.TRANSMISSION;
					CanSettings can = (CanSettings) accessory.getBehavior();
					// The fallback is the current interval, so a "transmission" tag without
					// "interval" changes nothing.
					int interval = XmlUtil.intAttribute(tag, attributes, "interval",
							can.getTransmissionInterval());
					can.setTransmissionInterval(interval);
				} else if ("feedback".equals(tag)) {
					section = Section.FEEDBACK;
					CanSettings can = (CanSettings) accessory.getBehavior();
					int interval = XmlUtil.intAttribute(tag, attributes, "interval",
							can.getEventInterval());
					can.setEventInterval(interval);
				} else {
					unexpectedChild(tag);
				}
			break;
			case MC2:
			case RAPTOR:
			case INTELLIBOX:
			case TWINCENTER:
			case TAMS:
			case OPEN_DCC:
			case MRDIRECT: {
				// This family accepts both "feedback" and "event" and handles them the same way.
				if ("feedback".equals(tag) || "event".equals(tag)) {
					section = Section.FEEDBACK;
					BaseHandler driverX50 = (BaseHandler) accessory.getBehavior();
					int interval = XmlUtil.intAttribute(tag, attributes, "interval",
							driverX50.getTimeout2());
					// The fallback comes from getTimeout2, and the value read is stored through
					// setTimeout.
					driverX50.setTimeout(interval);
				} else if ("protocol".equals(tag)) {
					section = Section.PROTOCOL;
					BaseHandler driverX50 = (BaseHandler) accessory.getBehavior();
					boolean flag = XmlUtil.optionalBoolean(tag, attributes, "new-functions",
							driverX50.isFlagSet());
					driverX50.setFlag(flag);
				} else if ("s88-modules".equals(tag)) {
					section = Section.S88_MODULES;
					BaseHandler driverX50 = (BaseHandler) accessory.getBehavior();
					FeedbackSet counts = readCounts(tag, attributes);
					// The module counts are applied only when this behavior also implements
					// Stateful. Otherwise they are read, checked for syntax errors and then
					// dropped.
					if(driverX50 instanceof Stateful) {
						Stateful stateful = (Stateful) driverX50;
						stateful.setState(counts);
					}
				} else {
					unexpectedChild(tag);
				}
			}
			break;
			case ECOS:
			case SYSTEMS: {
				if ("synchronization".equals(tag)) {
					section = Section.SYNCHRONIZATION;
					SettingsBase cs2 = (SettingsBase) accessory.getBehavior();
					// These three flags fall back to false rather than to the current value. A
					// "synchronization" tag that omits one of them therefore clears it.
					boolean locs = XmlUtil.optionalBoolean(tag, attributes, "reset-locomotives", false);
					cs2.setResetLocs(locs);
					boolean accessories = XmlUtil.optionalBoolean(tag, attributes, "reset-accessories", false);
					cs2.setResetAccessories(accessories);
					boolean switchAccessories = XmlUtil.optionalBoolean(tag, attributes,
							"switch-accessories-on-address", false);
					cs2.setSwitchOnAddress(switchAccessories);
					// The value comes from the parse context (whether cars are read at all), not from
					// an attribute of this element.
					cs2.setReadCars(context.isActive());
				} else if ("s88-modules".equals(tag)) {
					section = Section.S88_MODULES;
					// A missing or non-positive base leaves the base module untouched. For
					// example, base="0" does nothing and base="3" sets 3.
					int base = XmlUtil.intAttribute(tag, attributes, "base", 0);
					if(base > 0) {
						SettingsBase cs2 = (SettingsBase) accessory.getBehavior();
						cs2.setBaseModule(base);
					}
				} else {
					unexpectedChild(tag);
				}
			}
			break;
			case CS2: {
				// For the CS2 the "feedback" tag carries both the s88 module count and the CAN
				// feedback id, and each falls back to its current value.
				if ("channel".equals(tag)) {
					section = Section.CHANNEL;
					CentralSettings cs2 = (CentralSettings) accessory.getBehavior();
					int interval = XmlUtil.intAttribute(tag, attributes, "interval",
							cs2.getChannelInterval());
					cs2.setChannelInterval(interval);
				} else if ("locomotive".equals(tag)) {
					section = Section.LOCOMOTIVE;
					CentralSettings settings = (CentralSettings) accessory.getBehavior();
					// The fallback is getMaxAddress(), so an absent attribute sets the offset to
					// the maximum address.
					int offset = XmlUtil.intAttribute(tag, attributes, "long-address-offset",
							settings.getMaxAddress());
					boolean import_locs = XmlUtil.optionalBoolean(tag, attributes, "import",
							settings.isImportLocs());
					settings.setLongAddressOffset(offset);
					settings.setImportLocs(import_locs);
				} else if ("feedback".equals(tag)) {
					section = Section.FEEDBACK;
					CentralSettings settings = (CentralSettings) accessory.getBehavior();
					int moduleCount = XmlUtil.intAttribute(tag, attributes, "s88-module-count",
							settings.getS88ModuleCount());
					int canId = XmlUtil.intAttribute(tag, attributes, "can-id",
							settings.getCanFeedbackId());
					settings.setS88ModuleCount(moduleCount);
					settings.setCanFeedbackId(canId);
				} else {
					unexpectedChild(tag);
				}
			}
			break;
			case LENZ:
			case LENZ_USB:
			case LENZ_IP:
			case HORNBY:
				if ("locomotive".equals(tag)) {
					section = Section.LOCOMOTIVE;
					// The behavior is cast to PrefixSettings but used through BaseSettings, so
					// only the polling interval is touched here.
					BaseSettings settings = (PrefixSettings) accessory.getBehavior();
					int interval = XmlUtil.intAttribute(tag, attributes, "interval",
							settings.getLocPollingInterval());
					settings.setLocPollingInterval(interval);
				} else if ("protocol".equals(tag)) {
					section = Section.PROTOCOL;
					PrefixSettings settings = (PrefixSettings) accessory.getBehavior();
					boolean new_functions = XmlUtil.optionalBoolean(tag, attributes, "new-functions",
							settings.getNewFunctions());
					boolean invert = XmlUtil.optionalBoolean(tag, attributes, "invert-accessory-output",
							settings.isCompactState());
					settings.setNewFunctions(new_functions);
					settings.setInvertAccessoryOutput(invert);
				} else {
					unexpectedChild(tag);
				}
			break;
			case ROCO:
				// ROCO, S88_XPRESSNET_LI and ZF5 share this pattern: "locomotive" sets a polling
				// interval and "protocol" goes through readAccessoryOptions. Each uses its own
				// settings class.
				if ("locomotive".equals(tag)) {
					section = Section.LOCOMOTIVE;
					DecoderSettings settings = (DecoderSettings) accessory.getBehavior();
					int interval = XmlUtil.intAttribute(tag, attributes, "interval",
							settings.getLocPollingInterval());
					settings.setLocPollingInterval(interval);
				} else if ("protocol".equals(tag)) {
					section = Section.PROTOCOL;
					readAccessoryOptions(tag, attributes);
				} else {
					unexpectedChild(tag);
				}
			break;
			case S88_XPRESSNET_LI:
				if ("locomotive".equals(tag)) {
					section = Section.LOCOMOTIVE;
					Z21Settings settings = (Z21Settings) accessory.getBehavior();
					int interval = XmlUtil.intAttribute(tag, attributes, "interval",
							settings.getLocPollingInterval());
					settings.setLocPollingInterval(interval);
				} else if ("protocol".equals(tag)) {
					section = Section.PROTOCOL;
					readAccessoryOptions(tag, attributes);
				} else if ("s88-modules".equals(tag)) {
					section = Section.S88_MODULES;
					// Same rule as the ECOS base: only a positive value is stored.
					int base = XmlUtil.intAttribute(tag, attributes, "base", 0);
					if(base > 0) {
						Z21Settings settings = (Z21Settings) accessory.getBehavior();
						settings.setBaseModule(base);
					}
				} else {
					unexpectedChild(tag);
				}
			break;
			case ZF5:
				if ("locomotive".equals(tag)) {
					section = Section.LOCOMOTIVE;
					NeuronSettings settings = (NeuronSettings) accessory.getBehavior();
					int interval = XmlUtil.intAttribute(tag, attributes, "interval",
							settings.getLocPollingInterval());
					settings.setLocPollingInterval(interval);
				} else if ("protocol".equals(tag)) {
					section = Section.PROTOCOL;
					readAccessoryOptions(tag, attributes);
				} else {
					unexpectedChild(tag);
				}
			break;
			// For the Z21 the "channel" tag sets the event interval. Its "feedback" tag combines
			// the RailCom polarity flag with a report address range.
			case Z21: {
				if ("channel".equals(tag)) {
					section = Section.CHANNEL;
					RootSettings z21 = (RootSettings) accessory.getBehavior();
					int interval = XmlUtil.intAttribute(tag, attributes, "interval",
							z21.getEventInterval());
					z21.setEventInterval(interval);
				} else if ("protocol".equals(tag)) {
					section = Section.PROTOCOL;
					readAccessoryOptions(tag, attributes);
				} else if ("feedback".equals(tag)) {
					section = Section.FEEDBACK;
					RootSettings z21 = (RootSettings) accessory.getBehavior();
					boolean polarity = XmlUtil.optionalBoolean(tag, attributes, "polarity",
							z21.isRailComPolarityAvailable());
					// The raw attribute text is handed to AddressRange.parse, and it is null when
					// the attribute is absent.
					String addressText = attributes.getValue("report-address");
					z21.setRailComPolarityAvailable(polarity);
					z21.setFeedbackAddress(AddressRange.parse(addressText));
				} else {
					unexpectedChild(tag);
				}
			}
			break;
			case MOBASBS:
				// All five flags fall back to their current values and are written together after
				// all of them have been read.
				if ("protocol".equals(tag)) {
					section = Section.PROTOCOL;
					DatabaseSettings settings = (DatabaseSettings) accessory.getBehavior();
					boolean prefix = XmlUtil.optionalBoolean(tag, attributes, "prefixed",
							settings.isPrefix());
					boolean import_locs = XmlUtil.optionalBoolean(tag, attributes, "import",
							settings.isImportLocs());
					boolean store_back = XmlUtil.optionalBoolean(tag, attributes, "store-back",
							settings.isStoreBack());
					boolean new_functions = XmlUtil.optionalBoolean(tag, attributes, "new-functions",
							settings.getNewFunctions());
					boolean invert = XmlUtil.optionalBoolean(tag, attributes, "invert-accessory-output",
							settings.isCompactState());
					settings.setPrefix(prefix);
					settings.setImportLocs(import_locs);
					settings.setStoreBack(store_back);
					settings.setNewFunctions(new_functions);
					settings.setInvertAccessoryOutput(invert);
				} else {
					unexpectedChild(tag);
				}
			break;
			case BRIVOMEX:
			case BRIVOMEX_MC:
			case BRIVOMEX_TCP:
			case BRIVOMEX_SERVER:
			case INTELLIBOX_USB:
			case DR5000_USB:
				// This group includes two USB types, and all of them share the
				// CommandStationConfig settings.
				if ("protocol".equals(tag)) {
					section = Section.PROTOCOL;
					CommandStationConfig settings = (CommandStationConfig) accessory.getBehavior();
					// "virtual" and "new-functions" fall back to false, not to the current
					// setting.
					boolean brivomexPriority = XmlUtil.optionalBoolean(tag, attributes, "virtual", false);
					boolean newFunctions = XmlUtil.optionalBoolean(tag, attributes, "new-functions", false);
					String ackValue = attributes.getValue("switch-acknowledgement");
					// "true" is accepted as the value 1. Any other text goes to ParseUtil.parseInt
					// with 0 as the fallback, so switch-acknowledgement="3" gives 3.
					int acknowledgement = "true".equals(ackValue) ? 1 : ParseUtil.parseInt(ackValue, 0);
					settings.setVirtual(brivomexPriority);
					settings.setNewFunctions(newFunctions);
					settings.setSwitchAcknowledgement(acknowledgement);
				} else if ("feedback".equals(tag)) {
					section = Section.FEEDBACK;
					CommandStationConfig settings = (CommandStationConfig) accessory.getBehavior();
					boolean polarity = XmlUtil.optionalBoolean(tag, attributes, "polarity",
							settings.hasRailComPolarity());
					String addressText = attributes.getValue("report-address");
					settings.setRailComPolarity(polarity);
					settings.setFeedbackReportAddress(AddressRange.parse(addressText));
				} else {
					unexpectedChild(tag);
				}
			break;
			// BRAREVAN, RSLX/ZS1 and MUET read the same "virtual" flag from "protocol" through
			// AbstractSizedController, with false as the fallback.
			case BRAREVAN:
				if ("event".equals(tag)) {
					section = Section.FEEDBACK;
					BrarevanSettings settings = (BrarevanSettings) accessory.getBehavior();
					int interval = XmlUtil.intAttribute(tag, attributes, "interval",
							settings.getEventInterval());
					settings.setEventInterval(interval);
				} else if ("protocol".equals(tag)) {
					section = Section.PROTOCOL;
					AbstractSizedController controller = (AbstractSizedController) accessory.getBehavior();
					boolean brivomexPriority = XmlUtil.optionalBoolean(tag, attributes, "virtual", false);
					controller.setVirtual(brivomexPriority);
				} else {
					unexpectedChild(tag);
				}
			break;
			case RSLX:
			case ZS1:
				if ("bus".equals(tag)) {
					section = Section.BUS;
					BusConfig z21smile = (BusConfig) accessory.getBehavior();
					// This local variable shadows the field only inside this branch. The
					// "protocol" branch below still reaches the field. The bus numbers fall back
					// to 0, not to their current values.
					int accessory = XmlUtil.intAttribute(tag, attributes, "accessory", 0);
					int feedback = XmlUtil.intAttribute(tag, attributes, "feedback", 0);
					boolean extra = XmlUtil.optionalBoolean(tag, attributes, "extra-channels",
							z21smile.hasExtraChannels());
					z21smile.setAccessoryBus(accessory);
					z21smile.setFeedbackBus(feedback);
					z21smile.setExtraChannels(extra);
				} else if ("protocol".equals(tag)) {
					section = Section.PROTOCOL;
					AbstractSizedController controller = (AbstractSizedController) accessory.getBehavior();
					boolean brivomexPriority = XmlUtil.optionalBoolean(tag, attributes, "virtual", false);
					controller.setVirtual(brivomexPriority);
				} else {
					unexpectedChild(tag);
				}
			break;
			case MUET:
				if ("bus".equals(tag)) {
					section = Section.BUS;
					BusLayout layout = (BusLayout) accessory.getBehavior();
					BusConfig d3cs = layout;
					// A layout with more than one bus has no single default bus. For example,
					// count="2" makes the default for an unset bus -1, while count="1" makes it 0.
					int count = XmlUtil.intAttribute(tag, attributes, "count", 1);
					int def = count == 1 ? 0 : -1;
					int accessoryBus = XmlUtil.intAttribute(tag, attributes, "accessory", def);
					int feedbackBus = XmlUtil.intAttribute(tag, attributes, "feedback", def);
					boolean extra = XmlUtil.optionalBoolean(tag, attributes, "extra-channels", d3cs.hasExtraChannels());
					// The bus count grows until every bus number used fits. For example, count="2"
					// accessory="3" gives max 3, and since 3 >= 2 the count becomes 4. With
					// count="1" and no bus attributes, max is 0 and the count stays 1.
					int max = Math.max(accessoryBus, feedbackBus);
					if(max >= count) {
						count = max + 1;
					}
					// The count must be set before the bus numbers are stored, so the layout
					// already has room for them.
					layout.setBusCount(count);
					d3cs.setAccessoryBus(accessoryBus);
					d3cs.setFeedbackBus(feedbackBus);
					d3cs.setExtraChannels(extra);
				} else if ("protocol".equals(tag)) {
					section = Section.PROTOCOL;
					AbstractSizedController controller = (AbstractSizedController) accessory.getBehavior();
					boolean brivomexPriority = XmlUtil.optionalBoolean(tag, attributes, "virtual", false);
					controller.setVirtual(brivomexPriority);
				} else {
					unexpectedChild(tag);
				}
			break;
			case RMX:
			case RMX_NET:
				if ("locomotive".equals(tag)) {
					section = Section.LOCOMOTIVE;
					RmxConnection rmx = (RmxConnection) accessory.getBehavior();
					// As with the CS2, the fallback is getMaxAddress() and not the current offset.
					int offset = XmlUtil.intAttribute(tag, attributes, "long-address-offset",
							rmx.getMaxAddress());
					boolean import_locs = XmlUtil.optionalBoolean(tag, attributes, "import",
							rmx.isImportLocs());
					rmx.setLongAddressOffset(offset);
					rmx.setImportLocs(import_locs);
				} else {
					unexpectedChild(tag);
				}
			break;
			case FCC: {
				if ("bus".equals(tag)) {
					section = Section.BUS;
					// The FCC settings class is referenced by its full name because another
					// ChannelConfig is imported. Its bus numbers fall back to 0, while the
					// interval, offset and new-functions flag fall back to their current values.
					app.protocol.fcc.ChannelConfig settings = (app.protocol.fcc.ChannelConfig) accessory.getBehavior();
					int accessory = XmlUtil.intAttribute(tag, attributes, "accessory", 0);
					int feedback = XmlUtil.intAttribute(tag, attributes, "feedback", 0);
					settings.setAccessoryBus(accessory);
					settings.setFeedbackBus(feedback);
				} else if ("event".equals(tag)) {
					section = Section.FEEDBACK;
					app.protocol.fcc.ChannelConfig settings = (app.protocol.fcc.ChannelConfig) accessory.getBehavior();
					int interval = XmlUtil.intAttribute(tag, attributes, "interval",
							settings.getEventInterval());
					settings.setEventInterval(interval);
				} else if ("locomotive".equals(tag)) {
					section = Section.LOCOMOTIVE;
					app.protocol.fcc.ChannelConfig settings = (app.protocol.fcc.ChannelConfig) accessory.getBehavior();
					int offset = XmlUtil.intAttribute(tag, attributes, "long-address-offset",
							settings.getLongAddressOffset());
					settings.setLongAddressOffset(offset);
				} else if ("protocol".equals(tag)) {
					section = Section.PROTOCOL;
					app.protocol.fcc.ChannelConfig settings = (app.protocol.fcc.ChannelConfig) accessory.getBehavior();
					boolean new_functions = XmlUtil.optionalBoolean(tag, attributes, "new-functions",
							settings.isNewFunctions());
					settings.setNewFunctions(new_functions);
				} else {
					unexpectedChild(tag);
				}
			}
			break;
			// The ZS2 accepts only bus numbers and the long address offset. The bus numbers fall
			// back to 0.
			case ZS2: {
				if ("bus".equals(tag)) {
					section = Section.BUS;
					int accessoryBus = XmlUtil.intAttribute(tag, attributes, "accessory", 0);
					int feedback = XmlUtil.intAttribute(tag, attributes, "feedback", 0);
					Sx2DriverFactory settings = (Sx2DriverFactory) accessory.getBehavior();
					settings.setAccessoryBus(accessoryBus);
					settings.setFeedbackBus(feedback);
				} else if ("locomotive".equals(tag)) {
					section = Section.LOCOMOTIVE;
					Sx2DriverFactory settings = (Sx2DriverFactory) accessory.getBehavior();
					int offset = XmlUtil.intAttribute(tag, attributes, "long-address-offset",
							settings.getLongAddressOffset());
					settings.setLongAddressOffset(offset);
				} else {
					unexpectedChild(tag);
				}
			}
			break;
			// The DINAMO accepts the most tags of any type here. Every value except the polarity
			// flags falls back to the current setting.
			case DINAMO: {
				if ("transmission".equals(tag)) {
					section = Section.TRANSMISSION;
					DeviceConfig settings = (DeviceConfig) accessory.getBehavior();
					int interval = XmlUtil.intAttribute(tag, attributes, "interval",
							settings.getTransmissionInterval());
					settings.setTransmissionInterval(interval);
				} else if ("locomotive".equals(tag)) {
					section = Section.LOCOMOTIVE;
					DeviceConfig settings = (DeviceConfig) accessory.getBehavior();
					int offset = XmlUtil.intAttribute(tag, attributes, "long-address-offset",
							settings.getLongAddressOffset());
					settings.setLongAddressOffset(offset);
				} else if ("hfi".equals(tag)) {
					section = Section.HFI;
					DeviceConfig settings = (DeviceConfig) accessory.getBehavior();
					int level = XmlUtil.intAttribute(tag, attributes, "level",
							settings.getHfiLevel());
					settings.setHfiLevel(level);
				} else if ("flash".equals(tag)) {
					section = Section.FLASH;
					DeviceConfig settings = (DeviceConfig) accessory.getBehavior();
					int period = XmlUtil.intAttribute(tag, attributes, "period",
							settings.getFlashPeriod());
					settings.setFlashPeriod(period);
				} else if ("queue".equals(tag)) {
					section = Section.QUEUE;
					DeviceConfig settings = (DeviceConfig) accessory.getBehavior();
					int count = XmlUtil.intAttribute(tag, attributes, "count",
							settings.getMaximumQueueCount());
					settings.setMaximumQueueCount(count);
				} else if ("polarity".equals(tag)) {
					section = Section.POLARITY;
					DeviceConfig settings = (DeviceConfig) accessory.getBehavior();
					// Both polarity flags fall back to false, so a "polarity" tag without them
					// clears them.
					boolean invert = XmlUtil.optionalBoolean(tag, attributes, "invert", false);
					boolean unipolar = XmlUtil.optionalBoolean(tag, attributes, "dc-3-rail", false);
					settings.setInvertPolarity(invert);
					settings.setDc3Rail(unipolar);
				} else if ("acceleration".equals(tag)) {
					section = Section.ACCELERATION;
				} else {
					unexpectedChild(tag);
				}
			}
			break;
			// The UCCI casts the same behavior to IntervalSettingBase for "transmission" and to
			// DeviceConfig for "queue".
			case UCCI: {
				if ("transmission".equals(tag)) {
					section = Section.TRANSMISSION;
					IntervalSettingBase settings = (IntervalSettingBase) accessory.getBehavior();
					int interval = XmlUtil.intAttribute(tag, attributes, "interval",
							settings.getTransmissionInterval());
					settings.setTransmissionInterval(interval);
				} else if ("queue".equals(tag)) {
					section = Section.QUEUE;
					DeviceConfig settings = (DeviceConfig) accessory.getBehavior();
					int count = XmlUtil.intAttribute(tag, attributes, "count",
							settings.getMaximumQueueCount());
					settings.setMaximumQueueCount(count);
				} else {
					unexpectedChild(tag);
				}
			}
			break;
			// DRADANIX and PM32 accept only a transmission interval.
			case DRADANIX:
			case PM32:
				if ("transmission".equals(tag)) {
					section = Section.TRANSMISSION;
					IntervalSettingBase settings = (IntervalSettingBase) accessory.getBehavior();
					int interval = XmlUtil.intAttribute(tag, attributes, "interval",
							settings.getTransmissionInterval());
					settings.setTransmissionInterval(interval);
				} else {
					unexpectedChild(tag);
				}
			break;
			// The OM32 accepts only the queue size.
			case OM32:
				if ("queue".equals(tag)) {
					section = Section.QUEUE;
					Om32Config settings = (Om32Config) accessory.getBehavior();
					int count = XmlUtil.intAttribute(tag, attributes, "count",
							settings.getMaximumQueueCount());
					settings.setMaximumQueueCount(count);
				} else {
					unexpectedChild(tag);
				}
			break;
			// The OC32 combines an interval, a queue size and a channel number. The channel falls
			// back to the current channel.
			case OC32: {
				if ("transmission".equals(tag)) {
					section = Section.TRANSMISSION;
					IntervalSettingBase settings = (IntervalSettingBase) accessory.getBehavior();
					int interval = XmlUtil.intAttribute(tag, attributes, "interval",
							settings.getTransmissionInterval());
					settings.setTransmissionInterval(interval);
				} else if ("queue".equals(tag)) {
					section = Section.QUEUE;
					ChannelConfig settings = (ChannelConfig) accessory.getBehavior();
					int count = XmlUtil.intAttribute(tag, attributes, "count",
							settings.getMaximumQueueCount());
					settings.setMaximumQueueCount(count);
				} else if ("channel".equals(tag)) {
					section = Section.CHANNEL;
					ChannelConfig settings = (ChannelConfig) accessory.getBehavior();
					int channel = XmlUtil.intAttribute(tag, attributes, "nr",
							settings.getChannel());
					settings.setChannel(channel);
				} else {
					unexpectedChild(tag);
				}
			}
			break;
			// For the DTC the "polarity" tag carries a numeric offset rather than the flags it
			// carries for the DINAMO.
			case DTC:
				if ("polarity".equals(tag)) {
					section = Section.POLARITY;
					TurntableFactory controller = (TurntableFactory) accessory.getBehavior();
					int offset = XmlUtil.intAttribute(tag, attributes, "offset",
							controller.getPolarityOffset());
					controller.setPolarityOffset(offset);
				} else {
					unexpectedChild(tag);
				}
			break;
			// DSI2 reads its device number from "nr". The current number is the fallback.
			case DSI2: {
				if ("locomotive".equals(tag)) {
					section = Section.LOCOMOTIVE;
					readLongAddressOffset(tag, attributes);
				} else if ("device".equals(tag)) {
					section = Section.DEVICE;
					DsiSettings settings = (DsiSettings) accessory.getBehavior();
					int devnum = XmlUtil.intAttribute(tag, attributes, "nr",
							settings.getDeviceNumber());
					settings.setDeviceNumber(devnum);
				} else {
					unexpectedChild(tag);
				}
			}
			break;
			// The CDB_CC handles four tags. "mfx" writes its counter directly, with 0 when the
			// attribute is absent.
			case CDB_CC: {
				if ("channel".equals(tag)) {
					section = Section.CHANNEL;
					CounterModule controller = (CounterModule) accessory.getBehavior();
					int interval = XmlUtil.intAttribute(tag, attributes, "interval",
							controller.getChannelInterval());
					controller.setChannelInterval(interval);
				} else if ("locomotive".equals(tag)) {
					section = Section.LOCOMOTIVE;
					readLongAddressOffset(tag, attributes);
				} else if ("mfx".equals(tag)) {
					section = Section.MFX;
					CounterModule controller = (CounterModule) accessory.getBehavior();
					// Unlike the other values, the counter does not fall back to the current one,
					// so an "mfx" tag without "counter" writes 0.
					int counter = XmlUtil.intAttribute(tag, attributes, "counter", 0);
					controller.writeCounter(counter);
				} else if ("feedback".equals(tag)) {
					section = Section.FEEDBACK;
					CounterModule controller = (CounterModule) accessory.getBehavior();
					int canId = XmlUtil.intAttribute(tag, attributes, "can-id",
							controller.getCanFeedbackId());
					controller.setCanFeedbackId(canId);
				} else {
					unexpectedChild(tag);
				}
			}
			break;
			case HSI88:
			case HSI88_USB:
			// These types cast the behavior straight to Stateful, unlike the MC2 group, which
			// checks first.
			case UCON_S88: {
				if ("s88-modules".equals(tag)) {
					section = Section.S88_MODULES;
					Stateful stateful = (Stateful) accessory.getBehavior();
					FeedbackSet counts = readCounts(tag, attributes);
					stateful.setState(counts);
				} else if ("device".equals(tag)) {
					section = Section.DEVICE;
				} else {
					unexpectedChild(tag);
				}
			}
			break;
			// UCON_MANAGER and LODI_RE may delegate a "protocols" element to the shared protocols
			// parser. Its list is applied later in childFinished.
			case UCON_MANAGER: {
			  if ("channel".equals(tag)) {
          section = Section.CHANNEL;
          UconSettings settings = (UconSettings) accessory.getBehavior();
          int interval = XmlUtil.intAttribute(tag, attributes, "interval",
              settings.getEventInterval());
          settings.setEventInterval(interval);
        } else if ("locomotive".equals(tag)) {
          section = Section.LOCOMOTIVE;
          readLongAddressOffset(tag, attributes);
        } else if ("protocols".equals(tag)) {
          section = Section.PROTOCOLS;
          enterChild(protocolsParser, attributes);
        } else if ("protocol".equals(tag)) {
          section = Section.PROTOCOL;
          readAccessoryOptions(tag, attributes);
        } else {
          unexpectedChild(tag);
        }
      }
			break;
			// CALNEVAN adds a queue size and a receiver port to the common locomotive and protocol
			// tags.
			case CALNEVAN:
				if ("locomotive".equals(tag)) {
					section = Section.LOCOMOTIVE;
					readLongAddressOffset(tag, attributes);
				} else if ("protocol".equals(tag)) {
					section = Section.PROTOCOL;
					readAccessoryOptions(tag, attributes);
				} else if ("queue".equals(tag)) {
					section = Section.QUEUE;
					AccessoryFeatures settings = (AccessoryFeatures) accessory.getBehavior();
					int count = XmlUtil.intAttribute(tag, attributes, "count",
							settings.getMaximumQueueCount());
					settings.setMaximumQueueCount(count);
				} else if ("receiver".equals(tag)) {
					section = Section.RECEIVER;
					AccessoryFeatures settings = (AccessoryFeatures) accessory.getBehavior();
					// The receiver port falls back to the fixed 62875, not to the current setting.
					int port = XmlUtil.intAttribute(tag, attributes, "port", 62875);
					settings.setReceiver(port);
				} else {
					unexpectedChild(tag);
				}
			break;
			// These two types read only the accessory offset from "protocol", not the invert flag
			// that readAccessoryOptions also reads.
			case MX10S:
			case MX10N:
				if ("locomotive".equals(tag)) {
					section = Section.LOCOMOTIVE;
					readLongAddressOffset(tag, attributes);
				} else if ("protocol".equals(tag)) {
					section = Section.PROTOCOL;
					BaseDecoder decoder = (BaseDecoder) accessory.getBehavior();
					boolean offset = XmlUtil.optionalBoolean(tag, attributes, "accessory-offset",
							decoder.isOffsetAddressing());
					decoder.setAccessoryOffset(offset);
				} else {
					unexpectedChild(tag);
				}
			break;
			// NCE and ZALSARA reuse the shared offset and accessory helpers. NCE also reads an
			// event interval from "feedback".
			case NCE:
				if ("locomotive".equals(tag)) {
					section = Section.LOCOMOTIVE;
					readLongAddressOffset(tag, attributes);
				} else if ("protocol".equals(tag)) {
					section = Section.PROTOCOL;
					readAccessoryOptions(tag, attributes);
				} else if ("feedback".equals(tag)) {
					section = Section.FEEDBACK;
					NceDriver controller = (NceDriver) accessory.getBehavior();
					int interval = XmlUtil.intAttribute(tag, attributes, "interval",
							controller.getEventInterval());
					controller.setEventInterval(interval);
				} else {
					unexpectedChild(tag);
				}
			break;
			case ZALSARA:
				if ("locomotive".equals(tag)) {
					section = Section.LOCOMOTIVE;
					readLongAddressOffset(tag, attributes);
				} else if ("protocol".equals(tag)) {
					section = Section.PROTOCOL;
					readAccessoryOptions(tag, attributes);
				} else {
					unexpectedChild(tag);
				}
			break;
			// For these types every tag that is not generic is rejected.
			case LODI_SC: // no extra tags
			case CDB_PC:
			case MASSOTH:
			case MX1:
			case GOT:
			case RC_LINK:
			case DEMO:
			case BL_GBM16XN:
			case KPF_SPEED_CAT:
			case RZTEC_SPEEDBOX:
				unexpectedChild(tag);
			break;
			// "s88-modules" is accepted for LODI_S88, but none of its attributes are read.
			case LODI_S88:
				if ("s88-modules".equals(tag)) {
					section = Section.S88_MODULES;
				} else {
					unexpectedChild(tag);
				}
			break;
			// Same layout as UCON_MANAGER, with ProtocolSettings supplying the event interval.
			case LODI_RE: {
				if ("channel".equals(tag)) {
					section = Section.CHANNEL;
					ProtocolSettings settings = (ProtocolSettings) accessory.getBehavior();
					int interval = XmlUtil.intAttribute(tag, attributes, "interval",
							settings.getEventInterval());
					settings.setEventInterval(interval);
				} else if ("locomotive".equals(tag)) {
					section = Section.LOCOMOTIVE;
					readLongAddressOffset(tag, attributes);
				} else if ("protocols".equals(tag)) {
					section = Section.PROTOCOLS;
					enterChild(protocolsParser, attributes);
				} else if ("protocol".equals(tag)) {
					section = Section.PROTOCOL;
					readAccessoryOptions(tag, attributes);
				} else {
					unexpectedChild(tag);
				}
			}
			break;
			default:
				// other types ignore their specific elements
			break;
		}
	}

	/**
	 * Dispatches a start tag while the interface is open. Generic tags are handled here, and
	 * everything else goes to readCommandStationElement. Any start tag that arrives while a child
	 * section is still open is rejected.
	 */
	@Override
	public void startChildElement(final String tag, Attributes attributes)
			throws SAXException {
		switch (section) {
			// Only here, directly inside "interface", are new children accepted.
			case NONE: {
				if("description".equals(tag)) {
					section = Section.DESCRIPTION;
				} else if("id".equals(tag)) {
					section = Section.ID;
				} else if("control".equals(tag)) {
					section = Section.CONTROL;
					enterChild(controlParser, attributes);
				} else if("options".equals(tag)) {
					section = Section.OPTIONS;
					enterChild(optionsParser, attributes);
				} else if("nodes".equals(tag)) {
					section = Section.NODES;
					enterChild(nodesParser, attributes);
				} else if ("comment".equals(tag)) {
					section = Section.COMMENT;
				} else if ("image".equals(tag)) {
					section = Section.IMAGE;
					// parseImage may return null, and then the current image is kept.
					ImageFile image = parseImage(attributes);
					if (image != null) {
						accessory.setImage(image);
					}
				} else if("serial".equals(tag)) {
					// "serial" is only allowed for types whose transport is serial. For any other
					// type the tag is rejected before its attributes are read.
					section = Section.SERIAL;
					ConnectionType rs232Interface = getCapabilities();
					if(!rs232Interface.isSerial()) {
						throw XmlErrors.unexpectedSubtag(tagName(), tag);
					}
					// For serial links the timeout falls back to the fixed 2000. Socket, datagram
					// and multicast fall back to the accessory's current timeout.
					int timeout = XmlUtil.intAttribute(tag, attributes, "timeout", 2000);
					// "baudrate" is required. The other serial parameters fall back to 8 data
					// bits, 1 stop bit, no parity, an RS232 port type and FlowControl.NONE.
					Target rs232Port = PortSettings.of(
							XmlUtil.stringAttribute(tag, attributes, "port", ""),
							XmlUtil.enumAttributeOrDefault(tag, attributes, "type", PortType.RS232),
							BaudRate.forValue(XmlUtil.requiredIntAttribute(tag, attributes, "baudrate")),
							DataBits.forValue(XmlUtil.intAttribute(tag, attributes, "databits", 8)),
							StopBits.fromCode(XmlUtil.intAttribute(tag, attributes, "stopbits", 1)),
							XmlUtil.enumAttributeOrDefault(tag, attributes, "parity", Parity.NONE),
							XmlUtil.enumAttributeOrDefault(tag, attributes, "flowcontrol", FlowControl.NONE));
					accessory.setTimeout(timeout);
					accessory.setConnection(rs232Port);
				} else if("socket".equals(tag)) {
					// "socket" and "datagram" build their connection the same way. The transport
					// of the type picks between a plain host target and one with a receive port,
					// and any other transport rejects the tag.
					section = Section.SOCKET;
					ConnectionType ethernetInterface = getCapabilities();
					String address = XmlUtil.stringAttribute(tag, attributes, "host", "");
					int internetPort = XmlUtil.requiredIntAttribute(tag, attributes, "port");
					// The timeout is stored before the transport switch, so it is already set when
					// the default branch throws.
					int timeout = XmlUtil.intAttribute(tag, attributes, "timeout", accessory.getTimeout());
					accessory.setTimeout(timeout);
					switch(ethernetInterface) {
						case SOCKET:
							accessory.setConnection(DatagramTarget.ofHost(address, internetPort));
						break;
						case DATAGRAM:
							// A missing receive port gives 0, which is passed on as is.
							int receivePort = XmlUtil.intAttribute(tag, attributes, "receive-port", 0);
							accessory.setConnection(DatagramTarget.ofHostWithFlags(address, internetPort, receivePort));
						break;
						default: throw XmlErrors.unexpectedSubtag(tagName(), tag);
					}
				} else if ("datagram".equals(tag)) {
					section = Section.DATAGRAM;
					ConnectionType ethernetInterface = getCapabilities();
					String address = XmlUtil.stringAttribute(tag, attributes, "host", "");
					// The datagram form requires "send-port" where the socket form requires
					// "port". The rest of the handling is the same.
					int internetPort = XmlUtil.requiredIntAttribute(tag, attributes, "send-port");
					int timeout = XmlUtil.intAttribute(tag, attributes, "timeout", accessory.getTimeout());
					accessory.setTimeout(timeout);
					switch(ethernetInterface) {
						case SOCKET:
							accessory.setConnection(DatagramTarget.ofHost(address, internetPort));
						break;
						case DATAGRAM:
							int receivePort = XmlUtil.intAttribute(tag, attributes, "receive-port", 0);
							accessory.setConnection(DatagramTarget.ofHostWithFlags(address, internetPort, receivePort));
						break;
						default:
							throw XmlErrors.unexpectedSubtag(tagName(), tag);
					}
				} else if ("multicast".equals(tag)) {
					// Only allowed when the transport supports multicast.
					section = Section.MULTICAST;
					ConnectionType multicastTransport = getCapabilities();
					if (!multicastTransport.isMulticast()) {
						throw XmlErrors.unexpectedSubtag(tagName(), tag);
					}
					// Without "host" the group address falls back to 224.0.0.1. Without
					// "network-intf" an empty interface name is passed on.
					String address = XmlUtil.stringAttribute(tag, attributes, "host", "224.0.0.1");
					String intf = XmlUtil.stringAttribute(tag, attributes, "network-intf", "");
					int port = XmlUtil.requiredIntAttribute(tag, attributes, "port");
					int timeout = XmlUtil.intAttribute(tag, attributes, "timeout", accessory.getTimeout());
					accessory.setTimeout(timeout);
					accessory.setConnection(DatagramTarget.ofHostWithScope(address, port, intf));
				} else if ("file".equals(tag)) {
					// A file target needs a file-capable transport and a "name" attribute.
					section = Section.FILE;
					ConnectionType fileInterface = getCapabilities();
					if(!fileInterface.isFile()) {
						throw XmlErrors.unexpectedSubtag(tagName(), tag);
					}
					String name = XmlUtil.requiredStringAttribute(tag, attributes, "name");
					Target target = FileTarget.of(name);
					accessory.setConnection(target);
				} else if ("feedback-delay".equals(tag)) {
					// Feedback delay
					section = Section.FEEDBACK_DELAY;
					// Both delays fall back to 0 when the attribute is missing.
					int delayOn = XmlUtil.intAttribute(tag, attributes, "on", 0);
					int delayOff = XmlUtil.intAttribute(tag, attributes, "off", 0);
					accessory.setFeedbackDelay(Delay.of(delayOn, delayOff));
				} else if ("accessory".equals(tag)) {
					// An absent "protocol" attribute selects the primary protocol of the command
					// station type.
					section = Section.ACCESSORY;
					// Accessory protocol
					SelectableProtocol accessoryProtocol = XmlUtil.enumAttributeOrDefault(tag, attributes,
							"protocol", accessory.getType().getPrimaryProtocol());
					// "switching-time" falls back to the "delay" attribute
					int switching = XmlUtil.intAttribute(tag, attributes, "switching-time",
							XmlUtil.intAttribute(tag, attributes, "delay", 250));
					// For example, delay="100" without switching-time gives 100, and neither
					// attribute gives 250. "initialize" falls back to true.
					boolean init = XmlUtil.optionalBoolean(tag, attributes, "initialize", true);
					accessory.setSpecifics(accessoryProtocol);
					accessory.setSwitchTime(switching);
					// Only initialize="false" changes the options. It replaces them with
					// Accessory.OPTIONS_TYPE without INIT_ACCESSORIES. A later "options" element
					// calls setOptions again.
					if (!init) {
						accessory.setOptions(Accessory.OPTIONS_TYPE.without(InterfaceFlags.INIT_ACCESSORIES));
					}
				} else {
					readCommandStationElement(tag, attributes);
				}
			}
			break;
			default:
				// Reached when a child section is still open, meaning a grandchild element that
				// this handler does not expect.
				unexpectedChild(tag);
		}
	}

	/**
	 * Only the built accessory is dropped. The section field and the sub-parsers are left as they
	 * are and are set again by begin and enterChild.
	 */
	@Override
	public void clear() {
		accessory = null;
	}

	/**
	 * Closes whichever element is open. In any child section the end tag belongs to that child, so
	 * the section goes back to NONE. Only in NONE is the end tag the interface's own.
	 */
	@Override
	public void endElement(String tag, CharSequence content) throws SAXException {
		switch(section) {
		// The behavior is reset once the interface element closes. closeIfMatches then compares
		// the tag with tagName().
		case NONE:
			accessory.getBehavior().reset();
			closeIfMatches(tag);
		break;
		// DESCRIPTION, ID and COMMENT are the only sections whose text content is kept. ID is
		// parsed as an identifier rather than taken as plain text.
		case DESCRIPTION:
			accessory.setDescription(XmlUtil.toText(tag, content));
			section = Section.NONE;
		break;
		case ID:
			accessory.setId(XmlUtil.parseIdentifier(tag, content));
			section = Section.NONE;
		break;
		case COMMENT:
			accessory.setComment(XmlUtil.textOf(tag, content));
			section = Section.NONE;
		break;
		// Attribute-only children such as "serial" or "locomotive" were fully handled at their
		// start tag, so here only the state is reset.
		default:
			section = Section.NONE;
		}
	}

	/**
	 * The element name this handler parses. It is also used in error messages and by
	 * closeIfMatches.
	 */
	@Override
	public String tagName() {
		return "interface";
	}

	/**
	 * Starts a new interface. The type is checked first, so a type that the context does not allow
	 * aborts parsing before the name is read or an accessory is created.
	 */
	@Override
	public void begin(Attributes attributes) throws SAXException {
		final String tag = tagName();
		CommandStation type = readType(tag, attributes, "type");
		// The rejection is both logged, when WARNING is enabled, and thrown as a SAXException with
		// the same message.
		if (!context.accepts(type)) {
			if(LOGGER.isLoggable(Level.WARNING)) {
				LOGGER.warning("Interface type not allowed: " + type);
			}
			throw new SAXException("Interface type not allowed: " + type);
		}
		String name = XmlUtil.requiredStringAttribute(tag, attributes, "name");
		String description = XmlUtil.stringAttribute(tag, attributes, "description", "");
		// "name" is required. "description" falls back to an empty string and "active" to true.
		boolean enabled = XmlUtil.optionalBoolean(tag, attributes, "active", true);
		// The accessory is created through the queue of the context, not directly by this handler.
		accessory = getContext().getQueue().createAccessory(name, description, type, enabled);
		// Resets the state in case a previous interface left a section open.
		section = Section.NONE;
	}

	/**
	 * Stores what a delegated sub-parser produced, using the section set in startChildElement to
	 * know which parser it was. Sections other than these four are left unchanged here.
	 */
	@Override
	public void childFinished(XmlElementHandler<?> child) throws SAXException {
		switch(section) {
		case CONTROL:
			// The identity check ensures that only this handler's own control parser can set the
			// control types.
			if(child == controlParser) {
				accessory.setControlTypes(controlParser.buildFlags());
			}
			section = Section.NONE;
		break;
		case OPTIONS:
			if(child == optionsParser) {
				BitEnumSet options = optionsParser.buildFlags();
				if (!accessory.getBehavior().isSupported(ControlType.VEHICLES)) {
					// add INIT_VEHICLES when the behavior does not support vehicle control
					options = options.with(InterfaceFlags.INIT_VEHICLES);
				}
				// setOptions is only called when an "options" element is present. Without one, the
				// options stay as they are unless initialize="false" was given.
				accessory.setOptions(options);
			}
			section = Section.NONE;
		break;
		case NODES:
			if(child == nodesParser) {
				accessory.setNodes(nodesParser.getNode());
			}
			section = Section.NONE;
		break;
		case PROTOCOLS:
			// The cast assumes that every type able to open a PROTOCOLS section has a
			// ProtocolController behavior. Only UCON_MANAGER and LODI_RE open it.
			if(child == protocolsParser) {
				((ProtocolController) accessory.getBehavior()).setProtocols(protocolsParser.getProtocols());
			}
			section = Section.NONE;
		break;
		}
		// The base class is notified after this handler's own fields have been updated.
		super.childFinished(child);
	}

	/**
	 * Returns the accessory built since begin, or null after clear.
	 */
	@Override
	public Accessory result() {
		return accessory;
	}

}
