package nl.gallafen.communication.serial;

import nl.gallafen.communication.serial.port.CloseException;
import nl.gallafen.ftdi.usb.FtdiException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface SerialConnection {

  void open() throws IOException;

  OutputStream getOutputStream();

  InputStream getInputStream();

  void writeByte(Byte data);

  /**
   * Whether the port is open and can carry data. FtdiPort returns true whenever its device is not
   * closed.
   */
  boolean isUsable();

  void configure(BaudRate baudRate, DataBits dataBits, StopBits stopBits, Parity parity, FlowControl flowControl);

  void close() throws CloseException, FtdiException;

}
