/*
 * Immutable value for one outgoing text command: a name, an integer kind and a list of parameters.
 * It has value equality, and its text form is the name, then the kind and the parameters inside
 * parentheses.
 */
package app.decoder.convert;

import app.collect.immutable.ImmutableList;

/**
 * ESU text protocol.
 */
public final class Command {

	private final String name;
	private final int kind;
	private final ImmutableList<Parameter> args;

	private Command(String member, int kind, ImmutableList<Parameter> args) {
		this.name = member;
		this.kind = kind;
		this.args = args;
	}

	public static Command create(String member, int kind, ImmutableList<Parameter> args) {
		return new Command(member, kind, args);
	}

	/**
	 * Each string is wrapped as a bare Parameter.named, so these arguments render without brackets
	 * or values.
	 */
	public static Command createFromStrings(String member, int kind, String... args) {
		return new Command(member, kind,
				ImmutableList.generateNonNull(args.length, index -> Parameter.named(args[index])));
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (other == null || Command.class != other.getClass()) {
			return false;
		}
		Command c = (Command) other;
		// Parameter lists are compared element by element with contentEquals, not by list
		// identity.
		return name.equals(c.name) && kind == c.kind && args.contentEquals(c.args);
	}

	@Override
	public int hashCode() {
		final int p = 31;
		int hash = p + (name.hashCode());
		hash = p * hash + kind;
		hash = p * hash + args.hashCode();
		return hash;
	}

	@Override
	public String toString() {
		// Capacity is only an estimate (16 chars of slack plus 16 per argument); the builder grows
		// if the text is longer.
		StringBuilder builder = new StringBuilder(16 + name.length() + 16 * args.size());
		builder.append(name);
		builder.append('(');
		builder.append(kind);
		// Every argument is preceded by a comma after the kind: name "get", kind 1 and one
		// argument "state" give "get(1,state)".
		args.forEach(a -> {
			builder.append(',');
			a.appendTo(builder);
		});
		builder.append(')');
		return builder.toString();
	}
}
