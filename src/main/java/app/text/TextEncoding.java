package app.text;

import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;

public enum TextEncoding {
	/**
	 * Takes the platform charset as it is when this enum is initialized.
	 */
	DEFAULT(Charset.defaultCharset()),

	ASCII("US-ASCII"),
	LATIN1("ISO-8859-1"),
	UTF8("UTF-8"),
	UTF16("UTF-16");

	private final Charset charset;

	TextEncoding(final String charsetName) {
		Charset cs;
		// If the named charset is unavailable, the platform default is used, so getName() may then
		// differ from the constant's name.
		try { cs = Charset.forName(charsetName); } catch (UnsupportedCharsetException ex) { cs = Charset.defaultCharset(); }
		this.charset = cs;
	}

	TextEncoding(final Charset charset) { this.charset = charset; }

	/** The Java name of this encoding */
	public final String getName() { return charset.name(); }

	/** Decode bytes to a text string */
	public final String decode(final byte[] bytes) { return new String(bytes, this.charset); }

	/** Decode bytes to a text string */
	public final String decodeRange(final byte[] bytes, final int offset, final int length) {
		// offset and length index into bytes; values outside the array throw
		// IndexOutOfBoundsException.
		return new String(bytes, offset, length, this.charset);
	}

	/** Encode a text string to bytes */
	public final byte[] encode(final String str) { return str.getBytes(this.charset); }

	/** The Java charset of this encoding */
	public final Charset getCharset() { return charset; }
}
