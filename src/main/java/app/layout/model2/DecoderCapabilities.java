/*
 * Describes what a decoder supports: a highest address, the bit operations allowed in programming
 * mode and on the main track, and an extended flag. The two factories differ only in programming
 * operations. withProgramming always grants byte read and write there, while withMain grants none.
 * In both, the passed operations form the main set.
 */
package app.layout.model2;

import app.collect.immutable.ImmutableSet;

public final class DecoderCapabilities {

    public static final ImmutableSet<BitOperation> NONE = ImmutableSet.empty();
    public static final ImmutableSet<BitOperation> BYTE_ACCESS = ImmutableSet.of(BitOperation.WRITE_BYTE, BitOperation.READ_BYTE);
    /**
     * Highest address 0, no operations in either mode, not extended.
     */
    public static final DecoderCapabilities DEFAULT = new DecoderCapabilities(0, NONE, NONE, false);

    private final int maxAddress;
    private final ImmutableSet<BitOperation> programOps;
    private final ImmutableSet<BitOperation> mainOps;
    private final boolean extended;

    private DecoderCapabilities(int m, ImmutableSet<BitOperation> p, ImmutableSet<BitOperation> p2, boolean e) {
        this.maxAddress = m;
        this.programOps = p;
        this.mainOps = p2;
        this.extended = e;
    }

    public static DecoderCapabilities withProgramming(int max, boolean extended, BitOperation... ch) {
        return new DecoderCapabilities(max, BYTE_ACCESS, ImmutableSet.of(ch), extended);
    }

    public static DecoderCapabilities withMain(int max, boolean extended, BitOperation... ch) {
        return new DecoderCapabilities(max, NONE, ImmutableSet.of(ch), extended);
    }

    @Override
    public String toString() {
        // The extended flag is not included in this text.
        return "Capibilities(0-" + maxAddress + ") : prog=" + programOps + ", main" + mainOps;
    }

}
