/*
 * Turns sentences from the speed device into speed reports and a single version report.
 * ZellerReader calls parseSentence on its read thread for each chunk. The leading count is
 * converted using the current scale and passed to reportSpeed. A version suffix is parsed only
 * while lastFix is null and is sent once as device data. onStart starts the reader and publishes
 * the sensor, and releaseHardware withdraws it and closes the reader.
 */
package sensor.speed;

import app.archive.Version;
import app.layout.model.Zone;
import app.layout.model2.SpeedSystem;
import app.model.Scale;
import app.station.DuplexStream;

import java.io.IOException;

/**
 * Implements live feedback of train speed.
 */
public final class ZellerSpeedSensor extends SpeedSensorBase {

  private final ZellerReader reader;

  /** Version reported by the device, once known. */
  private volatile Version lastFix;

  public ZellerSpeedSensor(DuplexStream stream, SensorFactoryBase creator) {
    super(stream, creator, SpeedSystem.SPEED_CAT);
    this.reader = new ZellerReader(stream, creator.getCallback(), this::parseSentence);
  }

  /**
   * Scales not listed give NaN, which makes updateSpeedFromCount skip the reading.
   */
  private static double wheelFactor(Scale scale) {
    switch (scale) {
    case TT:
    case N:
    case N_UK:
      return 0.00375;
    case HO:
    case O:
    case O_UK:
    case O_US:
    case S:
    case I:
    case OO:
      return 0.00595;
    default:
      return Double.NaN;
    }

  }

  /*
   * Sentence format: '*' followed by the speed count, optionally followed by ";V" and a major.minor version.
   */
  private void parseSentence(byte[] buffer, int len) {
    int pos = 0;

    int c = buffer[pos++] & 0xFF;
    // A chunk that does not start with '*' is dropped whole, count and version included.
    if (c != '*') {
      // discard partial input
      return;
    }

    int speed = 0;
    while (pos < len) {
      c = buffer[pos++] & 0xFF;
      if (c < '0' || c > '9') {
        break;
      }
      speed = speed * 10 + c - '0';
    }

    updateSpeedFromCount(speed);

    // Example "*123;V1.2": speed 123, then c is ';', 'V' follows, major 1, '.' and minor 2, so
    // version 1.2 is applied. If the digits fill the chunk, c stays a digit and no version is
    // read.
    if (c == ';' && lastFix == null && pos < len) {
      c = buffer[pos++] & 0xFF;
      if (c == 'V') {
        int major = 0;
        int minor = 0;
        while (pos < len) {
          c = buffer[pos++] & 0xFF;
          if (c < '0' || c > '9') {
            break;
          }
          major = major * 10 + c - '0';
        }
        if (c == '.') {
          while (pos < len) {
            c = buffer[pos++] & 0xFF;
            if (c < '0' || c > '9') {
              break;
            }
            c -= '0';
            minor = minor * 10 + c;
          }
        }

        applyFix(Version.ofMajorMinor(major, minor));
      }
    }
  }

  private void updateSpeedFromCount(int speed) {
    Scale scale = getGameState().getDisplay().getColor();
    double wheelFactor = wheelFactor(scale);
    if (Double.isNaN(wheelFactor)) {
      return;
    }
    // For HO and a count of 100, 0.00595 times the constant times 100 is about 0.841, which is
    // then multiplied by the scale ratio.
    reportSpeed((float) (wheelFactor * 1.413716694115407 * speed * scale.getRatio()));
  }

  private void applyFix(Version newer) {
    // Once lastFix is set, later sentences skip version parsing; volatile makes the value written
    // on the read thread visible to other threads.
    lastFix = newer;
    sendDeviceData(Zone.create(newer.toBuildString()));
  }

  @Override
  protected final void releaseHardware() {
    setStatusOff();
    reader.close();
  }

  @Override
  public final void onStart() throws IOException {
    reader.flushInput();
    setProgress(-1);
    setStatusOn();
  }
}
