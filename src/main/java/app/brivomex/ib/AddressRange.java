/*
 * Immutable address range whose factories normalise their input: a zero bound makes a
 * single-address range, and two non-zero bounds are ordered so start is the smaller. A range
 * converts to and from text ("start-end" or one number, via parse and format). It also converts to
 * and from one int holding start in the low 16 bits and end in the high 16 bits (toPacked,
 * fromPacked).
 */
package app.brivomex.ib;

import app.collect.immutable.ParseUtil;

public final class AddressRange {

	public static final AddressRange EMPTY = new AddressRange(0, 0);

	private final int start, end;

	private AddressRange(int start, int end) {
		this.start = start;
		this.end = end;
	}

	public static AddressRange single(int address) {
		return address == 0 ? EMPTY : new AddressRange(address, address);
	}

	/**
	 * Example: of(0, 5) becomes 5-5 through single, of(8, 3) becomes 3-8, and of(0, 0) ends at
	 * single(0) and so EMPTY.
	 */
	public static AddressRange of(int start, int end) {
		return start == 0
				? single(end)
				: (end == 0
						? single(start)
						: (start < end ? new AddressRange(start, end) : new AddressRange(end, start)));
	}

	public static AddressRange parse(String addr) {
		if (addr == null || addr.length() == 0) return EMPTY;
		int pos = addr.indexOf('-');
		if (pos < 0) return single(ParseUtil.parseInt(addr, 0));
		return of(ParseUtil.parseInt(addr.substring(0, pos), 0), ParseUtil.parseInt(addr.substring(pos + 1), 0));
	}

	public static AddressRange fromPacked(int packed) {
		// Takes both halves as stored, without reordering; a range built by of round-trips, e.g.
		// 3-8 packs to 0x00080003 and unpacks back to 3-8.
		return packed == 0 ? EMPTY : new AddressRange(packed & 0xFFFF, (packed >>> 16) & 0xFFFF);
	}

	public int getEnd() {
		return end;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || AddressRange.class != o.getClass()) return false;

		AddressRange ar = (AddressRange) o;

		return start == ar.start && end == ar.end;
	}

	public int toPacked() {
		return (start & 0xFFFF) | ((end & 0xFFFF) << 16);
	}

	public int getStart() {
		return start;
	}

	public String format() {
		return start == end ? Integer.toString(start) : (start + "-" + end);
	}

	@Override
	public int hashCode() {
		return start ^ end;
	}

	public boolean isEmpty() {
		return start == 0 && end == 0;
	}

	@Override
	public String toString() {
		return "Address range: " + start + " - " + end;
	}
}
