/*
 * Drives an NCE command station through NceTransport, turning speed, function, accessory, aspect,
 * power and CV requests into opcode writes and checking the one-byte replies for OK.
 * initializeStation flushes input, sends USB_CAB_ADDR and reads the version. releaseHardware
 * cancels the feedback timer, closes the transport and clears the loco configuration cache. A
 * separate timer thread, when one is configured, polls feedback modules with AIU_STATUS alongside
 * the control calls.
 */
package app.nce.link;

import app.archive.Version;
import app.concurrent.ThreadPriority;
import app.layout.model2.Address;
import app.layout.model2.Address3;
import app.layout.model2.Address4;
import app.layout.model2.AddressChain;
import app.layout.model2.Block;
import app.layout.model2.CvValue;
import app.layout.model2.FunctionSet;
import app.layout.model2.Register;
import app.layout.model2.RollingStock;
import app.layout.model2.TrackType;
import app.layout.model2.RouteView;
import app.packet.Packet;
import app.station.AbstractDccController;
import app.station.CommandResult2;
import app.station.DecoderMappingCache;
import app.station.DuplexStream;
import app.station.LocoSpeedInfo;
import app.station.SpeedSteps;
import app.station.TaskScheduler;
import app.station.TrackState;
import calnevan.vendor.EncoderSettings;
import loco.protocol.AddressInfo;

import java.io.EOFException;
import java.io.IOException;
import java.util.logging.Logger;

public final class NceSession extends AbstractDccController<Address4> {
  private static final Logger LOG8 = Logger.getLogger(NceSession.class.getName());

  private volatile app.archive.Version version;
  /**
   * Set in initializeStation and read by the feedback timer thread in checkFeedbackModule, hence
   * volatile.
   */
  private volatile boolean cabAddressed;
  private final EncoderSettings settings;
  private final NceTransport transport;
  /**
   * Consulted by checkLocoConfig, which writes LOC_CONFIG only when update returns an invalid
   * result. releaseHardware clears it.
   */
  private final DecoderMappingCache messageHandler;
  
  /**
   * Interval to poll sensor status.
   * The value is read from config variable EVENT_INTERVAL.
   */
  private final int eventInterval;
  private final TaskScheduler feedbackTimer;

  public NceSession(DuplexStream input, NceDriver settings) {
    super(settings, 9999, 2044);
    this.settings=settings;
    transport=new NceTransport(input, settings.getCallback(), (command, reply) -> onTransportReply(command, reply));
    messageHandler=new DecoderMappingCache();
    eventInterval=settings.getEventInterval();
    // The timer is created only when feedbacks exist and the interval is positive. Otherwise it
    // stays null, and the start, cancel and poll methods do nothing.
    feedbackTimer = hasFeedbacks() && eventInterval > 0?new TaskScheduler("Feedback timer", ThreadPriority.HIGH):null;
  }


  @Override
  public void requestVehicleState(RouteView loc) {}

  @Override
  protected void initializeDevices() {
    startFeedbackTimer();
  }
  
  private void cancelFeedbackTimer() {
    TaskScheduler timer=feedbackTimer;
    // Skipping an already shut-down timer lets releaseHardware run repeatedly without a second
    // shutdown.
    if(timer!=null && !timer.isShutdown()) {
      timer.shutdown(100);
      LOG8.fine("Feedback timer canceled");
    }
  }

  private void startFeedbackTimer() {
    TaskScheduler timer=feedbackTimer;
    if(timer!=null) {
      int interval=eventInterval;
      if(interval>0) timer.scheduleWithDelay(interval,this::runFeedbackCheck);
    }
  }
  
  @Override
  protected final CommandResult2 writeAccessoryCommand(Address4 address, boolean on) throws IOException {
    if(on) {
      int accNum=address.getNumber();
      // A red direction selects data byte 3 and any other direction selects 4. Compact state swaps
      // the choice, so red then sends 4.
      boolean reversed=address.getDirection().isRed();
      if(settings.isCompactState()) reversed=!reversed;
      return transport.executeWithThreeBytes(NceCommand.ACCESSORY, accNum, reversed?3:4, 0).isOk()?CommandResult2.SUCCEEDED:CommandResult2.FAILED;
    }
    // Switching off sends nothing and still reports success.
    return CommandResult2.SUCCEEDED;
  }

  @Override
  protected final Address4 buildAccessoryCommand(Address4 originalAddress,int actvationTime, Block block) {
    // The address is used unchanged; activation time and block do not affect the command.
    return originalAddress;
  }

  protected final void requestVersion() throws IOException {readVersion(transport.execute(NceCommand.VERSION));}
  
  private void checkLocoConfig(RouteView loc, AddressInfo speedTable, int locoAddress) throws IOException {
    // Runs before every speed and function write, so the station receives the speed-step mode
    // before the control command that depends on it.
    if(!messageHandler.update(loc, speedTable).isValid()) {
      writeLocoConfig(locoAddress, speedTable);
    }
  }

  protected void writeLocoConfig(int locoAddress, AddressInfo speedTable) throws IOException {
    int steps=speedTable.number();
    // 14 steps map to 1, 28 steps to 2, and any other count, such as 128, to 3.
    int decSpeed=steps==14?1:steps==28?2:3;
    transport.executeWithTwoBytes(NceCommand.LOC_CONFIG, locoAddress, decSpeed);
  }

  private int toLocoAddress(int address) {
    // Addresses at or above the maximum get 0xc000 ORed in. For example, if 5000 (0x1388) is at or
    // above it, 5000 becomes 0xD388, which is 54152.
    if(address>=settings.getMaxAddress()) {
      address|=0xc000;
    }
    return address;
  }
  @Override
  protected final boolean writeSpeedStep(LocoSpeedInfo ls, int moveSteps) throws IOException {
    RouteView loc=ls.getLoc();
    AddressInfo speedTable=ls.getSpeedTable();
    int locoAddress=toLocoAddress(ls.getSpeed());
    checkLocoConfig(loc, speedTable, locoAddress);
    int cmd;
    int data;
    // A stopped loco sends direction code 6 when forward and 5 otherwise, with speed 0.
    if(ls.isStopped()) {
      cmd=ls.isForward()?6:5;
      data=0;
    }
    else {
      int steps=speedTable.number();
      if(steps==14||steps==28) {
        cmd=ls.isReverse()?1:2;
        // 14- and 28-step speeds are scaled onto 126 steps with integer division. Step 14 of 28
        // becomes 63, and step 7 of 14 also becomes 63.
        moveSteps=moveSteps*126/steps;
      } else cmd=ls.isReverse()?3:4;
      data=moveSteps;
    }
    return transport.executeWithThreeBytes(NceCommand.LOC_CONTROL, locoAddress, cmd,data).isOk();
  }

  private void onTransportReply(NceCommand command, NceReply reply) {
    // replies to other commands are ignored
  }

  private void readVersion(NceReply reply) {
    // A reply shorter than three bytes leaves the previous version in place.
    if(reply.getSize()<3) {
      LOG8.warning("Version message does not have enough data");
      return;
    }
    StringBuilder sb=new StringBuilder();
    // Bytes 0 to 2 become major, minor and patch, and the formatted text is passed on through
    // sendDeviceData.
    version=Version.ofMajorMinorPatch(reply.unsignedByte(0), reply.unsignedByte(1), reply.unsignedByte(2));
    version.appendWithBuild(sb);
    sendDeviceData(sb.toString());
  }

  private void progReadDirect(int decoderAddress,int cv) throws IOException {
    int value;
    NceReply reply=transport.executeWithBytes(NceCommand.PROG_READ_DIRECT, cv);
    // The value is byte 0 and the OK marker is byte 1. Any other reply reports -1.
    if(reply.isOkAt(1)) value=reply.unsignedByte(0);
    else value=-1;
    // The decoder address is not sent to the station. It only tags the reported result, which goes
    // out through both sendCommandToAll and sendAccessoryCommand.
    sendCommandToAll(decoderAddress, cv, value);
    sendAccessoryCommand(decoderAddress, cv, value);
  }

  private void progWriteDirect(int decoderAddress, int cv, int value) throws IOException {
    // A failed write reports -1 instead of the written value.
    value=transport.executeWithTwoBytes(NceCommand.PROG_WRITE_DIRECT, cv, value).isOk()?value:-1;
    sendCommandToAll(decoderAddress, cv, value);
    sendAccessoryCommand(decoderAddress, cv, value);
  }

  @Override
  protected void releaseHardware() {
    cancelFeedbackTimer();
    transport.close();
    messageHandler.clear();
  }

  @Override
  protected void initializeStation() throws IOException {
    // Stale input is discarded before the first command so it is not read as that command's reply.
    transport.flushInput();
    // When the cab address is accepted, checkFeedbackModule skips AIU polling.
    cabAddressed=transport.executeWithByte(NceCommand.USB_CAB_ADDR, 3).isOk();
    requestVersion();
  }

  @Override
  public void onOperation(Block block, Address3 address, Register register, CvValue cv) throws IOException {
    Address accNumber=block.getSwitchState();
    int accAddress=accNumber!=null?accNumber.getNumber():0;
    int cvNo=register.getIndex();
    // Register index zero passes the CV value as an on/off state to setServiceState instead of
    // touching a CV.
    if(register.isIndexZero()) setServiceState(register.getKind(), cv.getValue());
    else if(register.isMain()) {
      // On the main track, only programming-on-main requests with an accessory address above 0 are
      // sent. The CV number goes as a high and a low byte, so 513 is sent as 2 and 1.
      if(accAddress>0 && cv.isPom()) {
        int value=cv.getValue();
        if(!transport.executeWithBytes(NceCommand.POM_ACCESSORY, accAddress, cvNo>>8, cvNo&0xff, value).isOk()) {
          // Only failure is reported, as -1; success sends no report.
          sendAccessoryCommand(accAddress, cvNo, -1);
        }
      }
    }
    else if(cv.isRead()) {
      progReadDirect(accAddress, cvNo);
    }
    else if(cv.isWrite()) {
      progWriteDirect(accAddress, cvNo, cv.getValue());
    }
  }

  @Override
  public void onCommand(RouteView loc, Address3 address, Register register, CvValue cv) throws IOException {
    AddressChain adr=loc.getChain();
    int locAddress=adr!=null?adr.getAddress():0;
    int cvNo=register.getIndex();
    if(register.isIndexZero()) {
      setServiceState(register.getKind(), cv.getValue());
    }
    else if(register.isMain()) {
      if(locAddress>0 && cv.isPom()) {
        // The station receives the converted address, while the failure report keeps the plain
        // loco address.
        int locoAddress=toLocoAddress(locAddress);
        int value=cv.getValue();
        if(!transport.executeWithBytes(NceCommand.POM_LOC, locoAddress, cvNo>>8, cvNo&0xff, value).isOk()) {
          sendCommandToAll(locAddress, cvNo, -1);
        }
      }
    }
    else if(cv.isRead()) {
      progReadDirect(locAddress, cvNo);
    }
    else if(cv.isWrite()) {
      progWriteDirect(locAddress, cvNo, cv.getValue());
    }
  }

  @Override
  protected void setServiceState(TrackType kind, int state) throws IOException {
    boolean on=state!=0;
    if(kind.isService()) {
      // Turning service mode on disables the main track and enters programming mode.
      // TrackState.PROGRAM is registered only if PROG_ENTER is acknowledged, and main stays
      // disabled.
      if(on) {
        if(transport.execute(NceCommand.MAIN_DISABLE).isOk()) LOG8.config("Main disabled");
        if(transport.execute(NceCommand.PROG_ENTER).isOk()) registerListener(TrackState.PROGRAM);
        return;
      }
      else {
        boolean ok=transport.execute(NceCommand.PROG_EXIT).isOk();
        // Main is re-enabled below only after PROG_EXIT is acknowledged.
        if(!ok) return;
      }
    }
    else {
      // For other tracks, switching off does nothing here, and switching on is skipped when the
      // player options already report go.
      if(!on || getPlayer().getOptions().isGo()) return;
    }
    this.onDisconnect();
  }

  @Override
  public final void onDisconnect() throws IOException {
    if(transport.execute(NceCommand.MAIN_ENABLE).isOk()) LOG8.config("Main enabled");
    // Track power is marked on even when MAIN_ENABLE is not acknowledged.
    setTrackPowerOn();
  }

  @Override
  protected boolean writeFunctions(SpeedSteps speedSteps, int address, int firstFunction) throws IOException {
    RouteView loc=speedSteps.getLoc();
    AddressInfo addressInfo=loc.getAddressInfo();
    int locoAddress=toLocoAddress(address);
    FunctionSet table=speedSteps.getFallbackTable();
    AddressInfo.BitRotation bitRotation = addressInfo.shiftMode();
    // Functions go out in groups with LOC_CONTROL codes 7 (the first 4 or 5 bits), 8 and 9 (4 bits
    // each), and 15 and 16 (8 bits each). Each group is sent only when its bits differ from the
    // fallback table.
    checkLocoConfig(loc, addressInfo, locoAddress);
    boolean ok=false;
    int first;
    // With a skip-first rotation and a nonzero start, the first group has four bits; otherwise it
    // has five.
    if(firstFunction>0 && bitRotation.isSkipFirst()) {
      first=firstFunction;
      int functionsIndex=speedSteps.getSpeedValue(first, 4);
      if(functionsIndex!=(int)table.extractBits(first, 4)) {
        ok|=transport.executeWithThreeBytes(NceCommand.LOC_CONTROL, locoAddress, 7, functionsIndex).isOk();
      }
      first+=4;
    }
    else {
      first=firstFunction;
      int functionsIndex=speedSteps.getSpeedValue(first, 5);
      if(functionsIndex!=(int)table.extractBits(first, 5)) {
        if(firstFunction>0 && bitRotation.isFirstLast()) {
          // keep bit order
        }
        else functionsIndex=(functionsIndex&1)<<4|(functionsIndex>>>1);
        ok|=transport.executeWithThreeBytes(NceCommand.LOC_CONTROL, locoAddress, 7, functionsIndex).isOk();
      }
      first+=5;
    }
    int functionsIndex=speedSteps.getSpeedValue(first, 4);
    if(table.extractBits(first, 4)!=functionsIndex) {
      ok|=transport.executeWithThreeBytes(NceCommand.LOC_CONTROL, locoAddress, 8, functionsIndex).isOk();
    }
    first+=4;
    functionsIndex=speedSteps.getSpeedValue(first, 4);
    if(table.extractBits(first, 4)!=functionsIndex) {
      ok|=transport.executeWithThreeBytes(NceCommand.LOC_CONTROL, locoAddress, 9, functionsIndex).isOk();
    }
    first+=4;
    functionsIndex=speedSteps.getSpeedValue(first, 8);
    if(table.extractBits(first, 8)!=functionsIndex) {
      ok|=transport.executeWithThreeBytes(NceCommand.LOC_CONTROL, locoAddress, 15, functionsIndex).isOk();
    }
    first+=8;
    functionsIndex=speedSteps.getSpeedValue(first, 8);
    if(table.extractBits(first, 8)!=functionsIndex) {
      ok|=transport.executeWithThreeBytes(NceCommand.LOC_CONTROL, locoAddress, 16, functionsIndex).isOk();
    }
    // True when at least one sent group was acknowledged, and false when no group needed sending.
    return ok;
  }
  
  @Override
  public void requestAccessoryState(Block bl) {}

  @Override
  public void checkFeedbackModule(int sensorIndex) throws IOException {
    // Once a cab address has been accepted, sensors are not polled.
    if(cabAddressed) return;
    Packet reply=transport.executeWithByte(NceCommand.AIU_STATUS, sensorIndex);
    // Replies shorter than two bytes are ignored, and only the first byte is used as the state.
    if(reply.getSize()>=2) {
      int state=reply.unsignedByte(0);
      this.setAddressRange(sensorIndex, state, 16383);
    }
  }

  @Override
  protected boolean setAspect(Block bl, int aspect, int style) throws IOException {
    Address accAdr=bl.getSwitchState();
    // Returns false when the block has no switch address. Otherwise accessory data code 5 is sent
    // with the style as the last byte.
    if(accAdr==null) return false;
    int accAddress=accAdr.getNumber();
    return transport.executeWithThreeBytes(NceCommand.ACCESSORY, accAddress, 5, style).isOk();
  }

  public void pollSensors() throws IOException {
    // Module indices run from 1 up to the capacity, capped at 63. A capacity of 100 polls 63
    // modules, and a capacity of 0 polls none.
    int max=Math.min(getCapacity(),63);
    for(int i=1; i<=max; i++) checkFeedbackModule(i);
  }

  void runFeedbackCheck() {
    if(feedbackTimer!=null) {
      IOException ioErr;
      try {
        pollSensors();
        return;
      }
      catch(EOFException ex) {
        ioErr=ex;
        cancelFeedbackTimer();
      }
      catch(IOException ex) {
        ioErr=ex;
        cancelFeedbackTimer();
        LOG8.warning("Feedback could not be checked:"+ioErr);
      }
      catch(Exception ex) {
        LOG8.severe("Unexpected exception in feedback timer task:"+ex);
        return;
      }
      reportIoError(ioErr);
    }
  }
  
}
