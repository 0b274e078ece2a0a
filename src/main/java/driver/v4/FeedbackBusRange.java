/*
 * Inclusive address range of one named feedback bus. parseFeedbackBuses builds it, and
 * readFeedbacks uses its size to shift later buses in the flat feedback numbering.
 */
package driver.v4;

public final class FeedbackBusRange {

    private final String name;
    private final int minAddress;
    private final int maxAddress;

    public FeedbackBusRange(String name, int minAddress, int maxAddress) {
        this.name = name;
        this.minAddress = minAddress;
        this.maxAddress = maxAddress;
    }

    /**
     * Counts both ends: 1..16 gives 16 and 0..0 gives 1. Only a MaxAddress below MinAddress gives
     * 0 or less, which readFeedbacks skips.
     */
    public int size() {
        return maxAddress - minAddress + 1;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        // A size of 0, with MaxAddress one below MinAddress, prints just the name.
        if (size() == 0) {
            return name;
        }

        StringBuilder out = new StringBuilder();
        out.append(name).append(" (").
                append(minAddress).append(" - ").
                append(maxAddress).
                append(')');
        return out.toString();
    }

}
