package app.protocol.s5;

/**
 * The group byte of a frame: which part of the command station a frame is about.
 */
enum Category {
	SYSTEM(0x00), ACCESSORY(0x01), VEHICLE(0x02), CONFIG(0x03), DATA(0x07), INFO(0x08), TRACK_CONFIG(0x09),
	NETWORK(0x0a), LONG_INFO(0x16), UNKNOWN(-1);

	private final int code;

	Category(int code) {
		this.code = code;
	}

	int getCode() {
		return code;
	}

	static Category fromCode(int code) {
		for (Category c : values()) {
			if (c.code == code) {
				return c;
			}
		}
		return UNKNOWN;
	}
}
