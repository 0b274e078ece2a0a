/*
 * Acts as a locomotive controller for a command station reached through an XBusConnection:
 * outgoing operations are encoded as little-endian command frames or XpressNet opcodes, and every
 * incoming frame arrives through dispatchMessage2, which routes it by command code to a decoder
 * that updates feedback, vehicle, accessory or measurement state. Setup runs in two phases:
 * initializeStation reads the serial number and firmware and sets non-device broadcast flags, then
 * finishInitialization switches to device-mode flags and starts the periodic system-data check.
 * The properties map, filled with the name, serial and version as replies arrive, and the six
 * measurement channels are combined by createLogMessage. lowestFeedback, raised by incoming
 * reports, decides which RM-bus modules pollAccessories still queries.
 */
package app.loco;

import app.archive.Version;
import app.collect.immutable.ByteCodec;
import app.collect.immutable.ImmutableList;
import app.draw.Color2;
import app.layout.model2.AccessoryOutputType;
import app.layout.model2.AccessoryState3;
import app.layout.model2.Address;
import app.layout.model2.Address3;
import app.layout.model2.Address4;
import app.layout.model2.AddressChain;
import app.layout.model2.Block;
import app.layout.model2.ChainNode2;
import app.layout.model2.CvValue;
import app.layout.model2.Direction;
import app.layout.model2.FunctionSet;
import app.layout.model2.LocationChain;
import app.layout.model2.MeasurementType2;
import app.layout.model2.NamedPinTable;
import app.layout.model2.Polarity;
import app.layout.model2.RouteView;
import app.layout.model2.VehicleState;
import loco.protocol.AddressInfo;
import loco.protocol.MotorolaAddress;
import loco.protocol.SelectableProtocol;
import app.station.Accessory;
import app.station.CommandResult2;
import app.station.DuplexStream;
import app.station.IndexTable;
import app.station.LocoSpeedInfo;
import app.station.SpeedSteps;
import app.station.TaskScheduler;
import calnevan.vendor.DccPacket;
import app.brivomex.ib.AddressRange;
import app.brivomex.ib.BrivoMexMessage;
import app.brivomex.ib.LocoOpcode;
import app.brivomex.ib.ProtocolMapper;
import app.layout.model.Channel;
import app.layout.model.ChannelValue;
import app.layout.model.DeviceState;
import app.layout.model.Zone;

import java.io.EOFException;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

// Channel to a Z21 command station
public final class CommandStationChannel extends LocoController<XBusConnection> {
  
  private static final Logger logger = Logger.getLogger(DecoderSession.class.getName());
  
  /**
   * Ascending step values from 0 to 124, 29 in all; adjustSpeedStep maps a received step to a
   * position with findIndex, and sendLocoFunctionState maps a position back to a value with
   * valueAt.
   */
  private static final IndexTable BREAKPOINTS = new IndexTable(0, 1, 5, 10, 14, 19, 23, 28, 33, 37, 42, 46, 51, 55, 60,
      65, 69, 74, 78, 83, 87, 92, 97, 101, 106, 110, 115, 119, 124);
  
  /**
   * Source identifier shared by the DeviceState built in handleSystemEvent and the accessory built
   * in createLogMessage, so measurements and properties are reported under the same device.
   */
  public static final Address3 sourceId = Address3.of(1);
  
  /**
   * Lowest feedback address seen in an input report.
   */
  private volatile int lowestFeedback = Integer.MAX_VALUE;
  
  /**
   * Period handed to the task scheduler; zero or less means no timer is created and startTimer
   * does nothing.
   */
  private final int timerPeriod;
  
  private final TaskScheduler timer;
  
  /**
   * Accessory address from which switching uses the acknowledged opcode; zero turns this off (see
   * selectOpType).
   */
  private final int ackThreshold;
  /**
   * Inclusive range of accessory addresses queried on each pollAccessories call.
   */
  private final AddressRange accessoryRange;
  /**
   * When set, bit 0x800 of a short multi-sense address carries polarity instead of belonging to
   * the module number.
   */
  private final boolean extendedAddressing;
  
  private final XBusConnection transport;
  
  /**
   * Concurrent so entries written as replies arrive can be copied by createLogMessage; holds
   * "name", later "serial" and "version".
   */
  private final ConcurrentHashMap<String, Object> properties;
  
  /**
   * Built once in the constructor; channel indices 0 to 5 match the ChannelValue indices written
   * by handleSystemEvent.
   */
  private final ImmutableList<Channel> measurements;
  
  public CommandStationChannel(DuplexStream stream, RootSettings cursor) {
    super(cursor);
    
    timerPeriod = cursor.getEventInterval();
    
    // The scheduler exists only for a positive interval, so startTimer and stopTimer must check
    // for null.
    timer = timerPeriod > 0
        ? new TaskScheduler("Channel timer")
        : null;
    
    ackThreshold = cursor.getSwitchAcknowledgement();
    accessoryRange = cursor.getFeedbackAddress();
    extendedAddressing = cursor.isRailComPolarityAvailable();
        
    // Every frame read by the connection is handed to dispatchMessage2, which makes it the single
    // entry point for all decoding below.
    this.transport = new XBusConnection(stream, cursor.getCallback(), this::dispatchMessage2);
    
    this.properties = new ConcurrentHashMap<>(5);
    properties.put("name", "Z21");
    // Runs after properties is assigned, though the channels do not read it.
    measurements = createMeasurements();
  }
  
  private void startTimer() {
    if (timer != null && timerPeriod > 0) {
      // checkChannels stops this scheduler on an I/O error, so one failing connection ends the
      // periodic checks until startTimer runs again.
      timer.scheduleWithDelay(timerPeriod, this::checkChannels);
    }
  }

  /**
   * Frames a command as two little-endian code bytes followed by a four-byte little-endian
   * argument, six bytes in all; for example arg 0x01020304 is written as 04 03 02 01.
   */
  public static XpressNetMessage buildAddressedCommand(Command cmd, int arg) {
    int command = cmd.getCode();
    byte[] data = new byte[6];
    
    data[0] = (byte) command;
    data[1] = (byte) (command >> 8);
    
    data[2] = (byte) arg;
    data[3] = (byte) (arg >> 8);
    data[4] = (byte) (arg >> 16);
    data[5] = (byte) (arg >> 24);
    
    return XpressNetMessage.wrap(data, 2);
  }
  
  /**
   * Converts a step received from the station into the step scale of a Motorola-style address;
   * other address types and non-positive steps pass through unchanged. M27 and M28 variants look
   * the step up in BREAKPOINTS, OLD keeps it, and any other variant halves it rounding up, so 5
   * becomes (5 + 1) >> 1 = 3 and 6 becomes 3.
   */
  private static int adjustSpeedStep(RouteView address, int step) {
    if (step <= 0) {
      return step;
    }
    
    AddressInfo addressInfo = address.getAddressInfo();
    if (addressInfo instanceof MotorolaAddress) {
      MotorolaAddress m = (MotorolaAddress) addressInfo;
      switch (m.getVariant()) {
      case OLD:
        break;
      
      case M27:
      case M28:
        step = BREAKPOINTS.findIndex(step);
        break;
        
      default:
        step = (step + 1) >> 1;
      }        
    }
    return step;
  }
  
  private void readFirmwareVersion() throws IOException {
    // The reply must echo the same sub-code 10 at data byte 1 under EXTRA3; a missing or different
    // reply leaves the version property unset without an error.
    XpressNetMessage reply = transport.sendCommand(XpressNetOpcode.EXTRA1, 10);
    if (reply == null) {
      return; 
    }
    
    if (reply.getOpcode() != XpressNetOpcode.EXTRA3 ||
        reply.getDataByte(1) != 10) {
      return;
    }
    
    handleFirmwareReport(reply);
  }
  
  // Low two bits: 10 normal, 11 inverted, otherwise unknown
  private static Polarity decodeDirection(int feedback) {
    // Callers pass the bits above the 14-bit address, so only the two lowest of those are used
    // here.
    int directionFallback = feedback & 3;
    
    switch (directionFallback) {
    case 2:
      return Polarity.NORMAL;
      
    case 3:
      return Polarity.INVERTED;
      
    default:
      return Polarity.UNKNOWN;
    }
  }

  private void readSerialNumber() throws IOException {
    logger.finer("Retrieving serial number");
    // A missing reply clears the pending request so a late answer cannot be matched to the next
    // request; the serial stays absent from properties.
    XpressNetMessage serialEvent = transport.sendAndWait(buildSimpleCommand(Command.GET_SERIAL));
    if (serialEvent != null) {
      int sn = serialEvent.getDataShort(0);
      if (logger.isLoggable(Level.CONFIG)) {
        logger.config(ByteCodec.hexString(sn, 4, "Serial: 0x"));
      }
      properties.put("serial", sn);
    } else {
      transport.clearPending();
    }
  }

  // Turnouts from the threshold on are switched with acknowledge
  private LocoOpcode selectOpType(int address) {
    // With a threshold of 100, address 99 uses SW_REQ and 100 uses SW_ACK; a threshold of 0 always
    // gives SW_REQ.
    return ackThreshold != 0 && address >= ackThreshold
        ? LocoOpcode.SW_ACK
        : LocoOpcode.SW_REQ;
  }

  private void sendLogoff() throws IOException {
    transport.sendMessage(buildSimpleCommand(Command.LOGOFF));
  }

  /**
   * The command code is read as a little-endian value from the frame header; codes with no case go
   * to logUnhandledMessage.
   */
  private void dispatchMessage2(XpressNetMessage message) {
    
    Command cmd = Command.fromCode(message.getLittleEndianValue());
    switch (cmd) {
        
    case XBUS:
      dispatchXbusMessage(message);
      break;
      
    case BRIVOMEX_RX:
    case BRIVOMEX_LAN:
      handleBrivoMexMessage(message);
      break;
      
    case BRIVOMEX_TX:
      // Ignored: the message was sent by us
      break;
      
    case BRIVOMEX_DETECTOR:
      handleBrivoMexDetector(message);
      break;
      
    case CAN_DETECTOR:
      handleCanFeedback(message);
      break;
      
    case SYSTEM_EVENT:
      handleSystemEvent(message);
      break;
      
    case RAILCOM_EVENT:
      handleRailComEvent(message);
      break;
      
    case RMBUS_EVENT:
      handleRmBusReport(message);
      break;
      
    default:
      logUnhandledMessage(message);
    }
  }
  
  /**
   * Accepts only 10-byte frames. The channel number is netId * 8 + moduleId + 1, so net 2, module
   * 3 gives 20. Port 1 reports occupancy from bit 0x1000 of the value; port 17 (0x11) reports a
   * vehicle, where the low 14 bits hold the address and the bits above give the polarity, and a
   * second word may add a following vehicle chained after it. Other ports are ignored.
   */
  private void handleCanFeedback(XpressNetMessage message) {
    int size = message.getSize2();
    if (size != 10) {
     if (logger.isLoggable(Level.WARNING)) {
       logger.warning("Illegal size of CAN feedback: " + message);
     }
     
     return;
    }
    
    int netId = message.getDataLong(2);
    
    int moduleId = message.getDataByte(4); 
    int portId = message.getDataByte(5);
    int address = message.getDataLong(6);
    
    int offset = (netId << 3) + moduleId + 1; 
    int channel = offset;
    
    switch (portId) {
    case 1:
      boolean state = (address & 0x1000) != 0; 
      setRouteActive(channel, state);
      break;
      
    case 17: // 0x11
      // A zero address means no vehicle is present, so the channel is reset to the default vehicle
      // state instead of building a chain.
      if (address == 0) {
        applyState(channel, VehicleState.getInstance());
      } else {
        int followingValue = message.getDataLong(8);
        LocationChain followingVehicle = null;
        if (followingValue != 0) {
          int followingDirectionFallback = followingValue >>> 14;
          followingVehicle = LocationChain.createChained(followingValue & 0x3fff, decodeDirection(followingDirectionFallback), null);
        }
        
        int directionFallback = address >>> 14;
        applyStateAt(channel, true, LocationChain.createChained(
            address & 0x3fff, decodeDirection(directionFallback), followingVehicle));
      }
      
      break;
    }
  }
  
  /**
   * Converts the wire accessory number back to a 1-based number by removing the effective offset,
   * and updates accessories only for a positive number and an aspect byte of 0.
   */
  private void handleAccessoryExt(XpressNetMessage message) {
    int zAddress = message.getDataInt(1);
    int outputField = message.getDataByte(3);
    int aspect = message.getDataByte(4);
    int real = zAddress - getEffectiveOffset() + 1;
    
    if (real > 0 && 
        aspect == 0) {
      updateAspectOnAccessories(real, outputField, true);
    }    
  }
  
  /**
   * Decodes a two-byte input report: the low 11 bits select a pair of inputs, bit 0x1000 picks the
   * second of the pair and bit 0x800 is the state. For data 0x1805 the address is (5 << 1) + 1 + 1
   * = 12 and the state is on.
   */
  private void handleInputReport(BrivoMexMessage message) {
    
    int dataSize = message.getSize2();
    if (dataSize != 2) {
      if (logger.isLoggable(Level.WARNING)) {
        logger.warning("Illegal size of input report: " + message);
      }
      
      return;
    }

    int data = message.getWord(0, 1);
    boolean state = (data & 0x800) != 0;
    int addr = ((data & 0x7ff) << 1) + 1;
    
    if ((data & 0x1000) != 0) {
      addr++;
    }
    
    setRouteActive(addr, state);
    if (logger.isLoggable(Level.FINE)) {
      logger.fine("BrivoMex Feedback " + addr + " = " + (state ? 1 : 0));
    }
    
    // lowestFeedback starts at Integer.MAX_VALUE, so pollAccessories queries both RM-bus modules
    // until a BrivoMex report arrives. A report at 80 or below stops the polling of module 0, and
    // one at 160 or below stops module 1 as well.
    if (addr < lowestFeedback) {
      lowestFeedback = addr;
    }
  }
  
  /**
   * Each 11-byte report carries a group byte and five 16-bit values; group g fills addresses 5g +
   * 1 to 5g + 5, so group 2 sets addresses 11 to 15.
   */
  private void handleRmBusReport(XpressNetMessage message) {
    int size = message.getSize2();
    if (size != 11) {
      logger.warning("Incorrect size of feedback message:" + message);
      return;
    }
    
    int devOffset = message.getDataByte(0) * 5;
    
    // data advances by two bytes per value while send stays fixed and k supplies the per-address
    // step.
    for (int k = 0, data = 1, send = devOffset + 1; k < 5; k++) {
      setAddressDefault(send + k, message.getDataLong(data));
      data += 2;
    }
  }
  
  /**
   * Expects a 5-byte reply with major and minor at data bytes 2 and 3; the decoded version is
   * stored both as a property and as interface info.
   */
  private void handleFirmwareReport(XpressNetMessage message) {
    int size = message.getSize2();
    if (size != 5) {
      logger.warning("Incorrect firmware message:" + message);
      return;
    }
    
    int major = message.getDataByte(2);
    int minor = message.getDataByte(3);
    
    // BCD encoded
    major = (major >>> 4) * 10 + (major & 0x0f);
    // For example 0x21 gives 2 * 10 + 1 = 21.
    minor = (minor >>> 4) * 10 + (minor & 0x0f);
    
    Version version = Version.ofMajorMinor(major, minor);
    properties.put("version", version);
    setInterfaceInfo(version);        
  }
  
  /**
   * Only an IMM_PACKET that parses to a DCC packet and the three feedback opcodes are acted on,
   * the latter only when feedbacks are enabled; every other message is logged at FINE, and the
   * text is built only if that level is enabled.
   */
  private void handleBrivoMexMessage(XpressNetMessage message) {
    BrivoMexMessage brivomex = BrivoMexMessage.parse(message);
    if (brivomex == null) {
      logger.warning("Incorrect BrivoMex message: " + message);
      return;
    }
    
    String text;
    LocoOpcode opcode = brivomex.getOpcode();
    switch (opcode) {
    case IMM_PACKET:
      DccPacket packet = brivomex.getImmPacket();
      if (packet != null) {
        processDccPacket(packet);
        return;
      }
      
      if (logger.isLoggable(Level.FINE)) {
        text = "Unknown message: ";
      } else {
        return;
      }
      break;
      
    case INPUT_REP:
      if (hasFeedbacks()) {
        handleInputReport(brivomex);
      }
      return;
      
    case MULTI_SENSE:
      if (hasFeedbacks()) {
        handleMultiSenseShort(brivomex);
      }
      return;
      
    case MULTI_SENSE_L:
      if (hasFeedbacks()) {
        handleMultiSenseLong(brivomex);
      }
      return;
      
    default:
      if (logger.isLoggable(Level.FINE)) {
        text = "Other BrivoMex message: ";
      } else {
        return;
      }
    }
    
    logger.fine(text + brivomex);
  }

  /**
   * Needs at least four bytes: a section type, a 16-bit address and a detection byte. Type 1 sets
   * route occupancy at that address; other types are only logged.
   */
  private void handleBrivoMexDetector(XpressNetMessage message) {
    int size = message.getSize2();
    if (size < 4) {
      if (logger.isLoggable(Level.WARNING)) {
        logger.warning("Illegal size of BrivoMex detector: " + message);
      }
      
      return;
    }
    
    int sectionType = message.getDataByte(0);
    int addrValue = message.getDataLong(1);
    int isDetected = message.getDataByte(3);
    
    if (sectionType != 1) {
    } else {
      setRouteActive(addrValue, isDetected != 0);
      return;
    }
            
    if (logger.isLoggable(Level.INFO)) {
      logger.config("BrivoMex detector: " + message);
    }    
  }
  
  /**
   * Handles the four-byte multi-sense form: the top four bits of the first word select the action
   * (0 resets the states at the module, 1 applies a vehicle), the remaining bits give the module,
   * and the low 14 bits of the second word encode the vehicle address.
   */
  private void handleMultiSenseShort(BrivoMexMessage message) {
    int dataSize = message.getSize2();
    if (dataSize != 4) {
      if (logger.isLoggable(Level.WARNING)) {
        logger.warning("Illegal size of long multi sense message: " + message);
      }
      
      return;
    }
    
    int address = message.getWord(1, 0);
    int addressFallback = message.getWord(3, 2);
    
    // Without extended addressing the module takes 12 bits, so 0x1005 gives module 6; with it bit
    // 0x800 is excluded and read as polarity below, and polarity stays UNKNOWN otherwise.
    int moduleId = ((extendedAddressing ? 2047 : 4095) & address) + 1;
    ChainNode2 players = getSlotsForPlayer().getFeedbackAt(moduleId);
    int locoAddress = ProtocolMapper.decodeAddress(addressFallback & 0x3fff);
    
    int deviceId = address >>> 12;
    
    switch (deviceId) {
    case 0:
      resetStates(players, locoAddress);
      break;
        
    case 1:
      Polarity polarity = Polarity.UNKNOWN;
      if (extendedAddressing) {
        boolean state = (address & 0x800) != 0;
        polarity = state
            ? Polarity.INVERTED
            : Polarity.NORMAL;
      }
        
      applySwitch(players, locoAddress, polarity);
      return;
    }        
  }
  
  /**
   * Six-byte variant of the multi-sense report: the module always uses the low 12 bits plus one,
   * and polarity comes from bit 0x2000 of the third word, so it is always NORMAL or INVERTED.
   */
  private void handleMultiSenseLong(BrivoMexMessage message) {
    int dataSize = message.getSize2();
    if (dataSize != 6) {
      if (logger.isLoggable(Level.WARNING)) {
        logger.warning("Illegal size of long multi sense message: " + message);
      }
      
      return;
    }
    
    int address = message.getWord(1, 0);
    int addressFallback = message.getWord(3, 2);
    int sensorAddress = message.getWord(5, 4);
    
    int moduleId = 1 + (address & 0xfff);
    ChainNode2 players = getSlotsForPlayer().getFeedbackAt(moduleId);
    int locoAddress = ProtocolMapper.decodeAddress(addressFallback & 0x3fff);
    
    int deviceId = address >>> 12;
    
    switch (deviceId) {
    case 0:
      resetStates(players, locoAddress);
      return;
        
    case 1:
      boolean state = (sensorAddress & 0x2000) != 0;
      Polarity polarity = state
          ? Polarity.INVERTED
          : Polarity.NORMAL;
          
      applySwitch(players, locoAddress, polarity);
      return;
    }     
  }
  
  /**
   * Only checks the 13-byte size and logs the first 16-bit address; no state is changed.
   */
  private void handleRailComEvent(XpressNetMessage message) {
    int size = message.getSize2();
    if (size != 13) {
      if (logger.isLoggable(Level.WARNING)) {
        logger.warning("Illegal size of RailCom event: " + message);
      }
      
      return;
    }
    
    int address = message.getDataLong(0);
    if (logger.isLoggable(Level.CONFIG)) {
      logger.config("RailCom addr=" + address);
    }      
  }

  /**
   * Decodes the system-data block of at least 16 bytes into six readings. Flag bits only produce
   * log lines; the readings are always published, voltages and currents divided by 1000 and
   * temperature passed unchanged, as channel values 0 to 5 in the same order as
   * createMeasurements.
   */
  private void handleSystemEvent(XpressNetMessage message) {
    int size = message.getSize2();
    if (size < 16) {
      logger.warning("Incorrect size of system event:" + message);
      return;
    }
    
    int mainCurrent = message.getDataLong(0);
    int progCurrent = message.getDataLong(2);
    int filtCurrent = message.getDataLong(4);
    int temperature = message.getDataLong(6);
    int supply = message.getDataLong(8);
    int voltage = message.getDataLong(10);
    int flags = message.getDataShort(12);
    
    if ((flags & 4) != 0) {
      logger.config("Short circuit");
    }
    
    if ((flags & 0x20) != 0) {
      logger.config("In programming mode");
    }
    
    if ((flags & 0x100) != 0) {
      logger.config("Temperature too high " + temperature + " C");
    }
    
    if ((flags & 0x200) != 0) {
      logger.config("Voltage too low " + supply / 1000f + " mV");
    }
            
    // For example a raw supply of 18500 becomes 18.5 on channel 0, compared against the supply
    // limits set in createMeasurements.
    ChannelValue v0 = new ChannelValue(0, supply / 1000f);
    ChannelValue v1 = new ChannelValue(1, voltage / 1000f);
    ChannelValue v2 = new ChannelValue(2, filtCurrent / 1000f);
    ChannelValue v3 = new ChannelValue(3, mainCurrent / 1000f);
    ChannelValue v4 = new ChannelValue(4, progCurrent / 1000f);
    
    ChannelValue v5 = new ChannelValue(5, temperature);
    ImmutableList<ChannelValue> values = ImmutableList.of6(v0, v1, v2, v3, v4, v5);
    DeviceState state = DeviceState.create(sourceId, values);
    
    // Replaces the markers with a single DeviceState under sourceId on every event.
    setMarkers(ImmutableList.ofSingle(state));
  }
  
  /**
   * XBUS frames carry an XpressNet opcode; accessory info, locomotive info and SERVICEX replies
   * are handled here and everything else goes to the inherited dispatchMessage.
   */
  private void dispatchXbusMessage(XpressNetMessage message) {
    
    XpressNetOpcode opcode = message.getOpcode();
    switch (opcode) {
    case ACCESSORY_INFO:
      handleAccessoryInfo(message);
      break;
      
    case LOC_INFO:
      handleLocoInfo2(message);
      break;
      
    case SERVICEX:
      // Unsolicited CV replies carry no request context, so 0 is passed as the decoder address.
      handleVehicleCvReply(message, 0);
      break;
      
    default:
      dispatchMessage(message);
    }
  }
  
  /**
   * Shares handleSystemEvent with pushed events, so a polled reply updates the same markers; no
   * reply changes nothing.
   */
  private void requestSystemData() throws IOException {
    XpressNetMessage request = buildSimpleCommand(Command.SYSTEM_DATA);
    XpressNetMessage reply = transport.sendAndWait(request);
    if (reply != null) {
      handleSystemEvent(reply);
    }        
  }
  
  /**
   * deviceMode is false during initializeStation and true after finishInitialization; each mode
   * picks one of two argument values depending on hasFeedbacks, and device mode also sets bit
   * 0x1000000.
   */
  private void setBroadcastFlags(boolean deviceMode) throws IOException {
    int arg = deviceMode
        ? (hasFeedbacks() ? 589827 : 65537) | 0x1000000
        : hasFeedbacks() ? 16777217 : 1;
    
    XpressNetMessage message = buildAddressedCommand(Command.SET_BROADCAST_FLAGS, arg);
    transport.sendMessage(message);
  }
  
  /**
   * Walks start to end inclusive, creating one GREEN-state block per address and passing it to
   * setSwitch with the player's switch time; an IOException stops the walk and is reported instead
   * of thrown.
   */
  private void requestAccessoryStates(AddressRange range) {
    if (range.isEmpty()) {
      return;
    }

    Accessory route = getPlayer();
    int switchTime = route.getSwitchTime();
    try {
      for (int address = range.getStart(); address <= range.getEnd(); address++) {

        Address4 query = Address4.of(address, AccessoryState3.GREEN);
        Block block = getAttachmentStore().createElement(query, AccessoryOutputType.DEFAULT, route);
        block.setListener(SelectableProtocol.DCC);
        setSwitch(block, query.getDirection(), switchTime);
      }
    } catch (IOException e) {
      reportIoError(e);
    }
  }
  
  /**
   * Sends one function as a 0xf8 locomotive command: address high and low bytes, then the function
   * number in the low six bits with bit 0x40 for on. Function 5 on gives data 0x45; function
   * numbers above 63 wrap because of the mask.
   */
  private boolean sendLocoFunction(int address, int function, boolean state) throws IOException {
    int addrHigh = (address >>> 8) & 0xff;
    int addrLow = address & 0xff;
    int index = function & 63;
    
    int data = index;
    if (state) {
      data |= 0x40;
    }
    return transport.sendCommandCheck(XpressNetOpcode.SET_LOCOMOTIVE, 0xf8, addrHigh, addrLow, data); 
  }
  
  /**
   * Builds a BrivoMex switch value from the low 11 address bits, adding 4096 for green and 2048
   * for an active output; address 10, green, active gives 10 | 4096 | 2048 = 6154.
   */
  private CommandResult2 sendAccessoryCommand(int address, AccessoryState3 aspect, boolean state) throws IOException {
    int moduleAddress = address & 0x7ff;
    if (aspect.isGreen()) {
      moduleAddress |= 4096;
    }
    
    if (state) {
      moduleAddress |= 2048;
    }
    
    LocoOpcode opcode = selectOpType(address);
    BrivoMexMessage message = BrivoMexMessage.withValue(opcode, moduleAddress);
    
    transport.sendBrivoMex(message);
    // Reported as succeeded once sent on BrivoMex; no acknowledgement is awaited here.
    return CommandResult2.SUCCEEDED;
  }
  
  private void stopTimer() {
    if (timer != null &&
        !timer.isShutdown()) {
      // Shutdown is given 50 as its wait and is skipped for a missing or already shut-down
      // scheduler, so repeated calls from clearQueue and checkChannels do no harm.
      timer.shutdown(50);
      logger.fine("Channel timer canceled");
    }
  }
  
  /**
   * Runs on the timer. A successful request returns at once; an EOFException stops the timer and
   * is reported without a warning log; any other IOException stops the timer, logs a warning and
   * is reported; any other exception is only logged and leaves the timer running.
   */
  private void checkChannels() {
    IOException error;
    
    try {
      requestSystemData();
      return;      
    } catch (EOFException e) {
      error = e;
      stopTimer();
    } catch (IOException e) {
      error = e;
      stopTimer();
      
      logger.warning("Channels could not be checked:" + error);
    } catch (Exception e) {
      logger.severe("Unexpected exception in channel timer task:" + e);
      return;
    }
 
    reportIoError(error);
  }
  
  /**
   * Frame with only the two little-endian command code bytes and no argument.
   */
  public static XpressNetMessage buildSimpleCommand(Command cmd) {
    int command = cmd.getCode();
    byte[] data = new byte[2];
    
    data[0] = (byte) command;
    data[1] = (byte) (command >> 8);
    
    return XpressNetMessage.wrap(data, 2);
  }
  
  /**
   * Appends each argument as a single byte after the code, so only the low eight bits of each int
   * are kept; 0x1d0 would be sent as 0xd0.
   */
  public static XpressNetMessage buildIndexedCommand(Command cmd, int... addr) {
    int n = addr.length;
    
    int command = cmd.getCode();
    byte[] data = new byte[n + 2];
    
    data[0] = (byte) command;
    data[1] = (byte) (command >> 8);
    
    for (int k = 0; k < n; k++) {
      data[k + 2] = (byte) addr[k];
    } 
    
    return XpressNetMessage.wrap(data, 2);
  }

  /**
   * Same layout as buildIndexedCommand with exactly one byte argument.
   */
  public static XpressNetMessage buildOneArgCommand(Command cmd, int addr) {
    int command = cmd.getCode();
    byte[] data = new byte[3];
    
    data[0] = (byte) command;
    data[1] = (byte) (command >> 8);
    data[2] = (byte) addr;
    
    return XpressNetMessage.wrap(data, 2);
  }

  /**
   * Builds the six display channels whose indices match the values published by handleSystemEvent;
   * each limit array lines up with its color array.
   */
  private ImmutableList<Channel> createMeasurements() {
    
    // Band limits
    float[] supplyLimits = {12f, 15f, 22f, 24f, 28f};
    float[] trackLimits = {10f, 12f, 19f, 24f, 28f};
    
    // Band colors
    Color2 red = Color2.RED_240;
    Color2 yellow = Color2.KHAKI;
    Color2 green = Color2.DEFAULT_GREEN;
    Color2 orange = Color2.ORANGE;
    Color2 blue = Color2.SKY_BLUE;
    Color2 alert = Color2.DEFAULT_RED;
    
    // Five colors for five supply or track limits, running red, yellow, green, yellow, red across
    // the bands.
    Color2[] railColors = new Color2[]{red, yellow, green, yellow, red};
    Channel[] channels = new Channel[6];
    
    channels[0] = Channel.createDefaultNamed(0,
        MeasurementType2.VOLTAGE_SUPPLY, supplyLimits, railColors);
    
    channels[1] = Channel.createDefaultNamed(1,
        MeasurementType2.VOLTAGE_TRACK, trackLimits, railColors);
    
    // Band limits
    float[] currentLimits = new float[]{2f, 2.5f, 3.5f};
    Color2[] currentColors = new Color2[]{green, yellow, red};
    
    channels[2] = Channel.createDefaultNamed(2, 
        MeasurementType2.CURRENT_FILTERED,  currentLimits, currentColors);
    channels[3] = Channel.createDefaultNamed(3,
        MeasurementType2.CURRENT_MAIN,  currentLimits, currentColors);
    channels[4] = Channel.createDefaultNamed(4,
        MeasurementType2.CURRENT_PROGRAM, currentLimits, currentColors);
    
    // Temperature bands apply to the raw value from handleSystemEvent, which is not divided by
    // 1000.
    float[] temperatureLimits = new float[]{40f, 60f, 100f};
    Color2[] temperatureColors = new Color2[]{blue, orange, alert};
    channels[5] = Channel.createDefaultNamed(5, 
        MeasurementType2.TEMPERATURE,  temperatureLimits, temperatureColors);
    
    return ImmutableList.of6(channels[0], channels[1], channels[2], channels[3], channels[4], channels[5]);
  }
  
  @Override
  protected XBusConnection getCommandStation() {
    return transport;
  }
  
  @Override
  protected void releaseHardware() throws IOException {
    // Logs off before the inherited release so the message can still be sent over the open
    // connection.
    sendLogoff();
    super.releaseHardware();
  }
  
  @Override
  protected boolean usesLegacyLocoProtocol() {
    return false;
  }

  @Override
  protected final void requestLocoAddress(RouteView route, int address) throws IOException {
    int mode;
    switch (route.getAddressInfo().protocol()) {
    case DCC:
      mode = 0;
      break;

    case MOTOROLA:
    case MFX:
      mode = 1;
      break;

    case BRAREVAN:
      mode = 2;
      break;

    default:
      mode = -1;
    }

    if (mode >= 0) {
      transport.sendMessage(buildIndexedCommand(Command.SET_LOCOMOTIVE_MODE, address >> 8, address & 0xff, mode));
    }
  }
  
  /**
   * Data bytes 1 and 2 hold the 16-bit wire number and byte 3 the reported state, passed on as a
   * non-initial notification.
   */
  protected final void handleAccessoryInfo(XpressNetMessage message) {
    // Wire accessory numbers are 0-based plus the offset, and requestAccessoryState applies the
    // inverse: with offset 0, wire 0 is accessory 1.
    int address = message.getDataInt(1) + 1 - getEffectiveOffset();
    int state = message.getDataByte(3);
    notifyAccessoryListeners(address, state, false);
  }
  
  @Override
  protected void clearQueue() {
    // Stops the periodic check before the queue is cleared so no further system-data requests are
    // issued.
    stopTimer();
    super.clearQueue();
  }
  
  @Override
  protected void handleAccessoryMessage(XpressNetMessage message) {
    if (message.getOpcode() == XpressNetOpcode.GET_ACCESSORY_EXT) {
      handleAccessoryExt(message);
    } else {
      super.handleAccessoryMessage(message);
    }
  }
  
  /**
   * Accepts only a SERVICEX reply whose byte 1 is 0x14; the CV number on the wire is 0-based, so 0
   * becomes CV 1.
   */
  @Override
  protected void handleCvReply(XpressNetMessage message, int value) {
    if (message.getOpcode() != XpressNetOpcode.SERVICEX ||
        message.getDataByte(1) != 0x14) {
      logger.warning("Incorrect accessory CV message:" + message);
      return;
    }
    
    int cv = message.getDataInt(2) + 1;
    int state = message.getDataByte(4);
    sendAccessoryCommand(value, cv, state);
  }
  
  @Override
  protected boolean writeFunctions(SpeedSteps route, int address, int base) throws IOException {
    RouteView rawAddress = route.getLoc();
    
    // The address is converted to the extended form before onLocoAddressed, which only acts on
    // results below 256.
    address = DecoderUtil.toExtendedAddress(address);
    onLocoAddressed(rawAddress, address);
    
    AddressInfo info = route.getAddressInfo();
    int level = this.getLevelOf(info);
    
    FunctionSet fallbackState = route.getFallbackTable();
    NamedPinTable pinTable = rawAddress.getPinTable();
    
    int maxChannels;
    boolean dirty = false;
       
    if (base == 0) {
      maxChannels = Math.min(info.bits(), level);
      // Limits the loop to the defined pins; a table whose last index is 3 allows at most four
      // functions.
      int numPins = pinTable.lastIndex() + 1;
      maxChannels = Math.min(numPins, maxChannels);
      
      for (int k = 0, function = base; k < maxChannels; k++, function++) {
        
        Object pin = pinTable.getPin(function);
        if (pin == null) {
          continue;
        }

        boolean activeState = route.isStepValid(function);
        boolean currentState = fallbackState.get(function);
        if (currentState == activeState) {
          continue;
        }
        
        // With base 0 the loop counter and the function number are equal, so k is the wire
        // function number.
        dirty |= sendLocoFunction(address, k, activeState);
      }
    } else {
      
      AddressInfo.BitRotation shiftMode = info.shiftMode();
      maxChannels = Math.min(info.effectiveBits(), level);
      
      int arg;
      // For first-last rotation the last function of the block goes out as wire function 0 and is
      // then removed from the count, so the remaining functions do not repeat it.
      if (shiftMode.isFirstLast()) {
        // The last function is sent as function 0
        arg = base + maxChannels - 1;
        Object pin = pinTable.getPin(arg);
        if (pin != null) {
          boolean activeState = route.isStepValid(arg);
          boolean currentState = fallbackState.get(arg);
          if (currentState != activeState) {
            dirty |= sendLocoFunction(address, 0, activeState);
          }
        }
        --maxChannels;
      }
      
      // Normal rotation keeps the offset within the block; any other rotation shifts each function
      // up by one wire slot, for example the first function of the block is sent as 1.
      int shift = shiftMode.isNormal()
          ? 0
          : 1;
      
      for (int k = 0, function = base; k < maxChannels; k++, function++) {
        Object pin = pinTable.getPin(function);
        if (pin == null) {
          continue;
        }
        
        boolean activeState = route.isStepValid(function);
        boolean currentState = fallbackState.get(function);
        if (currentState != activeState) {
          dirty |= sendLocoFunction(address, k + shift, activeState);
        }
      }
    }

    return dirty;
  }

  @Override
  protected boolean setAspect(Block block, int aspectId, int delay) throws IOException {
    if (getEffectiveTrack(block).isDcc()) {
      int address = block.getCount() + getAddressOffset() - 1;
      transport.sendMessage(XpressNetMessage.create(XpressNetOpcode.SET_ACCESSORY_EXT, address >>> 8, address & 0xff, aspectId, 0));
      return true; 
    }
    
    return false;
  }
  
  /**
   * Decodes a locomotive info reply: 14-bit address, a three-bit decoder type, seven speed bits
   * with direction in bit 7, and four function bytes packed into one bit set.
   */
  protected final void handleLocoInfo2(XpressNetMessage message) {
    int address = message.getDataInt(1) & 0x3fff;
    
    int typeByte = message.getDataByte(3) & 0x07;
    int decoderType = DecoderUtil.decoderTypeToStepCode(typeByte);
    int speed = message.getDataByte(4);
    int speedMask = DecoderUtil.convertSpeedSteps(speed & 0x7f, decoderType);
    Direction direction;
    
    if ((speed & 0x80) != 0) {
      direction = Direction.FORWARD;
    } else {
      direction = Direction.BACKWARD;
    }
    
    int funcGroup1 = message.getDataByte(5);
    int funcGroup2 = message.getDataByte(6);
    int funcGroup3 = message.getDataByte(7);
    int funcGroup4 = message.getDataByte(8);
    
    // Bit 0 takes bit 4 of the first function byte, bits 1 to 4 take its low nibble, and the other
    // three bytes follow at bits 5, 13 and 21.
    long functions = ((funcGroup1 & 0x10) >>> 4) | ((funcGroup1 & 0xf) << 1) | 
        (funcGroup2 << 5) | (funcGroup3 << 13) | (funcGroup4 << 21);
    
    // Each view holding this address is updated: as the lead of its chain it gets speed (only when
    // its decoder is active) and functions, as a later member only functions at its position minus
    // one, and views without a chain or not containing the address are skipped.
    for (RouteView view : getAllEntitiesAt(address)) {
      AddressChain vehicles = view.getChain();
      if (vehicles == null) {
        continue;
      }
      
      int index = vehicles.indexOf(address);
      if (index == 0) {
        if (view.isDecoderActive()) {
          setVehicleAttribute(view, adjustSpeedStep(view, speedMask), direction);
        }

        sendFunctionGroup(view, functions);
        continue;
      } 
      
      if (index > 0) {
        --index;
        sendFunctionWord(view, index, functions);
      }
    }
  }
  
  @Override
  protected void handleVehicleCvReply(XpressNetMessage message, int value) {
    if (message.getOpcode() != XpressNetOpcode.SERVICEX ||
        message.getDataByte(1) != 0x14) {
      logger.warning("Incorrect vehicle CV message:" + message);
      return;
    }
    
    int cv = message.getDataInt(2) + 1;
    int data = message.getDataByte(4);
    this.sendCommandToAll(value, cv, data);
  }
  
  @Override
  protected XpressNetMessage buildCvReadRequest(int decoderAddress) {
    decoderAddress -= 1;
    XpressNetOpcode message = XpressNetOpcode.CV_WRITE;
    int protocol = 0x11;
    
    return XpressNetMessage.create(message,
        protocol,
        decoderAddress >> 8, decoderAddress & 0xff);
  }
  
  @Override
  protected XpressNetMessage buildCvWriteRequest(int decoderAddress, int data) {
    decoderAddress -= 1;
    XpressNetOpcode message = XpressNetOpcode.CV_WRITEX;
    int protocol = 0x12;
    
    return XpressNetMessage.create(message, 
        protocol, decoderAddress >> 8, decoderAddress & 0xff, data);
  }
  
  
  @Override
  protected final void onDecoderDetected(SelectableProtocol protocol, int address) throws IOException {
    if (address >= 256) {
      return;
    }

    int trackProtocol;
    switch (protocol) {
    case DCC:
      trackProtocol = 0;
      break;

    case MOTOROLA:
      trackProtocol = 1;
      break;

    case BRAREVAN:
      trackProtocol = 2;
      break;

    default:
      trackProtocol = -1;
    }

    if (trackProtocol >= 0) {
      transport.sendMessage(buildIndexedCommand(Command.SET_TURNOUT_MODE, address >> 8, address & 0xff, trackProtocol));
    }
  }

  @Override
  protected final void onLocoAddressed(RouteView route, int address) throws IOException {
    // Only addresses below 256 are checked against the cache, matching the limit in
    // onDecoderDetected.
    if (address < 256) {
      ensureLocoAddressWithCache(route, address);
    }
  }

  @Override
  protected void initializeStation() throws IOException {
    
    // Input is flushed first so stale frames are not taken as replies to the serial and firmware
    // requests.
    transport.flushInput();
    readSerialNumber();
    
    initializeDevices();
    readFirmwareVersion();    
        
    // Broadcasts stay in non-device mode until finishInitialization sets device mode.
    setBroadcastFlags(false);
  }

  @Override
  public void pollAccessories() throws IOException {
    
    // Read once so both threshold checks use the same value even if a report changes the field
    // meanwhile.
    int serial = lowestFeedback;
    
    if (serial > 80) {
      requestRmBusModule(0);
    } 
    
    if (serial > 160) {
      requestRmBusModule(1);
    } 

    requestAccessoryStates(accessoryRange);
    requestCanDetectors();
  }

  @Override
  public void checkFeedbackModule(int latency) throws IOException {
    // A latency above 5 queries module 1, anything else module 0.
    requestRmBusModule(latency > 5 ? 1 : 0);
  }
  
  @Override
  protected boolean sendLocoFunctionState(LocoSpeedInfo speedStepInfo, int code, int address, int data) throws IOException {
    int typeByte;
    AddressInfo info = speedStepInfo.getSpeedTable();
    
    if (info instanceof MotorolaAddress) {
      MotorolaAddress m = (MotorolaAddress) info;
      int numSteps;
      
      switch (m.getVariant()) {
      case OLD:
        typeByte = 0x10;
        numSteps = 14;
        break;
        
      case M27:
      case M28:
        typeByte = 0x13;
        numSteps = 126;
        if (code > 0) {
          code = BREAKPOINTS.valueAt(code);
        }
        break;
        
      default:
        typeByte = 0x12;
        numSteps = 28;
        if (code > 0) {
          code <<= 1;
        }
      }
      code = DecoderUtil.nextStepValue(code, numSteps);
    } else {
      // Non-Motorola addresses take the type byte from their own step count.
      int numSteps = info.number();
      typeByte = DecoderUtil.getSpeedStepCode(numSteps);
      code = DecoderUtil.nextStepValue(code, numSteps);
    }
    
    // Bit 7 of the speed byte carries the forward direction.
    if (speedStepInfo.isForward()) {
      code |= 128;
    }

    return transport.sendCommandCheck(XpressNetOpcode.SET_LOCOMOTIVE, typeByte, address, data, code);
  }
  
  @Override
  protected void finishInitialization() throws IOException {
    // The inherited setup runs first, and only then are device-mode broadcasts enabled and the
    // timer started.
    super.finishInitialization();
    setBroadcastFlags(true);
    startTimer();
  }
  
  @Override
  protected void handleMainAccessoryCv(int address, int cv, CvValue data) throws IOException {
    // Shift binds after the additions, so this is (offset + address - 1) << 1.
    int moduleAddress = getAddressOffset() + address - 1 << 1;
    // The low three bits are kept, the rest moves up one more bit within 0xfff0, and bit 8 is
    // added; with offset 0 and address 9 the module value is 16 and the result 0 | 32 | 8 = 40.
    // The CV is sent 0-based.
    XpressNetMessage message = buildPomMessage(49, moduleAddress & 7 | ((moduleAddress << 1) & 0xfff0 | 8), cv - 1, data);
    
    // Reads wait for the reply and hand it on; writes only check the send, and on failure the
    // listeners are notified with -1 in place of a value.
    if (!data.isWrite()) {
      XpressNetMessage reply = transport.sendAndWait(message);
      handleAccessorCvResult(reply, address, cv);
    } else {
      if (transport.sendAndCheck(message)) {
        logger.config("POM write accessory succeeded");
      } else {
        sendAccessoryCommand(address, cv, -1);
      }
      
    }
  }  

  @Override
  protected CommandResult2 writeAccessoryCommand(ResponseSlot request, boolean activate) throws IOException {
    int address = request.getAddress();
    int flipped = request.getLength();
            
    int z21addr = 128 | flipped;
    if (activate) {
      z21addr |= 8;
    }
            
    if (request.getPayload().isBus()) {
      boolean green = (flipped & 1) != 0; 
      AccessoryState3 aspect = green
              ? AccessoryState3.GREEN
              : AccessoryState3.RED;
      
      return sendAccessoryCommand(address, aspect, activate);
    } else {
      return transport.sendCommandCheck(XpressNetOpcode.SET_ACCESSORY2, address >>> 8, address & 0xff, z21addr)
          ? CommandResult2.SUCCEEDED
          : CommandResult2.FAILED;
    }    
  }

  @Override
  protected void programAccessoryCv(int address, int cv, CvValue data) throws IOException {
    // A null request from buildCvRequest skips the exchange and notifies with -1.
    XpressNetMessage message = buildCvRequest(cv, data); 
    
    if (message != null) {
      XpressNetMessage reply = transport.sendAndWait(message);
      handleAccessorCvResult(reply, address, cv);
    } else {
      sendAccessoryCommand(address, cv, -1);
    }
  }
  
  @Override
  protected void programPomVehicle(int address, int cv, CvValue data) throws IOException {
    // Vehicle POM uses 48 and the extended address where accessory POM uses 49; the CV is sent
    // 0-based.
    XpressNetMessage message = buildPomMessage(48, DecoderUtil.toExtendedAddress(address), cv - 1, data);
    
    if (!data.isWrite()) {
      XpressNetMessage reply = transport.sendAndWait(message);
      handleVehicleCvResult(reply, address, cv);
    } else {
      if (transport.sendAndCheck(message)) {
        logger.config("POM write vehicle succeeded");
      } else {
        sendCommandToAll(address, cv, -1);
      }
    }
  }
  
  @Override
  public void requestAccessoryState(Block payload) throws IOException {
    if (payload.getStateObject().isDefaultType()) {
      XpressNetOpcode opcode = XpressNetOpcode.ACCESSORY_INFO;
      
      for (Address entry = payload.getSwitchState(); entry != null; entry = entry.getTail()) {
        int zAddress = entry.getNumber() + getEffectiveOffset() - 1;
        XpressNetMessage request = transport.sendCommand(opcode, zAddress >>> 8, zAddress & 0xff);
        // A reply under any other opcode, or none, is only logged and the walk continues with the
        // next address.
        if (request != null && request.getOpcode() == opcode) {
          handleAccessoryInfo(request);
        } else {
          logger.warning("Unexpected response: " + request);
        }
      }
    } else {
      XpressNetOpcode opcode = XpressNetOpcode.GET_ACCESSORY_EXT;
      int count = payload.getCount();
      if (count > 0) {
        int moduleAddress = count + getEffectiveOffset() - 1;
        XpressNetMessage request = transport.sendCommand(opcode, moduleAddress >>> 8, moduleAddress & 0xff, 0);
        if (request != null && request.getOpcode() == opcode) {
          handleAccessoryExt(request);
        } else {
          logger.warning("Unexpected response: " + request);
        }
      }
    }            
  }
  
  @Override
  protected void programCvOperations(int decoderAddress, int cv, CvValue data) throws IOException {
    
    XpressNetMessage message = buildCvRequest(cv, data); 
    if (message != null) {
      // Uses sendWithTimeout with 8000 rather than sendAndWait; the reply, which may be null, goes
      // to handleVehicleCvResult.
      XpressNetMessage reply = transport.sendWithTimeout(message, 8000);
      handleVehicleCvResult(reply, decoderAddress, cv);
    } else {
      sendCommandToAll(decoderAddress, cv, -1);
    }
  }
  
  public void requestCanDetectors() throws IOException {
    // Only the send result is checked; detector data comes back as CAN_DETECTOR frames through
    // dispatchMessage2.
    XpressNetMessage message = buildIndexedCommand(Command.CAN_DETECTOR, 0, 0, 0xd0);
    transport.sendAndCheck(message);
  }
  
  @Override
  protected Zone createLogMessage(String result) {
    // The properties are copied into a new map, so later puts do not change an accessory already
    // created.
    app.layout.model.Accessory composite = app.layout.model.Accessory.createWithChannels(sourceId, new HashMap<>(properties), measurements);
    
    return Zone.createWithAccessory(result, composite);
  }

  /**
   * Waits for the module's reply and decodes it with the same handler as pushed RM-bus events; no
   * reply leaves the feedback unchanged.
   */
  public void requestRmBusModule(int module) throws IOException {
    XpressNetMessage request = buildOneArgCommand(Command.RMBUS_DATA, module);
    XpressNetMessage reply = this.transport.sendAndWait(request);
    if (reply != null) {
      handleRmBusReport(reply);
    }
  }
  
  @Override
  public void requestVehicleState(RouteView v) throws IOException {
    // The address is masked to 14 bits and sent after the 0xf0 prefix; only a LOC_INFO reply is
    // decoded.
    int address = v.getAddress() & 0x3fff;
    XpressNetMessage request = transport.sendCommand(XpressNetOpcode.GET_LOCOMOTIVE,
        0xf0, address >>> 8, address & 0xff);
    if (request == null || request.getOpcode() != XpressNetOpcode.LOC_INFO) {
      logger.warning("Wrong message received for getVehicle: " + request);
    } else {
      handleLocoInfo2(request);
    }
  }

  @Override
  protected int encodeFunctionByte(int channel, boolean pressed) {
    channel &= 7;
    if (pressed) {
      channel |= 8;
    }
    
    return channel;
  }
}
