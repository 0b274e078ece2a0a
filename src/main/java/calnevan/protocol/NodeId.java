/*
 * Wraps a 64-bit packed value that identifies a node: the product ID in the high 32 bits, the
 * vendor ID in bits 31..24, a 16-bit flag field in bits 23..8, and a zero low byte. Instances are
 * built from a message buffer or from an Address3, and are turned back into Address3 values by
 * OR-ing object-type flag bits into the low byte. Equality and hashing use the whole packed value,
 * but ordering uses only the vendor and then the product. EMPTY, with a packed value of zero, is
 * the marker for "no node ID".
 */
package calnevan.protocol;

import app.collect.immutable.ByteCodec;
import app.collect.immutable.NumberHashes;
import app.layout.model2.Address3;
import app.layout.model2.ObjectType2;

public final class NodeId implements Comparable<NodeId> {
    // packed as follows:
    // [63:32] ProductId
    // [31:24] VendorId (one octet)
    // [23: 8] Flags (two octets)
    // [ 7: 0] zero
    private final long packedId;
    /**
     * Returned by fromMessage when the address carries no node ID.
     */
    public static final NodeId EMPTY = new NodeId(0);

    @Override
    public boolean equals(final Object o) {
        boolean equal = false;

        if (this == o) {
            equal = true;
        } else if (o != null) {
            if (NodeId.class == o.getClass()) {
                final NodeId other = (NodeId) o;
                equal = packedId == other.packedId;
            }
        }
        return equal;
    }

    /**
     * This is an identity check, so only the EMPTY instance itself counts as invalid, not some
     * other instance whose packed value is also zero.
     */
    public boolean isValid() {
        return this != EMPTY;
    }

    /**
     * Buffer layout at index: two flag bytes, the vendor byte at +2, and four product bytes at +3.
     * Each part is shifted into its packed position with the low byte left zero.
     */
    public static NodeId fromBuffer(final CalnevanMessage bb, final int index) {
        final int flags = bb.getShortAt(index);
        final long vendor = bb.getUnsignedByteAt(index + 2);
        return new NodeId((long) bb.getIntAt(index + 3) << 32 | vendor << 24 | flags << 8);
    }

    public static NodeId fromMessage(final Address3 message) {
        // The low byte is cleared so that object-type bits carried by the address do not become
        // part of the ID.
        return message.hasNodeId() ? new NodeId(message.getPacked() & ~0xff) : EMPTY;
    }

    @Override
    public int hashCode() {
        // Hashes the full packed value, which keeps hashing consistent with equals.
        return NumberHashes.hashLong(packedId);
    }

    private NodeId(final long pid) {
        packedId = pid;
    }

    /**
     * Writes seven bytes from low to high, starting just above the zero byte: two flag bytes, the
     * vendor byte, then four product bytes. The array needs room for offset + 7 entries, and the
     * caller's own offset variable is not advanced.
     */
    public void writeBytes(final int[] array, int offset) {
        for (long work = packedId >>> 8, i = 0; i < 7; i++) {
            array[offset++] = (int) (0xff & work);
            work >>>= 8;
        }
    }

    public void appendTo(final StringBuilder b) {
        b.append("ID Mask=");
        ByteCodec.appendBinary(b, getFlags(), 8);
        b.append(", VID=");
        ByteCodec.appendHexLong(b, getVendorId(), Byte.BYTES);
        b.append(", PID=");
        ByteCodec.appendHexLong(b, getProductId(), 4);
    }

    public String toShortString() {
        final StringBuilder b = new StringBuilder(32);
        b.append("V");
        ByteCodec.appendHexLongReversed(b, getVendorId(), Byte.BYTES);
        b.append(" P");
        ByteCodec.appendHexLongReversed(b, getProductId(), Integer.BYTES);
        return b.toString();
    }

    public Address3 toBareMessage() {
        return Address3.fromMessage(packedId);
    }

    public int getProductId() {
        return (int) (packedId >>> 32);
    }

    /**
     * Keeps the low bits of the product ID, e.g. bits 12 gives mask 0xfff. This only makes sense
     * for bits below 32, because Java masks int shift distances to five bits.
     */
    public int maskedPid(final int bits) {
        return ((1 << bits) - 1) & getProductId();
    }

    public String formatMasked(final int bits, final String prefix) {
        // The width in bytes rounds up: bits 12 gives 2 bytes, and bits 8 gives 1 byte.
        return ByteCodec.hexString(maskedPid(bits), (bits - 1) / Byte.SIZE + 1, prefix);
    }

    public boolean hasFlag1() {
        return (getFlags() & 1) != 0;
    }

    public boolean hasFlag2() {
        return (getFlags() & 2) != 0;
    }

    public boolean hasFlag4() {
        return (getFlags() & 4) != 0;
    }

    public boolean hasFlag8() {
        return (getFlags() & 8) != 0;
    }

    public boolean hasFlag16() {
        return (getFlags() & 0x10) != 0;
    }

    public boolean hasFlag64() {
        return (getFlags() & 0x40) != 0;
    }

    public boolean hasFlag128() {
        return (getFlags() & 0x80) != 0;
    }

    /**
     * The cast to int happens before the shift, so the mask picks out bits 23..8 of the packed
     * value.
     */
    public int getFlags() {
        return (int) packedId >>> 8 & 0xffff;
    }

    public String toVidPidString() {
        final StringBuilder b = new StringBuilder(32);
        b.append("VID=");
        ByteCodec.appendHexLongReversed(b, getVendorId(), 1);
        b.append(", PID=");
        ByteCodec.appendHexLongReversed(b, getProductId(), Integer.BYTES);
        return b.toString();
    }

    /**
     * Build an address message for a request to a particular type.
     *
     * @param typ The type of object to address.
     * @param index Address index within the object type.
     * @return The address message.
     */
    public Address3 toMessageWithIndex(final ObjectType2 typ, final int index) {
        // The packed low byte is zero, so the type's flag bits fill it without disturbing the ID
        // fields.
        return Address3.indexed(packedId | typ.getFlagBits(), index);
    }

    public Address3 toMessage(final ObjectType2 typ) {
        return Address3.fromMessage(packedId | typ.getFlagBits());
    }

    public int getVendorId() {
        return (int) packedId >>> 24 & 0xff;
    }

    @Override
    public String toString() {
        final StringBuilder b = new StringBuilder(32);
        appendTo(b);
        return b.toString();
    }

    @Override
    public int compareTo(final NodeId o) {
        final int v1 = getVendorId();
        final int v2 = o.getVendorId();
        // Orders by vendor and then by product, ignoring flags. Two IDs that differ only in their
        // flags therefore compare as 0, yet equals returns false for them.
        return v1 == v2 ? getProductId() - o.getProductId() : v1 - v2;
    }

    public boolean matches(final Address3 a) {
        // Both sides drop their low byte, so an address that carries type bits still matches the
        // bare ID.
        return (packedId & ~0xff) == (a.getPacked() & ~0xffL);
    }
}
