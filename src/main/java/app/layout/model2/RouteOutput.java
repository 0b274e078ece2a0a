package app.layout.model2;

/**
 * One output of an accessory decoder used to set a state: its offset from the decoder's first
 * address and the direction (GREEN or RED) it is switched to. Immutable.
 */
public final class RouteOutput {

    private final int index;

    private final AccessoryState3 state;

    private RouteOutput(int index, AccessoryState3 state) {
        this.index = index;
        this.state = state;
    }

    public static RouteOutput of(int index, AccessoryState3 state) {
        return new RouteOutput(index, state);
    }

    /**
     * The output of a slot: each chain address owns slots 2*index and 2*index+1, the red output
     * the odd one.
     */
    public static RouteOutput of(int index) {
        return of(index, (index & 1) == 0 ? AccessoryState3.GREEN : AccessoryState3.RED);
    }

    public static RouteOutput fromIndex(int index) {
        return of(index);
    }

    public int getIndex() {
        return index;
    }

    /**
     * The offset of the output's address in the chain: slots 2*offset and 2*offset+1.
     */
    public int getOffset() {
        return index >> 1;
    }

    public int getNumber() {
        return index;
    }

    /**
     * The decoder function switched by this output.
     */
    public int getFunction() {
        return index;
    }

    /**
     * The bit of this output in an output mask.
     */
    public int getFlagIndex() {
        return index;
    }

    public AccessoryState3 getState() {
        return state;
    }

    /**
     * The level the output is pulsed to. Neither a project file nor the program sets an output
     * low, so every output is high.
     */
    public Level getValue() {
        return Level.HIGH;
    }

    /** The level of a pulsed output. */
    public enum Level {
        HIGH, LOW;

        public boolean isLow() {
            return this == LOW;
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RouteOutput && ((RouteOutput) o).index == index
                && ((RouteOutput) o).state == state;
    }

    @Override
    public int hashCode() {
        return index * 31 + state.hashCode();
    }

    @Override
    public String toString() {
        return index + ":" + state.name();
    }
}
