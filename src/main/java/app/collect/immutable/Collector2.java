package app.collect.immutable;

import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;

/**
 * Value container used as {@link BiConsumer} in {@link Map#forEach}.
 * Each call overwrites the value, so the last key, value or mapped
 * entry of the map iteration remains.
 */
public class Collector2<T> {
	
	/**
	 * @return the last key in the map iteration
	 */
	public static final <E> E lastKey(Map<E, ?> map) {
		// On an empty map the value stays null, which is also what a null last key returns.
		KeyCollector<E> keyC = new KeyCollector<>();
		map.forEach(keyC);
		return keyC.getValue();
	}
	
	/**
	 * @param m bifunction that maps the two values
	 * @return the last mapped value in the map iteration
	 */
	public static final <K, V, R> R mapToLast(Map<K, V> map, 
			BiFunction<K, V, R> m) {
		
		// The mapper runs for every entry, not only the last one.
		MappingCollector<K, V, R> cmc = new MappingCollector<>(m);
		map.forEach(cmc);
		return cmc.getValue();
	}
	
	/**
	 * @return the last value in the map iteration
	 */
	public static final <E> E lastValue(Map<?, E> map) {
		// Last follows the map's own iteration order, so the result is only predictable for
		// ordered maps such as LinkedHashMap or TreeMap.
		ValueCollector<E> keyC = new ValueCollector<>();
		map.forEach(keyC);
		return keyC.getValue();
	}

	/**
	 * Collected instance variable.
	 */
	private T value;
	
	public final void setValue(T t) {
		this.value = t;
	}
	
	public final T getValue() {
		return value;
	}

	/**
	 * Each accept overwrites the previous result with the mapped entry.
	 */
	static final class MappingCollector<K, V, T>
	extends Collector2<T> implements BiConsumer<K, V> {
		
		private final BiFunction<K, V, T> mapper;

		public MappingCollector(BiFunction<K, V, T> mapper) {
			this.mapper = mapper;
		}

		@Override
		public void accept(K key, V value) {
			setValue(mapper.apply(key, value));
		}
		
	}
	
	static final class ValueCollector<T>
	extends Collector2<T> implements BiConsumer<Object, T> {

		@Override
		public void accept(Object key, T value) {
			setValue(value);
		}
		
	}

	static final class KeyCollector<T>
	extends Collector2<T> implements BiConsumer<T, Object> {

		@Override
		public void accept(T key, Object value) {
			setValue(key);
		}
		
	}

}
