/*
 * Wraps an int key code that follows ASCII for digits, upper-case letters and the listed control
 * and punctuation keys. parse turns text into a code and toName turns a code back into a name, and
 * every name in toName's switch parses back to the same code. Equality, hashing and ordering rest
 * on the code alone.
 */
package app.collect.immutable;

/**
 * Key code of a key on a keyboard.
 */
public final class KeyCode implements Comparable<KeyCode> {
	
	/**
	 * 48-57 are the ASCII codes of '0'-'9'; parse also uses this check to detect function-key
	 * names such as F5.
	 */
	private static boolean isDigitCode(int code) {
		return 48 <= code && code <= 57;
	}

	private static boolean isUpperLetterCode(int code) {
		return 65 <= code && code <= 90;
	}
	
	public static KeyCode of(int code) {
		return new KeyCode(code);
	}
	
	/**
	 * Parses a single character, a hex code with prefix 0x or a symbolic name
	 * matched by prefix or part.
	 * @return KeyCode or null if not found
	 */
	public static KeyCode parse(String text) {
		if (text == null || text.isEmpty()) return null;
		int value;
		// A single character maps to its char value, so "A" gives 65 and "a" gives 97.
		if (text.length() == 1) {
			value = text.charAt(0);
		} else {
			if (text.startsWith("0x")) {
				// Hex form, for example "0x1b" gives 27; a negative result, such as the -1
				// fallback given to the parser, ends in null.
				value = ParseUtil.parseHexInt(text.substring(2), -1);
			} else {
				// Names are upper-cased, and branch order matters: PAGE, DELETE and BACK forms are
				// tested before the looser contains checks, so "PAGE_DOWN" gives 34 and not the
				// arrow code 40.
				String symbol = text.toUpperCase();
				if (symbol.startsWith("BACK")) {
					// Searching from index 4 skips the BACK prefix; a BACK name without SPACE,
					// SLASH or QUOTE gives -1.
					value = (symbol.indexOf("SPACE", 4) >= 0) ? 8
						: (symbol.indexOf("SLASH", 4) >= 0) ? 92
						: (symbol.indexOf("QUOTE", 4) >= 0) ? 192
					: -1;
				} else if (symbol.startsWith("ENTER")) {
					value = 10;
				} else if (symbol.startsWith("TAB")) {
					value = 9;
				} else if (symbol.startsWith("CAPS")) {
					value = 20;
				} else if (symbol.startsWith("ESC")) {
					value = 27;
				} else if (symbol.startsWith("SPACE")) {
					value = 32;
				} else if (symbol.startsWith("PAGE")) {
					value = (symbol.indexOf("UP", 4) >= 0) ? 33
						: (symbol.indexOf("DOWN", 4) >= 0) ? 34
					: -1;
				} else if (symbol.contains("END")) {
					value = 35;
				} else if (symbol.contains("HOME")) {
					value = 36;
				} else if (symbol.startsWith("COMMA")) {
					value = 44;
				} else if (symbol.startsWith("MIN")) {
					value = 45;
				} else if (symbol.startsWith("PERIOD")) {
					value = 46;
				} else if (symbol.startsWith("SLASH")) {
					value = 47;
				} else if (symbol.startsWith("DELETE")) {
					value = 127;
				} else if (symbol.contains("DEL")) {
					// Any other name containing DEL means back delete (8), unless it starts with
					// FORWARD (127).
					value = symbol.startsWith("FORWARD") ? 127 : 8; 
				} else if (symbol.startsWith("SEMI")) {
					value = 59;
				} else if (symbol.startsWith("EQUAL")) {
					value = 61;
				} else if (symbol.startsWith("F") && isDigitCode(symbol.charAt(1))) {
					int funcNumber = ParseUtil.parseInt(symbol.substring(1), 0);
					if (funcNumber < 1 || funcNumber > 24) {
						value = -1;
					} else {
						value = (funcNumber <= 12) ? (112 + funcNumber - 1)
								: 0xf000 + (funcNumber - 13);
					}
				} else if (symbol.startsWith("INS")) {
					value = 155;
				} else if (symbol.startsWith("HELP")) {
					value = 156;
				} else if (symbol.startsWith("QUOTE") || symbol.startsWith("APOS")) {
					value = 222;
				} else if (symbol.startsWith("GRAVE")) {
					value = 192;
				} else if (symbol.endsWith("BRACKET")) {
					value = (symbol.startsWith("OPEN") || symbol.startsWith("LEFT")) ? 91 // '['
						: (symbol.startsWith("CLOSE") || symbol.startsWith("RIGHT")) ? 93 // ']'
					: -1;
				} else {
					// The first arrow word found in the order LEFT, UP, RIGHT, DOWN wins.
					value = symbol.contains("LEFT") ? 37
						: symbol.contains("UP") ? 38
						: symbol.contains("RIGHT") ? 39
						: symbol.contains("DOWN") ? 40 : -1;
				}
			}
		}
		// Every failed branch leaves a negative value, which is reported as null and not as an
		// exception.
		return (value < 0) ? null : new KeyCode(value);
	}
	
	private final int code;
	
	private KeyCode(int code) {
		this.code = code;
	}

	public String toName() {
		String name;
		// Space is not in the printable range, so it goes through the switch.
		if (isPrintable()) { // 0-9 and A-Z have integer value of ASCII code
			name = Character.toString((char)code);
		} else {
			switch (code) {
				case 8: name = "BACK_SPACE"; break;
				case 9: name = "TAB"; break;
				case 10: name = "ENTER"; break; // '\n'
				case 20: name = "CAPS"; break;
				case 27: name = "ESC"; break; // 0x1b
				case 32: name = "SPACE"; break; // ' ', start of printable range
				case 33: name = "PAGE_UP"; break;
				case 34: name = "PAGE_DOWN"; break;
				case 35: name = "END"; break;
				case 36: name = "HOME"; break;
				case 37: name = "LEFT"; break;
				case 38: name = "UP"; break;
				case 39: name = "RIGHT"; break;
				case 40: name = "DOWN"; break;
				case 44: name = "COMMA"; break; // ','
				case 45: name = "MINUS"; break; // '-'
				case 46: name = "PERIOD"; break; // '.'
				case 47: name = "SLASH"; break; // '/'
				case 59: name = "SEMICOLON"; break; // ';'
				case 61: name = "EQUALS"; break; // '='
				case 91: name = "OPEN_BRACKET"; break; // '['
				case 92: name = "BACK_SLASH"; break; // '\\'
				case 93: name = "CLOSE_BRACKET"; break; // ']'
				case 127: name = "DELETE"; break; // 0x7f
				case 155: name = "INSERT"; break;
				case 156: name = "HELP"; break;
				case 222: name = "QUOTE"; break;
				case 192: name = "BACK_QUOTE"; break;
				default:
					// This is the inverse of parse: 116 gives F5 (116 + 1 - 112) and 0xf000 gives
					// F13; codes without a name fall back to hex with a 0x prefix.
					if (code >= 112 && code <= 123) { // F1 - F12
						name = "F" + (code + 1 - 112);
					} else if (code >= 0xf000 && code <= 0xf000 + 11) { // F13 - F24
						name = "F" + (code + 13 - 0xf000);
					} else {
						name = ByteCodec.hexString(code, 2, "0x");
					}
					break;
			}
		}
		return name;
	}
	
	/**
	 * First printable range in ASCII: numeral 0-9 (hex 30) and A-Z (hex 41)
	 */
	public boolean isPrintable() {
		return isDigitCode(code) || isUpperLetterCode(code);
	}
	
	@Override
	public boolean equals(Object obj) {
		boolean isEqual = false;
		if (this == obj) {
			isEqual = true;
		} else if (obj != null) {
			Class<?> c = obj.getClass();
			// The exact class match, together with hashCode returning the code, keeps equals and
			// hashCode consistent.
			if (KeyCode.class == c) {
				isEqual = sameCodeAs((KeyCode)obj);
			}
		}
		return isEqual;
	}
	
	@Override
	public int hashCode() {
		return code;
	}
	
	@Override
	public int compareTo(KeyCode other) {
		return Comparisons.compareInt(code, other.code);
	}
	
	@Override
	public String toString() {
		return toName();
	}
	
	public boolean sameCodeAs(KeyCode other) {
		return code == other.code;
	}

}
