package app.layout.model2;

import app.collect.immutable.ImmutableList;
import app.signal.KeyedSet;

/**
 * A keyed set of scheduled entries, keyed by their rolling stock.
 */
public final class EmptyAwareSet extends
    KeyedSet<RollingStock, ScheduledEntry, EmptyAwareSet> {

  public static final EmptyAwareSet EMPTY =
      new EmptyAwareSet(ImmutableList.empty());

  private EmptyAwareSet(ImmutableList<ScheduledEntry> settings) {
    // Entries are keyed by their train as a RollingStock; a train of another type throws
    // ClassCastException.
    super(settings, (value) -> value.getItem());
  }

  public static EmptyAwareSet of(ImmutableList<ScheduledEntry> settings) {
    // All empty lists share the EMPTY instance.
    return settings.isEmpty() ? EMPTY : new EmptyAwareSet(settings);
  }

  @Override
  protected EmptyAwareSet empty() {
    return EMPTY;
  }

  @Override
  protected EmptyAwareSet withItems(ImmutableList<ScheduledEntry> value) {
    return new EmptyAwareSet(value);
  }
}
