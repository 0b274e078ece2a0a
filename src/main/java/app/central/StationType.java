/*
 * Kinds of central unit keyed by a numeric code; fromCode maps a reported code back to its kind.
 */
package app.central;

/**
 * Type of Central Unit.
 */
public enum StationType {
	UNKNOWN(-1, ""), 
	GFP(0, "GFP"), 
	GB(0x10, "GleisBox"), 
	ADAPTER6021(0x20, "Adapter 6021"),
	MS2(0x30, "Mobile Station 2"), 
	LINKS88(0x40, "LinkS88"), 
	GFP3(0x50, "GFP3"), 
	SOFTWARE(0xEEEE,
			"PC Software"), 
	CS_GUI(0xFFFF, "CS-GUI"); 

	/**
	 * Cached once, because values() returns a new array on every call.
	 */
	private static final StationType[] VALUES = values();

	private final int code;
	private final String label;

	StationType(int code, String label) {
		this.code = code;
		this.label = label;
	}

	public static StationType fromCode(int code) {
		// Linear scan in declaration order; any unlisted code returns UNKNOWN.
		for (StationType st : VALUES) {
			if (st.getCode() == code)
				return st;
		}
		return UNKNOWN;
	}

	public int getCode() {
		return code;
	}
	
	public boolean isGleisBoxType() {
		// Only GFP, GFP3 and GB count; every other type returns false.
		switch (this) {
		case GFP:
		case GFP3:
		case GB:
			return true;
		default:
			return false;
		}
	}
}
