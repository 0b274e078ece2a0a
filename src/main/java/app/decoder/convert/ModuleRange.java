/*
 * Immutable triple of module, offset and count, with value equality over all three fields.
 */
package app.decoder.convert;

public final class ModuleRange {
	private final int module, offset, count;

	public ModuleRange(int module, int offset, int count) {
		this.module = module;
		this.offset = offset;
		this.count = count;
	}

	public int getCount() {
		return count;
	}

	public int getModule() {
		return module;
	}

	public int getOffset() {
		return offset;
	}

	@Override
	public boolean equals(Object otherObject) {
		if (this == otherObject) {
			return true;
		}
		if (otherObject == null || this.getClass() != otherObject.getClass()) {
			return false;
		}
		ModuleRange other = (ModuleRange) otherObject;
		return this.module == other.module && this.offset == other.offset && this.count == other.count;
	}

	@Override
	public int hashCode() {
		// The hash leaves out count, which still agrees with equals. Ranges that differ only in
		// count collide: (1,2,5) and (1,2,9) both hash to 1^2 = 3.
		return module ^ offset;
	}

	@Override
	public String toString() {
		return "Module " + module + ", offset=" + offset + ", count=" + count;
	}
}
