/*
 * Drives a command station through framed messages. Speed, function, turnout, vehicle and CV
 * requests are built as MassothMessage objects and sent through MassothConnection. They are either
 * sent without waiting (sendMessage) or sent with a wait for a reply (exchangeRequest,
 * requestWithTimeout). Unsolicited messages reach dispatchEvent, which is registered with the
 * connection as its event handler. dispatchEvent routes each message by command to handlers that
 * update vehicles, accessories, routes and track state. locSlots records the loco addresses that
 * the station has reported or that were configured here. ensureLocKnown announces an unknown
 * address before any speed or function write, and logout messages remove the address again.
 */
package c.a.n.d.station;

import app.archive.Version;
import app.collect.immutable.Status;
import app.layout.model2.Address3;
import app.layout.model2.Address4;
import app.layout.model2.AccessoryState3;
import app.layout.model2.Block;
import app.layout.model2.CvValue;
import app.layout.model2.Register;
import app.layout.model2.RouteView;
import loco.protocol.AddressInfo;
import loco.protocol.SelectableProtocol;
import app.station.AbstractDccController;
import app.station.CommandResult2;
import app.station.DuplexStream;
import app.station.LocoSpeedInfo;
import app.station.SpeedSteps;
import app.station.TrackState;
import app.station.VersionInfo;

import java.io.IOException;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class CommandStationDriver extends AbstractDccController<Address4> {

  private static final Logger log = Logger.getLogger(CommandStationDriver.class.getName());
  /**
   * defaultFlags is 0. allFlags sets bits 128, 64 and 16, which gives 208. releaseVehicle
   * announces with defaultFlags; ensureLocKnown and requestVehicleState announce with allFlags.
   */
  private static final int defaultFlags = buildOperationFlags(false, false, false);
  private static final int allFlags = buildOperationFlags(true, true, true);

  private final MassothConnection exchange;
  /**
   * Slots are keyed by loco address. isLocKnown, handleLogout and announceAllLocs read or change
   * them.
   */
  private final MassothMessageMap locSlots;
  /**
   * Stays null until the first booster info message runs parseFirmware; later booster messages
   * leave it alone.
   */
  private volatile VersionInfo firmware;

  public CommandStationDriver(DuplexStream stream, CommandStationProvider provider) {
    super(provider, 10240, 4096);
    // The slot map is assigned before this::dispatchEvent is handed to the connection, so any
    // event delivered to the handler finds it set.
    locSlots = new MassothMessageMap();
    exchange = new MassothConnection(stream, provider.getCallback(), this::dispatchEvent);
  }

  /**
   * Bits 0x10, 0x08 and 0x04 each raise their own status message. The low two bits pick the track
   * state. Example: flags 0x15 reports a data error and a soft reset, and its low bits 01 select
   * STOP.
   */
  private void handleStatusFlags(int flags) {
    boolean softReset;
    boolean updateMode;

    boolean dataError = (flags & 0x10) != 0;
    updateMode = (flags & 0x08) != 0;
    softReset = (flags & 0x04) != 0;

    if (dataError) {
      registerCallback(Status.of("Data transmission error on the bus", 5000));
      log.warning("Data transmission error on the bus");
    }
    if (updateMode) {
      registerCallback(Status.of("Massoth in update mode", 5000));
      log.warning("Central station in update mode");
    }
    if (softReset) {
      registerCallback(Status.of("Software reset  of the system", 5000));
      log.warning("Software reset  of the system");
    }
    switch (flags & 0x03) {
      case 0:
        registerListener(TrackState.GO);
        break;
      case 1:
        registerListener(TrackState.STOP);
        break;
      case 2:
        log.info("Sending reset packets on main track");
        registerCallback(Status.of("Sending reset packets on main track", 5000));
        break;
      default:
        log.fine("Reserved for future use");
    }
  }

  private LocSlot handleLocReport(MassothMessage reply, boolean broadcast) {
    // A reply with fewer than 8 data bytes carries no loco details and is only logged.
    if (reply.getSize2() < 8) {
      log.config("Vehicle address in use message");
      return null;
    }

    var address = reply.getDataWord(0) & 16383;
    var setup1 = reply.getDataByte(2);
    var setup2 = reply.getDataByte(3);
    var speed = reply.getDataByte(4);
    var funcLow = reply.getDataWord(5);
    var reverse = (setup1 & 0x80) != 0;
    // Only direct replies are stored as slots. Broadcasts update vehicles but leave locSlots
    // unchanged and return null.
    var slot = broadcast ? null : locSlots.put(LocSlot.create(address, setup1, setup2));

    // The function word moves up one bit, and bit 0 takes bit 0x80 of the first setup byte.
    // Example: word 0x0005 with that bit set becomes 0x000B.
    funcLow = funcLow << 1 | (reverse ? 1 : 0);
    for (var loco : getAllEntitiesAt(address)) {
      var chain = loco.getChain();

      if (chain != null) {
        // At position 0 in the chain, the loco gets speed (only while moving) and the function
        // group. At a later position, the word goes to function word index position minus 1.
        // Negative positions are skipped.
        var difference = chain.indexOf(address);
        if (difference == 0) {
          if (loco.getDirection().isMoving()) {
            setVehicleAttribute(
                loco, LocCodec.clampSpeed(loco, speed), LocCodec.directionOf(speed));
          }

          sendFunctionGroup(loco, funcLow);
          continue;
        }

        if (difference > 0) {
          sendFunctionWord(loco, difference - 1, funcLow);
        }
      }
    }
    return slot;
  }

  private void handleFunctionReport(MassothMessage report) {
    // The address keeps 15 bits here, while drive and loco reports keep 14.
    var address = report.getDataWord(0) & 32767;
    var battery = report.getDataByte(2);

    // Reports for addresses that already have a slot are ignored.
    if (isLocKnown(address)) {
      return;
    }

    var bits = battery & 31;
    // The state bit sits at 128 for function 0 and at 32 for the others, the same layout that
    // sendFunction writes.
    var mask = bits == 0 ? 128 : 32;
    var flag = (battery & mask) != 0;
    setFunctionOnVehicles(getAllEntitiesAt(address), address, bits, flag);
  }

  private void handleDriveReport(MassothMessage report) {
    var address = report.getDataWord(0) & 16383;

    var speed = report.getDataByte(2);
    if (isLocKnown(address)) {
      return;
    }

    var direction = LocCodec.directionOf(speed);
    for (var loco : getAllEntitiesAt(address)) {
      // Only vehicles whose own address matches are updated; other chain members sharing the
      // address are not.
      if (loco.getAddress() == address) {
        setVehicleAttribute(loco, LocCodec.clampSpeed(loco, speed), direction);
      }
    }
  }

  private void requestCvRead(int loc, int cv, boolean required) throws IOException {
    // CVs are numbered from 1 but sent from 0. Example: CV 29 goes out as high byte 0 and low byte
    // 28. Only a DECODER_RESPONSE reply is passed on.
    cv--;
    var request = MassothMessage.build(MassothCommand.READ_CV, cv >>> 8, cv & 255);
    var reply = exchange.requestWithTimeout(request, 3000);
    if (reply != null && reply.getCommand() == MassothCommand.DECODER_RESPONSE) {
      handleCvReply(reply, loc, required);
    }
  }

  private void parseFirmware(int type, int data) {
    String id;
    switch (type) {
      case 1:
        id = "DiMAX 1200Z";
        break;
      case 2:
        id = "DiMAX 800Z";
        break;
      default:
        id = "???";
    }

    Version version;

    // The high nibble is the major version and the low nibble is the minor one, so data 0x23 gives
    // major 2, minor 3.
    var major = data >>> 4 & 15;
    version = Version.ofMajorMinor(major, data & 15);

    firmware = VersionInfo.ofSimple(id, version);
    var name = new StringBuilder(32);
    name.append(id).append(", Firmware=");
    version.appendTo(name, "");
    sendDeviceData(name.toString());
  }

  private void sendInterfaceConfig(boolean required) throws IOException {
    // The first data byte is 1 during initializeStation and 0 during close.
    sendMessage(MassothCommand.INTERFACE_CONFIG, required ? 1 : 0, 0, 0, 57, 244);
  }

  private void sendFunction(int address, int function, boolean enable) throws IOException {
    // Only the low five bits of the number are kept, so function 33 encodes as 1. Example:
    // enabling function 0 sends 128, and enabling function 5 sends 37.
    var bits = function & 31;

    if (enable) {
      if (function == 0) {
        bits |= 128;
      } else {
        bits |= 32;
      }
    }
    sendMessage(MassothCommand.FUNCTION, address >>> 8 & 255, address & 255, bits);
  }

  private MassothMessage exchangeRequest(MassothCommand command, int... data) throws IOException {
    return exchange.request(MassothMessage.build(command, data));
  }

  private void sendCvWrite(int loc, int cv, int value) throws IOException {
    // Unlike the programming-track request in handleCvProgramResult, this write also carries the
    // loco address after the value, and no reply is awaited.
    cv--;
    sendMessage(MassothCommand.PROG_CV, cv >>> 8, cv & 255, value, loc >>> 8, loc & 255);
  }

  private void sendMessage(MassothCommand command, int... data) throws IOException {
    exchange.sendOnly(MassothMessage.build(command, data));
  }

  private void handleCvProgramResult(int loc, int cv, int value, boolean isMain) throws IOException {
    var index = cv - 1;
    // No loco address is sent. The reply must be a DECODER_RESPONSE with exactly 2 data bytes.
    var request = MassothMessage.build(MassothCommand.PROG_CV, index >>> 8, index & 255, value);
    var reply = exchange.requestWithTimeout(request, 1000);
    if (reply != null && reply.getCommand() == MassothCommand.DECODER_RESPONSE) {
      if (reply.getSize2() == 2) {
        // Bits 2 to 4 of the first byte give the result. 4 reports the value that was requested, 0
        // reports -1, 1 logs an overload, and any other result returns silently. isMain sends the
        // report to sendAccessoryCommand, and otherwise it goes to sendCommandToAll.
        var result = reply.getDataByte(0) >>> 2 & 7;
        if (result != 4) {
          if (result == 1) {
            log.warning("Programming  track overhead");
            return;
          } else if (result == 0) {
            log.warning("No correct feedback from decoder");
            value = -1;
            if (isMain) {
              sendAccessoryCommand(loc, cv, -1);
              return;
            }
          } else {
            return;
          }
        } else if (isMain) {
          sendAccessoryCommand(loc, cv, value);
          return;
        }
        sendCommandToAll(loc, cv, value);
      } else {
        log.config("CV write wrong result: " + reply);
      }
    }
  }

  /**
   * Returns true when the loco is announced, configured or logged out, and false on no reply,
   * database full or an unknown result. Result 2 (in use) calls releaseVehicle and then retries once;
   * the announces of releaseVehicle do not retry.
   */
  private boolean announceLoc(RouteView loco, int address, int extraFlags) throws IOException {
    return announceLoc(loco, address, extraFlags, true);
  }

  /**
   * With retry false, an in-use result ends in false instead of calling releaseVehicle again.
   */
  private boolean announceLoc(RouteView loco, int address, int extraFlags, boolean retry)
      throws IOException {
    var announceReply =
        exchangeRequest(
            MassothCommand.VEHICLE_ANNOUNCE,
            address >>> 8 & 63,
            address & 255,
            extraFlags);
    if (announceReply == null) {
      if (log.isLoggable(Level.WARNING)) {
        log.warning("Could not announce loc '" + loco.getName() + "' with address " + address);
      }
      return false;
    }

    var command = announceReply.getCommand();
    var size = announceReply.getSize2();
    // A logout reply counts as success and removes the slot.
    if (command == MassothCommand.VEHICLE_LOGOUT) {
      handleLogout(announceReply);
      return true;
    }

    // A response with more than 7 data bytes is a full loco report. It is stored as a slot, and
    // then reprogramLoc checks it against the local settings.
    if (command == MassothCommand.VEHICLE_RESPONSE && size > 7) {
      if (log.isLoggable(Level.FINE)) {
        log.fine("Loc '" + loco.getName() + "' with address " + address + " not in use and known");
      }

      var slot = handleLocReport(announceReply, false);
      if (slot != null) {
        reprogramLoc(loco.getAddressInfo(), slot);
      }
      return true;
    }

    if (command == MassothCommand.VEHICLE_RESPONSE || command == MassothCommand.SYSTEM) {
      // The result code is in the low three bits of the first data byte. Codes that are not listed
      // fall through to false.
      var result = announceReply.getDataByte(0) & 7;
      switch (result) {
        case 2:
          if (log.isLoggable(Level.FINE)) {
            log.fine("Loc '" + loco.getName() + "' with address " + address + " in use.");
          }

          if (!retry) {
            break;
          }
          releaseVehicle(loco, null, null);
          return announceLoc(loco, address, extraFlags, false);

        case 1:
          if (log.isLoggable(Level.FINE)) {
            log.fine("Loc '" + loco.getName() + "' with address " + address + " unknown");
          }

          // sendVehicleConfig returns true whenever it does not throw, so an unknown loco is
          // configured with force set and reported as announced.
          if (sendVehicleConfig(loco.getAddressInfo(), address, true, 0, false)) {
            log.fine("Loc '" + loco.getName() + "' with address " + address + " configured");
          }
          return true;

        case 3:
          if (log.isLoggable(Level.FINE)) {
            log.fine("Loc database full");
          }
          break;
      }
    }

    return false;
  }

  private void reprogramLoc(AddressInfo address, LocSlot slot) throws IOException {
    // The config is sent again only when the station's speed-step count or Motorola flag differs
    // from AddressInfo. It reuses the slot's address, force flag and function bits.
    if (address.number() != slot.getSpeedSteps()
        || address.protocol().isMotorola() != slot.isMotorolaFormat()) {
      var number = slot.getAddress();
      if (sendVehicleConfig(address, number, slot.isForced(), slot.getFunctionBits(), false)) {
        log.config("Decoder in command station reprogrammed for loc with address " + number);
      }
    }
  }

  private boolean sendVehicleConfig(
      AddressInfo address, int number, boolean force, int functions, boolean active)
      throws IOException {
    // Example: 28 steps, Motorola, force set and not active encode as 1, 8 and 4, giving 13.
    var data = LocCodec.encodeConfig(address, force, active);

    sendMessage(MassothCommand.VEHICLE_CONFIG, number >>> 8 & 63, number & 255, data, functions);

    // The slot is built from the same config byte that was sent, so locSlots matches what the
    // station was told.
    locSlots.put(LocSlot.create(number, data, functions));
    return true;
  }

  private static int buildOperationFlags(boolean hat, boolean running, boolean paused) {
    var flags = 0;
    flags |= hat ? 128 : 0;
    flags |= running ? 64 : 0;
    flags |= paused ? 16 : 0;
    return flags;
  }

  private boolean isLocKnown(int address) {
    return locSlots.get(address) != null;
  }

  private void announceAllLocs() throws IOException {
    // Each address is announced with flags 0, and every reply goes through dispatchEvent, so a
    // logout reply drops that slot.
    var locos = locSlots.snapshot().iterator();
    while (locos.hasNext()) {
      var slot = locos.next();
      var address = slot.getAddress();
      var announcement =
          exchangeRequest(
              MassothCommand.VEHICLE_ANNOUNCE, address >>> 8 & 63, address & 255, 0);
      if (announcement != null) {
        dispatchEvent(announcement);
      }
    }
  }

  private void handleTurnoutEvent(MassothMessage packet) {
    var data = packet.getDataWord(0);

    updateAccessories(
        data >> 2 & 4095,
        (data & 1) != 0 ? AccessoryState3.GREEN : AccessoryState3.RED,
        SelectableProtocol.DEFAULT,
        false,
        null);
  }

  private void handleCvReply(MassothMessage reply, int loc, boolean isMain) {
    if (reply.getSize2() == 4) {
      int value;

      var btCv1 = reply.getDataByte(0);
      var btCv2 = reply.getDataByte(1);

      // Example: bytes 0x11 and 0x1C give CV (1 << 8 | 28) + 1 = 285 and result 4, so the third
      // byte is the value read.
      var cv = ((btCv1 & 3) << 8 | btCv2) + 1;
      var result = btCv1 >>> 2 & 7;
      if (result != 4) {
        if (result == 1) {
          log.warning("Programming  track overhead");
          return;
        } else if (result == 0) {
          log.warning("No correct feedback from decoder");
          value = -1;
          if (isMain) {
            sendAccessoryCommand(loc, cv, -1);
            return;
          }
        } else {
          return;
        }
      } else {
        value = reply.getDataByte(2);
        if (isMain) {
          sendAccessoryCommand(loc, cv, value);
          return;
        }
      }
      sendCommandToAll(loc, cv, value);
    } else {
      log.fine("CV-read event: " + reply);
    }
  }

  private void dispatchEvent(MassothMessage event) {
    int dataWord;
    boolean selected;
    switch (event.getCommand()) {
      case SYSTEM:
        handleSystemEvent(event);
        return;
      case DRIVE:
        handleDriveReport(event);
        return;
      case SET_EMERGENCY_STOP:
        registerListener(TrackState.STOP);
        return;
      case RESET_EMERGENCY_STOP:
        registerListener(TrackState.GO);
        return;
      case FEEDBACK_DATA:
        dataWord = event.getDataWord(0);
        // The address uses the same bit layout as a turnout event, but the route counts as
        // selected when bit 0 is clear.
        var address = dataWord >>> 2 & 4095;
        selected = (dataWord & 1) == 0;

        setRouteActive(address, selected);
        if (log.isLoggable(Level.FINER)) {
          log.finer("Feedback " + address + ", selected=" + selected);
        }
        return;
      case DECODER_RESPONSE:
        // Unsolicited CV replies have no loco context, so loc 0 and isMain false send them to
        // sendCommandToAll.
        handleCvReply(event, 0, false);
        return;
      case FUNCTION:
        handleFunctionReport(event);
        return;
      case TURNOUT_CONTROL:
        log.fine("Turnout event: " + event);
        handleTurnoutEvent(event);
        return;
      case VEHICLE_LOGOUT:
        handleLogout(event);
        return;
      case VEHICLE_RESPONSE:
        {
          // Passing true keeps broadcast reports out of locSlots.
          handleLocReport(event, true);
          return;
        }

      default:
        {
          log.fine("Other event: " + event);
        }
    }
  }

  private void handleLogout(MassothMessage logout) {
    if (logout.getCommand() == MassothCommand.VEHICLE_LOGOUT) {
      var address = logout.getDataWord(0) & 16383;
      locSlots.remove(address);
      log.config("Logout of loc with address " + address);
    }
  }

  private void handleSystemEvent(MassothMessage event) {
    if (event.getSize2() == 0) {
      log.info("System message with no size");
      return;
    }

    var data = event.getDataByte(0);
    // The top three bits select the sub-command and the low five bits carry flags. Example: 0x81
    // is sub-command 4 with flags 1, which sets STOP.
    var subCommand = data >>> 5;
    int flags;
    flags = data & 31;

    switch (subCommand) {
      case 6:
        handleBoosterInfo(event);
        break;
      case 4:
        handleStatusFlags(flags);
        break;
      default:
        {
          {
            log.fine("System event: " + event);
          }
        }
    }
  }

  private void handleBoosterInfo(MassothMessage message) {
    // Fields are read from the first data byte onwards. Current is in tenths, so 37 displays as
    // 3.7A, and a title could read "Max 4A, 3.7A, 2L".
    var start = message.getHeaderSize();
    var limit = message.unsignedByte(start) & 0xF;
    var current = message.unsignedByte(start + 1);
    var cat = message.unsignedByte(start + 2) & 0x3F;
    var ver = message.unsignedByte(start + 3);
    var address = message.unsignedByte(start + 4) & 0x3F;

    if (firmware == null) {
      parseFirmware(cat, ver);
    }
    setTitle(
        "Max "
            + limit
            + "A, "
            + (current / 10)
            + '.'
            + (current % 10)
            + "A, "
            + address
            + 'L');
  }

  /**
   * A known address returns true with no traffic; otherwise the result is whatever announceLoc
   * returns.
   */
  public boolean ensureLocKnown(RouteView loco, int address) throws IOException {
    if (isLocKnown(address)) {
      return true;
    }
    return announceLoc(loco, address, allFlags);
  }

  @Override
  protected void releaseHardware() {
    exchange.close();
  }

  @Override
  protected CommandResult2 writeAccessoryCommand(Address4 command, boolean value)
      throws IOException {
    var turnout = command.getNumber();

    // second byte: low six bits of the turnout number, then direction and power flags
    var data = (turnout & 63) << 2;
    if (command.getDirection().isGreen()) {
      data |= 1;
    }
    if (value) {
      data |= 2;
    }

    // The high part of the turnout number goes in the first byte. Example: turnout 100, green and
    // on, sends 1 and 147. The call returns SUCCEEDED without waiting for any reply.
    sendMessage(MassothCommand.TURNOUT_CONTROL, turnout >>> 6, data);
    return CommandResult2.SUCCEEDED;
  }

  @Override
  protected boolean writeFunctions(SpeedSteps fullState, int address, int span)
      throws IOException {
    var loco = fullState.getLoc();

    if (!ensureLocKnown(loco, address)) {
      return false;
    }

    var info = loco.getAddressInfo();
    int count;
    int offset;
    var supported = getContext().getSupportedSteps(info);

    // Span 0 covers the first group from function 0. Other spans use effectiveBits, and their
    // function numbers start at 1 when the shift mode is first-last.
    if (span == 0) {
      count = Math.min(info.bits(), supported);
      offset = 0;
    } else {
      count = Math.min(info.effectiveBits(), supported);
      offset = info.shiftMode().isFirstLast() ? 1 : 0;
    }

    var savedState = fullState.getFallbackTable();
    for (var index = 0; index < count; ++index) {
      var fx = span + index;
      var state = fullState.isStepValid(fx);

      // Only functions whose state differs from the fallback table are sent.
      if (savedState.get(fx) != state) {
        sendFunction(address, offset + index, state);
      }
    }
    return true;
  }

  @Override
  protected boolean writeSpeedStep(LocoSpeedInfo state, int speedStep) throws IOException {
    int address;
    int funcState;
    // The address is taken from state.getSpeed().
    address = state.getSpeed();

    if (!ensureLocKnown(state.getLoc(), address)) {
      return false;
    }

    funcState = LocCodec.functionFlags(state, speedStep);
    sendMessage(
        MassothCommand.DRIVE, address >>> 8 & 0xFF, address & 0xFF, funcState);
    return true;
  }

  @Override
  public void close() throws IOException {
    // Slots are announced again with flags 0 before super.close runs.
    sendInterfaceConfig(false);
    announceAllLocs();
    super.close();
  }

  @Override
  public void onFinish() throws IOException {
    sendMessage(MassothCommand.SET_EMERGENCY_STOP);
  }

  @Override
  public void onDisconnect() throws IOException {
    sendMessage(MassothCommand.RESET_EMERGENCY_STOP);
  }

  public void clearState() {}

  @Override
  public void onCommand(RouteView loco, Address3 session, Register register, CvValue value)
      throws IOException {
    int address;

    address = loco.getAddress();

    // Index zero sets service state. Main-track writes need a positive address and a writable
    // value, and nothing is read back. Other registers go to the programming track, and the
    // outcome goes to sendCommandToAll.
    if (register.isIndexZero()) {
      setServiceState(register.getKind(), value.getValue());
    } else if (register.isMain()) {
      if (address > 0 && value.isWritable()) {
        sendCvWrite(address, register.getIndex(), value.getValue());
      }
    } else {
      if (value.isRead()) {
        requestCvRead(address, register.getIndex(), false);
      } else if (value.isWrite()) {
        handleCvProgramResult(address, register.getIndex(), value.getValue(), false);
      }
    }
  }

  @Override
  protected void initializeStation() throws IOException {
    exchange.flushInput();
    sendInterfaceConfig(true);
  }

  @Override
  protected void initializeDevices() {
    clearState();
  }

  @Override
  protected Address4 buildAccessoryCommand(Address4 data, int value, Block operation) {
    return data;
  }

  @Override
  public void checkFeedbackModule(int timeout) {}

  @Override
  public void releaseVehicle(RouteView loco, Address3 position, Object value) throws IOException {
    // Announcing without retry keeps announceLoc from calling back into releaseVehicle.
    for (var chain = loco.getChain(); chain != null; chain = chain.getNext()) {
      announceLoc(loco, chain.getAddress(), defaultFlags, false);
    }
  }

  @Override
  public void onOperation(
      Block block, Address3 savedPosition, Register cvReg, CvValue operation)
      throws IOException {
    // The address comes from block.getCount(). Main-track registers are ignored, and results go to
    // sendAccessoryCommand.
    var address = block.getCount();
    if (cvReg.isIndexZero()) {
      setServiceState(cvReg.getKind(), operation.getValue());
    } else if (!cvReg.isMain()) {
      if (operation.isRead()) {
        requestCvRead(address, cvReg.getIndex(), true);
      } else if (operation.isWrite()) {
        handleCvProgramResult(address, cvReg.getIndex(), operation.getValue(), true);
      }
    }
  }

  @Override
  public void requestAccessoryState(Block path) {}

  @Override
  public void requestVehicleState(RouteView loco) throws IOException {
    for (var chain = loco.getChain(); chain != null; chain = chain.getNext()) {
      // Unlike releaseVehicle, this re-announces with allFlags.
      announceLoc(loco, chain.getAddress(), allFlags);
    }
  }
}
