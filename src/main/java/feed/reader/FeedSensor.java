/*
 * Parses comma-separated text lines delivered by FeedReader and applies them to the layout. A
 * usable line has at least four fields: the first is a place, the last two are a secondary flag
 * and a state, and everything between is the id, which may itself contain commas. The flag picks
 * either a LocationChain built from the state or the shared VehicleState instance. That value goes
 * to an indexed target through applyStateAt, or to the signal found by name together with the
 * flag.
 */
package feed.reader;

import app.collect.immutable.ParseUtil;
import app.layout.model2.LocationChain;
import app.layout.model2.Signal3;
import app.layout.model2.TimedValue;
import app.layout.model2.VehicleState;
import app.station.AbstractController;
import app.station.DuplexStream;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handles feedback messages from a Games on Track sensor.
 */
public final class FeedSensor extends AbstractController {

  private static final Logger LOG18 = Logger.getLogger(FeedSensor.class.getName());

  private final FeedReader feedReader;

  protected FeedSensor(DuplexStream stream, FeedSensorFactory creator) {
    super(creator);
    // Lines reach handleMessage through this callback, and the factory's callback also serves as
    // the reader's error handler.
    this.feedReader = new FeedReader(stream, creator.getCallback(), this::handleMessage);
  }

  private void handleMessage(FeedLine source) {
    String text = source.getText();
    int firstComma = text.indexOf(',');
    // A line without any comma is searched for the version header, and the text after that header
    // is sent on as device data.
    if (firstComma < 0) {
      String infoHeader = "version ";
      firstComma = text.indexOf(infoHeader);
      if (firstComma >= 0) {
        setVersion(text.substring(firstComma + infoHeader.length()));
      }
    }

    int lastComma = text.lastIndexOf(',');
    if (firstComma < 0 || lastComma < 0 || firstComma == lastComma) {
      LOG18.warning("Message does not even contain three fields:" + text);
      return;
    }
    int otherComma = text.lastIndexOf(',', lastComma - 1);
    if (otherComma <= firstComma) {
      LOG18.warning("Message does not contain at least four fields: " + text);
      return;
    }

    // Example "A,#3,1,2": firstComma 1, lastComma 6, otherComma 4, so place "A", id "#3", flag "1"
    // and state "2", giving LocationChain.of(2) applied at index 3.
    String place = text.substring(0, firstComma);
    String id = text.substring(firstComma + 1, otherComma).trim();

    String sp = text.substring(otherComma + 1, lastComma);
    String tail = text.substring(lastComma + 1);

    boolean secondary = (ParseUtil.parseInt(sp, 0) > 0);
    int state = ParseUtil.parseInt(tail, 0);
    VehicleState value;
    if (secondary) {
      value = LocationChain.of(state);
    } else {
      value = VehicleState.getInstance();
    }

    if (id.startsWith("#")) {
      int index = ParseUtil.parseInt(id.substring(1), 0);
      // Only a positive number after '#' selects an index; otherwise the id goes on to the name
      // lookup as written.
      if (index > 0) {
        applyStateAt(index, secondary, value);
        return;
      }
    }

    // An empty id or the pair "-1,-1" makes the place name the signal, so "B,-1,-1,0,0" looks up
    // "B".
    if (id.length() == 0 || id.equals("-1,-1")) {
      id = place;
    }

    Signal3 look = getSwitchStore().findByName(id);
    // Names with no matching signal are dropped without a warning.
    if (look == null) {
      return;
    }

    look.setSecondaryRoute(TimedValue.ofBooleanNow(secondary));
    look.setLamp(value);
  }

  private void setVersion(String text) {
    sendDeviceData(text);
  }

  @Override
  protected void releaseHardware() {
    feedReader.close();
  }

  @Override
  public void onStart() throws IOException {
    setProgress(0);
    feedReader.flushInput();
    setProgress(100);

    setProgress(-1);
  }

  @Override
  public void checkFeedbackModule(int flags) {
    if (LOG18.isLoggable(Level.FINE)) {
      LOG18.fine("Check feedback module "+flags);
    }
  }
}
