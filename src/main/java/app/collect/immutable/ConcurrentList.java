/*
 * Holds one list reference that writers replace under the write lock with a list derived from the
 * current one, while readers take the read lock only long enough to fetch that reference.
 * Iteration, forEach and snapshot therefore walk the list as it was when fetched, and later adds
 * or removals never show up in a traversal already under way.
 */
package app.collect.immutable;

import java.util.Iterator;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Consumer;

/**
 * Thread-safe list that holds an {@link ImmutableList} which is replaced under a write lock; reads and iteration use the
 * current snapshot.
 */
public final class ConcurrentList<E> implements Iterable<E> {

	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	private ImmutableList<E> list;

	public ConcurrentList() {
		list = ImmutableList.empty();
	}

	public boolean add(E element) {
		ReentrantReadWriteLock.WriteLock writeLock = lock.writeLock();
		writeLock.lock();
		try {
			// Reading the old list and storing the new one under the same write lock keeps two
			// concurrent adds from losing one another.
			list = list.withAppended(element);
		} finally {
			writeLock.unlock();
		}
		// Always true, as Collection.add reports a change.
		return true;
	}

	public void clear() {
		ReentrantReadWriteLock.WriteLock writeLock = lock.writeLock();
		writeLock.lock();
		try {
			list = ImmutableList.empty();
		} finally {
			writeLock.unlock();
		}
	}

	public ImmutableList<E> snapshot() {
		ReentrantReadWriteLock.ReadLock readLock = lock.readLock();
		readLock.lock();
		try {
			// Taking the read lock makes this plain field read see the list stored by the last
			// writer's unlock.
			return list;
		} finally {
			readLock.unlock();
		}
	}


	@Override
	public void forEach(Consumer<? super E> action) {
		// minimizing the hold
		snapshot().forEach(action);
	}

	public int removeAndGetSize(E e) {
		ReentrantReadWriteLock.WriteLock writeLock = lock.writeLock();
		writeLock.lock();
		try {
			list = list.removeElement(e);
			// The size is read before unlocking, so it reflects exactly this removal and no later
			// one.
			return list.size();
		} finally {
			writeLock.unlock();
		}
	}

	public boolean isEmpty() {
		// Goes through size(), so the answer can be stale as soon as it returns.
		return size() == 0;
	}

	@Override
	public Iterator<E> iterator() {
		return snapshot().iterator();
	}

	public int size() {
		ReentrantReadWriteLock.ReadLock readLock = lock.readLock();
		readLock.lock();
		try {
			return list.size();
		} finally {
			readLock.unlock();
		}
	}

}
