package app.signal;

import app.collect.immutable.ImmutableSet;
import app.collect.immutable.Sets;
import app.layout.model2.Collectable;

import java.util.Iterator;
import java.util.Set;
import java.util.function.Consumer;

/**
 * The Class ListenerSet.
 *
 * @param <C> the generic type
 */
public abstract class ListenerSet<C, L> implements Iterable<C> {

	/** The listeners. */
	private ImmutableSet<C> listeners;

	/** The listener. */
	private final L owner;

	/**
	 * Instantiates a new listener set.
	 *
	 * @param listener the listener
	 */
	public ListenerSet(final L listener) {
		owner = listener;
		listeners = ImmutableSet.empty();
	}

	private Set<C> collectSet(final Collectable<C> collectable) {
		final int size;
		size = collectable.count();
		// An empty source yields null, which updateAll treats the same as an empty set.
		if (size == 0) {
			return null;
		}
		final Set<C> set = Sets.newHashSetWithExpectedSize(size);
		collectable.collectInto(set);
		return set;
	}

	/**
	 * Swap listeners.
	 *
	 * @return the previous listeners
	 */
	private synchronized ImmutableSet<C> swapListeners() {
		final ImmutableSet<C> result = listeners;
		listeners = ImmutableSet.empty();
		return result;
	}

	/**
	 * Gets the listeners.
	 *
	 * @return the listeners
	 */
	private synchronized ImmutableSet<C> getListeners() {
		return listeners;
	}

	/**
	 * Update all.
	 *
	 * @param newListeners the new listeners
	 * @param collector    the collector
	 * @return true, if successful
	 */
	public final synchronized boolean updateAll(final Set<C> newListeners, final ChangeCollector<C> collector) {
		// Applies the difference only. For example, {a,b} to {b,c} removes a, adds c and leaves b
		// alone. The collector is optional and sees the same changes as the callbacks.
		boolean changed = false;
		if (newListeners == null || newListeners.isEmpty()) {
			if (listeners.isEmpty()) {
				return false;
			} else {
				for (final C item : listeners) {
					onRemoved(item, owner);
					if (collector != null) {
						collector.remove(item);
					}
				}
				listeners = ImmutableSet.empty();
				changed = true;
			}
		} else {
			if (listeners.isEmpty()) {
				for (final C item : newListeners) {
					onAdded(item, owner);
					if (collector != null) {
						collector.add(item);
					}
				}
				listeners = ImmutableSet.copyOfSet(newListeners);
				changed = true;
			} else {
				for (final C item : listeners) {
					if (!newListeners.contains(item)) {
						onRemoved(item, owner);
						if (collector != null) {
							collector.remove(item);
						}
						changed = true;
					}
				}
				for (final C item : newListeners) {
					if (!listeners.contains(item)) {
						onAdded(item, owner);
						if (collector != null) {
							collector.add(item);
						}
						changed = true;
					}
				}
				// The set is replaced only when something changed, so an equal input keeps the
				// current instance.
				if (changed) {
					listeners = ImmutableSet.copyOfSet(newListeners);
				}
			}
		}
		return changed;
	}

	public final synchronized boolean update(final Collectable<C> source, final ChangeCollector<C> collector) {
		return updateAll(collectSet(source), collector);
	}

	/**
	 * Replace item.
	 *
	 * @param oldItem the item to remove
	 * @param newItem the item to add
	 * @return true, if successful
	 */
	public final synchronized boolean replace(final C oldItem, final C newItem) {
		boolean result = false;
		if (oldItem != null) {
			final ImmutableSet<C> newSet = listeners.minus(oldItem);
			// An unchanged instance is taken to mean oldItem was not present, so no callback
			// fires.
			if (newSet != listeners) {
				listeners = newSet;
				onRemoved(oldItem, owner);
				result = true;
			}
		}
		if (newItem != null) {
			final ImmutableSet<C> newSet = listeners.plus(newItem);
			if (newSet != listeners) {
				listeners = newSet;
				onAdded(newItem, owner);
				result = true;
			}
		}
		return result;
	}

	public final synchronized boolean updateSets(final Set<? extends C> removed, final Set<? extends C> added,
			final ChangeCollector<C> collector) {
		boolean result = false;
		if (removed != null && !removed.isEmpty()) {
			if (added != null) {
				// Items present in both sets are not removed. This modifies the caller's removed
				// set.
				removed.removeAll(added);
			}
			for (final C item : removed) {
				onRemoved(item, owner);
				if (collector != null) {
					collector.remove(item);
				}
			}
			listeners = listeners.difference(removed);
			result = true;
		}
		if (added != null) {
			added.removeAll(listeners);
			if (!added.isEmpty()) {
				for (final C item : added) {
					onAdded(item, owner);
					if (collector != null) {
						collector.add(item);
					}
				}
				listeners = listeners.union(added);
				result = true;
			}
		}
		return result;
	}

	public final boolean updateFromSets(final Collectable<C> removed, final Collectable<C> added,
			final ChangeCollector<C> collector) {
		return updateSets(collectSet(removed), collectSet(added), collector);
	}

	/**
	 * On added.
	 *
	 * @param interpreter the interpreter
	 * @param controller  the controller
	 */
	public abstract void onAdded(C interpreter, L controller);

	/**
	 * For each.
	 *
	 * @param consumer the consumer
	 * @see java.lang.Iterable#forEach(java.util.function.Consumer)
	 */
	@Override
	public void forEach(Consumer<? super C> consumer) {
		getListeners().forEach(consumer);
	}

	/**
	 * Iterator.
	 *
	 * @return the iterator
	 * @see java.lang.Iterable#iterator()
	 */
	@Override
	public final Iterator<C> iterator() {
		return getListeners().iterator();
	}

	/**
	 * To string.
	 *
	 * @return the java.lang. string
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "ListenerSet: " + getListeners();
	}

	/**
	 * Clear all.
	 */
	public final void clear() {
		// The set is swapped under the lock, and the callbacks run afterwards without it.
		final ImmutableSet<C> old = swapListeners();
		for (final C item : old) {
			onRemoved(item, owner);
		}
	}

	/**
	 * On removed.
	 *
	 * @param interpreter the interpreter
	 * @param controller  the controller
	 */
	public abstract void onRemoved(C interpreter, L controller);

	public interface ChangeCollector<I> {
		void add(I item);

		void remove(I item);
	}
}
