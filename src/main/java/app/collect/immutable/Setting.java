package app.collect.immutable;

/**
 * An application setting, which is an immutable name and value pair. The setting can be of one of
 * the following types:
 * <ul>
 * <li>{@code BOOL} - a boolean setting</li>
 * <li>{@code FLOAT} - a floating point number setting</li>
 * <li>{@code INTEGER} - an integer setting</li>
 * <li>{@code STRING} - a generic string setting</li>
 * </ul>
 */
public final class Setting {
	/**
	 * Name must not be null, because isEqualTo and toString dereference it.
	 */
	private final String name;

	private final ValueType type;

	private final Object value;

	/**
	 * Creates a setting; instances are made through the static factory methods.
	 *
	 * @param name
	 *            the name of this setting
	 * @param type
	 *            the data type of this setting
	 * @param value
	 *            the value of this setting
	 */
	private Setting(String name, ValueType type, Object value) {
		this.name = name;
		this.type = type;
		this.value = value;
	}

	/**
	 * Returns a new instance of a {@code FLOAT} setting with the given name and value.
	 *
	 * @param name
	 *            the name of this setting
	 * @param value
	 *            the value of this {@code FLOAT} setting
	 * @return a newly created instance of {@link Setting} with the {@code float} value
	 */
	public static Setting ofFloat(String name, float value) {
		// The value is boxed so the getters can test it with instanceof.
		return new Setting(name, ValueType.FLOAT, Float.valueOf(value));
	}

	/**
	 * Returns a new instance of an {@code INTEGER} setting with the given name and value.
	 *
	 * @param name
	 *            the name of this setting
	 * @param value
	 *            the value of this {@code INTEGER} setting
	 * @return a newly created instance of {@link Setting} with the {@code int} value
	 */
	public static Setting ofInt(String name, int value) {
		return new Setting(name, ValueType.INTEGER, Integer.valueOf(value));
	}

	/**
	 * Returns a new instance of a {@code BOOL} setting with the given name and value.
	 *
	 * @param name
	 *            the name of this setting
	 * @param value
	 *            the value of this {@code BOOL} setting, which must not be {@code null}
	 * @return a newly created instance of {@link Setting} with a {@code boolean} value
	 */
	public static Setting ofBoolean(String name, Boolean value) {
		// The value is unboxed and reboxed, so a null value throws NullPointerException here.
		return new Setting(name, ValueType.BOOL, value.booleanValue());
	}

	/**
	 * Returns a new instance of a {@code STRING} setting with the given name and value.
	 *
	 * @param name
	 *            the name of this setting
	 * @param value
	 *            the value of this {@code STRING} setting
	 * @return a newly created instance of {@link Setting}
	 */
	public static Setting ofString(String name, String value) {
		return new Setting(name, ValueType.STRING, value);
	}

	/**
	 * Returns {@code true} if the other setting is equal to this one, with equality being defined
	 * as name, type and value being equal.
	 *
	 * @param other
	 *            the other setting to check for equality
	 * @return {@code true} if the compared setting is equal to this one
	 */
	public boolean isEqualTo(Setting other) {
		// other must not be null. Names are compared with equals.
		return name.equals(other.name) && type == other.type
				&& Comparisons.equalObjects(value, other.value);
	}

	/**
	 * Returns {@code true} if the compared object is a {@code Setting} equal to this one.
	 *
	 * @param object
	 *            the object to compare with this setting
	 */
	@Override
	public boolean equals(Object object) {
		if(this == object)
			return true;

		// This is an exact class test. Because the class is final, it accepts the same objects as
		// instanceof.
		if(object != null && object.getClass() == Setting.class)
			return isEqualTo((Setting) object);
		return false;
	}

	/**
	 * Returns this setting's value as a {@code boolean} if the value is a {@link Boolean},
	 * otherwise {@code false}.
	 *
	 * @return the setting's value if type is a {@link ValueType#BOOL}
	 */
	public boolean getBooleanValue() {
		return value instanceof Boolean ? ((Boolean) value).booleanValue() : false;
	}

	/**
	 * Returns this setting's value as a {@code float} if the value is a number, otherwise
	 * {@code Float.NaN}.
	 *
	 * @return the setting's value as a {@code float}
	 */
	public float getFloatValue() {
		// An INTEGER setting converts, so 3 becomes 3.0f. A STRING or BOOL setting gives NaN.
		return value instanceof Number ? ((Number) value).floatValue() : Float.NaN;
	}

	/**
	 * Returns this setting's value as an {@code int} if the value is a number, otherwise
	 * {@code 0}.
	 *
	 * @return the setting's value as an {@code int}
	 */
	public int getIntValue() {
		// A FLOAT setting truncates toward zero: 2.7f gives 2 and -2.7f gives -2.
		return value instanceof Number ? ((Number) value).intValue() : 0;
	}

	/**
	 * @return a hash code based on the value
	 */
	@Override
	public int hashCode() {
		// Only the value is hashed, so settings that differ only in name or type share a hash. A
		// null value hashes to 13.
		return value != null ? value.hashCode() : 13;
	}

	/**
	 * @return the name of this setting
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns this setting's value as a {@code String} if the type is a {@link ValueType#STRING},
	 * otherwise the string value of the object. If the value is {@code null}, the empty
	 * <code>String</code> &quot;&quot; is returned.
	 *
	 * @return the setting's value as a string
	 */
	public String getStringValue() {
		// Example: an INTEGER 5 gives "5" and a BOOL true gives "true".
		return value == null ? "" : value.toString();
	}

	/**
	 * @return the type of this setting's value
	 */
	public ValueType getType() {
		return type;
	}

	/**
	 * @return a string representation of this setting
	 */
	@Override
	public String toString() {
		// Example: name "speed" with value 2.5f gives "speed (2.5)".
		return new StringBuilder(name.length() + 8).append(name).append(" (").append(value)
				.append(")").toString();
	}
}
