/*
 * Keeps a set of items as an immutable snapshot that is replaced under a write lock on each add,
 * remove or clear. Readers take the read lock only to fetch the current snapshot and then iterate
 * it with no lock held. As a result, changes made during an iteration do not affect a walk that is
 * already under way.
 */
package app.collect.immutable;

import app.layout.model2.EventExecutor;

import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Consumer;
import java.util.logging.Logger;

public final class ConcurrentSnapshotSet<L> {

    private static final Logger LOG = Logger.getLogger(ConcurrentSnapshotSet.class.getName());

    public static <L> ConcurrentSnapshotSet<L> create() {
        return new ConcurrentSnapshotSet<L>();
    }

    private final ReentrantReadWriteLock lock;
    private ImmutableSet<L> snapshot;

    private ConcurrentSnapshotSet() {
        this.lock = new ReentrantReadWriteLock();
        this.snapshot = ImmutableSet.empty();
    }

    public int add(L el) {
        final ReentrantReadWriteLock.WriteLock lock = this.lock.writeLock();
        lock.lock();
        try {
            // Replaces the snapshot with a new set that includes el and returns the resulting
            // size; the old snapshot stays usable by anyone still holding it.
            return (snapshot = snapshot.plus(el)).size();
        } finally {
            lock.unlock();
        }
    }

    public ImmutableSet<L> getSnapshot() {
        final ReentrantReadWriteLock.ReadLock lock = this.lock.readLock();
        lock.lock();
        try {
            return snapshot;
        } finally {
            lock.unlock();
        }
    }

    public void clear() {
        final ReentrantReadWriteLock.WriteLock lock = this.lock.writeLock();
        lock.lock();
        try {
            snapshot = ImmutableSet.empty();
        } finally {
            lock.unlock();
        }
    }

    public void forEachAsync(Consumer<L> action) {

        // snapshot local
        final ImmutableSet<L> enclosureSnapshot = getSnapshot();

        if (enclosureSnapshot.isEmpty()) {
            return;
        }

        // fire in the background
        EventExecutor.post(() -> {
            try {
                enclosureSnapshot.forEach(action);
            } catch (Throwable x) {
                LOG.severe("Runtime exception: " + x);
                x.printStackTrace();
            }
        });
    }

    public void forEach2(Consumer<? super L> action) {
        // snapshot local
        getSnapshot().forEach(action);
    }

    public int remove(L el)
    {
        final ReentrantReadWriteLock.WriteLock lock = this.lock.writeLock();
        lock.lock();
        try {
            // Uses the same copy-on-write step as add and returns the size after removal.
            return (snapshot = snapshot.minus(el)).size();
        } finally {
            lock.unlock();
        }
    }
}
