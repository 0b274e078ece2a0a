/*
 * File kinds with stable integer codes.
 */
package app.io;

import app.collect.immutable.EnumValueMap;
import app.collect.immutable.NamedValue;

public enum FileKind implements NamedValue<FileKind> {

	DIRECTORY(0),
	HIDDEN(1),
	SYMBOLIC_LINK(2);

	private static final EnumValueMap<FileKind> LOOKUP = EnumValueMap.of(values());

	private final int value;

	private FileKind(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}

	@Override
	public FileKind fromValue(int value) {
		// Maps a code back to its constant through the lookup table, falling back to this constant
		// for unknown codes.
		return LOOKUP.getOr(value, this);
	}
}
