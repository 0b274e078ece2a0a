/*
 * Parses a fixed binary license record from a byte slice in the constructor and keeps every field
 * final afterwards. validate checks product, version and user, then compares today's date with the
 * build date and the license's date range, returning the first failing status. Subclasses read
 * their extra fields from the payload through bounds-checked accessors that return 0 when out of
 * range.
 */
package app.license;

import app.archive.AppVersion;
import app.collect.immutable.Country;
import app.io.ByteSliceInputStream;

import java.io.DataInputStream;
import java.io.IOException;
import java.time.LocalDate;

public abstract class LicenseData implements LicenseValidator {
    private final int kind;
    private final int version;
    private final int revision;

    private final LocalDate startDate;
    private final LocalDate endDate;
    private final int productId;

    private final byte[] payload;

    private final String user;
    private final String note;

    protected LicenseData(byte[] b) throws IOException {
        this(b, 0, b.length);
    }

    /**
     * The layout is big-endian: a kind byte (low 7 bits kept), version and revision bytes, start
     * and end dates as unsigned 16-bit day counts offset by a fixed constant, a product id short,
     * a length-prefixed payload, and then user and note as modified UTF-8. A short input throws
     * EOFException.
     */
    protected LicenseData(byte[] b, int idx, int len) throws IOException {
        try (DataInputStream in = new DataInputStream(ByteSliceInputStream.wrap(b, idx, len))) {
            kind = in.readUnsignedByte() & 0x7F;
            version = in.readUnsignedByte();
            revision = in.readUnsignedByte();

            startDate = LocalDate.ofEpochDay(in.readUnsignedShort() + 12656);
            endDate = LocalDate.ofEpochDay(in.readUnsignedShort() + 12656);

            productId = in.readUnsignedShort();

            // The length byte limits the payload to 255 bytes.
            byte[] data = new byte[in.readUnsignedByte()];
            in.readFully(data);
            payload = data;

            user = in.readUTF();
            note = decodeMarkers(in.readUTF());
        }
    }

    private int payloadByte(int index) {
        return payload[index] & 0xFF;
    }

    private String decodeMarkers(String note) {
        int i = note.lastIndexOf('@');

        if (i >= 0) {
            int l = note.length();
            int rem = i + 2;

            if ((rem + 1) == l || (rem < l && note.charAt(rem + 1) == '\n')) {
                // Expand the two-character code after the last '@'
                String ccx = note.substring(i + 1, rem + 1);
                ccx = Country.toCountryName(ccx);
                note = note.substring(0, i) + ccx + note.substring(rem + 1);
            }
        }

        return note;
    }

    @Override
    public final LicenseStatus validate(int productId, int version, String user) {
        if (this.productId != productId) {
            return LicenseStatus.INVALID_PRODUCT;
        } else if (this.version < version) {
            return LicenseStatus.INVALID_VERSION;
        } else if (!this.user.equalsIgnoreCase(user)) {
            return LicenseStatus.INVALID_USER;
        }

        // Check against release date
        LocalDate timestamp = LocalDate.now();

        // A date before the application's build date or before the license start is reported as a
        // clock problem.
        if (timestamp.compareTo(AppVersion.getInstance().getBuildDate()) < 0 || timestamp.compareTo(startDate) < 0) {
            return LicenseStatus.INVALID_CLOCK;
        } else if (!startDate.equals(endDate) && timestamp.compareTo(endDate) > 0) {
            return LicenseStatus.EXPIRED;

        }

        return LicenseStatus.VALID;
    }

    public final int byteAt(int pos) {
        if (pos >= 0 && pos < payload.length) {
            return payloadByte(pos);
        }

        return 0;
    }

    public final int getKind() {
        return kind;
    }

    /**
     * All four bytes must lie inside the payload; a 6-byte payload allows pos 0 to 2.
     */
    public final int readInt(int pos) {
        if (pos >= 0 && (pos + 3) < payload.length) {
            return ((payloadByte(pos)) << 24) | ((payloadByte(pos + 1)) << 16) | ((payloadByte(pos + 2)) << 8)
                    | payloadByte(pos + 3);
        }

        return 0;
    }

    public final int getPayloadLength() {
        return payload.length;
    }

    /**
     * Both bytes must lie inside the payload, otherwise 0 is returned.
     */
    public final int readShort(int pos) {
        if (pos >= 0 && (pos + 1) < payload.length) {
            return ((payloadByte(pos)) << 8) | payloadByte(pos + 1);
        }

        return 0;
    }
}
