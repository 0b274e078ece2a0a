/*
 * Factory for ElvaBex controllers. It accepts only feedback control types and reports a fixed
 * family id byte as its flags. It passes itself to each ElvaBex it creates, which reads the module
 * count as its slow update interval and the callback for its link.
 */
package app.elvabex;

import app.layout.model2.ControlType;
import app.station.AccessoryHandler;
import app.station.BaseAccessory;
import app.station.ControlHandler;
import app.station.DuplexStream;

public final class ModuleFactory extends BaseAccessory
  {
  /**
   * Returned by getFlags for every instance.
   */
  private static final Byte FAMILY_ID = Byte.valueOf((byte)0x7e);

  public ModuleFactory(ControlHandler callback)
    {
    super(callback);
    }

  //---------------------------------------------------------------------------

  public int getModuleCount()
    {
    // Fixed at 1. ElvaBex uses it as the slow update interval in seconds.
    return 1;
    }

  //---------------------------------------------------------------------------
  // BaseAccessory
  //---------------------------------------------------------------------------

  @Override
  public boolean isSupported(ControlType type)
    {
    return type.isFeedbacks();
    }

  //---------------------------------------------------------------------------
  // BaseAccessory
  //---------------------------------------------------------------------------

  @Override
  public final Byte getFlags()
    {
    return FAMILY_ID;
    }

  //---------------------------------------------------------------------------
  // BaseAccessory
  //---------------------------------------------------------------------------

  @Override
  public AccessoryHandler createHandler(DuplexStream stream)
    {
    // Each stream gets its own controller, and all of them share this factory.
    return new ElvaBex(stream, this);
    }
  }
