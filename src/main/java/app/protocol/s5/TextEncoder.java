package app.protocol.s5;

/**
 * Puts display text into a message buffer, one byte per character. Characters outside Latin-1
 * are sent as '?'.
 */
final class TextEncoder {

    private TextEncoder() {
    }

    static void encodeInto(final String text, final byte[] buffer, final int offset, final int length) {
        for (int i = 0; i < length; ++i) {
            final char c = text.charAt(i);
            buffer[offset + i] = (byte) (c <= 0xFF ? c : '?');
        }
    }
}
