/*
 * Drives the command station through FccClient: it reads and writes bus channels, switches go and
 * stop, sends locomotive speed and function commands, and writes CVs on the main track.
 * initializeStation flushes input, reads the firmware version, asks for channel 110 and compares
 * supported with required protocols; finishInitialization then starts the event timer. Each timer
 * tick fills one reused ResponseBuffer, hands bus channel values and the go flag to the base
 * class, and compares 32 slot records with ChannelArray to forward changes to locomotives.
 * Locomotive commands go through extension handles, which are requested with command 121 and kept
 * in ExtensionList.
 */
package app.protocol.fcc;

import app.archive.Version;
import app.collect.immutable.Sleeper;
import app.concurrent.ThreadPriority;
import app.control.feedback.FeedbackController;
import app.control.feedback.SxBusState;
import app.layout.model2.Address3;
import app.layout.model2.AddressChain;
import app.layout.model2.CvValue;
import app.layout.model2.Direction;
import app.layout.model2.FunctionSet;
import app.layout.model2.Register;
import app.layout.model2.RouteView;
import app.station.DuplexStream;
import app.station.LocoSpeedInfo;
import app.station.SpeedSteps;
import app.station.TaskScheduler;
import app.station.TrackState;
import app.station.slx.ProtocolUtils;
import loco.protocol.Address;
import loco.protocol.AddressInfo;
import loco.protocol.ProtocolType;

import java.io.EOFException;
import java.io.IOException;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Controller class for FCC protocol
 * 
 */
public final class ChannelController extends FeedbackController {

  private static final Logger LOG = Logger.getLogger(ChannelController.class.getName());

  /**
   * Every exchange with the station goes through this client, whose I/O methods are synchronized,
   * so requests from the timer and other threads never interleave on the wire.
   */
  private final FccClient m_client;
  /**
   * Null when the configured interval is 0 or less; then no polling happens.
   */
  private final TaskScheduler m_eventTimer;
  /**
   * Last decoded state of each of the 32 slot records, so that each tick forwards only what
   * changed.
   */
  private final ChannelArray m_channels;
  /**
   * Extension handles held by this controller, looked up by locomotive address or by slot index.
   */
  private final ExtensionList m_handles;
  private final int m_eventInterval;
  /**
   * Number of ticks handed to each slot's tickTimeout, about five seconds of ticks: with the
   * default 75 ms, 5000 / (75 + 25) = 50. A zero interval gives 5.
   */
  private final int m_intervalCount;
  private final int m_accessoryBus;
  private final int m_feedbackBus;
  private final int m_longAddressOffset;
  /**
   * Protocols the station should be switched to. checkProtocols clears the set once they match or
   * a change fails; it is kept after a change attempt so that the next channel 110 report checks
   * again.
   */
  private final Set<ProtocolType> m_requiredProtocols;
  /**
   * Protocols the station reports; setSupportedProtocols replaces the set when channel 110 of the
   * first bus arrives.
   */
  private final Set<ProtocolType> m_supportedProtocols;
  private final boolean m_newFunctions;

  /**
   * Last go/stop state reported to listeners.
   */
  private final AtomicBoolean m_go;
  
  /**
   * Both fields are written while reading the version and read by the event timer thread, hence
   * volatile.
   */
  private volatile boolean m_extended;
  private volatile Version m_version;

  protected ChannelController(DuplexStream connection, ChannelConfig config) {
    super(config, 9999, 0x338, 0x68, 0x6d);

    m_client = new FccClient(connection, config.getCallback());
    m_go = new AtomicBoolean();
    // 32 matches the 32 slot records decoded each tick; a request answer of 32 or more counts as
    // failure.
    m_channels = new ChannelArray(32);
    m_handles = new ExtensionList(32);

    m_eventInterval = config.getEventInterval();
    m_eventTimer = m_eventInterval > 0 ? new TaskScheduler("Event timer", ThreadPriority.HIGH) : null;
    // Integer division, so intervals above 4975 give 0 ticks.
    m_intervalCount = m_eventInterval == 0 ? 5 : 5000 / (m_eventInterval + 25);

    m_accessoryBus = config.getAccessoryBus();
    m_feedbackBus = config.getFeedbackBus();
    m_longAddressOffset = config.getLongAddressOffset();
    m_newFunctions = config.isNewFunctions();

    m_requiredProtocols = new CopyOnWriteArraySet<>(config.getProtocols());
    m_supportedProtocols = new CopyOnWriteArraySet<>(ProtocolUtils.protocolsForType(0));
  }

  private void stopEventTimer() {
    if (m_eventTimer != null && !m_eventTimer.isShutdown()) {
      m_eventTimer.shutdown(50);
      LOG.fine("Event timer canceled");
    }
  }

  /**
   * The four writes run in order, and && stops at the first one that fails; in that case the
   * method returns without the reportError call and without resetting the channels. On success the
   * three channels are written back to 0 in reverse order. It is synchronized on the controller,
   * as is the go/stop loop, so the two sequences never overlap.
   */
  private synchronized void changeLocProtocols() throws IOException {
      LOG.config("Changing loc protocols");
      boolean changed = 
          writeToFirstBus(0x6a, 0x20) && 
          writeToFirstBus(0x69, 0x01) && 
          writeToFirstBus(0x68, 0x01) && 
          writeToFirstBus(0x6a, 0xa0);
      if (!changed) {
        return;
      }
      reportError(300);
      LOG.config("Loc protocols changed");
      writeToFirstBus(0x68, 0x00);
      writeToFirstBus(0x69, 0x00);
      writeToFirstBus(0x6a, 0x00);
  }

  /**
   * Only long-address decoders get command 5 with value 1; short addresses send nothing, and a
   * failed send is only logged.
   */
  private void selectDecoder(ExtensionItem ext, AddressInfo type) throws IOException {
    final int selectDecoder = 0x05;
    if (ProtocolUtils.isLongAddress(type) && !sendCommand(ext, selectDecoder, 1)) {
      if (LOG.isLoggable(Level.WARNING)) {
        LOG.warning("Could not select decoder " + type);
      }
    }
  }

  /**
   * Nothing to do when no protocols are required. When they match, or the change throws, the
   * required set is cleared so no further attempt is made.
   */
  private void checkProtocols() {
    if (m_requiredProtocols.isEmpty()) {
      return;
    }
    if (m_supportedProtocols.equals(m_requiredProtocols)) {
      LOG.config("Required and supported loc protocols match");
    } else {
      try {
        changeLocProtocols();
        // Reads channel 110 again so that the new supported set arrives through
        // handleSpecialChannel, which calls this method again; the required set stays in place
        // until then.
        writeBusChannel(110);
        return;
      } catch (IOException e) {
        LOG.severe("Could not change to required protocols");
      }
    }
    m_requiredProtocols.clear();
  }

  /**
   * Before a handle is given up, functions are switched off and speed is set to 0, but only where
   * they are not already off.
   */
  private void releaseForLoc(RouteView loc) throws IOException {
    if (loc.getFunctions().any()) {
      setVehicleFunctions(loc, FunctionSet.of(0L));
    }
    if (loc.getSpeed() != 0) {
      onSend(loc, 0, Direction.FORWARD);
    }
  }

  private void startEventTimer() {
    if (m_eventTimer == null || m_eventInterval <= 0) return;
    final ResponseBuffer buffer = new ResponseBuffer();
    // Every run gets the same buffer, which processEvents locks while it fills and decodes it.
    m_eventTimer.scheduleWithDelay(m_eventInterval, () -> runEventCheck(buffer));
  }

  private ExtensionItem findHandle(RouteView loc, int address) throws IOException {
    if (address == 0 && address > maxAddress) {
      if (LOG.isLoggable(Level.WARNING)) {
        LOG.warning("Loc address to high " + address);
      }
      return null;
    }
    // Unsupported protocols get no handle, and the caller then reports the write as not done.
    AddressInfo info = loc.getAddressInfo();
    ProtocolType type = info.protocol();
    if (!m_supportedProtocols.contains(type)) {
      if (LOG.isLoggable(Level.WARNING)) {
        LOG.warning("Protocol not supported " + type);
      }
      return null;
    }
    ExtensionItem ext = m_handles.getByAddress(address);
    if (ext != null) {
      // A held handle is reused only when its index equals the function group size the address
      // info gives now. Otherwise the locomotive is zeroed, the old handle is released and a new
      // one is requested, which can return null.
      int index = ProtocolUtils.functionGroupSize(info, address, m_longAddressOffset);
      if (ext.getIndex() == index) {
        return ext;
      }
      releaseForLoc(loc);
      releaseHandle(ext);
    }
    ext = requestExtension(loc, address);
    return ext;
  }
  
  private boolean isBrarevanOnly() {
    // When the station supports just this protocol, slot records are not read at all.
    return m_supportedProtocols.size() == 1 && m_supportedProtocols.contains(ProtocolType.BRAREVAN);
  }

  private void runEventCheck(ResponseBuffer buffer) {
    checkEvents(buffer);
  }
  
  private void updateGoState(boolean newState) {
    // The compare-and-set succeeds only when the state actually flips, so listeners hear each
    // change once and repeated ticks with the same flag send nothing.
    if (m_go.compareAndSet(!newState, newState)) {
      registerListener(newState ? TrackState.GO : TrackState.STOP);
    }
  }

  private void setSupportedProtocols(Collection<ProtocolType> set) {
    // The set is cleared and refilled in place because it is final and is read concurrently by
    // findHandle and isBrarevanOnly.
    if (!m_supportedProtocols.isEmpty()) {
      m_supportedProtocols.clear();
    }
    m_supportedProtocols.addAll(set);
    if (LOG.isLoggable(Level.CONFIG)) {
      LOG.config("Supported protocols: " + set);
    }
    sendStatus();
    checkProtocols();
  }

  
  /**
   * Pushes every bus's channel bytes from the snapshot to the base class and ANDs the go flag of
   * each bus; e.g. two buses with flags 1 and 0 give stop.
   */
  private void applyChannelValues(ResponseBuffer buffer) {
    int w = getBusCount();
    boolean go = true;
    for (int x = 0; x < w; x++) {
      SxBusState bus = getBus(x);
      int n = bus.getChannelCount();
      for (int y = 0; y < n; y++) {
        int c = buffer.readCell(x, y);
        handleChannelChange(bus, y, c);
      }
      go &= buffer.readFlag(x);
    }
    updateGoState(go);
  }

  /**
   * Decodes each of the 32 slot records. A decoded address of 0 clears the slot. Otherwise, when
   * the slot changed, speed, direction and functions are forwarded to every locomotive at that
   * address with the same decoder, and the slot is updated. Returns the handle of the first slot
   * whose timeout expired, or null.
   */
  private ExtensionItem updateChannelStates(ResponseBuffer buffer) {
    ExtensionItem startTimeout = null;
    for (int idx = 0; idx < 32; idx++) {
      SlotState s = m_channels.getChannel(idx);
      int type = buffer.readNibble(idx);
      int w = buffer.readWord(idx);
      Address protocol = ProtocolUtils.decodeProtocolType(type, (w & 1) != 0);
      int address = ProtocolUtils.decodeAddress(protocol, w);
      if (address == 0) {
        s.clear();
      } else {
        boolean forward = (w & 2) != 0;
        // Function bits move up one place and bit 1 of the word fills bit 0; e.g. readLong 0b101
        // with word bit 1 set gives 0b1011.
        long fg0 = buffer.readLong(idx) << 1;
        fg0 |= forward ? 1 : 0;
        int speed = buffer.readHigh(idx);
        int direction = ProtocolUtils.decodeSpeedStep(protocol, speed);
        Direction fwd = ProtocolUtils.decodeDirection(speed);
        if (s.isChanged(address, protocol, direction, fwd, fg0)) {
          if (s.getAddress() != address) {
            if (LOG.isLoggable(Level.FINE)) {
              LOG.fine("Channel " + idx + " added with address " + address);
            }
          }
          boolean changed = false;
          for (RouteView loc : getAllEntitiesAt(address)) {
            if (isSameDecoder(loc.getAddressInfo(), protocol)) {
              AddressChain chain = loc.getChain();
              if (chain == null) {
                continue;
              }
              // Position 0 in the chain is the main address, which carries speed, direction and
              // the first function group; a later position p gets function word p - 1.
              int p = chain.indexOf(address);
              if (p == 0) {
                if (loc.isActive()) {
                  // Speed is forwarded only to active locomotives, only when the slot's step
                  // changed, and only when the adjusted step differs from the locomotive's current
                  // one.
                  if (s.getSpeed() != direction) {
                    int step = getAdjustedSpeed(loc, direction);
                    if (loc.getSpeed() != step) {
                      setEntityAttribute(loc, step);
                      changed = true;
                    }
                  }
                  if (s.getDirection() != fwd && loc.getDirection() != fwd) {
                    setEntityStatus(loc, fwd);
                    changed = true;
                  }
                }
                if (s.getFunctionMask() != fg0) {
                  sendFunctionGroup(loc, fg0);
                  changed = true;
                }
              } else if (p > 0 && s.getFunctionMask() != fg0) {
                sendFunctionWord(loc, p - 1, fg0);
                changed = true;
              }
            }
          }
          // The slot is stored even when no locomotive matched, so the same values are not
          // forwarded again on the next tick.
          s.update(address, protocol, direction, fwd, fg0);
          if (changed) {
            if (LOG.isLoggable(Level.FINE)) {
              LOG.fine("Changed: " + s);
            }
          }
        }
        // tickTimeout runs for every occupied slot; the null check only keeps the first expiry, so
        // at most one handle is released per tick.
        if (s.tickTimeout(m_intervalCount) && startTimeout == null) {
          startTimeout = m_handles.getByIndex(idx);
        }
      }
    }
    return startTimeout;
  }

  private void readBlocks(ResponseBuffer buffer) throws IOException {
    // The four-block read is used only when new functions are enabled and the firmware is 1.13 or
    // later; otherwise the three status blocks are read.
    if (m_newFunctions && m_extended) {
      m_client.readDataBlocks(buffer);
    } else {
      m_client.readStatusBlocks(buffer);
    }
  }

  private void processEvents(ResponseBuffer buffer) throws IOException {
    boolean sx = isBrarevanOnly();
    ExtensionItem startTimeout = null;
    synchronized (buffer) {
      // With only Brarevan, slot states are not read at all.
      if (sx) {
        readTailOnly(buffer);
        applyChannelValues(buffer);
      } else {
        readBlocks(buffer);
        applyChannelValues(buffer);
        startTimeout = updateChannelStates(buffer);
      }
    }
    // The release is sent after the buffer lock is dropped.
    if (startTimeout != null) {
      releaseHandle(startTimeout);
    }
  }

  private void readTailOnly(ResponseBuffer buffer) throws IOException {
    m_client.readTailBlock(buffer);
  }

  /**
   * Command 2 with the handle number; the handle leaves the list only when the station answers 0,
   * so a refused release keeps it registered.
   */
  private void releaseHandle(ExtensionItem ext) throws IOException {
    if (LOG.isLoggable(Level.CONFIG)) {
      LOG.config("Release " + ext);
    }
    if (sendCommand(ext, 2, ext.getNumber())) {
      if (LOG.isLoggable(Level.CONFIG)) {
        LOG.config(ext + " released");
      }
      m_handles.removeItem(ext);
    }
  }

  private ExtensionItem requestExtension(RouteView loc, int address) throws IOException {
    AddressInfo type = loc.getAddressInfo();
    // The encoded address is sent high byte first; e.g. 0x1234 goes out as 0x12, 0x34.
    int a = ProtocolUtils.encodeAddress(type, address);
    int c = ProtocolUtils.functionGroupSize(type, address, m_longAddressOffset);
    int number = m_client.request(121, 1, (a >>> 8) & 0xFF, a & 0xFF, c);
    // An answer below 32 is the new handle number; 32 or more means the station refused.
    if (number >= 32) {
      if (LOG.isLoggable(Level.WARNING)) {
        LOG.warning("Could not request extension for loc '" + loc.getName() + "' on address " + address);
      }
      return null;
    }
    ExtensionItem ext = new ExtensionItem(number, address, c);
    // Registered before selectDecoder, so the handle is kept even if selecting the decoder fails.
    m_handles.register(ext);
    selectDecoder(ext, type);
    if (LOG.isLoggable(Level.CONFIG)) {
      LOG.config("Request " + ext);
    }
    return ext;
  }

  private void readVersion() throws IOException {
    byte[] buf = new byte[7];
    // Command 129 answers 7 bytes, with the major version at index 5 and the minor at index 4.
    int result = m_client.readBlock(129, buf);
    if (result > 5) {
      int m = buf[5] & 0xFF;
      int l = buf[4] & 0xFF;
      m_version = Version.ofMajorMinor(m, l);
      // Extended block reads and the upper function commands depend on this flag.
      m_extended = m_version.isAtLeast(1, 13);
      sendStatus();
    }
  }

  private void sendStatus() {
    // Builds the device text from the version, when known, and the supported protocol names.
    StringBuilder buffer = new StringBuilder();
    Version v = m_version;
    if (v != null) {
      buffer.append("Version=");
      v.appendTo(buffer, "");
      buffer.append(", ");
    }
    buffer.append("Protocols=");
    ProtocolUtils.appendProtocolNames(buffer, m_supportedProtocols);
    sendDeviceData(buffer.toString());
  }

  private boolean sendCommand(ExtensionItem ext, int cmd, int v) throws IOException {
    // The value goes out low byte first; e.g. 0x1234 is sent as 0x34, 0x12, the reverse of the
    // address order in requestExtension.
    return m_client.requestChecked(121, cmd,
            ext.getNumber(), v & 0xFF, (v >>> 8) & 0xFF);
  }

  private boolean sendFlagCommand(ExtensionItem ext, boolean b, AddressInfo type) throws IOException {
    final int setFlag = 0x05;
    // Bit 1 carries the flag and bit 0 marks a long address; e.g. on with a long address gives 3.
    int v = b ? 2 : 0;
    if (ProtocolUtils.isLongAddress(type)) {
      v |= 1;
    }
    return sendCommand(ext, setFlag, v);
  }

  private void sendGoStop(boolean go) throws IOException {
    int w = getBusCount();
    boolean status;
    // Sends to every bus; the go state is updated if at least one bus answered 0.
    synchronized (this) {
      status = false;
      for (int i = 0; i < w; i++) {
        status |= sendChannelGo(i, go);
      }
    }
    if (status) {
      updateGoState(go);
    }
  }
    
  private boolean sendChannelGo(int bus, boolean go) throws IOException {
    // Channel 0xFF takes 1 for go and 0 for stop.
    return m_client.requestChecked(bus, 0xFF, go ? 1 : 0);
  }

  @Override
  protected final void releaseHardware() {
    m_client.close();
  }

  @Override
  protected void writeChannel(SxBusState bus, int channel) throws IOException {
    // Bit 7 of the channel byte is cleared for a read; writeAccessory sets it for a write.
    int result = m_client.request(bus.getBusNumber(), channel & 0x7F, 0x00);
    if (result >= 0) {
      handleChannelChange(bus, channel, result);
    }
  }

  @Override
  protected void clearQueue() {
    stopEventTimer();
    super.clearQueue();
  }

  @Override
  protected boolean writeAccessory(SxBusState bus, int channel, int value) throws IOException {
    if (m_client.requestChecked(bus.getBusNumber(), channel | 0x80, value)) {
      // The bus keeps the new value only when the station answers 0.
      bus.exchangeValue(channel, value);
      return true;
    }
    return false;
  }

  @Override
  protected boolean writeFunctions(SpeedSteps loco, int nAddress, int group) throws IOException {
    AddressInfo type = loco.getAddressInfo();
    if (type.protocol() == ProtocolType.BRAREVAN) {
      return super.writeFunctions(loco, nAddress, group);
    }
    ExtensionItem ext = findHandle(loco.getLoc(), nAddress);
    if (ext == null) {
      return false;
    }
    boolean changed = false;
    FunctionSet fl = loco.getFallbackTable();
    if (group == 0) {
      final boolean f0 = loco.isStepValid(0);
      if (fl.get(0) != f0) {
        changed |= sendFlagCommand(ext, f0, type);
      }
      group = 1;
    }
    final int lower = loco.getSpeedValue(group, 16);
    if (fl.extractBits(group, 16) != lower) {
      changed |= sendCommand(ext, 22, lower);
    }
    if (m_newFunctions && m_extended) {
      int g = group + 16;
      int upper = loco.getSpeedValue(g, 16);
      if (fl.extractBits(g, 16) != upper) {
        changed |= sendCommand(ext, 24, upper);
      }
    }
    return changed;
  }

  void checkEvents(ResponseBuffer buffer) {
    // I/O errors stop the timer and are reported; any other exception is only logged, and the
    // timer keeps running.
    try {
      processEvents(buffer);
      return;
    } catch (EOFException e) {
      stopEventTimer();
      reportIoError(e);
    } catch (IOException e) {
      stopEventTimer();
      LOG.warning("Events could not be checked:" + e);
      reportIoError(e);
    } catch (Exception e) {
      LOG.severe("Unexpected exception in event timer task:" + e);
    }
  }

  @Override
  protected boolean writeSpeedStep(LocoSpeedInfo info, int stepInfo) throws IOException {
    // Brarevan goes to the base class. Otherwise command 19 carries speed plus a direction bit,
    // and command 3 carries speed alone.
    AddressInfo type = info.getSpeedTable();
    if (type.protocol() == ProtocolType.BRAREVAN) {
      return super.writeSpeedStep(info, stepInfo);
    }
    ExtensionItem ext = findHandle(info.getLoc(), info.getAddress());
    if (ext == null) {
      return false;
    }
    final int cmd;
    int v = ProtocolUtils.encodeSpeed(type, stepInfo, info.isStopped());
    // With a direction, bit 7 of the value marks reverse.
    if (info.hasDirection()) {
      cmd = 19;
      if (info.isReverse()) {
        v |= 0x80;
      }
    } else {
      cmd = 3;
    }
    return sendCommand(ext, cmd, v);
  }

  @Override
  public void onFinish() throws IOException {
    sendGoStop(false);
  }

  @Override
  public void onDisconnect() throws IOException {
    // Sends go, not stop, to every bus.
    sendGoStop(true);
  }

  @Override
  protected boolean handleSpecialChannel(SxBusState bus, int channel, int v) {
    // Channel 110 of the first bus carries the station's protocol code in its low nibble;
    // returning true marks the value as handled here.
    if (channel == 110 && bus == getFirstBus()) {
      setSupportedProtocols(ProtocolUtils.protocolsForType(v & 0xF));
      return true;
    }
    return false;
  }

  @Override
  protected SxBusState getPrimaryBus() {
    return getBus(m_accessoryBus);
  }

  @Override
  public void onCommand(RouteView loc, Address3 address, Register register, CvValue cv) throws IOException {
    if (register.isIndexZero()) {
      setServiceState(register.getKind(), cv.getValue());
      return;
    }
    if (!register.isMain() || !cv.isValid()) {
      return;
    }
    AddressChain chain = loc.getChain();
    int nAddress = chain != null ? chain.getAddress() : 0;
    if (nAddress > 0) {
      ProtocolType protocol = loc.getAddressInfo().protocol();
      int cv3 = register.getIndex();
      int cvh = cv3 / 100;
      int cvl = cv3 % 100;
      int value = cv.getValue();
      int result;
      if (protocol.isBrarevan2()) {
        // Brarevan 2 addresses are split the same decimal way.
        int h = nAddress / 100;
        int l = nAddress % 100;
        result = m_client.request(122, h, l, cvh, cvl, value);
      } else if (protocol.isDcc()) {
        // With the default offset 128, address 100 uses command 123 with a zero high byte and
        // address 300 uses command 124 with bytes 1 and 44.
        if (nAddress < m_longAddressOffset) {
          result = m_client.request(123, 0x00, nAddress, cvh, cvl, value);
        } else {
          result = m_client.request(124, nAddress >>> 8, nAddress & 0xFF, cvh, cvl, value);
        }
      } else {
        LOG.config("POM not supported for protocol " + protocol);
        return;
      }
      final int releaseCommand = 0x02;
      if (result < 32) {
        Sleeper.sleepMillis(250L);
        if (m_client.requestChecked(121,
                releaseCommand, result, result, 0x00)) {
          sendCommandToAll(nAddress, cv3, value);
          return;
        }
      } else if (LOG.isLoggable(Level.WARNING)) {
        LOG.warning("Error " + result + " with POM on address " + nAddress);
      }
      sendCommandToAll(nAddress, cv3, -1);
    }
  }

  @Override
  protected void initializeStation() throws IOException {
    m_client.flushInput();
    // The version is read first because m_extended and the status text depend on it, and before
    // the protocol check that follows.
    readVersion();
    writeBusChannel(110);
    checkProtocols();
  }

  @Override
  protected SxBusState getActiveBus() {
    return getBus(m_feedbackBus);
  }

  @Override
  protected void finishInitialization() {
    // Polling starts only after initialization has finished.
    startEventTimer();
  }

  @Override
  public void releaseVehicle(RouteView loc, Address3 address, Object value) throws IOException {
    AddressChain chain = loc.getChain();
    if (chain == null) {
      return;
    }
    ExtensionItem ext = m_handles.getByAddress(chain.getAddress());
    if (ext == null) {
      return;
    }
    releaseForLoc(loc);
    releaseHandle(ext);
    for (AddressChain addr = chain.getNext(); addr != null; addr = addr.getNext()) {
      ext = m_handles.getByAddress(addr.getAddress());
      if (ext != null) {
        releaseHandle(ext);
      }
    }
  }
}
