package app.signal;

import app.collect.immutable.ImmutableList;
import app.collect.immutable.ListDeque;
import app.layout.model2.BlockList;
import app.layout.model2.Accessory;
import app.layout.model2.Locomotive4;
import app.layout.model2.RollingStock;
import app.layout.model2.StationBlock;
import app.layout.model2.TrainSource;

/**
 * Self-contained dispatch queue.
 */
public final class StationQueue {
    /**
     * Accessory that manages this queue.
     */
    private final Accessory owner;

    /**
     * Train queue.
     */
    private final ListDeque<TrainSource> waiting;
    /**
     * Active trains.
     */
    private final ListDeque<Locomotive4> started;
    /**
     * Number of active entries of the owner.
     */
    private int activeCount;

    /**
     * Creates dispatcher.
     *
     * @param owner owner grabber
     */
    public StationQueue(final Accessory owner) {
        // Limits how many trains are started against the owning grabber. Sources wait in order,
        // and started networks hold a slot until removed. Free slots are the size minus active
        // entries minus started trains.
        this.owner = owner;
        this.waiting = ListDeque.empty();
        this.started = ListDeque.empty();
    }

    /**
     * Counts active entries.
     *
     * @param owners owner blocks
     * @return count active
     */
    private static int countActive(final BlockList owners) {
        int active = 0;
        for (final StationBlock i : owners) {
            if (i.isExtra()) {
                final Locomotive4 value = i.getPlatform();
                // Counts extra blocks whose platform network is active and not busy. These use up
                // slots like started trains.
                if (value.isLocked() && !value.getSequence().hasActive()) {
                    ++active;
                }
            }
        }
        return active;
    }

    /**
     * Marks the specified train as started.
     *
     * @param train owner reference
     * @return taken entry, {@code null} if there was not a match
     */
    private synchronized TrainSource takeNextFor(final Locomotive4 train) {
        // A network already started, or an empty waiting list, yields null without any change.
        if (this.started.contains(train) || this.waiting.isEmpty()) {
            // already started or waiting list is empty, ignore
            return null;
        }
        final RollingStock owner = train.getSequence().getActiveId();
        if (owner == null) {
            // does not belong to any train
            return null;
        }
        // find the waiting entry for this owner
        final int index = this.waiting.indexOfMatch(source -> source.getTrain() == owner);
        if (index < 0) {
            return null;
        }
        // acquire permit granted to this owner (ie. do not return it to waiting list)
        this.started.add(train);
        return this.waiting.remove(index);
    }

    /**
     * Finds train for train source.
     *
     * @param source source
     * @return matching starter, {@code null} if no train found
     */
    private Locomotive4 findTrainFor(final TrainSource source) {
        final RollingStock train = source.getTrain();
        // first try physical consist
        final Locomotive4 instance = train.getConsist().getControl();
        if (instance == null) {
            // cannot start - no consist head available
            return null;
        }
        final BlockList owners = this.owner.getGroup();
        // The train's own consist network is preferred when it is in the group. Otherwise the
        // first platform owned by the train is used.
        if (owners.contains(instance)) {
            return instance;
        }
        for (final StationBlock i : owners) {
            final Locomotive4 value = i.getPlatform();
            if (value.getSequence().getActiveId() == train) {
                return value;
            }
        }
        return null;
    }

    /**
     * Provides current number of available slots.
     *
     * @param size grabber size
     * @return available slots
     */
    private int availableSlots(final int size) {
        // For example, size 4 with 1 active and 2 started gives 1 free slot. The result can be
        // negative.
        return size - this.activeCount - this.started.size();
    }

    /**
     * Tries to enqueue the specified train.
     *
     * @param source train owner
     * @param size   grabber size
     * @return {@code true} if train was enqueued
     */
    public synchronized boolean enqueue(final TrainSource source, final int size) {
        final int count = this.waiting.size();
        // A source starts immediately only when free slots exceed the waiting entries, so queued
        // sources keep precedence.
        if (this.availableSlots(size) > count) {
            // grant permit immediately
            final Locomotive4 instance = this.findTrainFor(source);
            if (instance != null) {
                // add to the started list
                this.started.add(instance);
                // Returns false both when started at once and when already waiting; true only when
                // the source was appended.
                return false;
            }
        }
        final RollingStock owner = source.getTrain();
        // check whether enqueued already
        if (count > 0 && this.waiting.anyMatch(target -> target.getTrain() == owner)) {
            return false;
        }
        // enqueue as needed
        this.waiting.add(source);
        // really enqueued now
        return true;
    }

    /**
     * Releases token for the train which should be started.
     *
     * @param prior train to start
     */
    public void releaseFor(final Locomotive4 prior) {
        final TrainSource taken = this.takeNextFor(prior);
        if (taken != null) {
            // The result of isValid is ignored here; it is called only to notify the taken source.
            taken.isValid();
        }
    }

    /**
     * Resets queue state with new owners.
     *
     * @param owners       owners
     * @param initialLimit initial limit
     */
    public synchronized void resetWith(final BlockList owners, final int initialLimit) {
        // count active entries of the new owners
        this.activeCount = countActive(owners);
        // Only started networks that are still busy keep their slot.
        this.started.retainIf(value -> value.getSequence().hasActive());
        // now try to process the dispatch queue
        this.dispatch(initialLimit);
    }

    /**
     * Tops up station queue to full capacity.
     *
     * @param size grabber size
     */
    public synchronized void dispatch(final int size) {
        int count = this.availableSlots(size);
        while (count > 0) {
            // Each polled source leaves the queue for good. It is dropped, without taking a slot,
            // when no network is found or the source is not valid.
            final TrainSource poll = this.waiting.poll();
            // grant slots if possible
            if (poll == null) {
                return;
            }
            final Locomotive4 instance = this.findTrainFor(poll);
            if (instance != null && poll.isValid()) {
                // add to started only if the source accepted
                this.started.add(instance);
                --count;
            }
        }
    }

    /**
     * Clears all queued and started trains and notifies the waiting sources.
     */
    public void clearAll() {
        Iterable<TrainSource> copy;
        // The waiting sources are copied under the lock but notified after it is released.
        synchronized (this) {
            copy = ImmutableList.copyOfIndexed(this.waiting);
            this.activeCount = 0;
            this.waiting.clear();
            this.started.clear();
        }
        copy.forEach(TrainSource::isValid);
    }

    /**
     * Provides list of trains started against this grabber.
     *
     * @return list
     */
    public synchronized ImmutableList<Locomotive4> getStarted() {
        return ImmutableList.copyOfIndexed(this.started);
    }

    /**
     * Provides list of waiting owners.
     *
     * @return owners
     */
    public synchronized ImmutableList<RollingStock> getWaitingOwners() {
        return ImmutableList.mapCollectionNonNull(this.waiting, TrainSource::getTrain);
    }

    /**
     * Removes all station related information for the specified owner.
     *
     * @param train owner to remove
     */
    public synchronized void onOwnerChanged(final RollingStock train) {
        final int waitingCount = this.waiting.retainIf(source -> source.getTrain() != train);
        // remove all references matching specified owner
        final boolean removed = this.started.removeIf(value -> value.getSequence().isActiveOn(train));
        // Active entries are recounted from the current group before dispatching.
        this.activeCount = countActive(this.owner.getGroup());
        if (removed || waitingCount > 0) {
            // added some capacity or waiting trains, try to start as necessary
            this.dispatch(this.owner.getSize());
        }
    }

    /**
     * Removes the queue entries for the specified train. It is a simple version of
     * {@link #onOwnerChanged(RollingStock)} which only affects this train.
     *
     * @param ref     owner reference
     * @param current value prior to removal
     */
    public synchronized void removeFor(final Locomotive4 ref, final BlockList current) {
        // Unlike onOwnerChanged, this does not dispatch, so freed slots are filled only by a later
        // dispatch.
        final RollingStock owner = ref.getSequence().getActiveId();
        if (owner != null) {
            // drop all train sources against this owner reference
            this.waiting.removeIf(source -> source.getTrain() == owner);
        }
        // remove started reference
        this.started.remove(ref);
    }

    /**
     * String representation.
     *
     * @return custom
     */
    @Override
    public String toString() {
        return "Station queue: " + this.getWaitingOwners() + ", started=" + this.getStarted();
    }
}
