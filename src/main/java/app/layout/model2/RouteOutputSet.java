/*
 * Named set of route outputs tied to an ObjectType source and a positive or negative sense.
 * Constructors that take bare indices wrap each one with RouteOutput.of and use an empty name and,
 * unless told otherwise, positive sense. The set turns its outputs into an Address chain or into
 * bit masks, and withOutputs gives a copy holding another set's outputs.
 */
package app.layout.model2;

import app.collect.immutable.ImmutableList;

public final class RouteOutputSet {
    private final ObjectType source;
    private final String name;
    private final boolean positive;

    private final ImmutableList<RouteOutput> outputs;

    public RouteOutputSet(ObjectType source, int index) {
        this(source, true, index);
    }

    public RouteOutputSet(ObjectType source, boolean positive, int index) {
        this(source, positive,"", ImmutableList.ofSingle(RouteOutput.of(index)));
    }

    /**
     * equals and hashCode call methods on source, name and outputs without null checks, so none of
     * them may be null.
     */
    public RouteOutputSet(ObjectType source, boolean positive, String name, ImmutableList<RouteOutput> indexes) {
        this.source = source;
        this.positive = positive;
        this.name = name;
        this.outputs = indexes;
    }

    public RouteOutputSet(ObjectType source, boolean positive, String name, int... indexes) {
        // Each int becomes RouteOutput.of(index), in the given order.
        this(source, positive, name, ImmutableList.generateNonNull(indexes.length, i -> RouteOutput.of(indexes[i])));
    }

    public RouteOutputSet(ObjectType source, boolean positive, int... indexes) {
        this(source, positive, "", indexes);
    }

    public RouteOutputSet(ObjectType source, int... indexes) {
        this(source, true, "", indexes);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }
        if (o == null || RouteOutputSet.class != o.getClass()) { return false; }
        RouteOutputSet that = (RouteOutputSet) o;
        return this.source.equals(that.source) &&
               this.positive == that.positive &&
               this.name.equals(that.name) &&
               this.outputs.contentEquals(that.outputs);
    }

    public boolean contains(RouteOutput output) {
        return outputs.contains(output);
    }

    /**
     * Walks outputs from last to first and prepends each one, so the chain comes out in list
     * order; each key is next.endAt(offset), paired with that output's state, and an empty set
     * returns null.
     */
    public Address buildChain(Address next) {
        Address chain = null;
        for (int i = outputs.size()-1; i>=0; i--) {
            RouteOutput entry = outputs.get(i);
            int key = next.endAt(entry.getOffset());
            chain = Address.prepend(key, entry.getState(), chain);
        }
        return chain;
    }
    public String getName() {
        return name;
    }

    public RouteOutput getOutput(int i) {
        return outputs.get(i);
    }

    public int size() {
        return outputs.size();
    }

    /**
     * Keyed by flag index, unlike getActiveMask, and outputs with a negative flag index are left
     * out: flag indices 1 and 4 give 0b10010, which is 18.
     */
    public int outputMask() {
        int mask = 0;
        for (RouteOutput output : outputs) {
            int index = output.getFlagIndex();
            if (index >= 0) {
                mask |= 1 << index;
            }
        }
        return mask;
    }

    public ImmutableList<RouteOutput> getOutputs() {
        return outputs;
    }

    public ObjectType getSource() {
        return source;
    }

    @Override
    public int hashCode() {
        // 1231 and 1237 are the values Boolean.hashCode uses; the fields are combined in the order
        // equals compares them.
        int result = 31 + source.hashCode();
        result = 31 * result + (positive ? 1231 : 1237);
        result = 31 * result + name.hashCode();
        return 31*result + outputs.hashCode();
    }

    /**
     * Keyed by offset, not flag index: one bit an address, set for its red output, as the bus
     * carries it. Red outputs at offsets 0 and 3 give 0b1001, which is 9.
     */
    public int getActiveMask() {
        int mask = 0;
        for (RouteOutput output : outputs) {
            if (output.getState().isSet()) {
                mask |= 1 << output.getOffset();
            }
        }
        return mask;
    }

    public boolean isPositive() {
        return positive;
    }

    /**
     * Keeps this set's source, sense and name and takes only the other set's outputs; returns this
     * when the contents already match.
     */
    public RouteOutputSet withOutputs(RouteOutputSet other) {
        if (outputs.contentEquals(other.outputs)) return this;

        return new RouteOutputSet(source, positive, name, other.outputs);
    }

    public String toString() {
        return source +
                (positive ? "+ " : "- ") +
                name +
                ", output=" + outputs;
    }
}
