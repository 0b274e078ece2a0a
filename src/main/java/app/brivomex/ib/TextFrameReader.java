/*
 * Parses the line-based text protocol of an LBServer. read takes one line, keeps it only if its
 * first token starts with RECEIVE, and decodes the following hex digits into bytes, accepting the
 * message only when their XOR checksum is 0xFF. checkAcknowledgement reads the next line and
 * expects it to start with SENT OK; when echo is enabled, LocoConnection.send calls it after the
 * echo of a sent message has arrived. Lines come from the LineBuffer base through findLineEnd and
 * its buffer, while decoded bytes go into a separate array reused by every read.
 */
package app.brivomex.ib;

import app.station.Checksums;
import app.station.LineBuffer;
import app.io.PrefetchInputStream;
import app.text.TextEncoding;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads Brivomex messages in the text form of an LBServer.
 */
public final class TextFrameReader extends LineBuffer<BrivoMexMessage> implements AckCapableTransport {

    private static final Logger LOG = Logger.getLogger(TextFrameReader.class.getName());
    /**
     * Decoded message bytes, at most 128; buildMessage copies them out so the array can be reused.
     */
    private final byte[] buffer2 = new byte[128];

    public TextFrameReader(PrefetchInputStream inputStream) {
        super(inputStream, TextEncoding.ASCII);
    }

    /**
     * end is used as the count of characters available from start, not as an absolute index; e.g.
     * for the line SENT OK, 7 characters, the OK check passes start 5 and 7 - 5 = 2.
     */
    private boolean matchesPrefix(String prefix, int start, int end) {
        if (end < prefix.length()) {
            return false;
        }
        for (int index = 0; index < prefix.length(); index++) {
            int value = buffer[start + index];
            if (prefix.charAt(index) != (char) value) {
                return false;
            }
        }
        return true;
    }

    /**
     * Value of a hexadecimal digit.
     * @param c the character
     * @return the value, -1 for a space or -2 for any other character
     */
    private static int hexValue(char c) {
        final int base;
        if (c == ' ') {
            return -1;
        } else if (c >= '0' && c <= '9') {
            base = '0';
        } else if (c >= 'A' && c <= 'F') {
            base = 'A' - 10;
        } else if (c >= 'a' && c <= 'f') {
            base = 'a' - 10;
        } else {
            return -2;
        }
        // Example: 'b' minus ('a' - 10) is 11.
        return c - base;
    }

    private BrivoMexMessage buildMessage(int end) {
        // The XOR over all bytes must be 0xFF, the same rule as the binary reader; otherwise null.
        int sum = 0xFF & Checksums.xor(buffer2, 0, end);
        if (sum == 0xFF) {
            return BrivoMexMessage.copyOf(buffer2, 0, end);
        }
        return null;
    }

    /**
     * The first space ends the command token at the start of the line.
     */
    private int findSpace(int end) {
        for (int index = 0; index < end; index++) {
            if (buffer[index] == ' ') {
                return index;
            }
        }
        return -1;
    }

    @Override
    public boolean checkAcknowledgement() {
        int start = 0;
        int end = findLineEnd(start);
        // A result of zero or less is taken as no line.
        if (end <= 0) {
            LOG.warning("No acknowledgement sent");
            return false;
        }
        if (!matchesPrefix("SENT ", start, end)) {
            LOG.warning("Incorrect acknowledgement: " + decodeString(start, end));
            return false;
        }
        // Checks the text after the five characters of SENT and its space.
        if (!matchesPrefix("OK", start + 5, end - 5)) {
            LOG.warning("Acknowledgement: " + decodeString(start + 5, end - 5));
            return false;
        }
        return true;
    }

    /**
     * Read a packet from the LBServer source.
     *
     * @return incoming packet or {@code null} when no packet could be received or the packet was invalid.
     */
    @Override
    public BrivoMexMessage read() {
        int start = 0;
        int end = findLineEnd(start);
        if (end <= 0) {
            LOG.warning("No data received");
            return null;
        }
        int index = findSpace(end);
        if (index < 0) {
            if (LOG.isLoggable(Level.WARNING)) {
                LOG.warning("No token available: " + decodeString(start, end));
            }
            return null;
        }
        // Lines with another first token are logged at CONFIG and give null, so null also covers
        // lines that are not messages.
        if (!matchesPrefix("RECEIVE", start, index)) {
            if (LOG.isLoggable(Level.CONFIG)) {
                LOG.config(decodeString(start, end));
            }
            return null;
        } else if (LOG.isLoggable(Level.FINEST)) {
            LOG.finest(decodeString(start, end));
        }
        // Skips the space after the token, so parsing starts at the hex data.
        start = index + 1;
        index = start;
        // Read hex bytes
        int value = -1;
        int length = 0;
        while (index < end) {
            int next = hexValue((char) buffer[index]);
            // Any character other than a hex digit or space ends the data; the bytes so far form
            // the message and a pending single digit is dropped.
            if (next < -1) {
                BrivoMexMessage message = buildMessage(length);
                if (message == null) {
                    if (LOG.isLoggable(Level.WARNING)) {
                        LOG.warning("Error in input: " + decodeString(start, end));
                    }
                }
                return message;
            }
            // Spaces between bytes leave value at -1, so they are skipped.
            if (value < 0) {
                value = next;
            } else {
                // A space after a single digit stores that digit as a byte by itself; e.g. 7 then
                // a space gives 0x07, while B2 gives 0xB2.
                if (next >= 0) {
                    value = (value << 4) | (next & 0x0F);
                }
                if (length >= buffer2.length) {
                    if (LOG.isLoggable(Level.WARNING)) {
                        LOG.warning("Message too long: " + decodeString(start, end));
                    }
                    return null;
                }
                buffer2[length++] = (byte) value;
                value = -1;
            }
            index++;
        }
        // A digit left at the end of the line is stored as a byte on its own.
        if (value >= 0) {
            if (length >= buffer2.length) {
                if (LOG.isLoggable(Level.WARNING)) {
                    LOG.warning("Message too long: " + decodeString(start, end));
                }
                return null;
            }
            buffer2[length++] = (byte) value;
        }
        BrivoMexMessage message = buildMessage(length);
        if (message == null) {
            if (LOG.isLoggable(Level.WARNING)) {
                LOG.warning("Checksum error: " + decodeString(start, end));
            }
        }
        return message;
    }

}
