/*
 * Keeps the registry of station accessories and acts as the feedback listener for each one it
 * holds. A station that the registry accepts gets this manager as its listener. Bulk replacement
 * and clear release the displaced stations and send one stationsChanged event. A state request
 * goes to the client session when there is one; otherwise it is handled like hardware feedback
 * through onFeedback, which notifies listeners and info-server clients only when the accessory
 * reports a real change. createStation builds a StationManager instance without registering it.
 */
package app.signal;

import app.io2.EventType;
import app.io2.Category;
import app.layout.model2.StationType;
import app.event.listener.StationListener;
import app.collect.immutable.ImmutableList;
import app.collect.immutable.Builders;
import app.layout.model2.Accessory;
import app.layout.model2.DecoderProperty2;
import app.layout.model2.StationState;

import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

/**
 * Base implementation for managing stations.
 */
public class StationManager2 extends AbstractItemRegistry<Accessory, DecoderProperty2, StationListener>
                             implements TrackRouteFeedbackListener {

  /** The logger. */
  private static final Logger LOGGER = Logger.getLogger(StationManager2.class.getName());

  /**
   * Creates a new instance.
   *
   * @param context The {@link ComponentProvider} to use.
   */
  public StationManager2(final ComponentProvider context) {
    super(context);
  }

  @Override
  public final boolean remove(final Accessory station) {
    final Accessory removed;

    synchronized (this) {
      // Removal goes by name, so the return below compares by reference. It is true only when the
      // registered instance was this same object, even though any station with the same name is
      // removed.
      removed = removeByName(station.getName());
    }

    if (removed != null) {
      // The refresh and the removal events run outside the lock and carry the argument rather than
      // the removed instance.
      removed.refresh();
      onStationRemoved(station);
    }

    return removed == station;
  }

  @Override
  public final ImmutableList<Accessory> addAll(final Collection<Accessory> stations) {
    final ImmutableList<Accessory> oldStations;
    final ImmutableList<Accessory> releasedStations;

    List<Accessory> invalid = null;

    // The snapshot, clear and re-add run under the lock. Releases and notifications wait until it
    // is released.
    synchronized (this) {
      // Remember current stations and clear registry...
      oldStations = getSnapshot();

      clearAll();

      // Add all new stations to registry...
      for (final Accessory station : stations) {
        // Only accepted stations get this manager as their listener. Refused ones are gathered in
        // a list created only on the first failure.
        if (addInternal(station)) {
          station.setListener(this);
        } else {
          if (invalid == null) {
            invalid = Builders.createBuilder();
          }

          invalid.add(station);
        }
      }

      // Filtered against the newly filled registry while the lock is still held.
      releasedStations = filterRegistered(oldStations);
    }

    if (invalid != null) {
      releaseAll(invalid);
    }

    releaseAll(releasedStations);

    onStationsChanged();
    // Returns the stations that could not be registered.
    return ImmutableList.copyOf(invalid);
  }

  @Override
  public Accessory createStation(final String name, final String title, final StationType type) {
    return new StationManager(name, title, type);
  }

  @Override
  public final void clear() {
    // Remember current stations and clear registry...
    final ImmutableList<Accessory> oldStations = getSnapshot();

    // The same order as addAll, snapshot, clear, release and notify, but outside the lock and with
    // no stations re-added.
    clearAll();

    releaseAll(oldStations);
    onStationsChanged();
  }

  @Override
  public final void onFeedback(final Accessory item, final StationState state) {
    // Listeners and the info server are told only when applyState changed the state.
    if (item.applyState(state)) {
      onStateChanged(item);

      final InfoServer infoServer = getInfoServer();

      if (infoServer != null && infoServer.hasConnections()) {
        infoServer.getResponder().sendValue(getItemType(), item.getName(), EventType.STATE_CHANGED, state);
      }
    }
  }

  @Override
  public final void updateAccessory(final Accessory station, final StationState state) {
    final ClientSession session = getClientSession();

    if (session != null) {
      session.getDispatcher().sendValue(getItemType(), station.getName(), EventType.SET_STATE, state);
    } else {
      // Without a session the request takes the same path as feedback from the layout.
      onFeedback(station, state);
    }
  }

  @Override
  public final boolean add(final Accessory station) {
    final boolean result;

    // Registration and listener hookup are atomic under the lock, and the added event fires only
    // after the lock is released.
    synchronized (this) {
      result = addInternal(station);

      if (result) {
        station.setListener(this);
      }
    }

    if (result) {
      onStationAdded(station);
    }

    return result;
  }

  @Override
  protected final Category getItemType() {
    return Category.STATION;
  }

  @Override
  protected final void onDefinitionChanged(final Accessory station, final DecoderProperty2 property,
      final Object oldValue) {
    forEachListener(listener -> fireDefinitionChanged(station, property, oldValue, listener));

    LOGGER.finer("Station definition changed.");
  }

  protected final void onStateChanged(final Accessory station) {
    // Uses forEachListener, like definition changes, while the add, remove and bulk events use
    // notifyListeners.
    forEachListener(listener -> fireStateChanged(station, listener));

    LOGGER.finer("Station state changed.");
  }

  protected final void onStationAdded(final Accessory station) {
    notifyListeners(listener -> fireAdded(station, listener));

    LOGGER.finer("Station added.");

    final InfoServer infoServer = getInfoServer();

    if (infoServer != null && infoServer.hasConnections()) {
      infoServer.getResponder().sendItem(getItemType(), station.getName(), EventType.ADD, station);
    }
  }

  protected final void onStationRemoved(final Accessory station) {
    notifyListeners(listener -> fireRemoved(station, listener));

    LOGGER.finer("Station removed.");

    final InfoServer infoServer = getInfoServer();

    if (infoServer != null && infoServer.hasConnections()) {
      infoServer.getResponder().sendNameOnly(getItemType(), station.getName(), EventType.REMOVE);
    }
  }

  protected final void onStationsChanged() {
    notifyListeners(listener -> fireStationsChanged(listener));

    LOGGER.finer("Stations changed.");

    final InfoServer infoServer = getInfoServer();

    if (infoServer != null && infoServer.hasConnections()) {
      infoServer.getResponder().sendSetAll(getItemType(), this);
    }
  }

  @Override
  public final String toString() {
    return "Stations";
  }

  private void fireAdded(final Accessory station, final StationListener listener) {
    listener.stationAdded(this, station);
  }

  private void fireDefinitionChanged(final Accessory station, final DecoderProperty2 property,
      final Object oldValue, final StationListener listener) {
    listener.stationDefinitionChanged(this, station, property, oldValue);
  }

  private void fireRemoved(final Accessory station, final StationListener listener) {
    listener.stationRemoved(this, station);
  }

  private void fireStateChanged(final Accessory station, final StationListener listener) {
    listener.stationStateChanged(this, station);
  }

  private void fireStationsChanged(final StationListener listener) {
    listener.stationsChanged(this);
  }
}
