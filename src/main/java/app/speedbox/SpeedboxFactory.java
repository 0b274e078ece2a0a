/*
 * Factory that creates a SpeedboxDevice for each stream and passes itself, so the device can reach
 * its callback; it supports no control type.
 */
package app.speedbox;

import app.layout.model2.ControlType;
import app.station.AccessoryHandler;
import app.station.BaseAccessory;
import app.station.ControlHandler;
import app.station.DuplexStream;

public final class SpeedboxFactory extends BaseAccessory
  {
  public SpeedboxFactory(ControlHandler callback)
    {
    super(callback);
    }

  //---------------------------------------------------------------------------
  // BaseAccessory
  //---------------------------------------------------------------------------

  @Override
  public final boolean isSupported(ControlType type)
    {
    // No control type is handled here; the box works only as a measurement device.
    return false;
    }

  //---------------------------------------------------------------------------
  // BaseAccessory
  //---------------------------------------------------------------------------

  @Override
  public AccessoryHandler createHandler(DuplexStream stream)
    {
    return new SpeedboxDevice(stream, this);
    }
  }
