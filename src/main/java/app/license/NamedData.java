/*
 * Pairs a name with a byte array; the array reference is stored and returned as given, with no
 * copy.
 */
package app.license;

public final class NamedData {
    private final String name;
    private final byte[] data;

    public NamedData(String name, byte[] data) {
        this.name = name;
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    public String getName() {
        return name;
    }
}
