/*
 * One named command argument, with an optional list of values rendered as name[v1,v2,...]. Every
 * factory passes through the single private constructor. Only withQuotedString turns quoting on,
 * which wraps each rendered value in double quotes. Equality and hashing cover the name, the
 * quoting flag and the contents of the value array.
 */
package app.decoder.convert;

import java.util.Arrays;
import java.util.List;

public final class Parameter {
	private static final Object[] NO_ARGS = new Object[0];

	private final String name;
	private final Object[] args;
	private final boolean quoted;

	private Parameter(String name, boolean quoted, Object... args) {
		this.name = name;
		this.quoted = quoted;
		this.args = args;
	}

	/**
	 * Embedded double quotes are doubled, so the value a"b is written as "a""b".
	 */
	private void appendQuoted(StringBuilder builder, String in) {
		final int length = in.length();
		builder.append('"');
		for (int index = 0; index < length; index++) {
			final char c = in.charAt(index);
			if (c == '"') {
				builder.append('"');
			}
			builder.append(c);
		}
		builder.append('"');
	}

	public static Parameter named(String name) {
		return new Parameter(name, false, NO_ARGS);
	}

	public static Parameter withInt(String name, int value) {
		// The int is autoboxed into a one-element value array.
		return new Parameter(name, false, value);
	}

	public static Parameter withBoolean(String name, int value, boolean flag) {
		// The flag becomes a second value of 1 or 0, so withBoolean("x", 5, true) renders as
		// x[5,1].
		Integer vals[] = { value, flag ? 1 : 0 };
		return new Parameter(name, false, vals);
	}

	public static Parameter withString(String name, String value) {
		return new Parameter(name, false, value);
	}

	public static Parameter withList(String name, List<? extends Object> values) {
		// toArray returns a new array, so later changes to the list do not alter this parameter's
		// values.
		return new Parameter(name, false, values.toArray());
	}

	public static Parameter withInts(String name, int... values) {
		int length = values.length;
		// The ints are boxed into an Integer array. Passing the int[] straight to the Object
		// varargs would make it a single element, and equality and rendering would then see the
		// array rather than the numbers.
		Integer vals[] = new Integer[length];
		for (int i = 0; i < length; i++) {
			vals[i] = values[i];
		}
		return new Parameter(name, false, vals);
	}

	public static Parameter withValues(String name, Object... values) {
		return new Parameter(name, false, values);
	}

	public static Parameter withQuotedString(String name, String value) {
		return new Parameter(name, true, value);
	}

	public void appendTo(StringBuilder builder) {
		builder.append(getName());
		int size = getSize();
		// With no values only the bare name is written: named("state") renders as "state".
		if (size > 0) {
			builder.append('[');
			for (int i = 0; i < size; i++) {
				Object value = getValue(i);
				if (i > 0) {
					builder.append(',');
				}
				if (quoted) {
					// Quoted values go through toString, so withQuotedString("name", "a b")
					// renders as name["a b"].
					appendQuoted(builder, value.toString());
				} else {
					builder.append(value);
				}
			}
			builder.append(']');
		}
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (other == null || Parameter.class != other.getClass()) {
			return false;
		}
		Parameter c = (Parameter) other;
		return name.equals(c.name) && quoted == c.quoted && Arrays.equals(args, c.args);
	}

	@Override
	public int hashCode() {
		final int p = 31;
		int hash = p + (name.hashCode());
		// 1231 and 1237 are the same constants Boolean.hashCode uses for true and false.
		hash = p * hash + (quoted ? 1231 : 1237);
		hash = p * hash + Arrays.hashCode(args);
		return hash;
	}

	public String getName() {
		return name;
	}

	public Object getValue(int i) {
		return args[i];
	}

	public int getSize() {
		return args.length;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		appendTo(builder);
		return builder.toString();
	}
}
