package app.signal;

import app.layout.model2.TimeConfig;
import app.layout.model2.RouteSettings;
import app.layout.model2.LayoutClock;
import app.io2.EventType;
import app.event.listener.TimeListener;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Base implementation holding a time configuration and a clock.
 * <p>
 * Use the {@link RouteSettings} interface to access this class.
 */
public abstract class Controllable extends ObservableItem<TimeListener> implements RouteSettings {

  /**
   * The configuration for the entity.
   */
  private final AtomicReference<TimeConfig> config = new AtomicReference<>(TimeConfig.DEFAULT);

  /**
   * The clock of the entity.
   */
  private final LayoutClock timer = new LayoutClock(this);

  /**
   * Creates a new instance.
   *
   * @param context The {@link ComponentProvider} to use.
   */
  protected Controllable(final ComponentProvider context) {
    super(context);
  }

  /**
   * getAndSet stores the new config even when it equals the old one. Events go out only when the
   * value differs, and listeners receive the previous config.
   */
  @Override
  public final boolean applyTimeConfig(final TimeConfig newConfig) {
    final TimeConfig oldConfig = config.getAndSet(newConfig);

    if (oldConfig.equals(newConfig)) {
      return false;
    }

    fireConfigChanged(oldConfig);

    final InfoServer infoServer = getInfoServer();

    if (infoServer != null && infoServer.hasConnections()) {
      infoServer.getResponder().sendClock(EventType.CONFIG_CHANGED, newConfig);
    }

    return true;
  }

  @Override
  public final boolean isPaused() {
    return timer.isPaused();
  }

  @Override
  public final TimeConfig getTimeConfig() {
    return config.get();
  }

  @Override
  public final LayoutClock getClock() {
    return timer;
  }

  /**
   * Sets the clock time; listeners and the info server are told only when the clock reports a
   * change.
   */
  @Override
  public final boolean updateTime(final int range) {
    boolean changed = false;

    if (timer.updateTime(range)) {
      changed = true;

      fireTimeChanged(range);

      final InfoServer infoServer = getInfoServer();

      if (infoServer != null && infoServer.hasConnections()) {
        infoServer.getResponder().sendTimeValue(EventType.TIME_CHANGED, range);
      }
    }

    return changed;
  }

  /**
   * The flag is passed to the clock as its paused state. Only the info server is told
   * here; the clock notifies its own listeners.
   */
  @Override
  public final boolean applyPaused(final boolean paused) {
    boolean changed = false;

    if (timer.setPaused(paused)) {
      changed = true;

      final InfoServer infoServer = getInfoServer();

      if (infoServer != null && infoServer.hasConnections()) {
        infoServer.getResponder().sendTimeFlag(EventType.PAUSED, paused);
      }
    }

    return changed;
  }

  @Override
  public final int getTime() {
    return timer.getSeconds();
  }

  private void fireConfigChanged(final TimeConfig oldConfig) {
    notifyListeners(listener -> notifyConfig(oldConfig, listener));
  }

  private void fireTimeChanged(final int range) {
    notifyListeners(listener -> notifyTime(range, listener));
  }

  private void notifyConfig(final TimeConfig oldConfig, final TimeListener listener) {
    listener.timeConfigChanged(this, oldConfig);
  }

  private void notifyTime(final int range, final TimeListener listener) {
    listener.timeChanged(this, range);
  }
}
