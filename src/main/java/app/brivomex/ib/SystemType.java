/*
 * Lists known command-station families with display labels, which toString returns, and groups the
 * families by feature through boolean predicates.
 */
package app.brivomex.ib;

public enum SystemType {
	UNKNOWN("???"),
	VIRTUAL("Virtual master"),
	DIGITRAX("Digitrax"),
	INTELLIBOX("Intellibox"),
	IB_USB("Intellibox USB"),
	DAISY("Daisy"),
	M6021("Märklin 6021"),
	Z21("Z21"),
	DR5000("DR5000"),
	HDL("Hans Deloof"),
	MINIBOX2("Minibox2"),
	;

	private final String label;

	SystemType(String title) {
		this.label = title;
	}

	public boolean isKnown() {
		return this != UNKNOWN;
	}

	public boolean isVirtual() {
		return this == VIRTUAL;
	}

	public boolean supportsF912() {
		return isIntellibox() || this == DR5000 || this == MINIBOX2;
	}

	public String getDisplayName() {
		return label;
	}

	/**
	 * MINIBOX2 is in both this family and supportsF912.
	 */
	public boolean supportsImmPackets() {
		return this == DIGITRAX || this == HDL || this == MINIBOX2;
	}

	@Override public String toString() {
		return label;
	}

	/**
	 * Same as supportsF912 plus Z21.
	 */
	public boolean usesOutputBit() {
		return isIntellibox() || this == Z21 || (this == DR5000 | this == MINIBOX2);
	}

	public boolean isIntellibox() {
		// INTELLIBOX, IB_USB, DAISY and M6021 form the family on which supportsF912 and
		// usesOutputBit build.
		return this == INTELLIBOX || this == IB_USB || this == DAISY || this == M6021;
	}
}
