package privolin.turntable;

public enum Opcode implements Valued {

	UNKNOWN(-1),

	EVENTS_ON(1), // Listener an
	EVENTS_OFF(2), // Listener aus
	STATUS(3), // Frage nach Position
	POLARITY(4), // Anfrage für Polarwende
	TURN(5), // Der Drehscheibe eine Zielposition geben
	RELAY(6), // Relais setzen / Relais zurücksetzen
	RESET(7),
	STOP(8), // Motor aus

	CHANGE(10), // Eventnachricht bei Positionsänderung
	VERSION(20), // Softwarestand
	MOTOR_SPEED(21),
	MOTOR_KICK(22);

	private final int code;

	/**
	 * Every known code must be below 32, or the static initializer fails with an index error.
	 */
	private static final Opcode[] BY_CODE = new Opcode[32];

	static {
		for (final Opcode op : values()) {
			// UNKNOWN is skipped because its code -1 has no slot.
			if (op.isKnown()) {
				BY_CODE[op.code] = op;
			}
		}
	}

	Opcode(final int code) {
		this.code = code;
	}

	/**
	 * Codes that are out of range or not assigned map to UNKNOWN, never to null.
	 */
	public static Opcode fromCode(final int code) {
		if (code >= 0 && code < BY_CODE.length) {
			final Opcode op = BY_CODE[code];
			if (op != null) {
				return op;
			}
		}
		return UNKNOWN;
	}

	@Override
	public int getValue() {
		return this.code;
	}

	public boolean matches(final DinaMessage message) {
		return message != null && message.getType() == this.code;
	}

	public boolean isKnown() {
		return this != UNKNOWN;
	}
}
