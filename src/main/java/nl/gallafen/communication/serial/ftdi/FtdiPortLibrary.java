/*
 * Offers attached FTDI devices as serial ports, each named by the device's serial number.
 * listPorts reports valid devices only, and openPort opens the device whose serial number equals
 * the requested name and wraps it in an FtdiPort. Version details are logged only on Windows at
 * CONFIG level.
 */
package nl.gallafen.communication.serial.ftdi;

import app.collect.immutable.ImmutableList;
import app.collect.immutable.PlatformInfo;
import nl.gallafen.communication.serial.AbstractPortGroup;
import nl.gallafen.communication.serial.PortInfo;
import nl.gallafen.communication.serial.PortType;
import nl.gallafen.communication.serial.SerialConnection;
import nl.gallafen.communication.serial.port.NotFoundException;
import nl.gallafen.communication.serial.port.SerialPortException;
import nl.gallafen.ftdi.usb.DeviceInfo;
import nl.gallafen.ftdi.usb.FtdiDevice;
import nl.gallafen.ftdi.usb.FtdiException;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * FTDI provider.
 */
public final class FtdiPortLibrary extends AbstractPortGroup {

  private static final Logger LOG = Logger.getLogger(FtdiPortLibrary.class.getName());

  public FtdiPortLibrary() {
    super(PortType.FTDI);
    if (LOG.isLoggable(Level.CONFIG) && PlatformInfo.getCurrent().getOsType().isWindows()) {
      try {
        LOG.config("FTDI library version: " + FtdiDevice.getLibraryVersion().format(""));
      } catch (IOException x) {
        x.printStackTrace();
      }
    }
  }

  /**
   * List attached FTDI devices.
   *
   * @return The device descriptions.
   */
  private synchronized DeviceInfo[] listDevices() {
    return FtdiDevice.listDevices();
  }

  private void logDriverInfo(FtdiDevice device) {
    if (LOG.isLoggable(Level.CONFIG) && PlatformInfo.getCurrent().getOsType().isWindows()) {
      try {
        var version = device.getDriverVersion();
        var com = device.getComPortNumber();
        LOG.config("FTDI driver version: " + version.format(""));
        LOG.config("COM port number: " + com);
      } catch (IOException x) {
        x.printStackTrace();
      }
    }
  }

  /**
   * Returns the first device whose serial number equals portName, already opened, or null when
   * none match.
   */
  private synchronized FtdiDevice findDevice(String portName) throws FtdiException {
    var devices = listDevices();
    for (var device : devices) {
      if (portName.equals(device.getSerialNumber())) {
        return FtdiDevice.open(device);
      }
    }
    return null;
  }

  @Override
  public ImmutableList<PortInfo> listPorts() {
    var array = listDevices();
    int n = 0;
    // Moves the valid entries to the front of the same array. For valid, invalid, valid the loop
    // ends with n at 2 and the third entry moved to index 1, and only the first n entries are
    // mapped.
    for (int i = 0; i < array.length; ++i) {
      if (array[i].isValid()) {
        array[n++] = array[i];
      }
    }
    return ImmutableList.mapArrayPrefixNonNull(array, n, PortInfo::fromFtdiDevice);
  }

  @Override
  public SerialConnection openPort(String portName, PortType portType, String appName, int openTimeoutMillis)
      throws SerialPortException {
    // An unsupported port type and an unknown serial number both end in NotFoundException. An
    // FtdiException from opening is rethrown as a SerialPortException carrying the port name.
    if (supports(portType)) {
      try {
        var device = findDevice(portName);
        if (device != null) {
          logDriverInfo(device);
          // The FtdiPort is named with appName, not with the serial number.
          return new FtdiPort(device, appName, openTimeoutMillis);
        }
      } catch (FtdiException x) {
        throw new SerialPortException(portName, x.getMessage());
      }
    }
    throw new NotFoundException(portName);
  }

}
