package calnevan.protocol;

/**
 * Immutable pair of counts; two nodes are equal when both counts match.
 */
public final class FeedbackNode {
    /**
     * The number of feedback detectors of the node.
     */
    private final int feedbackCount;
    /**
     * The number of inputs of the node.
     */
    private final int inputCount;

    @Override
    public boolean equals(final Object o) {
        boolean equal = false;

        if (this == o) {
            equal = true;
        } else if (o != null) {
            final Class<?> oclass = o.getClass();
            if (FeedbackNode.class == oclass) {
                final FeedbackNode other = (FeedbackNode) o;
                equal = feedbackCount == other.feedbackCount
                        && inputCount == other.inputCount;
            }
        }
        return equal;
    }

    /**
     * Query the BM_SIZE feature of a node.
     *
     * @param n The node to query.
     * @return Zero unless the unique ID of the node has flag 0x40 set, else
     *         the BM_SIZE feature value (zero if absent).
     */
    public static int getVidPidBlockSize(final Node n) {
        return n.getUniqueId().hasFlag64() ? n.getFeatures().getInt(FeatureId.BM_SIZE, 0) : 0;
    }

    public static int getInputPortCount(final Node n) {
        int count = 0;
        if (n.getUniqueId().hasFlag1()) {
            final FeatureSet2 ff = n.getFeatures();
            if (ff.isEnabled(FeatureId.CTRL_INPUT_NOTIFY)) {
                count = ff.getInt(FeatureId.CTRL_INPUT_COUNT, 0);
                if (count > 0) {
                    // The port count is 16 bits, low byte from FLAT_MODEL and high byte from
                    // FLAT_MODEL_EXTENDED, e.g. 4 + (1 << 8) = 260. When both are 0, the input
                    // count is used.
                    final int ports = ff.getInt(FeatureId.CTRL_PORT_FLAT_MODEL, 0) + (ff.getInt(FeatureId.CTRL_PORT_FLAT_MODEL_EXTENDED, 0) << 8);
                    return ports > 0 ? ports : count;
                }
            }
        }
        // Reached when flag 1 is clear, input notify is off, or the input count is 0.
        return 0;
    }

    public int total() {
        return feedbackCount + inputCount;
    }

    @Override
    public int hashCode() {
        // Matches equals, because equal counts give equal sums. Swapped counts such as (3,1) and
        // (1,3) collide.
        return total();
    }

    public FeedbackNode(final int feedback, final int input) {
        feedbackCount = feedback;
        inputCount = input;
    }

    public int getFeedbackCount() {
        return feedbackCount;
    }

    public int getInputCount() {
        return inputCount;
    }

    @Override
    public String toString() {
        return "Feedback node: feedbackCount=" + feedbackCount + ", inputCount=" + inputCount;
    }
}
