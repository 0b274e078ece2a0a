/*
 * Holds an owner, a name and a list of string values. Equality checks all three, using
 * contentEquals for the list, while hashing and toString use only owner and name.
 */
package app.net;

import app.collect.immutable.ImmutableList;

public final class InterfaceDescriptor {

    private final String owner;
    private final String name;
    private final ImmutableList<String> values;

    public static final InterfaceDescriptor of(String owner, String name, ImmutableList<String> values) {
        return new InterfaceDescriptor(owner, name, values);
    }

    private InterfaceDescriptor(String owner, String name, ImmutableList<String> values) {
        this.owner = owner;
        this.name = name;
        this.values = values;
    }

    public ImmutableList<String> getValues() {
        return values;
    }

    public String getName() {
        return name;
    }

    public String getOwner() {
        return owner;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        InterfaceDescriptor that = (InterfaceDescriptor) obj;
        return owner.equals(that.owner)
                && name.equals(that.name)
                && values.contentEquals(that.values);
    }

    @Override
    public int hashCode() {
        // Leaves out the values; descriptors that differ only in values share a hash, and equals
        // still tells them apart.
        return (31 + owner.hashCode()) * 31 + name.hashCode();
    }

    @Override
    public String toString() {
        // Prints e.g. "Interface o/n", without the values.
        return "Interface " + owner + "/" + name;
    }

}
