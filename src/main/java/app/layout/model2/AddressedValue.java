/*
 * Holds an immutable rank, parameter type, label and channel. Equality and hashing use all four
 * fields, but ordering uses the rank alone. Two values with the same rank and different labels
 * therefore compare as 0 yet are not equal, and a sorted set keeps only one of them.
 */
package app.layout.model2;

public final class AddressedValue implements Comparable<AddressedValue> {

    private final int           rank;
    private final int           channel;
    private final ParameterType type;
    private final String        label;

    /**
     * equals and hashCode dereference type and label, so both must be non-null.
     */
    public AddressedValue(int rank, ParameterType type, String label, int channel) {
        this.rank = rank;
        this.type = type;
        this.label = label;
        this.channel = channel;
    }

    public int getChannel() {
        return channel;
    }

    public boolean hasChannel() {
        // A negative channel means no channel; 0 counts as a channel.
        return channel >= 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (AddressedValue.class != obj.getClass()) {
            return false;
        }
        AddressedValue other = (AddressedValue) obj;
        if (rank != other.rank) {
            return false;
        }
        if (channel != other.channel) {
            return false;
        }
        if (!type.equals(other.type)) {
            return false;
        }
        if (!label.equals(other.label)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + rank;
        result = prime * result + type.hashCode();
        result = prime * result + label.hashCode();
        result = prime * result + channel;
        return result;
    }

    @Override
    public int compareTo(AddressedValue o) {
        return rank - o.rank;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public String toString() {
        return "" + rank + " = " + channel + ", " + label;
    }

    public int getRank() {
        return rank;
    }

    public ParameterType getType() {
        return type;
    }
}
