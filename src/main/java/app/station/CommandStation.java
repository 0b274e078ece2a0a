/*
 * Lists the command stations and interfaces the program can connect to. Each constant bundles a
 * short key, a display name, a connection type, a set of device classes, a primary protocol and a
 * protocol set. Each constant's body supplies two things: getConnectionParams gives the default
 * Target to connect to, and createDriver builds a station-specific driver around a ControlHandler.
 * newInterface turns the connection type into a fresh Transport, passing the constant's frame
 * format only to datagram and multicast transports. All fields are final and set once by the
 * constructors. Nothing here ties the transport, target and driver together, so a caller must
 * obtain and combine them itself.
 */
package app.station;

import app.io.PacketFraming;
import app.model.GroupMode;
import app.layout.model2.ControlType;
import loco.protocol.SelectableProtocol;
import app.net.DatagramTarget;
import app.net.FileTarget;
import app.net.Target;
import dradanix.DradaNixNodeFactory;
import calnevan.protocol.AccessoryFeatures;
import calnevan.protocol.S88Node;
import c.a.n.d.bus.BusLayout;
import app.can.schnitte.CounterModule;
import app.can.schnitte.FeedbackHandlerFactory;
import accessory.pm32.ChannelConfig;
import accessory.pm32.DeviceFactory;
import accessory.pm32.Om32Config;
import accessory.pm32.Pm32DeviceConfig;
import accessory.pm32.Pm32Factory;
import accessory.pm32.SupportedTypesHandler;
import privolin.turntable.TurntableFactory;
import app.decoder.convert.LegacySettings;
import app.decoder.convert.ModuleSettings;
import app.elvabex.ModuleFactory;
import feed.reader.FeedSensorFactory;
import driver.v4.DsiSettings;
import driver.v4.HsiSessionFactory;
import app.control.accessory.AccessoryHandler;
import app.control.accessory.ProtocolSettings;
import app.control.accessory.S88DeviceFactory;
import app.brivomex.ib.CommandStationConfig;
import app.brivomex.ib.SessionMode;
import app.central.CanSettings;
import app.central.CentralSettings;
import c.a.n.d.station.CommandStationProvider;
import app.nce.link.NceDriver;
import app.p50x.ReplyFactory;
import app.p50x.StatusHandler;
import app.p50x.VersionFactory;
import app.net.framing.RmxConnection;
import app.control.feedback.BrarevanSettings;
import app.station.slx.BusConfig;
import app.speedbox.SpeedboxFactory;
import sensor.speed.SpeedSensorFactory;
import app.zalsara.ZalsaRaFactory;
import app.brarevan.driver.Sx2DriverFactory;
import app.core.control.station.rclink.MfxDecoderFactory;
import app.core.control.station.rclink.RcLinkHandlerFactory;
import app.cache2.S88Factory;
import app.cache2.UconSettings;
import app.loco.DatabaseSettings;
import app.loco.DecoderSettings;
import app.loco.IdleSettings;
import app.loco.InterfaceSettings;
import app.station.xpressnet.NeuronSettings;
import app.loco.PrefixSettings;
import app.loco.RootSettings;
import app.loco.Z21Settings;
import app.station.zimo.Mx10Device;
import app.protocol.s5.MxConnectionFactory;
import app.collect.immutable.BitEnumSet;
import app.collect.immutable.PlatformInfo;

import nl.gallafen.communication.serial.FlowControl;
import nl.gallafen.communication.serial.Parity;
import nl.gallafen.communication.serial.PortSettings;
import nl.gallafen.communication.serial.StopBits;
import nl.gallafen.communication.serial.BaudRate;

/**
 * Declaration order fixes ordinal() and the order of values(), so inserting a constant shifts the
 * ordinals of every later one. Each constant body must implement getConnectionParams and
 * createDriver. A body may also override getTimeout, getFrameFormat, isAvailable or getDevices.
 */
public enum CommandStation {
    /**
     * Uses the full constructor with ALL_TYPES and four protocols. DCC is listed first, so DCC
     * becomes the primary protocol. Its connection type NONE has no case in newInterface, so it
     * falls to the default branch and gets a NullConnection.
     */
    DEMO("Demo", "Demo Interface", ConnectionType.NONE, ControlType.ALL_TYPES,
            SelectableProtocol.DCC, SelectableProtocol.MOTOROLA, SelectableProtocol.BRAREVAN, SelectableProtocol.BUS) {
        @Override
        public Target getConnectionParams() {
            // DEMO is the only constant whose getConnectionParams returns null, so any caller of
            // getConnectionParams must handle a null Target.
            return null;
        }

        @Override
        public BaseAccessory createDriver(final ControlHandler handler) {
            return new DefaultStationFactory(handler);
        }
    },

    /**
     * The varargs constructor gives this constant the NON_BOOSTER_TYPES device classes and makes
     * MOTOROLA both its primary and its only protocol.
     */
    MARKLIN("M6051", "Märklin 6051", ConnectionType.SERIAL, SelectableProtocol.MOTOROLA) {
        @Override
        public CanSettings createDriver(final ControlHandler handler) {
            return new CanSettings(handler);
        }

        @Override
        public Target getConnectionParams() {
            // withParity sets baud rate, stop bits, parity and flow control explicitly. Constants
            // that call withDefaults name only baud rate and flow control and leave the other
            // settings to PortSettings.
            return PortSettings.withParity(BaudRate.B2400, StopBits.S2, Parity.NONE, FlowControl.RTSCTS);
        }
    },

    /**
     * TAMS and MC2 share the MfxDecoderFactory driver class. This serial form uses the
     * one-argument constructor, while MC2 passes two extra arguments.
     */
    TAMS("TAMS", "TAMS MasterControl/RedBox", ConnectionType.SERIAL, SelectableProtocol.DCC, SelectableProtocol.MOTOROLA) {
        @Override
        public MfxDecoderFactory createDriver(final ControlHandler handler) {
            return new MfxDecoderFactory(handler);
        }

        @Override
        public Target getConnectionParams() {
            return PortSettings.withParity(BaudRate.B57600, StopBits.S1, Parity.NONE, FlowControl.RTSCTS);
        }
    },

    /**
     * The connection type is SOCKET, yet the target is still built with DatagramTarget. Every
     * network-based constant in this enum does the same, whatever its connection type.
     */
    MC2("TAMS MC²", "TAMS MasterControl 2 / LSDigital InfinityCUBE", ConnectionType.SOCKET, SelectableProtocol.DCC,
            SelectableProtocol.MOTOROLA) {
        @Override
        public MfxDecoderFactory createDriver(final ControlHandler handler) {
            // Passes 20 and true where TAMS passes only the handler, so one driver class covers
            // both the serial and the socket variant.
            return new MfxDecoderFactory(handler, 20, true);
        }

        @Override
        public Target getConnectionParams() {
            // ofPort receives only a port number. Constants such as DSI2, GOT or RMX_NET call
            // ofHost instead and also name a host.
            return DatagramTarget.ofPort(8050);
        }
    },

    /**
     * DCC is the only protocol listed, so the protocol set built by the constructor holds DCC
     * alone.
     */
    OPEN_DCC("OpenDCC", "Open DCC (P50X)", ConnectionType.SERIAL, SelectableProtocol.DCC) {
        @Override
        public S88Node createDriver(final ControlHandler handler) {
            return new S88Node(handler);
        }

        @Override
        public Target getConnectionParams() {
            return PortSettings.withParity(BaudRate.B19200, StopBits.S2, Parity.NONE, FlowControl.RTSCTS);
        }
    },

    /**
     * Shares its exact serial settings with TWINCENTER and INTELLIBOX, but builds its own
     * StatusHandler driver.
     */
    RAPTOR("Raptor", "Raptor", ConnectionType.SERIAL, SelectableProtocol.DCC, SelectableProtocol.MOTOROLA) {
        @Override
        public StatusHandler createDriver(final ControlHandler handler) {
            return new StatusHandler(handler);
        }

        @Override
        public Target getConnectionParams() {
            return PortSettings.withParity(BaudRate.B9600, StopBits.S2, Parity.NONE, FlowControl.RTSCTS);
        }
    },

    /**
     * Its serial settings match OPEN_DCC's, while the driver is a VersionFactory built straight
     * from the handler.
     */
    MRDIRECT("MRdirect", "MRdirect", ConnectionType.SERIAL, SelectableProtocol.DCC, SelectableProtocol.MOTOROLA) {
        @Override
        public VersionFactory createDriver(final ControlHandler handler) {
            return new VersionFactory(handler);
        }

        @Override
        public Target getConnectionParams() {
            return PortSettings.withParity(BaudRate.B19200, StopBits.S2, Parity.NONE, FlowControl.RTSCTS);
        }
    },

    /**
     * TWINCENTER and INTELLIBOX build the same ReplyFactory driver with identical serial settings.
     * They differ in key, display name and protocols. Here DCC is primary and FMZ is the only
     * extra protocol.
     */
    TWINCENTER("TwinCenter", "TwinCenter", ConnectionType.SERIAL, SelectableProtocol.DCC, SelectableProtocol.FMZ) {
        @Override
        public ReplyFactory createDriver(final ControlHandler handler) {
            return new ReplyFactory(handler);
        }

        @Override
        public Target getConnectionParams() {
            return PortSettings.withParity(BaudRate.B9600, StopBits.S2, Parity.NONE, FlowControl.RTSCTS);
        }
    },

    /**
     * Listing MOTOROLA first makes it the primary protocol here. TWINCENTER, with the same driver,
     * has DCC as primary instead.
     */
    INTELLIBOX("IB-RS232", "Intellibox (P50X)", ConnectionType.SERIAL, SelectableProtocol.MOTOROLA,
            SelectableProtocol.DCC) {
        @Override
        public ReplyFactory createDriver(final ControlHandler handler) {
            return new ReplyFactory(handler);
        }

        @Override
        public Target getConnectionParams() {
            return PortSettings.withParity(BaudRate.B9600, StopBits.S2, Parity.NONE, FlowControl.RTSCTS);
        }
    },

    /**
     * INTELLIBOX_USB and DR5000_USB construct CommandStationConfig with true and use 115200 baud
     * without flow control. The serial, multicast and TCP BrivoMex constants pass false.
     */
    INTELLIBOX_USB("IB-USB", "Intellibox USB (BrivoMex®)", ConnectionType.SERIAL, SelectableProtocol.DCC,
            SelectableProtocol.MOTOROLA, SelectableProtocol.BUS) {
        @Override
        public final CommandStationConfig createDriver(final ControlHandler handler) {
            return new CommandStationConfig(handler, true);
        }

        @Override
        public Target getConnectionParams() {
            return PortSettings.withDefaults(BaudRate.B115200, FlowControl.NONE);
        }
    },

    /**
     * Same driver call and port settings as INTELLIBOX_USB. The protocols differ: MOTOROLA is
     * absent, leaving DCC as primary and BUS as the only extra.
     */
    DR5000_USB("DR5000", "DR5000 USB (BrivoMex®)", ConnectionType.SERIAL, SelectableProtocol.DCC,
            SelectableProtocol.BUS) {
        @Override
        public final CommandStationConfig createDriver(final ControlHandler handler) {
            return new CommandStationConfig(handler, true);
        }

        @Override
        public Target getConnectionParams() {
            return PortSettings.withDefaults(BaudRate.B115200, FlowControl.NONE);
        }
    },

    /**
     * BUS is listed first, so the primary protocol is BUS. The two USB constants above have DCC
     * first and therefore DCC as primary.
     */
    BRIVOMEX("BrivoMex", "BrivoMex®", ConnectionType.SERIAL, SelectableProtocol.BUS, SelectableProtocol.DCC,
            SelectableProtocol.MOTOROLA) {
        @Override
        public final CommandStationConfig createDriver(final ControlHandler handler) {
            return new CommandStationConfig(handler, false);
        }

        @Override
        public Target getConnectionParams() {
            return PortSettings.withParity(BaudRate.B19200, StopBits.S1, Parity.NONE, FlowControl.RTSCTS);
        }
    },

    /**
     * This shares its key and driver setup with the serial and TCP BrivoMex constants; only the
     * connection type and target differ.
     */
    BRIVOMEX_MC("BrivoMex", "BrivoMex® Multicast", ConnectionType.MULTICAST, SelectableProtocol.BUS, SelectableProtocol.DCC,
            SelectableProtocol.MOTOROLA) {
        @Override
        public final CommandStationConfig createDriver(final ControlHandler handler) {
            return new CommandStationConfig(handler, false);
        }

        @Override
        public Target getConnectionParams() {
            // Because the connection type is MULTICAST, newInterface pairs this target with a
            // MulticastConnection rather than a UdpConnector.
            return DatagramTarget.ofHost("224.0.0.1", 1235);
        }
    },

    /**
     * Port 5550 is also the default of LENZ_IP. Both are SOCKET constants but build different
     * drivers.
     */
    BRIVOMEX_TCP("BrivoMex", "BrivoMex® TCP/IP", ConnectionType.SOCKET, SelectableProtocol.BUS, SelectableProtocol.DCC,
            SelectableProtocol.MOTOROLA) {
        @Override
        public final CommandStationConfig createDriver(final ControlHandler handler) {
            return new CommandStationConfig(handler, false);
        }

        @Override
        public Target getConnectionParams() {
            return DatagramTarget.ofPort(5550);
        }
    },

    BRIVOMEX_SERVER("BrivoMex", "BrivoMex® Server", ConnectionType.SOCKET, SelectableProtocol.BUS, SelectableProtocol.DCC,
            SelectableProtocol.MOTOROLA) {
        @Override
        public final CommandStationConfig createDriver(final ControlHandler handler) {
            // This is the only BrivoMex constant that passes a SessionMode, which selects a
            // different constructor.
            return new CommandStationConfig(handler, SessionMode.LBSERVER, true);
        }

        @Override
        public Target getConnectionParams() {
            // Uses port 1234 where BRIVOMEX_TCP uses 5550, although both connect through SOCKET.
            return DatagramTarget.ofPort(1234);
        }
    },

    /**
     * ECOS and SYSTEMS both default to port 15471 over SOCKET but build different drivers:
     * ModuleSettings here, LegacySettings there.
     */
    ECOS("ECoS", "ECoS ESU", ConnectionType.SOCKET, SelectableProtocol.DCC, SelectableProtocol.MOTOROLA) {
        @Override
        public ModuleSettings createDriver(final ControlHandler handler) {
            return new ModuleSettings(handler);
        }

        @Override
        public Target getConnectionParams() {
            return DatagramTarget.ofPort(15471);
        }
    },

    SYSTEMS("CS1", "Märklin Central Station 1", ConnectionType.SOCKET, SelectableProtocol.MOTOROLA, SelectableProtocol.DCC) {
        @Override
        public LegacySettings createDriver(final ControlHandler handler) {
            return new LegacySettings(handler);
        }

        @Override
        public Target getConnectionParams() {
            return DatagramTarget.ofPort(15471);
        }
    },

    /**
     * Passes ALL_TYPES instead of relying on the varargs constructor's NON_BOOSTER_TYPES. Of the
     * five constants given ALL_TYPES, this is the only SOCKET one.
     */
    CS2("CS2+", "Märklin Central Station 2/3", ConnectionType.SOCKET, ControlType.ALL_TYPES,
            SelectableProtocol.MOTOROLA, SelectableProtocol.DCC, SelectableProtocol.BUS) {
        @Override
        public CentralSettings createDriver(final ControlHandler handler) {
            return new CentralSettings(handler);
        }

        @Override
        public Target getConnectionParams() {
            // ofPortAndFlags receives two numbers, 15731 then 15730. MX10N passes two different
            // numbers as well, while DRADANIX passes the same number twice.
            return DatagramTarget.ofPortAndFlags(15731, 15730);
        }
    },

    /**
     * LENZ and LENZ_USB share the PrefixSettings driver and differ only in its boolean argument
     * and their serial settings. LENZ_IP uses a separate IdleSettings class.
     */
    LENZ("Lenz-RS232", "Lenz XpressNet/X-Bus", ConnectionType.SERIAL, SelectableProtocol.DCC) {
        @Override
        public PrefixSettings createDriver(final ControlHandler handler) {
            return new PrefixSettings(handler, false);
        }

        @Override
        public Target getConnectionParams() {
            return PortSettings.withDefaults(BaudRate.B19200, FlowControl.RTSCTS);
        }
    },

    LENZ_USB("Lenz-USB", "Lenz XpressNet USB", ConnectionType.SERIAL, SelectableProtocol.DCC) {
        @Override
        public PrefixSettings createDriver(final ControlHandler handler) {
            return new PrefixSettings(handler, true);
        }

        @Override
        public Target getConnectionParams() {
            return PortSettings.withDefaults(BaudRate.B57600, FlowControl.NONE);
        }
    },

    /**
     * Of the three Lenz constants, only this one connects over SOCKET, and its driver class
     * differs from the other two.
     */
    LENZ_IP("Lenz-LAN", "Lenz XpressNet LAN", ConnectionType.SOCKET, SelectableProtocol.DCC) {
        @Override
        public IdleSettings createDriver(final ControlHandler handler) {
            return new IdleSettings(handler, true);
        }

        @Override
        public Target getConnectionParams() {
            return DatagramTarget.ofPort(5550);
        }
    },

    /**
     * Its driver class is Z21Settings, which is not the RootSettings class that the Z21 constant
     * builds.
     */
    S88_XPRESSNET_LI("S88XLI", "S88 XpressNet LI", ConnectionType.SERIAL, SelectableProtocol.DCC) {
        @Override
        public Z21Settings createDriver(final ControlHandler handler) {
            return new Z21Settings(handler);
        }

        @Override
        public Target getConnectionParams() {
            return PortSettings.withDefaults(BaudRate.B9600, FlowControl.RTSCTS);
        }
    },

    MOBASBS("MoBaSbS", "MoBaSbS", ConnectionType.SERIAL, SelectableProtocol.DCC, SelectableProtocol.MOTOROLA) {
        @Override
        public DatabaseSettings createDriver(final ControlHandler handler) {
            return new DatabaseSettings(handler);
        }

        @Override
        public Target getConnectionParams() {
            return PortSettings.withDefaults(BaudRate.B19200, FlowControl.RTSCTS);
        }
    },

    /**
     * ofPair limits the device classes to VEHICLES and ACCESSORIES, replacing the
     * NON_BOOSTER_TYPES default that the varargs constructor would supply. ZALSARA uses the same
     * pair.
     */
    ZF5("ZF5", "ZF5", ConnectionType.SERIAL, BitEnumSet.ofPair(ControlType.VEHICLES, ControlType.ACCESSORIES),
            SelectableProtocol.DCC) {
        @Override
        public NeuronSettings createDriver(final ControlHandler handler) {
            return new NeuronSettings(handler);
        }

        @Override
        public Target getConnectionParams() {
            return PortSettings.withDefaults(BaudRate.B57600, FlowControl.RTSCTS);
        }
    },

    ROCO("Rocomotion", "Rocomotion 10785", ConnectionType.SERIAL, SelectableProtocol.DCC) {
        @Override
        public DecoderSettings createDriver(final ControlHandler handler) {
            return new DecoderSettings(handler);
        }

        @Override
        public Target getConnectionParams() {
            return PortSettings.withDefaults(BaudRate.B19200, FlowControl.NONE);
        }
    },

    /**
     * The Z21 constant is the only one using Z21 framing. newInterface hands that framing to the
     * UdpConnector because the connection type is DATAGRAM.
     */
    Z21("Z21", "Roco Z21", ConnectionType.DATAGRAM, SelectableProtocol.DCC, SelectableProtocol.MOTOROLA,
            SelectableProtocol.BUS) {
        @Override
        protected PacketFraming getFrameFormat() {
            return PacketFraming.Z21;
        }

        @Override
        public RootSettings createDriver(final ControlHandler handler) {
            return new RootSettings(handler);
        }

        @Override
        public Target getConnectionParams() {
            // The default target is a fixed host on port 21105, so a user on another network setup
            // has to replace it.
            return DatagramTarget.ofHost("192.168.0.111", 21105);
        }
    },

    /**
     * Builds InterfaceSettings with false. No other constant in this enum constructs that class.
     */
    HORNBY("Hornby", "Hornby", ConnectionType.SERIAL, SelectableProtocol.DCC) {
        @Override
        public InterfaceSettings createDriver(final ControlHandler handler) {
            return new InterfaceSettings(handler, false);
        }

        @Override
        public Target getConnectionParams() {
            return PortSettings.withDefaults(BaudRate.B19200, FlowControl.NONE);
        }
    },

    NCE("NCE", "NCE Power Pro/Cab", ConnectionType.SERIAL, SelectableProtocol.DCC) {
        @Override
        public NceDriver createDriver(final ControlHandler handler) {
            return new NceDriver(handler);
        }

        @Override
        public Target getConnectionParams() {
            return PortSettings.withParity(BaudRate.B9600, StopBits.S1, Parity.NONE, FlowControl.NONE);
        }
    },

    /**
     * BRAREVAN is its primary and only protocol, as for RSLX, MUET, FCC, ZS1 and ZS2. RMX and
     * RMX_NET add DCC.
     */
    BRAREVAN("SX", "Brarevan", ConnectionType.SERIAL, SelectableProtocol.BRAREVAN) {
        @Override
        public BrarevanSettings createDriver(final ControlHandler handler) {
            return new BrarevanSettings(handler);
        }

        @Override
        public Target getConnectionParams() {
            return PortSettings.withDefaults(BaudRate.B9600, FlowControl.NONE);
        }
    },

    /**
     * RSLX and ZS1 build the same BusConfig driver but connect with different serial settings:
     * 9600 baud with two stop bits here, 38400 with defaults there.
     */
    RSLX("RSX", "Rautenhaus SLX", ConnectionType.SERIAL, SelectableProtocol.BRAREVAN) {
        @Override
        public final BusConfig createDriver(final ControlHandler handler) {
            return new BusConfig(handler);
        }

        @Override
        public Target getConnectionParams() {
            return PortSettings.withParity(BaudRate.B9600, StopBits.S2, Parity.NONE, FlowControl.NONE);
        }
    },

    /**
     * RMX and RMX_NET share the RmxConnection class. They are told apart by its boolean argument,
     * false here, and by their transport, serial here versus SOCKET.
     */
    RMX("RMX", "Rautenhaus RMX", ConnectionType.SERIAL, SelectableProtocol.BRAREVAN, SelectableProtocol.DCC) {
        @Override
        public RmxConnection createDriver(final ControlHandler handler) {
            return new RmxConnection(handler, false);
        }

        @Override
        public Target getConnectionParams() {
            return PortSettings.withParity(BaudRate.B115200, StopBits.S2, Parity.NONE, FlowControl.NONE);
        }
    },

    RMX_NET("RMXnet", "Rautenhaus RMXnet", ConnectionType.SOCKET, SelectableProtocol.BRAREVAN, SelectableProtocol.DCC) {
        @Override
        public RmxConnection createDriver(final ControlHandler handler) {
            return new RmxConnection(handler, true);
        }

        @Override
        public Target getConnectionParams() {
            return DatagramTarget.ofHost("localhost", 950);
        }
    },

    MUET("Müt", "Müt 2004", ConnectionType.SERIAL, SelectableProtocol.BRAREVAN) {
        @Override
        public BusLayout createDriver(final ControlHandler handler) {
            return new BusLayout(handler);
        }

        @Override
        public Target getConnectionParams() {
            return PortSettings.withDefaults(BaudRate.B19200, FlowControl.RTSCTS);
        }
    },

    FCC("FCC", "FCC (Doehler & Haass / MTTM)", ConnectionType.SERIAL, SelectableProtocol.BRAREVAN) {
        // Written with its full package because ChannelConfig from accessory.pm32 is already
        // imported. The simple name refers to that import, which OC32 uses.
        @Override
        public app.protocol.fcc.ChannelConfig createDriver(final ControlHandler handler) {
            return new app.protocol.fcc.ChannelConfig(handler);
        }

        @Override
        public Target getConnectionParams() {
            return PortSettings.withDefaults(BaudRate.B230400, FlowControl.NONE);
        }
    },

    ZS1("ZS1", "Stärz ZS1", ConnectionType.SERIAL, SelectableProtocol.BRAREVAN) {
        @Override
        public final BusConfig createDriver(final ControlHandler handler) {
            return new BusConfig(handler);
        }

        @Override
        public Target getConnectionParams() {
            return PortSettings.withDefaults(BaudRate.B38400, FlowControl.NONE);
        }
    },

    /**
     * Shares ZS1's serial settings but builds Sx2DriverFactory instead of BusConfig.
     */
    ZS2("ZS2", "Stärz ZS2", ConnectionType.SERIAL, SelectableProtocol.BRAREVAN) {
        @Override
        public Sx2DriverFactory createDriver(final ControlHandler handler) {
            return new Sx2DriverFactory(handler);
        }

        @Override
        public Target getConnectionParams() {
            return PortSettings.withDefaults(BaudRate.B38400, FlowControl.NONE);
        }
    },

    /**
     * The one Zimo constant that uses the varargs constructor, so it keeps the NON_BOOSTER_TYPES
     * default. Both MX10 constants pass ALL_TYPES.
     */
    MX1("MX1", "Zimo MX1", ConnectionType.SERIAL, SelectableProtocol.DCC, SelectableProtocol.MOTOROLA) {
        @Override
        public MxConnectionFactory createDriver(final ControlHandler handler) {
            return new MxConnectionFactory(handler);
        }

        @Override
        public Target getConnectionParams() {
            return PortSettings.withDefaults(BaudRate.B9600, FlowControl.RTSCTS);
        }
    },

    /**
     * MX10S and MX10N share Mx10Device, with false for this serial form and true for the LAN form.
     */
    MX10S("MX10-USB", "Zimo MX10 USB", ConnectionType.SERIAL, ControlType.ALL_TYPES, SelectableProtocol.DCC,
            SelectableProtocol.MOTOROLA) {
        @Override
        public Mx10Device createDriver(final ControlHandler handler) {
            return new Mx10Device(handler, false);
        }

        @Override
        public Target getConnectionParams() {
            return PortSettings.withDefaults(BaudRate.B19200, FlowControl.NONE);
        }
    },

    /**
     * DATAGRAM without a getFrameFormat override, so newInterface hands its UdpConnector the base
     * frame format, NONE.
     */
    MX10N("MX10-LAN", "Zimo MX10 LAN", ConnectionType.DATAGRAM, ControlType.ALL_TYPES, SelectableProtocol.DCC,
            SelectableProtocol.MOTOROLA) {
        @Override
        public Mx10Device createDriver(final ControlHandler handler) {
            return new Mx10Device(handler, true);
        }

        @Override
        public Target getConnectionParams() {
            return DatagramTarget.ofPortAndFlags(14520, 14521);
        }
    },

    MASSOTH("Massoth", "Massoth DiMAX", ConnectionType.SERIAL, SelectableProtocol.DCC) {
        @Override
        public final CommandStationProvider createDriver(final ControlHandler handler) {
            return new CommandStationProvider(handler);
        }

        @Override
        public Target getConnectionParams() {
            return PortSettings.withDefaults(BaudRate.B57600, FlowControl.RTSCTS);
        }
    },

    /**
     * Takes ALL_TYPES as device classes yet lists DCC as its only protocol.
     */
    CALNEVAN("CalneVan", "BiDirectional Bus (CalneVan)", ConnectionType.SERIAL, ControlType.ALL_TYPES, SelectableProtocol.DCC) {
        @Override
        public AccessoryFeatures createDriver(final ControlHandler handler) {
            return new AccessoryFeatures(handler);
        }

        @Override
        public Target getConnectionParams() {
            return PortSettings.withParity(BaudRate.B115200, StopBits.S1, Parity.NONE, FlowControl.RTSCTS);
        }
    },

    /**
     * Passes NON_BOOSTER_TYPES explicitly to reach the full constructor with DEFAULT as primary
     * protocol. isDinamo and isDinamoOrUcci test for this constant by identity.
     */
    DINAMO("Dinamo", "Dinamo (RM-x)", ConnectionType.SERIAL, ControlType.NON_BOOSTER_TYPES, SelectableProtocol.DEFAULT) {
        @Override
        public Pm32DeviceConfig createDriver(final ControlHandler handler) {
            return new Pm32DeviceConfig(handler, GroupMode.GROUP_4);
        }

        @Override
        public Target getConnectionParams() {
            return PortSettings.withParity(BaudRate.B19200, StopBits.S1, Parity.ODD, FlowControl.NONE);
        }
    },

    /**
     * The varargs constructor gives NON_BOOSTER_TYPES. Its driver is built with
     * GroupMode.NO_GROUPS_ALT, where DINAMO's is built with GROUP_4.
     */
    UCCI("MCC", "MCC (UCCI)", ConnectionType.SERIAL, SelectableProtocol.DEFAULT) {
        @Override
        public SupportedTypesHandler createDriver(final ControlHandler handler) {
            return new SupportedTypesHandler(handler, GroupMode.NO_GROUPS_ALT);
        }

        @Override
        public Target getConnectionParams() {
            return PortSettings.withParity(BaudRate.B19200, StopBits.S1, Parity.ODD, FlowControl.NONE);
        }
    },

    /**
     * The single-ControlType constructor wraps ACCESSORIES in a one-element set and gives DEFAULT
     * as the only protocol.
     */
    OM32("OM32", "OM32", ConnectionType.SERIAL, ControlType.ACCESSORIES) {
        @Override
        public Om32Config createDriver(final ControlHandler handler) {
            return new Om32Config(handler);
        }

        @Override
        public Target getConnectionParams() {
            return PortSettings.withParity(BaudRate.B19200, StopBits.S1, Parity.ODD, FlowControl.NONE);
        }
    },

    /**
     * ofPair restricts the device classes to ACCESSORIES and FEEDBACKS, with DEFAULT as the
     * primary protocol.
     */
    OC32("OC32", "OC32", ConnectionType.SERIAL, BitEnumSet.ofPair(ControlType.ACCESSORIES, ControlType.FEEDBACKS),
            SelectableProtocol.DEFAULT) {
        @Override
        public ChannelConfig createDriver(final ControlHandler handler) {
            // The declared return type is ChannelConfig, while the object created is a
            // DeviceFactory. This compiles only because DeviceFactory is assignable to
            // ChannelConfig.
            return new DeviceFactory(handler);
        }

        @Override
        public Target getConnectionParams() {
            return PortSettings.withParity(BaudRate.B38400, StopBits.S1, Parity.ODD, FlowControl.NONE);
        }
    },

    /**
     * Like OM32 it serves only ACCESSORIES with the same serial settings, but it has a different
     * key and driver class.
     */
    PM32("POM32", "PM32/OM32", ConnectionType.SERIAL, ControlType.ACCESSORIES) {
        @Override
        public Pm32Factory createDriver(final ControlHandler handler) {
            return new Pm32Factory(handler);
        }

        @Override
        public Target getConnectionParams() {
            return PortSettings.withParity(BaudRate.B19200, StopBits.S1, Parity.ODD, FlowControl.NONE);
        }
    },

    DTC("DTC", "DTC", ConnectionType.SERIAL, ControlType.ACCESSORIES) {
        @Override
        public TurntableFactory createDriver(final ControlHandler handler) {
            return new TurntableFactory(handler);
        }

        @Override
        public Target getConnectionParams() {
            return PortSettings.withParity(BaudRate.B19200, StopBits.S1, Parity.NONE, FlowControl.RTSCTS);
        }
    },

    DSI2("DSI2", "Digital-S-Inside 2", ConnectionType.SOCKET, SelectableProtocol.MOTOROLA, SelectableProtocol.DCC) {
        @Override
        public DsiSettings createDriver(final ControlHandler handler) {
            return new DsiSettings(handler);
        }

        @Override
        public Target getConnectionParams() {
            return DatagramTarget.ofHost("localhost", 51400);
        }
    },

    /**
     * HSI88 and HSI88_USB build the same HsiSessionFactory. This one reaches it over a serial
     * port, the other through the FILE transport.
     */
    HSI88("HSI88", "HSI-S88", ConnectionType.SERIAL, ControlType.FEEDBACKS) {
        @Override
        public HsiSessionFactory createDriver(final ControlHandler handler) {
            return new HsiSessionFactory(handler);
        }

        @Override
        public Target getConnectionParams() {
            return PortSettings.withDefaults(BaudRate.B9600, FlowControl.RTSCTS);
        }
    },

    HSI88_USB("HSI88-USB", "HSI-S88 USB", ConnectionType.FILE, ControlType.FEEDBACKS) {
        @Override
        public boolean isAvailable() {
            // Only this constant can report false. It is available only when the platform reports
            // Windows, matching its Windows device-path target.
            return PlatformInfo.getCurrent().getOsType().isWindows();
        }

        @Override
        public HsiSessionFactory createDriver(final ControlHandler handler) {
            return new HsiSessionFactory(handler);
        }

        @Override
        public Target getConnectionParams() {
            // In Java source the doubled backslashes yield the Windows device-namespace path
            // \\.\HsiUsb1, which FileTransport is given to open.
            return FileTarget.of("\\\\.\\HsiUsb1");
        }
    },

    /**
     * The varargs constructor gives NON_BOOSTER_TYPES with three protocols. Its sibling CDB_PC
     * serves FEEDBACKS alone.
     */
    CDB_CC("CDB-CC", "CAN-Control-Schnitte", ConnectionType.SERIAL, SelectableProtocol.MOTOROLA, SelectableProtocol.DCC,
            SelectableProtocol.BUS) {
        @Override
        public CounterModule createDriver(final ControlHandler handler) {
            return new CounterModule(handler);
        }

        @Override
        public Target getConnectionParams() {
            return PortSettings.withDefaults(BaudRate.B500000, FlowControl.RTSCTS);
        }
    },

    CDB_PC("CDB-PC", "CAN-PC-Schnitte", ConnectionType.SERIAL, ControlType.FEEDBACKS) {
        @Override
        public FeedbackHandlerFactory createDriver(final ControlHandler handler) {
            return new FeedbackHandlerFactory(handler);
        }

        @Override
        public Target getConnectionParams() {
            return PortSettings.withDefaults(BaudRate.B9600, FlowControl.RTSCTS);
        }
    },

    /**
     * ofVarargs builds a set of VEHICLES, ACCESSORIES and BOOSTERS. LODI_RE, LODI_SC and LODI_S88
     * all use LENGTH framing and default to port 11092.
     */
    LODI_RE("LoDi-Rektor", "LoDi-Rektor", ConnectionType.DATAGRAM,
            BitEnumSet.ofVarargs(ControlType.VEHICLES, ControlType.ACCESSORIES, ControlType.BOOSTERS),
            SelectableProtocol.DCC, SelectableProtocol.MOTOROLA) {
        @Override
        protected PacketFraming getFrameFormat() {
            return PacketFraming.LENGTH;
        }

        @Override
        public ProtocolSettings createDriver(final ControlHandler handler) {
            return new ProtocolSettings(handler);
        }

        @Override
        public Target getConnectionParams() {
            return DatagramTarget.ofPort(11092);
        }
    },

    LODI_SC("LoDi-SC", "LoDi-Shift-Commander", ConnectionType.DATAGRAM, ControlType.ACCESSORIES) {
        @Override
        protected PacketFraming getFrameFormat() {
            return PacketFraming.LENGTH;
        }

        @Override
        public AccessoryHandler createDriver(final ControlHandler handler) {
            return new AccessoryHandler(handler);
        }

        @Override
        public Target getConnectionParams() {
            return DatagramTarget.ofPort(11092);
        }
    },

    LODI_S88("LoDi-S88C", "LoDi-S88-Commander", ConnectionType.DATAGRAM, ControlType.FEEDBACKS) {
        @Override
        protected PacketFraming getFrameFormat() {
            return PacketFraming.LENGTH;
        }

        @Override
        public S88DeviceFactory createDriver(final ControlHandler handler) {
            return new S88DeviceFactory(handler);
        }

        @Override
        public Target getConnectionParams() {
            return DatagramTarget.ofPort(11092);
        }
    },

    /**
     * Both μCon constants default to port 11082 and LENGTH framing, so each UdpConnector receives
     * LENGTH.
     */
    UCON_S88("S88-Master", "μCon-S88-Master", ConnectionType.DATAGRAM, ControlType.FEEDBACKS) {
        @Override
        protected PacketFraming getFrameFormat() {
            return PacketFraming.LENGTH;
        }

        @Override
        public S88Factory createDriver(final ControlHandler handler) {
            return new S88Factory(handler);
        }

        @Override
        public Target getConnectionParams() {
            return DatagramTarget.ofPort(11082);
        }
    },

    UCON_MANAGER("Manager", "μCon-Manager", ConnectionType.DATAGRAM,
            BitEnumSet.ofVarargs(ControlType.VEHICLES, ControlType.ACCESSORIES, ControlType.BOOSTERS),
            SelectableProtocol.DCC, SelectableProtocol.MOTOROLA) {
        @Override
        protected PacketFraming getFrameFormat() {
            return PacketFraming.LENGTH;
        }

        @Override
        public UconSettings createDriver(final ControlHandler handler) {
            return new UconSettings(handler);
        }

        @Override
        public Target getConnectionParams() {
            return DatagramTarget.ofPort(11082);
        }

        @Override
        public BitEnumSet<ControlType> getDevices() {
            // Only getDevices is overridden, not getDeviceClasses. For this constant, getDevices
            // returns UconSettings.boosterFlags, while getDeviceClasses still returns the
            // VEHICLES, ACCESSORIES and BOOSTERS set given to the constructor.
            return UconSettings.boosterFlags;
        }
    },

    ZALSARA("ZALSARA", "ZALSARA", ConnectionType.SERIAL, BitEnumSet.ofPair(ControlType.VEHICLES, ControlType.ACCESSORIES),
            SelectableProtocol.DCC) {
        @Override
        public ZalsaRaFactory createDriver(final ControlHandler handler) {
            return new ZalsaRaFactory(handler);
        }

        @Override
        public Target getConnectionParams() {
            return PortSettings.withParity(BaudRate.B9600, StopBits.S1, Parity.NONE, FlowControl.NONE);
        }
    },

    RC_LINK("RC-Link", "TAMS RailCom Link", ConnectionType.SERIAL, ControlType.FEEDBACKS) {
        @Override
        public RcLinkHandlerFactory createDriver(final ControlHandler handler) {
            return new RcLinkHandlerFactory(handler);
        }

        @Override
        public Target getConnectionParams() {
            return PortSettings.withDefaults(BaudRate.B19200, FlowControl.RTSCTS);
        }
    },

    BL_GBM16XN("GBM16XN", "Blücher GBM16XN", ConnectionType.SERIAL, ControlType.FEEDBACKS) {
        @Override
        public ModuleFactory createDriver(final ControlHandler handler) {
            return new ModuleFactory(handler);
        }

        @Override
        public Target getConnectionParams() {
            // The only constant configured with EVEN parity. The five Dinamo and OC/OM/PM
            // constants use ODD, and the rest use NONE or the withDefaults settings.
            return PortSettings.withParity(BaudRate.B115200, StopBits.S1, Parity.EVEN, FlowControl.NONE);
        }
    },

    GOT("GoT", "Games on Track GT-position", ConnectionType.SOCKET, ControlType.FEEDBACKS) {
        @Override
        public FeedSensorFactory createDriver(final ControlHandler handler) {
            return new FeedSensorFactory(handler);
        }

        @Override
        public Target getConnectionParams() {
            return DatagramTarget.ofHost("localhost", 29910);
        }
    },

    DRADANIX("Art-Net", "Art-Net", ConnectionType.DATAGRAM, ControlType.ACCESSORIES) {
        @Override
        public int getTimeout() {
            // Raises the value from the base 2000 to 3000. The unit is whatever the callers of
            // getTimeout assume.
            return 3000;
        }

        @Override
        protected PacketFraming getFrameFormat() {
            return PacketFraming.LENGTH;
        }

        @Override
        public DradaNixNodeFactory createDriver(final ControlHandler handler) {
            return new DradaNixNodeFactory(handler);
        }

        @Override
        public Target getConnectionParams() {
            // Passes 6454 for both arguments of ofPortAndFlags, whereas CS2 and MX10N pass two
            // different numbers.
            return DatagramTarget.ofPortAndFlags(6454, 6454);
        }
    },

    /**
     * The three-argument constructor leaves the device classes empty and the protocol DEFAULT.
     * RZTEC_SPEEDBOX is built the same way, so getDeviceClasses returns an empty set for both.
     */
    KPF_SPEED_CAT("Speed-Cat", "KPF Zeller Speed-Cat", ConnectionType.SERIAL) {
        @Override
        public SpeedSensorFactory createDriver(final ControlHandler handler) {
            return new SpeedSensorFactory(handler);
        }

        @Override
        public Target getConnectionParams() {
            return PortSettings.withParity(BaudRate.B9600, StopBits.S1, Parity.NONE, FlowControl.NONE);
        }
    },

    RZTEC_SPEEDBOX("Speedbox", "RZTec Speedbox", ConnectionType.SERIAL) {
        @Override
        public SpeedboxFactory createDriver(final ControlHandler handler) {
            return new SpeedboxFactory(handler);
        }

        @Override
        public Target getConnectionParams() {
            return PortSettings.withParity(BaudRate.B9600, StopBits.S1, Parity.NONE, FlowControl.NONE);
        }
    };

    /**
     * All four BrivoMex constants share the key "BrivoMex", so a key alone does not identify a
     * single constant.
     */
    private final String key;
    /**
     * Returned by both getDisplayName and toString.
     */
    private final String displayName;
    /**
     * Chooses the Transport class in newInterface and is exposed as-is by getTransport.
     */
    private final ConnectionType interfaceType;
    /**
     * Set by every constructor and returned by both getDeviceClasses and getDevices, unless a
     * constant overrides getDevices.
     */
    private final BitEnumSet<ControlType> deviceClasses;
    private final SelectableProtocol primaryProtocol;
    /**
     * Always contains primaryProtocol, because the full constructor places it first in the
     * ofVarargs call.
     */
    private final BitEnumSet<SelectableProtocol> protocols;

    /**
     * Used only by the two speed-sensor constants. It fills in an empty device-class set and
     * DEFAULT as primary protocol, with no extra protocols.
     */
    CommandStation(final String key, final String displayName, final ConnectionType interfaceType) {
        this(key, displayName, interfaceType, BitEnumSet.<ControlType>noneOf(ControlType.class),
                SelectableProtocol.DEFAULT);
    }

    /**
     * The varargs constructor used by most station constants. Omitting device classes here means
     * NON_BOOSTER_TYPES.
     */
    CommandStation(final String key, final String displayName, final ConnectionType interfaceType,
                   final SelectableProtocol primaryProtocol, final SelectableProtocol ... protocols) {
        this(key, displayName, interfaceType, ControlType.NON_BOOSTER_TYPES, primaryProtocol, protocols);
    }

    /**
     * Wraps one ControlType in a single-element set and fixes the protocol at DEFAULT. Constants
     * such as OM32, DTC and HSI88 use it.
     */
    CommandStation(final String key, final String displayName, final ConnectionType interfaceType,
                   final ControlType deviceClass) {
        this(key, displayName, interfaceType, BitEnumSet.of(deviceClass), SelectableProtocol.DEFAULT);
    }

    /**
     * Every other constructor delegates here. The varargs array after primaryProtocol may be
     * empty, in which case the protocol set holds only the primary protocol.
     */
    CommandStation(final String key, final String displayName, final ConnectionType interfaceType,
                   final BitEnumSet<ControlType> deviceClasses,
                   final SelectableProtocol primaryProtocol, final SelectableProtocol ... protocols) {
        this.key = key;
        this.displayName = displayName;
        this.interfaceType = interfaceType;
        this.deviceClasses = deviceClasses;
        this.primaryProtocol = primaryProtocol;
        // Building the set from primaryProtocol plus the varargs guarantees the primary protocol
        // is a member of protocols.
        this.protocols = BitEnumSet.ofVarargs(primaryProtocol, protocols);
    }

    /**
     * This is the default for every constant; DRADANIX is the only one that overrides it.
     */
    public int getTimeout() {
        return 2000;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Only newInterface reads this, and only for DATAGRAM and MULTICAST, so an override on a
     * serial or socket constant has no effect. BRIVOMEX_MC does not override it, so its multicast
     * transport gets NONE.
     */
    protected PacketFraming getFrameFormat() {
        return PacketFraming.NONE;
    }

    /**
     * Identity comparison is enough because each enum constant exists exactly once in the JVM.
     */
    public boolean isDinamo() {
        return this == DINAMO;
    }

    /**
     * Every constant except HSI88_USB inherits this and reports itself available.
     */
    public boolean isAvailable() {
        return true;
    }

    /**
     * True for exactly two constants, DINAMO and UCCI, compared by identity.
     */
    public boolean isDinamoOrUcci() {
        return this == DINAMO || this == UCCI;
    }

    /**
     * Creates a new Transport on every call and caches nothing, so two calls return two
     * independent objects.
     */
    public Transport newInterface() {
        final Transport transport;
        switch (interfaceType) {
            case FILE:
                transport = new FileTransport();
                break;
            case SERIAL:
                transport = new SerialDevice();
                break;
            case SOCKET:
                transport = new SocketConnection();
                break;
            // DATAGRAM and MULTICAST are the only branches that read getFrameFormat. A constant's
            // framing override matters only when its type is one of these.
            case DATAGRAM:
                transport = new UdpConnector(getFrameFormat());
                break;
            case MULTICAST:
                transport = new MulticastConnection(getFrameFormat());
                break;
            // Catches NONE, which DEMO uses, and any ConnectionType value without its own case,
            // returning a NullConnection instead of failing.
            default:
                transport = new NullConnection();
                break;
        }
        return transport;
    }

    /**
     * Network constants build the Target with DatagramTarget, serial ones with PortSettings and
     * HSI88_USB with FileTarget. DEMO returns null.
     */
    public abstract Target getConnectionParams();

    /**
     * Implementations may return a narrower type than BaseAccessory, as every constant here does except
     * DEMO.
     */
    public abstract BaseAccessory createDriver(ControlHandler handler);

    /**
     * Always returns the constructor's set, even for UCON_MANAGER, whose getDevices answers
     * differently.
     */
    public BitEnumSet<ControlType> getDeviceClasses() {
        return deviceClasses;
    }

    /**
     * The first protocol passed to the constructor, or DEFAULT for constants built without one.
     */
    public SelectableProtocol getPrimaryProtocol() {
        return primaryProtocol;
    }

    @Override
    public String toString() {
        // Returns the display name, not the constant name. valueOf expects the identifier from
        // name(), so passing it a toString() result fails.
        return displayName;
    }

    /**
     * Returns the ConnectionType, not a Transport object. newInterface is what builds the
     * Transport.
     */
    public ConnectionType getTransport() {
        return interfaceType;
    }

    /**
     * Defaults to the same set as getDeviceClasses. UCON_MANAGER is the only constant that
     * overrides it.
     */
    public BitEnumSet<ControlType> getDevices() {
        return deviceClasses;
    }
}
