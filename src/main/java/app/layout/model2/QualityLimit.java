/*
 * Pairs an alert level with a float threshold as an immutable value, compared by level identity
 * and exact float value.
 */
package app.layout.model2;

public final class QualityLimit {

	private final AlertLevel quality;
	private final float value;
	
	public QualityLimit (AlertLevel quality, float value) {
		this.quality = quality;
		this.value = value;
	}
	
	
	public static QualityLimit of (AlertLevel quality, float value) {
		return new QualityLimit(quality, value);
	}
	
	public AlertLevel getQuality() {
		return quality;
	}
	
	public float getValue() {
		return value;
	}
	
	
	@Override
	public boolean equals (Object other) {
		if (this == other)
			return true;
		else if ((other == null) || (QualityLimit.class != other.getClass()))
			return false;
		else {
			QualityLimit e = (QualityLimit) other;
			return (this.quality == e.quality) && (this.value == e.value);
		}
	}
	
	@Override
	public int hashCode () {
		// Mixes the level's hash with the float's bit pattern by exclusive or.
		return quality.hashCode() ^ Float.floatToIntBits(value);
	}
	
	@Override
	public String toString () {
		// Prints the level by its enum name, not through its toString.
		return "Limit quality=" + quality.name() + ", value=" + value;
	}
	
}
