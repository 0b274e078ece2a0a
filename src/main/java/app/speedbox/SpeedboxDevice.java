/*
 * Connects to a speed measurement box over a text line protocol and reports its readings as a
 * measurement device. onStart connects, reads the version, sends the unit language and model
 * scale, then registers the device address. Lines from the link arrive in handleEvent. Numeric
 * lines are converted from m/s to km/h and held in SpeedState until a "Wait" line publishes them;
 * "Left" and "Right" reset the state and clear the published value. The ValueHandler methods send
 * display text, or start, stop and cancel commands, back to the box.
 */
package app.speedbox;

import app.collect.immutable.ImmutableList;
import app.collect.immutable.Sleeper;
import app.layout.model.Zone;
import app.layout.model2.DeviceAddress;
import app.layout.model2.DeviceList;
import app.layout.model2.LayoutListener;
import app.layout.model2.SpeedSystem;
import app.model.Scale;
import app.station.AbstractController;
import app.station.DuplexStream;
import app.station.ValueHandler;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class SpeedboxDevice extends AbstractController implements ValueHandler
  {
  private static final Logger logger = Logger.getLogger(SpeedboxDevice.class.getName());

  private final SpeedboxLink connection;
  /**
   * Listener from the game state that receives published speeds and clears for deviceId.
   */
  private final LayoutListener control;

  private final DeviceAddress deviceId;
  /**
   * Speed parsed from an event but not yet published; setFloatValue also checks it to decide
   * whether to send a cancel.
   */
  private final SpeedState speedState;

  //---------------------------------------------------------------------------

  public SpeedboxDevice(DuplexStream stream, SpeedboxFactory family)
    {
    super(family);
    SpeedboxDevice self = this;
    this.connection = new SpeedboxLink(stream, family.getCallback(), reply -> { self.handleEvent(reply); });
    this.control = getGameState().getIterator();
    this.deviceId = new DeviceAddress(SpeedSystem.SPEEDBOX);
    this.speedState = new SpeedState();
    }

  //---------------------------------------------------------------------------

  private void connect() throws IOException
    {
    // Connect waits up to 3000 ms per try and 6000 ms in total; without a valid reply startup
    // fails with an IOException.
    if (!this.connection.sendCommandTimeout("Connect iTrain", 3000))
      {
      throw new IOException("Could not connect to Speedbox");
      }
    }

  //---------------------------------------------------------------------------

  private void disconnect() throws IOException
    {
    this.connection.sendCommand("Disconnect"); // no relevant result
    }

  //---------------------------------------------------------------------------

  private void sendUnit() throws IOException
    {
    // Sends the language that TextFormat chose once, either German or English.
    this.connection.sendCommand("Set "+TextFormat.language);
    }

  //---------------------------------------------------------------------------

  private void sendScale() throws IOException
    {
    Scale scale = getGameState().getDisplay().getColor();
    // The command carries the ratio of the Scale taken from the game state.
    this.connection.sendCommand("Scale "+scale.getRatio());
    }

  //---------------------------------------------------------------------------

  private void publishSpeed(float speed)
    {
    this.control.applyEffect(this.deviceId, new FloatValue(speed));
    }

  //---------------------------------------------------------------------------

  private void clearSpeed()
    {
    this.control.onCleared(this.deviceId);
    }

  //---------------------------------------------------------------------------

  private void handleEvent(Reply message)
    {
    // Text with a decimal point is treated as a speed, so "12.5" is stored as 45.0 km/h; an
    // unparseable number is only logged.
    if (message.hasDecimal())
      {
      float speed = message.toFloat();

      if (Float.isNaN(speed))
        {
        if (logger.isLoggable(Level.WARNING))
          {
          logger.warning("Unknown speed: " + message.toString());
          }
        }

      else
        {
        // m/s to km/h
        speed *= 3.6f;

        this.speedState.setSpeed(speed);

        if (logger.isLoggable(Level.FINE))
          {
          logger.fine("Speedbox = " + speed + " km/h");
          }
        }

      return;
      }

    String text = message.toString();

    switch (text)
      {
      // Both side events reset the stored speed to 0 and clear the published value.
      case "Left":
        this.speedState.resetLeft();

        clearSpeed();
        break;

      case "Right":
        this.speedState.resetRight();

        clearSpeed();
        break;

      case "Wait":
        // Publishes and clears the stored speed; if nothing is pending, the published value is
        // NaN.
        publishSpeed(this.speedState.takeSpeed());

        logger.fine("Speedbox finished");
        break;

      default:
        if (logger.isLoggable(Level.CONFIG))
          {
          logger.config("Event: " + text);
          }

        break;
      }
    }

  //---------------------------------------------------------------------------

  private void readVersion() throws IOException
    {
    Reply response = this.connection.query("Version");

    // The version line becomes the title of a zone sent as device data; with no reply nothing is
    // sent.
    if (response != null)
      {
      sendDeviceData(Zone.create(response.toString()));
      }
    }

  //---------------------------------------------------------------------------
  // ValueHandler
  //---------------------------------------------------------------------------

  @Override
  public boolean setFloatValue(int channelAddress, float value, String unit) throws IOException
    {
    // NaN means clear. Mcancel is sent only when a speed is pending, and consumePending drops that
    // value either way; with nothing pending the method returns true without sending.
    if (Float.isNaN(value))
      {
      if (this.speedState.consumePending())
        {
        logger.fine("Measurement info Mcancel");
        return this.connection.sendCommand("Mcancel"); // no relevant result
        }

      return true;
      }

    // The value is rounded before formatting, so 7.6 with unit km/h is sent as "Text 08->km/h".
    String text = TextFormat.formatMeasurement(Math.round(value), unit);

    if (logger.isLoggable(Level.FINE))
      {
      logger.fine("Measurement info " + text);
      }

    return this.connection.sendCommand("Text "+text);
    }

  //---------------------------------------------------------------------------
  // ValueHandler
  //---------------------------------------------------------------------------

  @Override
  public boolean setBooleanValue(int channelAddress, boolean state) throws IOException
    {
    // True sends Mauto and false sends Mstop; the link accepts Ok or Not free as the answer to
    // either.
    String command = (state) ? "Mauto" : "Mstop";

    if (logger.isLoggable(Level.FINE))
      {
      logger.fine("Measurement config " + command);
      }

    return this.connection.sendCommand(command);
    }

  //---------------------------------------------------------------------------
  // AbstractController
  //---------------------------------------------------------------------------

  @Override
  protected void releaseHardware()
    {
    // Unregisters the measurement device before the link closes.
    setMeasurementDevice(DeviceList.EMPTY);
    this.connection.close();
    }

  //---------------------------------------------------------------------------
  // AbstractController
  //---------------------------------------------------------------------------

  @Override
  public void close() throws IOException
    {
    // Disconnect is tried first; the finally block runs the base close even if the disconnect
    // throws.
    try
      {
      disconnect();
      }
    finally
      {
      super.close();
      }
    }

  //---------------------------------------------------------------------------
  // AbstractController
  //---------------------------------------------------------------------------

  @Override
  public void onStart() throws IOException
    {
    // Wait before connecting
    Sleeper.sleepMillis(1000L);

    // Discards anything received during the wait, so older lines are not mixed with the connect
    // reply.
    this.connection.flushInput();

    setProgress(20);
    connect();

    setProgress(30);
    readVersion();

    setProgress(50);
    sendUnit();

    setProgress(70);
    sendScale();

    setProgress(90);
    // Registered as a measurement device only after all setup commands have been sent.
    setMeasurementDevice(DeviceList.of(ImmutableList.ofSingle(this.deviceId)));

    setProgress(100);
    setProgress(-1);
    }
  }
