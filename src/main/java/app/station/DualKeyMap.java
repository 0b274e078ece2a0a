package app.station;

import app.collect.immutable.ImmutableList;
import app.collect.immutable.MapFactory;

import java.util.Map;

/**
 * A storage with lookup by key and identifier
 * @param <T>  The type of targets to be looked up
 */
public final class DualKeyMap<T> implements ControlStore<T> {

	/**
	 * Primary storage entries
	 */
	private final Map<Integer,ControlRequest<T>> byIndex;

	/**
	 * Indexed storage by the target object
	 */
	private final Map<T,ControlRequest<T>> byKey;

	/**
	 * Immutable copy to be returned
	 */
	private ImmutableList<ControlRequest<T>> cache;

	/**
	 * Construction
	 * @param capacity The minimal expected number of values
	 */
	private DualKeyMap(int capacity) {
		// getAll() builds its list from byIndex, so the list follows that map's ordering.
		byIndex = MapFactory.newOrderedMap(capacity);
		byKey = MapFactory.newHashMap(capacity);
		cache = ImmutableList.empty();
	}

	/**
	 * Provides a target handler with simultaneous access to values by their identifier
	 * and by the key
	 * @param capacity The initial capacity
	 * @param <V>      The target type
	 * @return A fresh handler instance
	 */
	public static <V> DualKeyMap<V> of(int capacity) {
		return new DualKeyMap<>(capacity);
	}

	@Override
	public synchronized void register(ControlRequest<T> request) {
		byIndex.put(request.getId(),request);
		byKey.put(request.getValue(),request);
		// The cached list is dropped here, so the next getAll() rebuilds it from byIndex.
		cache = null;
	}

	@Override
	public synchronized ImmutableList<ControlRequest<T>> getAll() {
		// The copy is built lazily. Repeated calls return the same instance until the next change.
		if ( cache == null ) {
			cache = ImmutableList.copyOfMapValues(byIndex);
		}
		return cache;
	}

	@Override
	public synchronized ControlRequest<T> update(ControlRequest<T> oldMapping, T newTarget) {
		// The id, state and mode are kept and only the target changes. Removing before registering
		// means the old target no longer maps to this id.
		ControlRequest<T> newMapping = ControlRequest.wrap(
				oldMapping.getId(),newTarget,oldMapping.getState(),oldMapping.getMode());
		remove(oldMapping);
		register(newMapping);
		return newMapping;
	}

	@Override
	public synchronized void clear() {
		byIndex.clear();
		byKey.clear();
		// This sets an empty list directly, since nothing is left to copy.
		cache = ImmutableList.empty();
	}

	@Override
	public synchronized ControlRequest<T> getById(Integer id) {
		return byIndex.get(id);
	}

	public synchronized void remove(ControlRequest<T> mapping) {
		byIndex.remove(mapping.getId());
		byKey.remove(mapping.getValue());
		cache = null;
	}

	@Override
	public synchronized ControlRequest<T> get(T involved) {
		return byKey.get(involved);
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("Mappings:");
		for ( ControlRequest<T> mapping : getAll() ) {
			b.append('\n');
			b.append(mapping.getId());
			b.append(" : ");
			b.append(mapping.getValue());
		}
		return b.toString();
	}
}
