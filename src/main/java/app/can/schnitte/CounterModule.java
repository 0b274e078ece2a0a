/*
 * Settings object for a central that handles feedback control types: it keeps an integer counter
 * in the settings store under NEW_MFX_COUNTER and builds an AddressBinder for each stream, passing
 * itself so the binder can reach these settings.
 */
package app.can.schnitte;

import app.central.AddressBinder;
import app.central.CentralSettings;
import app.layout.model2.BitOperation;
import app.layout.model2.ControlType;
import app.layout.model2.DecoderCapabilities;
import app.station.AccessoryHandler;
import app.station.ConfigVariable;
import app.station.ControlHandler;
import app.station.DuplexStream;

public final class CounterModule extends CentralSettings {

  private static final DecoderCapabilities COUNTER_FORMAT = DecoderCapabilities.withMain(1024,
                                                                                              true,
                                                                                              BitOperation.WRITE_BYTE,
                                                                                              BitOperation.WRITE_BIT);

  @Override
  @SuppressWarnings("boxing")
  public boolean isSupported(ControlType type) {
    return type.isFeedbacks();
  }

  /**
   * Falls back to 0 when no counter has been stored yet.
   */
  public int readCounter() {
    return getIntValue(ConfigVariable.NEW_MFX_COUNTER, 0);
  }

  public CounterModule(ControlHandler controller) {
    super(controller, false);
  }

  /**
   * Uses the same key as readCounter, so a value written here is what a later readCounter returns.
   */
  public void writeCounter(int value) {
    setIntOption(ConfigVariable.NEW_MFX_COUNTER, value, 0);
  }

  @Override
  public AccessoryHandler createHandler(DuplexStream stream) {
    return new AddressBinder(stream, this);
  }

}
