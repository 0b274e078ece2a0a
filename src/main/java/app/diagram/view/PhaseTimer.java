package app.diagram.view;

/**
 * Alternates on and off phases of equal length and notifies the owner only when the phase flips.
 */
public abstract class PhaseTimer implements TickListener {


  //
  // variables
  //

  /**
   * Current phase
   */
  private boolean active;

  /**
   * Timer owner
   */
  protected final TickScheduler owner;


  /**
   * Flash period
   */
  private int period;


  //
  // constructors
  //

  /**
   * Creates a new timer.
   */
  public PhaseTimer (final TickScheduler owner, int period) {

    this.owner = owner;
    this.period = period;
  }

  
  //
  // private methods
  //

  /**
   * Returns whether the specified time is on phase.
   */
  private boolean phaseAt (final long time) {
    
    // With period 500 the cycle is 1000, so time 1200 leaves 200 (on) and time 1700 leaves 700
    // (off).
    int period2 = period << 1;
    return time % period2 < period;
  }
  
  //
  // TickListener interface
  //

  @Override
  public void onTick (final long time) {

    // A disabled timer keeps its last phase, but isOn still reports false.
    if (!isEnabled()) {
      return;
    }

    final boolean active2 = phaseAt (time);
    if (active != active2) {
      active = active2;
      owner.notifyChanged();
    }
  }


  //
  // methods
  //

  /**
   * Removes the timer from its owner.
   */
  public void stop() {

    if (!isEnabled()) {
      return;
    }

    owner.removeListener (this);
  }


  /**
   * Returns true if the timer is flashing.
   */
  protected abstract boolean isEnabled();


  /**
   * Returns true if the timer flash is on.
   */
  public final boolean isOn() {

    return isEnabled() && active;
  }


  /**
   * Updates the phase without notifying owner.
   */
  public void refreshPhase() {
    
    // Uses the same wall clock that the ticks use, so the phase matches the next onTick.
    active = phaseAt (System.currentTimeMillis());
  }
  
  /**
   * Sets the period. Must be in milliseconds
   */
  public void setPeriod (final int count) {

    period = count;
  }
}
