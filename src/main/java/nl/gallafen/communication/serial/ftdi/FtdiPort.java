/*
 * Drives an FTDI USB serial device as a SerialConnection, taking line settings from the inherited
 * getters. open must run before streaming: it configures the device in a fixed order and, with
 * RTS/CTS flow control, checks the handshake. The streams read and write the device directly, and
 * close closes the device itself.
 */
package nl.gallafen.communication.serial.ftdi;

import app.collect.immutable.Sleeper;
import nl.gallafen.ftdi.usb.FtdiDevice;
import nl.gallafen.ftdi.usb.FtdiException;
import nl.gallafen.ftdi.usb.FtdiInputStream;
import nl.gallafen.ftdi.usb.FtdiOutputStream;

import java.io.EOFException;
import java.io.IOException;

/**
 * Serial interface provider to FTDI USB-to-serial hardware.
 */
public final class FtdiPort extends BufferedSerialPort {

  private final FtdiDevice device;

  /**
   * Constructor.
   *
   * @param device        The serial device of the port to open.
   * @param portName      The name given to the port.
   * @param openTimeoutMillis The time to wait to open the port.
   */
  public FtdiPort(FtdiDevice device, String portName, int openTimeoutMillis) {
    super(portName, openTimeoutMillis);
    this.device = device;
  }

  private void configure() throws EOFException, FtdiException {
    device.setBaudrate(getBaudRate());
    device.setDataCharacteristics(getDataBits(), getStopBits(), getParity());
    device.setFlowControl(getFlowControl());
  }

  private boolean isClearToSend() throws FtdiException {
    return device.getModemStatus().isCts();
  }

  private boolean isSerialBlocked() {
    return getFlowControl().usesRtsCts();
  }

  @Override
  public void open() throws IOException {
    int size = getBufferSize();
    int timeout = getTimeout();
    var flagCharacters = getLastByte();
    int timeoutMillis = getFlags();
    try {
      // Both USB transfer sizes use the buffer size; a failure here is printed and open carries
      // on.
      device.setUsbParameters(size, size);
    } catch (IOException x) {
      x.printStackTrace();
    }
    if (flagCharacters != null) {
      device.setChars(flagCharacters, true, (byte)0, false);
    } else {
      device.setChars((byte)0, false, (byte)0, false);
    }
    device.setLatencyTimer(timeout);
    device.setTimeouts(timeoutMillis, timeoutMillis);
    configure();
    // Both buffers are purged after configuring, so no bytes received under the old settings are
    // delivered, and then there is a 20 ms pause before the handshake.
    device.purge(true, true);
    Sleeper.sleepMillis(20L);
    // Optional handshake
    if (isSerialBlocked()) {
      // Raises RTS and allows 50 ms for the peer to answer. Without CTS the device is closed
      // before the exception, so a failed open does not leave it held.
      device.setRts(true);
      Sleeper.sleepMillis(50L);
      if (! isClearToSend()) {
        close();
        throw new IOException("Not clear to send");
      }
    }
  }

  @Override
  public void close() throws FtdiException {
    device.close();
  }

  @Override
  public FtdiInputStream getInputStream() {
    // Each call wraps the same device in a new stream.
    return new FtdiInputStream(device);
  }

  @Override
  public FtdiOutputStream getOutputStream() {
    return new FtdiOutputStream(device);
  }

  @Override
  public boolean isUsable() {
    return ! device.isClosed();
  }

}
