/*
 * Writes NCE commands to the stream and reads their fixed-length replies. Each execute variant
 * checks that its argument bytes match the command's request length, writes the opcode and
 * arguments, flushes, and then reads in readResponse until the reply length has arrived. The
 * execute methods and flushInput are synchronized, so one thread's command write and reply read do
 * not interleave with another thread's, such as the session's feedback timer.
 */
package app.nce.link;

import app.station.DuplexStream;
import app.station.ErrorHandler;
import app.station.NamedStream;

import java.io.EOFException;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class NceTransport extends NamedStream {
  private static final Logger LOG=Logger.getLogger(NceTransport.class.getName());
  /**
   * Shared instances for the two common one-byte replies, which readReply returns instead of
   * allocating a new reply.
   */
  private static final NceReply ZERO_BYTE_REPLY=NceReply.ofByte('0');
  private static final NceReply OK_REPLY=NceReply.ofByte('!');
  private final ReplyListener listener;
  private boolean echoEnabled=false;

  public NceTransport(DuplexStream input, ErrorHandler callback, ReplyListener listener) {
    super("NCE", input, callback);
    this.listener=listener;
  }

  private int readByte(int timeout) {
    // A timeout of 0 selects the plain blocking read. readReply treats a negative result as end of
    // input.
    return timeout==0?input.read():input.readByteTimeout(timeout);
  }

  private NceReply readReply(int replyLength,int timeout) throws EOFException {
    if(replyLength==1) {
      int reply=readByte(timeout);
      if(reply<0) throw new EOFException();
      if(reply=='0') return ZERO_BYTE_REPLY;
      if(reply=='!') return OK_REPLY;
      return NceReply.ofByte(reply);
    }
    byte[] bytes=new byte[replyLength];
    int offset=0;
    // With a timeout, only the first byte waits under it. The remaining bytes come from blocking
    // bulk reads until replyLength bytes are filled; for example, PROG_READ_DIRECT reads one byte
    // with timeout 4000 and then one more.
    if(timeout!=0) {
      int value=readByte(timeout);
      if(value<0) throw new EOFException("Reader input ended");
      bytes[0]=(byte)value;
      offset++;
    }
    // A bulk read may return fewer bytes than requested, so each count is added to offset until
    // the array is full.
    while(offset<replyLength) {
      int len=input.read(bytes, offset, replyLength-offset);
      if(len<0) throw new EOFException("Reader input ended");
      offset+=len;
    }
    return new NceReply(bytes);
  }
  
  private NceReply readResponse(NceCommand request) throws EOFException {
    int timeout=request.getTimeout();
    // While echo is enabled, replies to other opcodes are handed to the listener, or logged at
    // CONFIG when there is none, before the awaited reply is read.
    if(echoEnabled) { 
      int command=readByte(timeout);
      while(command!=request.getCode()) {
        NceCommand cmd=NceCommand.fromCode(command);
        NceReply status=readReply(cmd.getReplyLength(), timeout);
        ReplyListener listener=this.listener;
        if(listener!=null) listener.onReply(cmd, status);
        else {
          if(LOG.isLoggable(Level.CONFIG)) LOG.config(status.describe(cmd.name(), 0));
        }
      }
    }
    return readReply(request.getReplyLength(),timeout);
  }
  
  private void writeHeader(NceCommand cmd, int num1) throws IOException {
    output.write(cmd.getCode());
    // num1 is written big-endian as two bytes, so 300 is sent as 1 then 44.
    output.write(num1>>8);
    output.write(num1&0xff);
  }
  
  @Override
  public synchronized void flushInput() throws IOException {
    super.flushInput();
  }

  public synchronized NceReply execute(NceCommand command) throws IOException {
    if(command.getRequestLength()!=0) throw new IllegalArgumentException("Input does not match opocde");
    output.write(command.getCode());
    output.flush();
    return readResponse(command);
  }

  public synchronized NceReply executeWithByte(NceCommand command, int num2) throws IOException {
    if(command.getRequestLength()!=1) throw new IllegalArgumentException("Input does not match opocde");
    output.write(command.getCode());
    output.write(num2);
    output.flush();
    return readResponse(command);
  }

  public synchronized NceReply executeWithTwoBytes(NceCommand command, int num1, int num2) throws IOException {
    if(command.getRequestLength()!=3) throw new IllegalArgumentException("Input does not match opocde");
    writeHeader(command, num1);
    output.write(num2);
    output.flush();
    return readResponse(command);
  }

  public synchronized NceReply executeWithThreeBytes(NceCommand command, int num1, int num2, int num3) throws IOException {
    if(command.getRequestLength()!=4) throw new IllegalArgumentException("Input does not match opocde");
    writeHeader(command, num1);
    output.write(num2);
    output.write(num3);
    output.flush();
    return readResponse(command);
  }

  public synchronized NceReply executeWithBytes(NceCommand command, int num1, int... data) throws IOException {
    // The two header bytes of num1 count toward the request length, so POM_LOC, with length 5,
    // takes exactly three data values.
    if(command.getRequestLength()!=data.length+2) throw new IllegalArgumentException("Input does not match opocde");
    writeHeader(command, num1);
    for(int n: data) output.write(n);
    output.flush();
    return readResponse(command);
  }

}
