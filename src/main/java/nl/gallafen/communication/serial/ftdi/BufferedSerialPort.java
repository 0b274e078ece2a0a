/*
 * Adds a fixed timeout of 10 and a buffer size of 256 to the base serial port, with no setters
 * here. FtdiPort uses them as its latency timer and its USB transfer sizes.
 */
package nl.gallafen.communication.serial.ftdi;

import nl.gallafen.communication.serial.AbstractSerialPort;

/**
 * Serial port with fixed timeout and buffer size settings.
 */
public abstract class BufferedSerialPort extends AbstractSerialPort {

  private volatile int timeout = 10;
  private volatile int bufferSize = 256;

  protected BufferedSerialPort(String portName, int openTimeoutMillis) {
    super(portName, openTimeoutMillis);
  }

  public int getTimeout() {
    return timeout;
  }

  public int getBufferSize() {
    return bufferSize;
  }

}
