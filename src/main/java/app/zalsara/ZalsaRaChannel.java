/*
 * Line-based command channel to a device over a stream. Commands are written as ASCII text ended
 * by a carriage return, and a reply is whatever arrives within a timeout, trimmed of trailing "P>
 * " prompts and surrounding line ends. Packets reach it through accepts as 'O' plus hex bytes, CVs
 * are read and written with "C" commands, and '+' and '-' switch programming mode. flushInput must
 * run first, since it captures the version text and sends the init command.
 */
package app.zalsara;

import app.collect.immutable.ByteCodec;
import app.collect.immutable.ParseUtil;
import app.station.DuplexStream;
import app.station.ErrorHandler;
import app.station.NamedStream;
import calnevan.vendor.DccPacket;
import calnevan.vendor.PacketOutput;

import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ZalsaRaChannel extends NamedStream implements PacketOutput {

  private static final Logger LOG      = Logger.getLogger(ZalsaRaChannel.class.getName());

  /**
   * Combined with 0x800 in sendInit when checksums are off, giving 0x808.
   */
  private static int          baudCode = 8;

  private final byte[]        buffer   = new byte[128];

  private final boolean       checksumEnabled;

  /**
   * Volatile because flushInput sets it and getVersion reads it, possibly from another thread.
   */
  private volatile String     version;

  public ZalsaRaChannel(DuplexStream stream, ErrorHandler handler) {
    super("ZalsaRa", stream, handler);
    checksumEnabled = false;
  }

  private boolean expectOk() throws EOFException, UnsupportedEncodingException {
    return expectOkWithin(250);
  }

  private boolean expectOkWithin(int timeout) throws EOFException, UnsupportedEncodingException {
    String reply = readLine(timeout);
    if (reply != null && reply.length() > 0) {
      LOG.config(reply);
      return reply.equalsIgnoreCase("OK");
    }
    return false;
  }

  private boolean endsWithPrompt(int pos) {
    return buffer[pos++] == 'P' && buffer[pos++] == '>' && buffer[pos++] == ' ';
  }

  private synchronized String readLine(int timeout) throws EOFException, UnsupportedEncodingException {
    int size = waitForInput(timeout);
    int offset = 0;

    // Keeps reading while more data is available, so a reply that arrives in several pieces within
    // one wait is joined.
    while (size > 0) {
      // When the 128-byte buffer fills, the newest 64 bytes move to the front and reading
      // continues after them.
      if (offset == buffer.length) {
        // keep the newest half so the trailing reply survives a long banner
        System.arraycopy(buffer, buffer.length / 2, buffer, 0, buffer.length / 2);
        offset = buffer.length / 2;
      }
      offset += input.read(buffer, offset, Math.min(size, buffer.length - offset));
      size = input.available();
    }

    if (size < 0) {
      throw new EOFException("Cannot read data");
    }

    if (offset == 0) {
      LOG.config("No reply");
      return null;
    }

    // Example: "\r\nOK\r\nP> " loses the prompt, then its leading and trailing line ends, giving
    // "OK"; a reply made only of prompts gives an empty string.
    while (offset > 2 && endsWithPrompt(offset - 3)) {
      offset = offset - 3;
      if (offset == 0)
        return "";
    }

    int startPos = 0;
    for (; startPos < offset; startPos++) {
      int b = (buffer[startPos] & 255);
      if (!(b == '\r' || b == '\n'))
        break;
    }

    offset -= startPos;
    int last = offset;

    // strip trailing line ends only
    for (int i = offset - 1; i >= 0; i--) {
      int b = (buffer[startPos + i] & 255);
      if (b == '\r' || b == '\n') {
        last--;
      } else {
        break;
      }
    }

    String res = null;
    if (last != 0) {
      res = new String(buffer, startPos, last, "ASCII");
    } else {
      res = "";
    }
    return res;
  }

  private void writeChar(char b) throws IOException {
    output.write(b);
  }

  private void writeHex(int value) throws IOException {
    writeChar(' ');
    writeChar(ByteCodec.hexDigit(value >> 4));
    writeChar(ByteCodec.hexDigit(value & 0x0F));
  }

  private void endLine() throws IOException {
    output.write('\r');
    output.flush();
  }

  private void sendInit() throws IOException {
    // The constructor leaves checksums off, so this yields 0x808.
    int code = !checksumEnabled ? 0x800 | baudCode : 0x800;
    String command = ByteCodec.hexString(code, 2, "M h");
    writeString(command);
  }

  public synchronized void leaveProgrammingMode() throws IOException {
    writeCommand('-');
    expectOk();
  }

  @Override
  public void flushInput() throws IOException {
    super.flushInput();
    // An empty or missing greeting triggers a '?' query; the line that query returns is kept as
    // the version, and the version stays unchanged if both reads get nothing.
    String reply = readLine(250);

    if (reply == null || reply.isEmpty()) {
      writeCommand('?');
      reply = readLine(250);
    }

    if (reply != null) {
      version = reply;
      if (LOG.isLoggable(Level.CONFIG)) {
        LOG.config(reply);
      }
    }

    sendInit();
  }

  public String getVersion() {
    return version;
  }

  public synchronized int queryValue(int cvIndex) throws IOException {

    String cmd = "C " + cvIndex;

    writeString(cmd);
    String reply = readLine(4000);

    int value = -1;
    // A reply of "= h1F" parses as hex 31 and "= 42" as decimal 42; no reply, or any other form,
    // leaves -1.
    if (reply != null && reply.startsWith("= ")) {
      String valueString = reply.substring(2);
      if (valueString.startsWith("h")) {
        value = ParseUtil.parseHexInt(valueString.substring(1), -1);
      } else {
        value = ParseUtil.parseInt(valueString, -1);
      }
    }
    return value;
  }

  public synchronized void writeCommand(char cmd) throws IOException {
    writeChar(cmd);
    endLine();
  }

  public synchronized void writeString(String data) throws IOException {
    int len = data.length();
    for (int i = 0; i < len; i++) {
      char c = data.charAt(i);
      writeChar(c);
    }
    endLine();
  }

  @Override
  public synchronized boolean accepts(DccPacket p) throws IOException {
    int len = p.getSize();
    // Bytes 0x03 and 0x3F are sent as "O 03 3F" plus a carriage return, and true is returned
    // whatever the reply.
    writeChar('O');
    for (int i = 0; i < len; i++) {
      writeHex(p.unsignedByte(i));
    }
    if (checksumEnabled)
      writeHex(p.checksum());
    endLine();
    expectOk();
    return true;
  }

  public synchronized boolean sendCommandPair(int cvIndex, int data) throws IOException {
    String cmd = "C " + cvIndex + " " + data;
    writeString(cmd);
    return expectOkWithin(1000);
  }

  public synchronized void enterProgrammingMode() throws IOException {
    writeCommand('+');
    expectOk();
  }

}
