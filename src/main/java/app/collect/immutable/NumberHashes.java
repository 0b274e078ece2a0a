/*
 * Hashes double, float and long values from their raw bit patterns; a long folds its upper 32 bits
 * into its lower 32 with XOR.
 */
package app.collect.immutable;

/**
 * Funktionen für {@code Double}- und {@code Float}-Hashfunktionen.
 * 
 */

public final class NumberHashes {

	public static final int hashDouble(double value) {
		return hashLong(Double.doubleToLongBits(value));
	}

	public static final int hashFloat(float value) {
		return Float.floatToIntBits(value);
	}

	public static final int hashLong(long value) {
		return (int) (value ^ (value>>>32));
	}

}
