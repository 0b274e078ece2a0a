package app.layout.model2;

/**
 * One decoder register (CV) operation: what is done (BitOperation), the byte written, or for a
 * bit write the bit position and the bit value. A read carries no payload.
 */
public final class CvValue {

    private final BitOperation operation;

    private final int value;

    private final int bitIndex;

    private final boolean bitValue;

    private CvValue(BitOperation operation, int value, int bitIndex, boolean bitValue) {
        this.operation = operation;
        this.value = value;
        this.bitIndex = bitIndex;
        this.bitValue = bitValue;
    }

    public BitOperation getOperation() {
        return operation;
    }

    public BitOperation getKind() {
        return operation;
    }

    public BitOperation getMode() {
        return operation;
    }

    /** The byte written; for a bit write the byte with only that bit set as given. */
    public int getValue() {
        return value;
    }

    public int getBitIndex() {
        return bitIndex;
    }

    public int getBitPosition() {
        return bitIndex;
    }

    public boolean getBitValue() {
        return bitValue;
    }

    public boolean isBitwise() {
        return operation == BitOperation.WRITE_BIT;
    }

    public boolean isByteAccess() {
        return operation != BitOperation.WRITE_BIT;
    }

    public boolean isRead() {
        return operation == BitOperation.READ_BYTE || operation == BitOperation.READ_BLOCK;
    }

    public boolean isReadRequest() {
        return isRead();
    }

    /** A read is answered by querying the decoder on the track. */
    public boolean isDecoderQuery() {
        return isRead();
    }

    public boolean isWrite() {
        return !isRead();
    }

    public boolean isWritable() {
        return isWrite();
    }

    public boolean isPom() {
        return isWrite();
    }

    public boolean isProgrammingTrack() {
        return isWrite();
    }

    public boolean hasPayload() {
        return isWrite();
    }

    /** A block read is answered as a whole elsewhere, so a single request for it is skipped. */
    public boolean isSkipped() {
        return operation == BitOperation.READ_BLOCK;
    }

    public boolean isValid() {
        return value >= 0 && value <= 0xff;
    }

    @Override
    public String toString() {
        return operation + (isWrite() ? "=" + value : "");
    }
}
