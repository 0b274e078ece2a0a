/*
 * Describes a block of feedback inputs from one device of one of four kinds, and places them in a
 * flat address space through base, offset and count.
 */
package app.central;

import app.collect.immutable.ByteCodec;

/**
 * Range of S88 device inputs mapped onto a base address.
 */
public final class DeviceRange {
	public enum RangeType {
		S88,
		S88N,
		LINKS88,
		BUS
	}

	public final RangeType type;
	public final int id;
	public final int base;
	public final int offset;
	public final int count;

	public DeviceRange(RangeType type, int id, int base, int offset, int count) {
		this.type = type;
		this.id = id;
		this.base = base;
		this.offset = offset;
		this.count = count;
	}

	public boolean contains(int moduleInput) {
		// The lower bound is exclusive and the upper inclusive: offset 16 with count 16 covers
		// inputs 17 to 32.
		return offset < moduleInput && moduleInput <= offset + count;
	}

	public boolean isBus() {
		return type == RangeType.BUS;
	}
	
	public boolean isS88Family() {
		// Plain S88 and BUS ranges return false here.
		return type == RangeType.LINKS88 || type == RangeType.S88N;
	}

	@Override
	public String toString() {
		return ByteCodec.hexString(id, 2, "ID=#") + ", base=" + base + ", offset=" + offset + ", count=" + count;
	}
}
