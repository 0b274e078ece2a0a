/*
 * Drives DCC traffic through a ZalsaRaChannel. Speed, function, aspect and accessory requests
 * become calls on a DccTrackSink built on the channel, while programming-track CV reads and writes
 * go straight to the channel's C commands. Start-up flushes the channel, which reads the version
 * and sends init, then reports that version. onDisconnect enters programming mode and powers the
 * sink and track on, and onFinish reverses this. A FeedbackRouter is attached while the queue is
 * cleared and detached after initialization, and its onAddress callback purges that DCC address
 * from the sink.
 */
package app.zalsara;

import app.layout.model2.Address;
import app.layout.model2.Address3;
import app.layout.model2.Address4;
import app.layout.model2.AddressChain;
import app.layout.model2.Block;
import app.layout.model2.CvValue;
import app.layout.model2.Register;
import app.layout.model2.RouteView;
import app.station.AbstractDccController;
import app.station.CommandResult2;
import app.station.DuplexStream;
import app.station.FeedbackRouter;
import app.station.LocoSpeedInfo;
import app.station.ProtocolHandler;
import app.station.SpeedSteps;
import calnevan.vendor.DccTrackSink;
import loco.protocol.ProtocolType;
import loco.protocol.SelectableProtocol;

import java.io.IOException;

/**
 * DCC controller on an ZalsaRaChannel. Requests for non-DCC protocols are ignored or answered with
 * false.
 */
public final class ZalsaRaSession extends AbstractDccController<Address4> {

  private final ZalsaRaChannel   zalsara;
  private final ProtocolHandler dataPipe;
  private final FeedbackRouter pacer;

  public ZalsaRaSession(DuplexStream stream, ZalsaRaFactory factory) {
    super(factory, 16384, 2 * 1024);
    zalsara = new ZalsaRaChannel(stream, factory.getCallback());
    dataPipe = new DccTrackSink(zalsara, factory, factory.getCallback());
    pacer = new FeedbackRouter(factory.getSettings(), factory.getHost()) {

      @Override
      protected void onAddress(int a, ProtocolType t) {
        dataPipe.purgeAddress(ProtocolType.DCC, a);
      }
    };
  }

  @Override
  protected void releaseHardware() {
    dataPipe.close();
    zalsara.close();
  }

  @Override
  protected void clearQueue() {
    pacer.attach();
    super.clearQueue();
  }

  @Override
  protected boolean writeFunctions(SpeedSteps steps, int locoAddress, int group) {
    if (!steps.getAddressInfo().protocol().isDcc())
      return false;

    dataPipe.sendFunctions(steps, locoAddress, group);
    return true;
  }

  @Override
  protected boolean setAspect(Block block, int locoAddress, int accAddress) {
    return dataPipe.sendAspect(SelectableProtocol.DCC, locoAddress, accAddress);
  }

  @Override
  protected boolean writeSpeedStep(LocoSpeedInfo info, int value) {
    if (!info.getSpeedStep().isDcc())
      return false;

    dataPipe.sendSpeed(info, value);
    return true;
  }

  @Override
  public void onFinish() throws IOException {
    dataPipe.onPowerChanged(false);
    zalsara.leaveProgrammingMode();
    setTrackPowerOff();
  }

  @Override
  public void onDisconnect() throws IOException {
    zalsara.enterProgrammingMode();
    dataPipe.onPowerChanged(true);
    setTrackPowerOn();
  }

  @Override
  protected Address4 buildAccessoryCommand(Address4 adr, int port, Block component) {
    return adr;
  }

  @Override
  protected CommandResult2 writeAccessoryCommand(Address4 command, boolean on) {
    return dataPipe.sendAccessoryState(SelectableProtocol.DCC, command, on) ? CommandResult2.SUCCEEDED : CommandResult2.FAILED;
  }

  // ==========================================================================

  @Override
  public void onCommand(RouteView route, Address3 adr, Register reg, CvValue cv) throws IOException {
    ProtocolType p = route.getAddressInfo().protocol();
    if (!p.isDcc())
      return;

    AddressChain chain = route.getChain();
    // Without an address chain the address is 0, which skips main-track CV sends and is also what
    // sendCommandToAll receives.
    int locoAddress = chain != null ? chain.getAddress() : 0;
    int cvNumber = reg.getIndex();
    int value;

    // Index-zero registers only update the service state; no CV is sent.
    if (reg.isIndexZero()) {
      setServiceState(reg.getKind(), cv.getValue());
    } else if (reg.isMain()) {
      // Main-track access needs a real loco address; with address 0 nothing is sent and nothing is
      // reported.
      if (locoAddress > 0)
        dataPipe.sendCvService(p, locoAddress, cvNumber, cv);
    } else {
      // On the programming track reads and writes block on the channel, and a failed write or an
      // unparsable read is reported as -1; a request that is neither a read nor a write returns
      // with no report.
      if (cv.isRead()) {
        value = zalsara.queryValue(cvNumber);
      } else if (cv.isWrite()) {
        value = cv.getValue();
        if (!zalsara.sendCommandPair(cvNumber, value))
          value = -1;
      } else {
        return;
      }
      sendCommandToAll(locoAddress, cvNumber, value);
    }
  }

  @Override
  protected void initializeStation() throws IOException {
    // Must come first: it captures the version text read below and sends the init command before
    // the sink flushes.
    zalsara.flushInput();

    dataPipe.flush();

    String ver = zalsara.getVersion();
    // The version may be null if the device answered neither the greeting read nor the '?' query.
    sendDeviceData(ver);
  }

  @Override
  public void releaseVehicle(RouteView route, Address3 adr, Object value) {
    dataPipe.purgeVehicle(route);
  }

  @Override
  public void onOperation(Block block, Address3 accessoryAddress, Register reg, CvValue cv)
      throws IOException {
    SelectableProtocol p = block.getListener();
    if (!p.isDcc())
      return;

    Address adr = block.getSwitchState();
    // A block with no switch state uses address 0, which skips main-track sends but is still
    // passed to sendAccessoryCommand on the programming path.
    int turnoutAddress = adr != null ? adr.getNumber() : 0;
    int cvNumber = reg.getIndex();
    int value;
    if (reg.isMain()) {
      if (turnoutAddress > 0) {
        dataPipe.onCommandSent(block, p, turnoutAddress, cvNumber, cv);
      }
    } else {
      if (cv.isRead()) {
        value = zalsara.queryValue(cvNumber);
      } else if (cv.isWrite()) {
        value = cv.getValue();
        if (!zalsara.sendCommandPair(cvNumber, value))
          value = -1;
      } else {
        return;
      }
      sendAccessoryCommand(turnoutAddress, cvNumber, value);
    }
  }

  @Override
  protected void initializeDevices() {
    // nothing to do
  }

  @Override
  public void checkFeedbackModule(int delay) {
    // nothing to do
  }

  @Override
  public void requestAccessoryState(Block block) {
    // nothing to do
  }

  @Override
  protected void finishInitialization() throws IOException {
    super.finishInitialization();
    // Pairs with the attach in clearQueue, so the router's purging stops once initialization is
    // done.
    pacer.detach();
  }

  @Override
  public void requestVehicleState(RouteView route) {
    // nothing to do
  }
}
