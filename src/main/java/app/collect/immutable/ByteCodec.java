package app.collect.immutable;

import java.io.IOException;
import java.io.OutputStream;
import java.text.NumberFormat;

/**
 * Hilfsfunktionen für Binär-, Hex- und Base64-Formate.
 * 
 */

public final class ByteCodec {


	/**
	 * Schreibt einen Text in Binärdarstellung an das Ende eines {@link StringBuilder}.
	 * 
	 * @param text Ziel für Text
	 * @param value zu formatierender Wert
	 * @param numBits Anzahl Bits in Ausgabe (bis 64)
	 */

	public static final void appendBinary(StringBuilder text, long value, int numBits) {
		// Counts down from min(numBits, 64) − 1, so the most significant bit comes first. For
		// example, value 5 with 4 bits gives "0101". Higher bits are dropped, and numBits ≤ 0
		// writes nothing.
		for (int count = Math.min(numBits,Long.SIZE); count-->0;) {
			int bit = (int) (value >>> count) & 1;
			text.append(bit!=0 ? '1' : '0');
		}
	}

	/**
	 * Schreibt einen Hex-Wert aus Nibbles in einen Strom.
	 * 
	 * @param out binärer Ausgabe-Strom
	 * @param value zu schreibender Byte-Wert
	 * @throws IOException Ausgabefehler
	 */

	public static final void writeHex(OutputStream out, byte value) throws IOException {
		// The mask undoes sign extension, so (byte) -1 becomes 255 and writes "FF". Each digit is
		// written as one ASCII byte.
		int current = value & 0xFF;
		out.write(hexDigit(current>>4));
		out.write(hexDigit(current&0x0F));
	}

	/**
	 * Formatiert einen Hex-Wert aus Nibbles.
	 * 
	 * @param text Lauftext für Ausgabe
	 * @param value zu formatierender Byte-Wert
	 */

	public static final void appendHex(StringBuilder text, byte value) {
		appendHex(text,value,null);
	}

	/**
	 * Formatiert einen Hex-Wert aus Nibbles.
	 * 
	 * @param text Lauftext für Ausgabe
	 * @param value zu formatierender Byte-Wert
	 * @param sep Trenntext
	 */

	public static final void appendHex(StringBuilder text, byte value, CharSequence sep) {
		int current = value & 0xFF;
		// The separator goes between the two nibbles of this byte, not between bytes.
		text.append(hexDigit(current>>4));
		if (sep!=null) {
			text.append(sep);
		}
		text.append(hexDigit(current&0x0F));
	}

	/**
	 * Formatiert ein Mehrfach-Byte-HEX.
	 * 
	 * @param text Lauftext für Ausgabe
	 * @param value long für Bit-Muster
	 * @param bytes Anzahl Bytes
	 */

	public static final void appendHexLong(StringBuilder text, long value, int bytes) {
		// Highest requested byte first: 0x1234 with 2 bytes gives "1234". More than 8 bytes is
		// capped at 8.
		for (int count=Math.min(bytes,Long.BYTES); count-->0;) {
			byte byteValue = (byte) (value>>(count<<3));
			appendHex(text,byteValue);
		}
	}

	/**
	 * Schreibt eine Bytefolge als Kette von HEX-Bytes.
	 * 
	 * @param text Lauftext für Ausgabe
	 * @param data anzuzeigende Daten
	 * @param index Startindex
	 * @param bytes Anzahl Bytes
	 */

	public static final void appendHexBytes(StringBuilder text, byte[] data, int index, int bytes) {
		// There is no bounds check; index + bytes beyond the array throws
		// ArrayIndexOutOfBoundsException.
		for (int count=0; count<bytes; count++) {
			appendHex(text,data[index+count]);
		}
	}

	/**
	 * Schreibt eine Bytefolge als HEX-Kette mit Trensymbolen.
	 * 
	 * @param text Lauftext für Ausgabe
	 * @param data anzuzeigende Daten
	 * @param index Startindex
	 * @param bytes Anzahl Bytes
	 * @param sep Separatoren
	 */

	public static final void appendHexBytesJoined(StringBuilder text, byte[] data, int index, int bytes, CharSequence sep) {
		// The separator appears only between bytes, never leading or trailing.
		for (int count=0; count<bytes; count++) {
			if (count>0) {
				text.append(sep);
			}
			appendHex(text,data[index+count]);
		}
	}

	/**
	 * Formatiert ein Mehrfach-Byte-HEX mit untersten Byte zuerst.
	 * 
	 * @param text Lauftext für Ausgabe
	 * @param value long für Bit-Muster
	 * @param bytes Anzahl Bytes
	 */

	public static final void appendHexLongReversed(StringBuilder text, long value, int bytes) {
		// Lowest byte first: 0x1234 with 2 bytes gives "3412".
		for (int count=0, max=Math.min(bytes,Long.BYTES); count<max; count++) {
			byte byteValue = (byte) (value>>(count<<3));
			appendHex(text,byteValue);
		}
	}

	/**
	 * Schreibt ein Byte als druckbares Zeichen oder als Unicode-Escape.
	 * 
	 * @param text Lauftext für Ausgabe
	 * @param value Byte für Zeichenwert
	 */

	public static final void appendEscaped(StringBuilder text, byte value) {
		int code = value & 0xFF;
		if (code>=0x20 && code<0x80) {
			text.append((char) code);
		}
		else {
			text.append("\\u00");
			appendHexLong(text,code,1);
			text.append("");
		}
	}

	/**
	 * Liefert einen Zeichenwert für Base64-Zahlen.
	 * 
	 * @param code Zeichencode
	 * @return Byte-Wert
	 */

	private static final int base64Value(char code) {
		// Standard alphabet. Any other character, including '=', quietly yields 0.
		if (code>='A' && code<='Z') {
			return code - 'A';
		}
		if (code>='a' && code<='z') {
			return code - 'a' + 26;
		}
		if (code>='0' && code<='9') {
			return code - '0' + 52;
		}
		if (code=='+') {
			return 62;
		}
		if (code=='/') {
			return 63;
		}
		return 0;
	}

	/**
	 * Liefert ein Hex-Zeichen für einen Nibble.
	 * 
	 * @param nibble Nibble-Wert
	 * @return hexadezimaler Zeichencode
	 */

	public static final char hexDigit(int nibble) {
		// Upper-case digits. Callers pass 0 to 15; 16 and above give '?'.
		if (nibble<10) {
			return (char) ('0' + nibble);
		}
		else if (nibble<16) {
			return (char) ('A' + (nibble - 10));
		}
		return '?';
	}

	/**
	 * Decodiert Text in Base64 in Bytewerte.
	 * 
	 * @param text Base-64-Text
	 * @return Binärdaten
	 */

	public static final byte[] decodeBase64(CharSequence text) {
		// Empty text gives an empty array. Otherwise the length must be a multiple of 4 with no
		// whitespace, or IllegalArgumentException is thrown. Padding is judged from the last two
		// characters only.
		int inLen = text.length();
		if (inLen==0) {
			return new byte[0];
		}
		else if (inLen<4) {
			throw new IllegalArgumentException("Text too short");
		}
		else if ((inLen & 3)!=0) {
			throw new IllegalArgumentException("Text not multiple of 4");
		}
		int padCount = 0;
		if (text.charAt(inLen-1)=='=') {
			padCount = text.charAt(inLen-2)=='=' ? 2 : 1;
		}
		// For example, a 4-character group with one '=' gives 3 − 1 = 2 bytes.
		int outLen = (inLen / 4) * 3 - padCount;
		byte[] binary = new byte[outLen];
		// A padded final group is excluded here and decoded below.
		int inCount = (inLen / 4) - (padCount!=0 ? 1 : 0);
		int inIndex = 0, outIndex = 0;
		for (int count = 0; count<inCount; count++) {
			int value = base64Value(text.charAt(inIndex++));
			value = (value<<6) | base64Value(text.charAt(inIndex++));
			value = (value<<6) | base64Value(text.charAt(inIndex++));
			value = (value<<6) | base64Value(text.charAt(inIndex++));
			binary[outIndex++] = (byte) (value>>16);
			binary[outIndex++] = (byte) ((value>>8) & 0xFF);
			binary[outIndex++] = (byte) (value & 0xFF);
		}
		if (padCount==1) {
			int value = base64Value(text.charAt(inIndex++));
			value = (value<<6) | base64Value(text.charAt(inIndex++));
			value = (value<<6) | base64Value(text.charAt(inIndex++));
			// Three characters hold 18 bits, of which the top 16 are data. Shifting by 10 and by 2
			// gives the two bytes, and the low 2 bits are dropped.
			binary[outIndex++] = (byte) (value>>10);
			binary[outIndex] = (byte) ((value>>2) & 0xFF);
		}
		else if (padCount==2) {
			// Two characters hold 12 bits, and the top 8 are the byte. For example, "TQ==" gives
			// (19 << 6 | 16) >> 4 = 77.
			int value = base64Value(text.charAt(inIndex++)) << 6;
			value = value | base64Value(text.charAt(inIndex++));
			binary[outIndex] = (byte) ((value>>4) & 0xFF);
		}
		return binary;
	}

	/**
	 * Formatiert eine Binärdarstellung.
	 * 
	 * @param value Wert
	 * @param numBits Anzahl Bits
	 * @param prefix Präfix
	 * @return Text
	 */

	public static final String binaryString(long value, int numBits, CharSequence prefix) {
		var text = new StringBuilder(prefix.length() + numBits);
		text.append(prefix);
		appendBinary(text,value,numBits);
		return text.toString();
	}

	/**
	 * Formatiert eine Hex-Darstellung.
	 * 
	 * @param value Wert
	 * @param bytes Anzahl Bytes
	 * @param prefix Präfix
	 * @return Text
	 */

	public static final String hexString(long value, int bytes, CharSequence prefix) {
		var text = new StringBuilder(2*bytes+prefix.length());
		text.append(prefix);
		appendHexLong(text,value,bytes);
		return text.toString();
	}

	/**
	 * Formatiert eine Hex-Darstellung für Bytes.
	 * 
	 * @param data anzuzeigende Daten
	 * @param index Startindex
	 * @param bytes Anzahl zu formatierender Bytes
	 * @param prefix Präfix-Zeichenkette
	 * @return HEX-Text
	 */

	public static final String hexString(byte[] data, int index, int bytes, String prefix) {
		var text = new StringBuilder(2*bytes+prefix.length());
		text.append(prefix);
		appendHexBytes(text,data,index,bytes);
		return text.toString();
	}

	/**
	 * Formatiert eine Hex-Darstellung für Bytes mit Trennung.
	 * 
	 * @param data anzuzeigende Daten
	 * @param index Startindex
	 * @param bytes Anzahl zu formatierender Bytes
	 * @param prefix Präfix-Zeichenkette
	 * @param sep Trennzeichenkette
	 * @return HEX-Text
	 */

	public static final String hexStringJoined(byte[] data, int index, int bytes, String prefix, String sep) {
		// Each byte takes two digits plus a separator, which over-reserves by one separator.
		int knotenLen = 2 + sep.length();
		var text = new StringBuilder(knotenLen*bytes + prefix.length());
		text.append(prefix);
		appendHexBytesJoined(text,data,index,bytes,sep);
		return text.toString();
	}

	/**
	 * Formatiert eine Hex-Darstellung für Bytes.
	 * 
	 * @param data anzuzeigende Daten
	 * @param prefix Präfix-Zeichenkette
	 * @return HEX-Text
	 */

	public static final String hexString(byte[] data, String prefix) {
		return hexString(data,0,data.length,prefix);
	}

	/**
	 * Formatiert eine {@code double}-Zahl nach der aktuellen Locale in einen Text.
	 * 
	 * @param value zu formatierende Kommazahl
	 * @return formatierter Zahlentext
	 */

	public static final String formatDouble(double value) {
		// NumberFormat is not thread-safe, so the shared instance is locked. Its locale is the
		// default at class initialisation.
		synchronized (formatter) {
			return formatter.format(value);
		}
	}

	// Hilfsgrößen:

	private static final NumberFormat formatter = NumberFormat.getInstance();

}
