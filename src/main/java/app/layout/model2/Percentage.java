/*
 * Holds an integer percentage as an immutable value with value-based equality. No range check is
 * made, so 150 or -5 are stored as given.
 */
package app.layout.model2;

public final class Percentage {

    private final int value;

    public Percentage(int value) {
        this.value = value;
    }

    public boolean hasSameValue(Percentage that) {
        return value == that.value;
    }

    public int getValue() {
        return value;
    }

    @Override public boolean equals(Object obj) {
        if(this == obj) {
            return true;
        } else if(obj == null || Percentage.class != obj.getClass()) {
            return false;
        } else {
            return hasSameValue((Percentage) obj);
        }
    }

    @Override public int hashCode() {
        // Uses the value itself as the hash, which stays consistent with equals.
        return value;
    }

    @Override public String toString() {
        return ("Percentage=" + value + " %");
    }

}
