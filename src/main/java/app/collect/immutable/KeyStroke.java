/*
 * Pairs a non-null KeyCode with a ModifierSet as an immutable value. Equality, hashing and
 * ordering consider the key code first and the modifiers second, delegating each part to its own
 * type.
 */
package app.collect.immutable;

import app.model.ModifierSet;

/**
 * Key on a keyboard including meta or command keys down at time.
 */
public final class KeyStroke implements Comparable<KeyStroke> {

	private final KeyCode keyCode;
	private final ModifierSet modifiers;

	private KeyStroke(KeyCode code, ModifierSet modifiers) {
		this.keyCode = code;
		this.modifiers = modifiers;
	}

	public static KeyStroke of(KeyCode code, ModifierSet modifiers) {
		// A null code, as KeyCode.parse returns for text it cannot read, yields null instead of a
		// stroke, so parse results can be passed straight in.
		return (code == null) ? null : new KeyStroke(code, modifiers);
	}
	
	public ModifierSet getModifiers() {
		return modifiers;
	}
	
	@Override
	public boolean equals(Object obj) {
		boolean isEqual = false;
		if (this == obj) {
			isEqual = true;
		} else if (obj != null) {
			Class<?> c = obj.getClass();
			if (KeyStroke.class == c) {
				isEqual = isSameKey((KeyStroke)obj);
			}
		}
		return isEqual;
	}
	
	@Override
	public int hashCode() {
		// Standard 31-based combination of both parts, matching what isSameKey compares.
		int hash = 31 + keyCode.hashCode();
		return hash * 31 + modifiers.hashCode();
	}
	
	@Override
	public int compareTo(KeyStroke other) {
		int comp = keyCode.compareTo(other.keyCode);
		if (comp == 0) {
			comp = modifiers.compareTo(other.modifiers);
		}
		return comp;
	}
	
	@Override
	public String toString() {
		return "Key code=" + keyCode.toName() + ", modifier=" + modifiers.toKeyString();
	}
	
	public boolean isSameKey(KeyStroke other) {
		return keyCode.sameCodeAs(other.keyCode) && modifiers.sameModifiers(other.modifiers);
	}
	
	public KeyCode getKeyCode() {
		return keyCode;
	}

}
