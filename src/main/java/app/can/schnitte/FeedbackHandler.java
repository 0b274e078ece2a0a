/*
 * Drives a feedback interface over a ProtocolSession. Start-up registers for feedback events and
 * asks for the version. If feedbacks are in use it also asks for the module count, then hands
 * control to onDisconnect. Replies to those requests are handled inline, while every message the
 * session passes to its listener goes through handleEvent, which sends version, config and
 * feedback-state messages to the same handlers. Feedback messages carry (module, high byte, low
 * byte) triples that become per-module 16-bit values via setAddressDefault, and closing sends END
 * before the base close.
 */
package app.can.schnitte;

import app.station.AbstractController;
import app.station.DuplexStream;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class FeedbackHandler extends AbstractController {

  private static final Logger LOG9 = Logger.getLogger(FeedbackHandler.class.getName());

  /**
   * Module count from byte 1 of the last CONFIG message; it is only stored and logged here.
   */
  private int                 moduleCount;

  private final ProtocolSession session;

  public FeedbackHandler(DuplexStream stream, FeedbackHandlerFactory factory) {
    super(factory);
    session = new ProtocolSession(stream, factory.getCallback(), m -> handleEvent(m));
  }

  private void requestRegister() throws IOException {
    session.request(MessageType.REGISTER);
  }

  private void handleConfig(Message message) {
    moduleCount = message.unsignedByte(1);
    if (LOG9.isLoggable(Level.FINE))
      LOG9.fine("Total module count=" + moduleCount);
  }

  private void handleEvent(Message message) {
    MessageType type = message.getType();
    switch (type) {
      case VERSION:
        LOG9.fine("Version via event");
        handleVersion(message);
        break;

      case CONFIG:
        LOG9.fine("Config via event");
        handleConfig(message);
        break;

      case INPUT:
      case MODULES:
        if (hasFeedbacks())
          handleFeedbacks(message);
        break;

      default:
        if (LOG9.isLoggable(Level.INFO))
          LOG9.info("Unknown message: " + message);
        break;
    }
  }

  private void handleFeedbacks(Message message) {
    int len = message.getSize();
    int total = message.unsignedByte(1);
    final int startIndex = 2;

    // Each entry takes three bytes after the two header bytes, so total=2 needs at least 8 bytes;
    // a shorter message is dropped whole rather than partly applied.
    if (len < total * 3 + startIndex) {
      LOG9.warning("Feedback message to small: " + message);
      return;
    }

    int i = startIndex;
    for (int module = 0; module < total; module++) {
      // each entry: module number, high byte, low byte
      int number = message.unsignedByte(i++);
      int b1 = message.unsignedByte(i++);
      int b2 = message.unsignedByte(i++);
      // High byte first: b1=0x12 and b2=0x34 give 0x1234.
      int v = (b1 << 8) | b2;
      setAddressDefault(number, v);
    }

    LOG9.finer("Feedbacks processed");
  }

  private void handleVersion(Message message) {
    String text = message.getText();
    sendDeviceData(text);
    if (LOG9.isLoggable(Level.CONFIG))
      LOG9.config("CanDigitalBahn version: " + text);
  }

  private void readConfig() throws IOException {
    Message reply = session.request(MessageType.CONFIG);
    if (reply != null) {
      handleConfig(reply);
    }
  }

  private void readVersion() throws IOException {
    Message reply = session.request(MessageType.VERSION);
    if (reply != null) {
      handleVersion(reply);
    }
  }

  @Override
  protected void releaseHardware() {
    session.close();
  }

  @Override
  public void close() throws IOException {
    // END is not a valid type for sendAndWait, so this only writes the request and does not wait
    // for a reply.
    session.request(MessageType.END);
    super.close();
  }

  @Override
  public void onStart() throws IOException {
    session.flushInput();
    requestRegister();
    readVersion();
    if (hasFeedbacks()) {
      readConfig();
    }
    onDisconnect();
  }

  @Override
  public void checkFeedbackModule(int delay) {
    if (LOG9.isLoggable(Level.FINE))
      LOG9.fine("Check feedback module " + delay);
  }

}
