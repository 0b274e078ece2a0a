package app.cache;

import app.collect.immutable.ImmutableList;
import app.collect.immutable.MapFactory;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * A collection of images with cache management. Implements
 * simple weak reference caching of loaded resources.
 *
 * @param <T> The type of cached object
 */
public final class ImageCache<T> {

	private final CacheLoader<T> loader;
	private final Map<String, CacheEntry<T>> entries;

	/**
	 * The map is sized by the capacity given to the factory.
	 */
	private ImageCache(CacheLoader<T> loader, int size) {
		this.loader = loader;
		entries = MapFactory.newHashMap(size);
	}

	public static final <V> ImageCache<V> of(CacheLoader<V> loader, int size) {
		return new ImageCache<V>(loader, size);
	}

	/**
	 * Returns a snapshot as an immutable collection of the cache data. Thread safe.
	 */
	public synchronized ImmutableList<CacheEntry<T>> snapshot() {
		// Taken under the cache lock, so no put, clear or load runs at the same time.
		return ImmutableList.copyOfMapValues(entries);
	}

	public synchronized void clear() {
		entries.clear();
	}

	/**
	 * @param key       The unique image resource key
	 * @param sizeLimit The preferred size limit
	 * @return the image, or null if not loaded (yet)
	 */
	public synchronized T getOrLoad(String key, SizeLimit sizeLimit) {
		// The loader runs while the lock is held, so concurrent callers wait for a load to finish.
		final T image;
		CacheEntry<T> entry = entries.get(key);
		if (entry == null || entry.isStale(sizeLimit)) {
			image = loader.load(key, sizeLimit);
			// Loaded images are held weakly, together with the requested limit. A null result is
			// stored as well; isStale retries it after five seconds.
			entry = CacheEntry.ofWeak(key, image, sizeLimit);
			entries.put(key, entry);
		} else {
			image = entry.value();
		}
		return image;
	}

	/** @see #getOrLoad(String, SizeLimit) */
	public synchronized void put(String key, T value) {
		// Entries put directly hold a strong value with NO_LIMIT, so isStale never reports them
		// stale.
		entries.put(key, CacheEntry.of(key, value));
	}

	/**
	 * A single image entry, with optional weak image reference.
	 */
	public final static class CacheEntry<T> {

		private final String key;
		private final T value;
		private final Reference<T> reference;

		private final SizeLimit limit;
		private final long timestamp;

		private CacheEntry(String key, T value, Reference<T> reference, SizeLimit limit) {
			this.key = key;
			this.value = value;
			this.reference = reference;
			this.limit = limit;
			// Creation time, used by isStale to retry entries that hold neither value nor
			// reference.
			timestamp = System.currentTimeMillis();
		}

		public static <V> CacheEntry<V> of(String key, V value) {
			return new CacheEntry<>(key, value, null, SizeLimit.NO_LIMIT);
		}

		public static <V> CacheEntry<V> ofWeak(String key, V value, SizeLimit limit) {
			return new CacheEntry<>(key, null, value != null ? new WeakReference<>(value) : null, limit);
		}

		public T value() {
			// A weak entry returns null once its image has been collected.
			return reference != null ? reference.get() : value;
		}

		/**
		 * Returns true if the entry has been invalidated and a new load is required.
		 *
		 * @param newLimit New size limit, in case there is a conflict with the old.
		 */
		public boolean isStale(SizeLimit newLimit) {
			if (value != null) return false; // never stale
			// If the new limit is higher than the cached image limit, unload the old image
			if (limit.compareTo(newLimit) < 0) return true;
			// Invalidate cached image if the reference has been garbage collected.
			if (reference != null) return reference.get() == null;
			// Only entries with neither a value nor a reference get here, that is failed loads;
			// they are retried after 5000 ms.
			final long period = 5 * 1000;
			return System.currentTimeMillis() - timestamp > period;
		}

		@Override
		public String toString() {
			return key;
		}
	}

	@Override
	public String toString() {
		// Snapshot first, so the printed size and contents come from the same moment.
		ImmutableList<?> entries = snapshot();
		return "Cached images (" + entries.size() + ") = " + entries;
	}
}
