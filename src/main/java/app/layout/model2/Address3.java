package app.layout.model2;

import app.collect.immutable.ByteCodec;

/**
 * Immutable device or module identifier: up to eight bytes packed into a long (byte 0 is the low
 * byte), plus an optional parameter (a sub index or a data value that travels with the address).
 * Each protocol uses its own part of it. EMPTY (also NONE) holds no bytes and is never valid.
 */
public final class Address3 {

    public static final Address3 EMPTY = new Address3(0L, 0, 0);

    public static final Address3 NONE = EMPTY;

    /** Register key for the default register set of a device. */
    public static final Address3 DEFAULT = new Address3(0L, 1, 0);

    /** Register key for the extended (alternate) speed and decoder formats. */
    public static final Address3 EXTENDED_FORMATS = new Address3(1L, 1, 0);

    private static final int NO_PARAM = 0;

    private final long value;

    /** The number of significant bytes, 0 for EMPTY. */
    private final int length;

    private final int param;

    private Address3(long value, int length, int param) {
        this.value = value;
        this.length = length;
        this.param = param;
    }

    private static int byteLength(long value) {
        int bytes = 1;
        while (bytes < Long.BYTES && (value >>> (bytes * 8)) != 0) {
            bytes++;
        }
        return bytes;
    }

    public static Address3 of(long value) {
        return new Address3(value, byteLength(value), NO_PARAM);
    }

    public static Address3 of(int value) {
        return of(value & 0xffffffffL);
    }

    /** A 32 bit unique id, as given by a command station. */
    public static Address3 ofUid(int uid) {
        return new Address3(uid & 0xffffffffL, Integer.BYTES, NO_PARAM);
    }

    public static Address3 fromIndex(int index) {
        return of(index);
    }

    public static Address3 fromNumber(int number) {
        return of(number);
    }

    public static Address3 fromValue(int value) {
        return of(value);
    }

    public static Address3 fromLong(long value) {
        return new Address3(value, Long.BYTES, NO_PARAM);
    }

    /** A 7 byte node message address: the node id with the object type in the low byte. */
    public static Address3 fromMessage(long packed) {
        return new Address3(packed, 7, NO_PARAM);
    }

    /** A node message address with an index within the addressed object type. */
    public static Address3 indexed(long packed, int index) {
        return new Address3(packed, 7, index);
    }

    public static Address3 ofWithParam(long value, int param) {
        return new Address3(value, byteLength(value), param);
    }

    /**
     * Reads the form written by appendTo: hex digits ("0x" prefix optional), then ":" and the
     * decimal parameter (the port index) when there is one. Null, empty or unreadable text gives
     * EMPTY.
     */
    public static Address3 parse(String text) {
        if (text == null) {
            return EMPTY;
        }
        String digits = text.trim();
        if (digits.startsWith("0x") || digits.startsWith("0X")) {
            digits = digits.substring(2);
        }
        int param = NO_PARAM;
        int colon = digits.indexOf(':');
        try {
            if (colon >= 0) {
                param = Integer.parseInt(digits.substring(colon + 1));
                digits = digits.substring(0, colon);
            }
            if (digits.isEmpty() || digits.length() > 16) {
                return EMPTY;
            }
            return new Address3(Long.parseUnsignedLong(digits, 16), (digits.length() + 1) / 2,
                param);
        } catch (NumberFormatException e) {
            return EMPTY;
        }
    }

    /**
     * Appends the bytes as hex digits, two a byte, most significant first, then ":" and the
     * parameter when it is set (a CalneVan port or an OC32 pin).
     */
    public void appendTo(StringBuilder b) {
        ByteCodec.appendHexLong(b, value, length);
        if (param != NO_PARAM) {
            b.append(':').append(param);
        }
    }

    public String toHexString(String prefix) {
        StringBuilder b = new StringBuilder(prefix);
        appendTo(b);
        return b.toString();
    }

    public int length() {
        return length;
    }

    public boolean hasMinLength(int bytes) {
        return length >= bytes;
    }

    /** Byte i, counted from the low byte. */
    public int byteAt(int i) {
        return (int) (value >>> (i * 8)) & 0xff;
    }

    /**
     * This id with the CalneVan object type in its first (low) byte: the type's value in the low
     * seven bits and the flag bit 7 set (the bit that {@code hasFlag(7)} tests; readers take the
     * type from {@code byteAt(0) & 0x7F}). For the types 20 to 39 this byte is
     * {@link ObjectType2#getFlagBits()}.
     */
    public Address3 withType(ObjectType2 type) {
        final long low = (type.getValue() & 0x7F) | 0x80;
        return new Address3((value & ~0xFFL) | low, Math.max(length, 1), param);
    }

    /**
     * The same for the track kinds (TRACK, PROGRAM, TRACK_PROGRAM), whose
     * {@link ObjectType2#getFlagBits()} is 0: the first byte still gets the type and the flag.
     */
    public Address3 withTrackType(ObjectType2 type) {
        return withType(type);
    }

    /** The byte that starts at the given bit. */
    public int getByteAt(int bit) {
        return (int) (value >>> bit) & 0xff;
    }

    /** 16 bit part i, counted from the low end. */
    public int getPart(int i) {
        return (int) (value >>> (i * 16)) & 0xffff;
    }

    public int getAddressPart(int i) {
        return getPart(i);
    }

    /** 4 bit part i, counted from the low end. */
    public int getSubIndex(int i) {
        return (int) (value >>> (i * 4)) & 0xf;
    }

    /** 32 bit part i, counted from the low end. */
    public int intValue(int i) {
        return (int) (value >>> (i * 32));
    }

    public int intValue() {
        return intValue(0);
    }

    public int getValue(int i) {
        return intValue(i);
    }

    public int addressAt(int i) {
        return intValue(i);
    }

    public int hashPart(int i) {
        return Long.hashCode(value >>> (i * 32)) ^ param;
    }

    /** The identifier of the 32 bit part i, on its own. */
    public Address3 toId(int i) {
        return of(intValue(i));
    }

    public long toLong() {
        return value;
    }

    public long getPacked() {
        return value;
    }

    public long getNumber() {
        return value;
    }

    public int getParam() {
        return param;
    }

    public int getMaxNumber() {
        return param;
    }

    /** The number of significant bytes, as the writers put it before the address bytes. */
    public int getBits() {
        return length;
    }

    public boolean hasFlags() {
        return length != 0;
    }

    /** The long form carries a parameter besides the value. */
    public boolean isLongForm() {
        return param != NO_PARAM;
    }

    /** Node message addresses are 7 bytes or longer. */
    public boolean hasNodeId() {
        return length >= 7;
    }

    public boolean hasFlag(int bit) {
        return (value & (1L << bit)) != 0;
    }

    /** More than four bytes are needed. */
    public boolean isExtended() {
        return length > Integer.BYTES;
    }

    /** Neither empty nor the all-zero address. */
    public boolean isSpecific() {
        return length != 0 && value != 0;
    }

    public boolean hasAddress() {
        return isSpecific();
    }

    public boolean isAssigned() {
        return isSpecific();
    }

    public boolean isSet() {
        return length != 0;
    }

    public boolean isValid() {
        return isSet();
    }

    public boolean isPresent() {
        return isSet();
    }

    public boolean isNone() {
        return length == 0;
    }

    public boolean isUnset() {
        return isNone();
    }

    /**
     * The same value; the number of bytes it was given with does not count.
     */
    public boolean isSameAs(Address3 other) {
        return other != null && value == other.value && isSet() == other.isSet();
    }

    public boolean isSame(Address3 other) {
        return isSameAs(other);
    }

    public boolean sameAs(Address3 other) {
        return isSameAs(other);
    }

    public boolean matches(Address3 other) {
        return isSameAs(other);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Address3)) {
            return false;
        }
        Address3 other = (Address3) o;
        return isSameAs(other) && param == other.param;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(value) * 31 + param;
    }

    @Override
    public String toString() {
        return toHexString("0x");
    }
}
