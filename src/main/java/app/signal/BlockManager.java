/*
 * Keeps the registry of Locomotive4 blocks and routes every change to a block either to a client
 * session or to local state. The setters forward to the session's dispatcher when one exists.
 * Otherwise they call the matching apply method, which updates the block, fires listener callbacks
 * when the block reports a change, and pushes an event to connected info-server clients. A few
 * setters, such as assignLocomotive and setLocomotiveIndex, do nothing without a session. A
 * per-accessory handler maps accessories to PointList states, and each registered block is
 * attached to this manager and listens on its state until it is removed.
 */
package app.signal;

import app.station.Accessory;
import app.layout.model2.Locomotive4;
import app.layout.model2.TrainAssignment;
import app.layout.model2.TrainSequence;
import app.layout.model2.TrackItemListener;
import app.io2.EventType;
import app.io2.Category;
import app.pathing.PathFinder2;
import app.layout.model2.RollingStock;
import app.layout.model2.TrackConnection;
import app.event.listener.BlockListener;
import app.collect.immutable.ImmutableList;
import app.collect.immutable.Builders;
import app.layout.model2.AddressChain;
import app.layout.model2.SignalAspect;
import app.layout.model2.TrackSide;
import app.layout.model2.Combiner;
import app.layout.model2.BoosterState;
import app.layout.model2.EmptyAwareSet;
import app.layout.model2.BlockProperty;
import app.layout.model2.ControlType;

import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

/**
 * Base implementation for managing blocks.
 */
public abstract class BlockManager extends AbstractItemRegistry<Locomotive4, BlockProperty, BlockListener>
                                   implements LocomotiveListener {

  /** The logger. */
  private static final Logger LOGGER = Logger.getLogger(BlockManager.class.getName());

  /**
   * The per-accessory state of the blocks.
   */
  private final AbstractItemHandler<Locomotive4, PointList> blockRegistry =
      new AbstractItemHandler<Locomotive4, PointList>(ControlType.VEHICLES, this) {

        // The handler was built with ControlType.VEHICLES and this registry, and calls this
        // factory to create a fresh PointList for each accessory it tracks.
        @Override
        protected PointList createItem(final Accessory track) {
          return new PointList(track);
        }
      };

  /**
   * Creates a new instance.
   *
   * @param context The {@link ComponentProvider} to use.
   */
  public BlockManager(final ComponentProvider context) {
    super(context);
  }

  @Override
  public final void applyWaits(final Locomotive4 block, final EmptyAwareSet waits) {
    // setConnectionIfChanged reports whether the waits differed, and listeners are told only then.
    // The info server below is sent the waits on every call, changed or not.
    final boolean updated = block.setConnectionIfChanged(waits);

    if (updated) {
      onWaitsChanged(block);
    }

    final InfoServer infoServer = getInfoServer();

    // Info-server messages are skipped when there is no server or it has no open connections;
    // every other push in this class uses the same guard.
    if (infoServer != null && infoServer.hasConnections()) {
      infoServer.getResponder().sendBlockItem(block, EventType.BLOCK_WAITS_CHANGED, waits);
    }
  }

  @Override
  public final ImmutableList<Locomotive4> addAll(final Collection<Locomotive4> blocks) {
    final ImmutableList<Locomotive4> oldBlocks;
    final ImmutableList<Locomotive4> releasedBlocks;

    List<Locomotive4> invalid = null;

    // The snapshot, reset and re-registration all run under the registry lock, so other
    // synchronized calls never see a half-filled registry. Hooks, releases and notifications run
    // only after the lock is released.
    synchronized (this) {
      // Remember current blocks and clear registry...
      oldBlocks = getSnapshot();

      resetBlocks();

      // Add all new blocks to the registry...
      for (final Locomotive4 block : blocks) {
        // A block that detachBlock refuses is collected in invalid. The list is created lazily, so
        // no list is built when every block is accepted.
        if (!detachBlock(block)) {
          if (invalid == null) {
            invalid = Builders.createBuilder();
          }

          invalid.add(block);
        }
      }

      // Computed inside the lock against the freshly filled registry, so the filter sees exactly
      // the new set of blocks.
      releasedBlocks = filterRegistered(oldBlocks);
    }

    // The subclass hook runs before any block is released or any listener hears of the
    // replacement.
    afterBlocksReplaced();

    if (invalid != null) {
      // Rejected blocks are released first, then the blocks the filter selected from the old
      // snapshot.
      releaseAll(invalid);
    }

    releaseAll(releasedBlocks);

    // A replacement produces one blocksChanged event and a full set-all push, never a blockAdded
    // event per block.
    onBlocksChanged();
    // The result is the list of blocks that could not be registered.
    return ImmutableList.copyOf(invalid);
  }

  @Override
  public final void applySignalAspect(final Locomotive4 block, final SignalAspect value, final TrackSide lane) {
    // No listener callback is fired for a signal change; only the info server is told, on every
    // call.
    block.updateSignal(value, lane);

    final InfoServer infoServer = getInfoServer();

    if (infoServer != null && infoServer.hasConnections()) {
      infoServer.getResponder().sendBlockSignalChanged(block, value, lane);
    }
  }

  @Override
  public final void assignLocomotive(final Locomotive4 block, final RollingStock locomotive) {
    // Without a client session this call has no effect.
    final ClientSession session = getClientSession();

    if (session != null) {
      session.getDispatcher().sendSetTrain(block, locomotive);
    }
  }

  @Override
  public final void addReservation(final Locomotive4 block, final Locomotive4 target) {
    final ClientSession session = getClientSession();

    if (session != null) {
      session.getDispatcher().sendStringProperty(Category.BLOCK, block.getName(), EventType.ADD_BLOCK_RESERVATION,
          target.getName());
    } else {
      // Without a client session the route is reserved directly...
      final TrainAssignment assignment = target.getSequence().getActiveTrain();

      if (assignment != null) {
        final RollingStock locomotive = assignment.getTrain();
        // The locomotive's backward direction decides the search direction, and it is passed on
        // both as given and negated.
        final boolean reverse = locomotive.getDirection().isBackward();
        final TrackConnection source = new TrackConnection(target, assignment.getDirection());
        // The source uses the assignment's direction, while the destination accepts either side of
        // the block.
        final TrackConnection destination = new TrackConnection(block, TrackSide.BOTH);
        final ImmutableList<TrackConnection> route = PathFinder2.find(source, destination, locomotive, reverse);

        getSettings().tryReserve(locomotive, source, route, reverse, !reverse);
      }
    }
  }

  @Override
  public final void setWired(final Locomotive4 block, final boolean value) {
    final ClientSession session = getClientSession();

    if (session != null) {
      session.getDispatcher().sendBoolProperty(Category.BLOCK, block.getName(), EventType.SET_BLOCK_WIRED, value);
    } else {
      applyWired(block, value);
    }
  }

  @Override
  public final boolean remove(final Locomotive4 block) {
    final Locomotive4 removed;

    // Removal goes by name, so removed can be a different instance that shares the name with
    // block.
    synchronized (this) {
      removed = removeByName(block.getName());

      if (removed != null) {
        // This undoes the listener registration made in detachBlock.
        final PointList state = findState(removed);

        if (state != null) {
          state.removeListener(removed);
        }
      }
    }

    if (removed != null) {
      // The refresh and the notifications run outside the lock. The event carries the argument
      // block rather than the instance found in the registry.
      removed.refresh();
      onBlockRemoved(block);
    }

    // The result is true only when the registered instance was this same object. For example, if a
    // different block named "B1" was registered, it is still removed, but the method returns
    // false.
    return removed == block;
  }

  @Override
  public final void requestTrains(final Locomotive4 block, final TrainSequence value) {
    final ClientSession session = getClientSession();

    if (session != null) {
      session.getDispatcher().sendBlockValue(block, EventType.SET_BLOCK_TRAINS, value);
    } else {
      // With no session the new train sequence goes straight to the settings.
      getSettings().updateBlockState(block, value);
    }
  }

  @Override
  public final void addRelease(final Locomotive4 block, final boolean next) {
    final ClientSession session = getClientSession();

    if (session != null) {
      session.getDispatcher().sendNameOnly(Category.BLOCK, block.getName(), next ? EventType.ADD_BLOCK_RELEASE_PREV
          : EventType.ADD_BLOCK_RELEASE_NEXT);
    } else {
      // Local path: the settings handle the release for the block and the flag.
      getSettings().reservePrevious(block, next);
    }
  }

  @Override
  public final boolean updateWaits(final Locomotive4 block, final Combiner<Locomotive4, EmptyAwareSet> transform) {
    // The transform is applied to the block's connection. Unlike applyWaits, the info server hears
    // of it only when something changed, and it gets the block's resulting waits rather than the
    // transform.
    final boolean updated = block.updateConnectionLocked(transform);

    if (updated) {
      final InfoServer infoServer = getInfoServer();

      if (infoServer != null && infoServer.hasConnections()) {
        infoServer.getResponder().sendBlockItem(block, EventType.BLOCK_WAITS_CHANGED, block.getConnection());
      }

      onWaitsChanged(block);
    }

    return updated;
  }

  @Override
  public final boolean updateTrains(final Locomotive4 block, final TrackItemListener route) {
    // The old sequence is read before the update so that listeners receive the value it replaced.
    final TrainSequence trains = block.getSequence();
    final boolean updated = block.updateSideInfoWith(route);

    if (updated) {
      onBlockStateChanged(block, trains);

      final InfoServer infoServer = getInfoServer();

      if (infoServer != null && infoServer.hasConnections()) {
        // The info server gets the sequence as it stands after the route update.
        infoServer.getResponder().sendBlockValue(block, EventType.BLOCK_TRAINS_CHANGED, block.getSequence());
      }
    }

    return updated;
  }

  @Override
  public final void setBoosterState(final Locomotive4 block, final BoosterState value) {
    final ClientSession session = getClientSession();

    if (session != null) {
      session.getDispatcher().sendValue(Category.BLOCK, block.getName(), EventType.SET_BLOCK_BOOSTER_STATE, value);
    } else {
      applyBoosterState(block, value);
    }
  }

  @Override
  protected final Category getItemType() {
    return Category.BLOCK;
  }

  @Override
  public final PointList getState(final Accessory track) {
    // The state is looked up by accessory. The lookup may find nothing, which is why callers test
    // the result for null.
    return blockRegistry.findItem(track);
  }

  @Override
  public final void clear() {
    // Remember current blocks and clear registry...
    final ImmutableList<Locomotive4> oldBlocks = getSnapshot();

    // Runs the same snapshot, reset and release steps as addAll, but outside the lock, without the
    // subclass hook and without registering new blocks.
    resetBlocks();

    releaseAll(oldBlocks);
    onBlocksChanged();
  }

  @Override
  public void close() {
    // The handler is detached before the base class closes, the reverse of the order used in open.
    blockRegistry.detach();

    super.close();
  }

  @Override
  public final void setLocomotiveIndex(final Locomotive4 block, final RollingStock locomotive, final int index) {
    final ClientSession session = getClientSession();

    if (session != null) {
      session.getDispatcher().sendSplitTrain(block, locomotive, index);
    }
  }

  /**
   * The base class opens before the handler is activated; close disposes the handler before the
   * base class closes, the reverse order.
   */
  @Override
  public void open() {
    super.open();

    blockRegistry.attach();
  }

  @Override
  public final void applyBoosterState(final Locomotive4 block, final BoosterState value) {
    // setStatus reports a change, and listeners hear only of that. The info server is sent the
    // value on every call.
    final boolean updated = block.setStatus(value);

    if (updated) {
      onBoosterStateChanged(block);
    }

    final InfoServer infoServer = getInfoServer();

    if (infoServer != null && infoServer.hasConnections()) {
      infoServer.getResponder().sendValue(Category.BLOCK, block.getName(), EventType.BLOCK_BOOSTER_STATE_CHANGED,
          value);
    }
  }

  @Override
  public final void linkAccessory(final Accessory accessory, final Locomotive4 block) {
    // The handler records the block as the owner of the accessory.
    blockRegistry.updateOwnership(accessory, block);
  }

  @Override
  public final void replaceLocomotive(final Locomotive4 block, final RollingStock removed, final RollingStock added) {
    final ClientSession session = getClientSession();

    if (session != null) {
      session.getDispatcher().sendJoinTrain(block, removed, added);
    }
  }

  @Override
  public final boolean add(final Locomotive4 block) {
    // detachBlock registers the block, attaches it and hooks it to its state. The add hook and the
    // notifications follow only when registration succeeded.
    final boolean updated = detachBlock(block);

    if (updated) {
      afterBlockAdded(block);
      onBlockAdded(block);
    }

    return updated;
  }

  @Override
  public final Locomotive4 getByName(final String name) {
    return getTrainBlock(name, "");
  }

  @Override
  public final void applyTrains(final Locomotive4 block, final TrainSequence trains) {
    // The sequence is captured before updateSideInfo replaces it, so listeners get the old value
    // while the info server gets the new trains.
    final TrainSequence oldTrains = block.getSequence();
    final boolean updated = block.updateSideInfo(trains);

    if (updated) {
      onBlockStateChanged(block, oldTrains);

      final InfoServer infoServer = getInfoServer();

      if (infoServer != null && infoServer.hasConnections()) {
        infoServer.getResponder().sendBlockValue(block, EventType.BLOCK_TRAINS_CHANGED, trains);
      }
    }
  }

  @Override
  public final void setWaits(final Locomotive4 block, final EmptyAwareSet transform) {
    final ClientSession session = getClientSession();

    if (session != null) {
      session.getDispatcher().sendBlockItem(block, EventType.SET_BLOCK_WAITS, transform);
    } else {
      applyWaits(block, transform);
    }
  }

  @Override
  public final void applyWired(final Locomotive4 block, final boolean wired) {
    // setEnabled reports a change. Both the listeners and the info server are told only then.
    final boolean updated = block.setEnabled(wired);

    if (updated) {
      onWiredChanged(block);

      final InfoServer infoServer = getInfoServer();

      if (infoServer != null && infoServer.hasConnections()) {
        infoServer.getResponder().sendBoolProperty(Category.BLOCK, block.getName(), EventType.BLOCK_WIRED_CHANGED, wired);
      }
    }
  }

  @Override
  public final void addAdjacentReservation(final Locomotive4 block, final boolean next) {
    final ClientSession session = getClientSession();

    if (session != null) {
      // With a session only the block name and the event type are sent; the flag picks the event.
      session.getDispatcher().sendNameOnly(Category.BLOCK, block.getName(), next
          ? EventType.ADD_BLOCK_RESERVATION_NEXT
          : EventType.ADD_BLOCK_RESERVATION_PREV);
    } else {
      // With no session the settings reserve the adjacent block directly, in the direction chosen
      // by the flag.
      getSettings().reserveAdjacent(block, next);
    }
  }

  @Override
  public final String toString() {
    return "Blocks";
  }

  @Override
  public final void releaseRouteItems(final Locomotive4 block, final RollingStock destination) {
    final ClientSession session = getClientSession();

    if (session != null) {
      session.getDispatcher().sendWithMode(Category.BLOCK, block.getName(), EventType.RELEASE_TRACK_ROUTE_ITEMS,
          destination);
    }
  }

  @Override
  public final void updateAddresses(final AddressChain mapping, final Locomotive4 block) {
    // The handler receives the new address chain, the block's current one and the block itself.
    blockRegistry.handleUpdate(mapping, block.getAddressChain(), block);
  }

  @Override
  protected final void onDefinitionChanged(final Locomotive4 block, final BlockProperty property,
      final Object oldValue) {
    forEachListener(listener -> fireDefinitionChanged(block, property, oldValue, listener));

    LOGGER.finer("Block definition changed.");
  }

  /**
   * Called after a block has been added.
   *
   * @param block The added block.
   */
  protected void afterBlockAdded(final Locomotive4 block) {

  }

  /**
   * Called after the blocks have been replaced.
   */
  protected void afterBlocksReplaced() {

  }

  /**
   * Registration runs under the lock. On success the block is attached to this manager and added
   * as a listener on its PointList if the handler has one. When addInternal refuses the block,
   * nothing else is done and false is returned.
   */
  private synchronized boolean detachBlock(final Locomotive4 block) {
    final boolean result = addInternal(block);

    if (result) {
      block.attach(this);
      final PointList state = findState(block);

      if (state != null) {
        state.addListener(block);
      }
    }

    return result;
  }

  private void fireBoosterChanged(final Locomotive4 block, final BlockListener listener) {
    listener.boosterStateChanged(this, block);
  }

  private void fireDefinitionChanged(final Locomotive4 block, final BlockProperty property, final Object oldValue,
      final BlockListener listener) {
    listener.blockDefinitionChanged(this, block, property, oldValue);
  }

  private void fireStateChanged(final Locomotive4 block, final TrainSequence oldValue, final BlockListener listener) {
    listener.blockStateChanged(this, block, oldValue);
  }

  private void notifyAdded(final Locomotive4 block, final BlockListener listener) {
    listener.blockAdded(this, block);
  }

  private void notifyChanged(final BlockListener listener) {
    listener.blocksChanged(this);
  }

  private void notifyRemoved(final Locomotive4 block, final BlockListener listener) {
    listener.blockRemoved(this, block);
  }

  private void notifyWaitsChanged(final Locomotive4 block, final BlockListener listener) {
    listener.waitsChanged(this, block);
  }

  private void notifyWired(final Locomotive4 block, final BlockListener listener) {
    listener.wiredChanged(this, block);
  }
  
  /**
   * Returns null when the handler has no state for the block; both callers check for this.
   */
  private PointList findState(final Locomotive4 block) {
    return blockRegistry.findHandler(block);
  }

  /**
   * Clears the base registry and the per-accessory states together, so no state is left for a
   * block that is no longer registered.
   */
  private void resetBlocks() {
    clearAll();
    blockRegistry.clearItems();
  }

  protected final void onBlockAdded(final Locomotive4 block) {
    notifyListeners(listener -> notifyAdded(block, listener));

    LOGGER.finer("Block added.");

    final InfoServer infoServer = getInfoServer();

    if (infoServer != null && infoServer.hasConnections()) {
      // Added blocks are pushed as full items, while removals below send only the name.
      infoServer.getResponder().sendItem(Category.BLOCK, block.getName(), EventType.ADD, block);
    }
  }

  protected final void onBlockRemoved(final Locomotive4 block) {
    notifyListeners(listener -> notifyRemoved(block, listener));

    LOGGER.finer("Block removed.");

    final InfoServer infoServer = getInfoServer();

    if (infoServer != null && infoServer.hasConnections()) {
      infoServer.getResponder().sendNameOnly(Category.BLOCK, block.getName(), EventType.REMOVE);
    }
  }

  protected final void onBlocksChanged() {
    notifyListeners(listener -> notifyChanged(listener));

    LOGGER.finer("Blocks changed.");

    final InfoServer infoServer = getInfoServer();

    if (infoServer != null && infoServer.hasConnections()) {
      // The whole registry is pushed as one set-all message.
      infoServer.getResponder().sendSetAll(getItemType(), this);
    }
  }

  /**
   * Unlike the notifiers above, this and the next two notify listeners only, with no logging and
   * no info-server push.
   */
  public final void onBoosterStateChanged(final Locomotive4 block) {
    notifyListeners(listener -> fireBoosterChanged(block, listener));
  }

  protected final void onBlockStateChanged(final Locomotive4 block, final TrainSequence oldValue) {
    forEachListener(listener -> fireStateChanged(block, oldValue, listener));

    LOGGER.finer("Block state changed.");
  }

  public final void onWaitsChanged(final Locomotive4 block) {
    notifyListeners(listener -> notifyWaitsChanged(block, listener));
  }

  public final void onWiredChanged(final Locomotive4 block) {
    notifyListeners(listener -> notifyWired(block, listener));
  }

  @Override
  public final void setTrains(final Locomotive4 block, final TrainSequence trains) {
    final ClientSession session = getClientSession();

    if (session != null) {
      // Same routing as the other setters: the session dispatcher when connected, the local
      // applyTrains otherwise.
      session.getDispatcher().sendBlockValue(block, EventType.SET_BLOCK_TRAINS, trains);
    } else {
      applyTrains(block, trains);
    }
  }
}
