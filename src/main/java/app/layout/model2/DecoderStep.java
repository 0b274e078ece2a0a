/*
 * Immutable pair of a step number and a delay, compared by value.
 */
package app.layout.model2;

public final class DecoderStep {

    public static final DecoderStep NONE = new DecoderStep(0, 0);
    private final int step;
    private final int delay;

    private DecoderStep(int s, int i) {
        this.step = s;
        this.delay = i;
    }

    /**
     * Any zero delay yields the shared NONE and drops the step. For example, of(5, 0) returns
     * NONE, whose step is 0. As a result, every zero-delay instance has step 0.
     */
    public static DecoderStep of(int step, int delay) {
        if (delay == 0) {
            return NONE;
        }
        return new DecoderStep(step, delay);
    }

    /**
     * Matches the step and delay properties, without the class check of
     * {@link #equals(Object)}.
     */
    public boolean matches(DecoderStep other) {
        return step == other.step && delay == other.delay;
    }

    public int getStep() {
        return step;
    }

    public int getDelay() {
        return delay;
    }

    /**
     * Immediate execution, no delay.
     */
    public boolean isImmediate() {
        // Only NONE can have delay 0, since of never builds another zero-delay instance.
        return delay == 0;
    }

    @Override
    public boolean equals(Object obj) {
        final boolean b = this == obj
                || (obj != null
                && DecoderStep.class == obj.getClass()
                && matches((DecoderStep) obj));
        return b;
    }

    @Override
    public int hashCode() {
        // For step 2 and delay 7 the hash is 31 * 33 + 7 = 1030.
        return 31 * (step + 31) + delay;
    }

    @Override
    public String toString() {
        return "Decoder step=" + step + ", delay=" + delay;
    }
}
