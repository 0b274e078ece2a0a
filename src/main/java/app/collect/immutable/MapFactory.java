package app.collect.immutable;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map-Factory für Standardimplementierungen.
 * 
 */

public final class MapFactory {


	/**
	 * Liefert eine neue geordnete Map.
	 * 
	 * @param <K> Schlüsseltyp
	 * @param <V> Wertetyp
	 * @return neue geordnete Map
	 */

	public static <K,V> Map<K,V> newOrderedMap() {
		return new LinkedHashMap<K,V>();
	}

	/**
	 * Liefert eine neue geordnete Map mit einer erwarteten Anzahl von Einträgen.
	 * 
	 * @param size geschätzte Anzahl Einträge
	 * @param <K> Schlüsseltyp
	 * @param <V> Wertetyp
	 * @return neue Map
	 */

	public static <K,V> Map<K,V> newOrderedMap(int size) {
		return new LinkedHashMap<K,V>(capacityFor(size),DEFAULT_LOAD_FACTOR);
	}

	/**
	 * Liefert eine neue Hash-Map.
	 * 
	 * @param <K> Schlüsseltyp
	 * @param <V> Wertetyp
	 * @return neue Hash-Map
	 */

	public static <K,V> Map<K,V> newHashMap() {
		return new HashMap<K,V>();
	}

	/**
	 * Liefert eine neue Hash-Map mit einer erwarteten Anzahl von Einträgen.
	 * 
	 * @param size geschätzte Anzahl Einträge
	 * @param <K> Schlüsseltyp
	 * @param <V> Wertetyp
	 * @return neue Map
	 */

	public static <K,V> Map<K,V> newHashMap(int size) {
		return new HashMap<K,V>(capacityFor(size),DEFAULT_LOAD_FACTOR);
	}

	/**
	 * Scales the expected entry count by the load factor so that many entries fit without a
	 * rehash; for example, 12 gives 16, and 16 × 0.75 = 12. A negative size gives a negative
	 * capacity, which the map constructors reject.
	 */
	private static final int capacityFor(int size) {
		return Math.round(size / DEFAULT_LOAD_FACTOR);
	}

	// Hilfsgrößen:

	private static final float DEFAULT_LOAD_FACTOR = 0.75F;

}
