/*
 * Identifies a register by track kind and index. equals and hashCode use both fields, while
 * hasSameIndex compares only the index.
 */
package app.layout.model2;

public final class Register{

    public static final Register SERVICE_REGISTER = new Register(TrackType.SERVICE, 0);

    public static final Register MAIN_REGISTER = new Register(TrackType.MAIN, 0);

    private final TrackType kind;

    private final int index;

    public static Register of(TrackType kind, int index) {
        // Index zero reuses a shared instance. Any kind whose isMain is false lands on
        // SERVICE_REGISTER, so of(kind, 0).getKind() is SERVICE for every non-main kind.
        return index == 0
                ? kind.isMain() ? MAIN_REGISTER : SERVICE_REGISTER
                : new Register(kind, index);
    }

    private Register(TrackType kind, int index) {
        this.kind = kind;
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public TrackType getKind() {
        return kind;
    }

    public boolean isIndexZero() {
        return index == 0;
    }

    public boolean hasSameIndex(Register obj) {
        return index == obj.index;
    }

    @Override public boolean equals(Object obj) {
        return this == obj || obj != null && Register.class == obj.getClass()
                && kind == ((Register) obj).kind
                && index == ((Register) obj).index;
    }

    public boolean isMain() {
        return kind.isMain();
    }

    @Override public int hashCode() {
        // XOR of the kind hash and the index; equal registers always produce the same value.
        return kind.hashCode() ^ index;
    }

    @Override public String toString() {
        return "Register(" + index + ") on " + kind;
    }
}
