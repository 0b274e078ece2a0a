/*
 * Base for LoDi station controllers that talk to the hardware through a ProtocolSession. The
 * constructor connects the session to the parent's callback and to the subclass's onMessage.
 * Initialization flushes input, then reads the INFO reply to check the device type and record the
 * firmware version. Helpers wrap module name and version queries and status-checked requests.
 * Locomotive speed and function writes return false, and state and feedback requests do nothing.
 */
package app.control.accessory;

import app.archive.Version;
import app.layout.model2.Block;
import app.layout.model2.RouteView;
import app.station.AbstractDccController;
import app.station.AccessoryBinding;
import app.station.BaseAccessory;
import app.station.DuplexStream;
import app.station.LocoSpeedInfo;
import app.station.SpeedSteps;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implements the state machine for the LoDi base devices.
 *
 * @see BaseAccessory
 * @see AccessoryController
 */
public abstract class LodiDevice extends AbstractDccController<AccessoryBinding> {
  private static final Logger LOG = Logger.getLogger(LodiDevice.class.getName());

  private volatile Version version;

  private final DeviceType deviceType;

  /** The protocol processor. */
  protected final ProtocolSession session;

  /**
   * Creates a new instance.
   *
   * @param h0 the device manager
   * @param device the hardware interface
   */
  protected LodiDevice(
      DuplexStream device, BaseAccessory h0, int dlyInit, DeviceType deviceType) {
    super(h0, 16384, 2048);
    this.deviceType = deviceType;
    // dlyInit becomes the session's per-read timeout, and unsolicited messages reach the subclass
    // through onMessage.
    this.session = new ProtocolSession(device, h0.getCallback(), this::onMessage, dlyInit);
  }

  @Override
  protected void releaseHardware() {
    this.session.close();
  }

  @Override
  protected boolean writeFunctions(SpeedSteps steps, int digi, int phys) throws IOException {
    return false;
  }

  @Override
  protected boolean writeSpeedStep(LocoSpeedInfo info, int n) throws IOException {
    return false;
  }

  protected final String getModuleName(int bus) throws IOException {
    Message reply = session.request(Opcode.GET_MODULE_NAME, bus);
    return (reply != null) ? reply.getString(0) : null;
  }

  protected final Version getModuleVersion(int bus) throws IOException {
    Message ack = session.request(Opcode.GET_MODULE_VERSION, bus);
    if (ack != null) {
      int size = ack.getSize2();
      // Payload bytes 1 and 2 hold major and minor, so more than two payload bytes are required;
      // byte 0 is not used here.
      if (size > 2) {
        int v0 = ack.getIntAt(1);
        int v1 = ack.getIntAt(2);
        int v2 = (size > 3) ? ack.getIntAt(3) : -1;

        // With exactly three payload bytes the patch is -1, e.g. payload x,2,5 gives major 2,
        // minor 5, patch -1; if all parts are zero the result is null.
        if ((v0 > 0) || (v1 > 0) || (v2 > 0)) {
          return Version.ofMajorMinorPatch(v0, v1, v2);
        }
      }
    }
    return null;
  }

  public final Version getVersion() {
    return version;
  }

  public boolean isVersionAtLeast(int major, int minor) {
    Version v0 = getVersion();
    return (v0 != null) && v0.isAtLeast(major, minor);
  }

  @Override
  protected void initializeStation() throws IOException {
    session.flushInput();
    requestInfo();
  }

  @Override
  public void checkFeedbackModule(int delay) {}

  protected abstract void onMessage(Message reply);

  protected final void parseInfo(Message ack) throws IOException {
    if (ack.getOpcode() != Opcode.INFO) {
      LOG.warning("Illegal version info response");
      return;
    }
    int size = ack.getSize2();
    // A short reply is only logged and leaves the stored version unchanged, whereas a wrong device
    // type throws and propagates out of initializeStation through requestInfo.
    if (size < 4) {
      LOG.warning("Version info response too short " + size);
      return;
    }
    int type = ack.getIntAt(0);
    if (type != deviceType.getValue()) {
      throw new IOException("Incorrect device type " + type);
    }
    // Payload bytes 1 to 3 are major, minor and patch; the version is stored before it is reported
    // through sendDeviceData.
    Version v0 = Version.ofMajorMinorPatch(ack.getIntAt(1), ack.getIntAt(2), ack.getIntAt(3));
    this.version = v0;
    sendDeviceData(v0.format(""));
  }

  protected final void requestInfo() throws IOException {
    Message reply = session.request(Opcode.INFO);
    if (reply != null) {
      parseInfo(reply);
    } else {
      // No reply within the session's overall deadline is treated as end of stream.
      session.throwEof();
    }
  }

  @Override
  public final void requestVehicleState(RouteView task) {}

  @Override
  public final void requestAccessoryState(Block block) {}

  protected final boolean requestAndCheck(Opcode code, int... args) throws IOException {
    Message ack = session.request(code, args);
    if (ack != null) {
      int size = ack.getSize2();
      if (size > 0) {
        int rc = ack.getIntAt(0);
        // A non-zero status byte is only logged and the method still returns true, so true means a
        // reply arrived, not that the device accepted the request.
        if (rc != 0) {
          if (LOG.isLoggable(Level.WARNING)) {
            LOG.warning("Error " + rc + " for opcode " + code);
          }
        }
      }
      return true;
    }
    return false;
  }  
}
