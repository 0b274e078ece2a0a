/*
 * Encodes a node path of up to four one-byte steps packed into an int, with the first level in the
 * lowest byte, plus a depth that counts the steps. Root is packed 0 at depth 0, and first-level
 * addresses 1..31 come from a cache. read and write convert to and from a byte form where a zero
 * byte ends the path. Equality, hashing and ordering look only at the packed value.
 */
package calnevan.protocol;

public final class NodeAddress implements Comparable<NodeAddress> {

    private static final NodeAddress[] CACHE = new NodeAddress[32];

    static {
        NodeAddress.CACHE[0] = new NodeAddress(0, 0);
        for (int i = 1; i < NodeAddress.CACHE.length; i++) {
            NodeAddress.CACHE[i] = new NodeAddress(i, 1);
        }
    }

    public static final NodeAddress ROOT = NodeAddress.CACHE[0];

    private final int packed;
    private final int depth;

    private NodeAddress(int packed, int depth) {
        this.packed = packed;
        this.depth = depth;
    }

    /**
     * A first byte of 0 gives root. Later non-zero bytes are added one level higher until a zero
     * byte or four steps. For example, bytes [3, 7, 0] give packed 0x0703 at depth 2. A lone
     * first-level byte below 32 returns the cached instance.
     */
    public static final NodeAddress read(byte[] buffer, int offset) {
        int addr = buffer[offset] & 0x0ff;
        if (addr == 0) {
            return ROOT;
        } else {
            int num = 1;
            int shift = 0;
            while (num < 4) {
                int a = buffer[offset + num] & 0xff;
                if (a != 0) {
                    shift += 8;
                    addr |= a << shift;
                    num++;
                } else if ((num == 1) && (addr < NodeAddress.CACHE.length)) {
                    return NodeAddress.CACHE[addr];
                } else {
                    break;
                }
            }
            return new NodeAddress(addr, num);
        }
    }

    public int getDepth() {
        return depth;
    }

    /**
     * Returns the step at index depth-1, the last step of the path, or 0 for root.
     */
    public int getParent() {
        if (depth == 0) {
            return 0;
        }
        return getSub(depth - 1);
    }

    /**
     * For example, packed 0x0703 gives getSub(0)=3 and getSub(1)=7.
     */
    public int getSub(int subIndex) {
        return (packed >>> (8 * subIndex)) & 0xff;
    }

    public int getSubCount() {
        return (depth < 4) ? (depth + 1) : 4;
    }

    public boolean isRoot() {
        return packed == 0;
    }

    /**
     * A step whose low byte is 0 returns this unchanged, and depth 4 throws. For example, 3 with 7
     * appended becomes packed 0x0703 at depth 2.
     */
    public NodeAddress appendSub(int sub) {
        int masked = sub & 0xff;
        if (masked == 0) {
            return this;
        }
        int k = depth;
        if (k == 0) {
            // first level: use the cached instances
            return (sub < CACHE.length) ? CACHE[sub] : new NodeAddress(sub, 1);
        }
        if (k == 4) {
            throw new IllegalArgumentException("Node " + this + " cannot have more subs.");
        }
        return new NodeAddress(packed | (masked << (8 * k)), k + 1);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Depth is not compared.
        if (NodeAddress.class != obj.getClass()) {
            return false;
        }
        NodeAddress other = (NodeAddress) obj;
        if (this.packed != other.packed) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return packed;
    }

    /**
     * Writes dotted steps such as 3.7, stopping at the first zero byte, or 0 for root.
     */
    public void appendTo(StringBuilder sb) {
        if (isRoot()) {
            sb.append("0");
        } else {
            for (int i = 0; i < 4; i++) {
                int sub = getSub(i);
                if (sub == 0) {
                    return;
                }
                if (i > 0) {
                    sb.append('.');
                }
                sb.append(sub);
            }
        }
    }

    @Override
    public int compareTo(NodeAddress other) {
        for (int i = 0; i < 4; i++) {
            int a = this.getSub(i);
            int b = other.getSub(i);
            if (a != b) {
                return (a < b) ? -1 : +1;
            }
        }
        return 0;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        appendTo(sb);
        return sb.toString();
    }

    /**
     * Writes the steps lowest first, followed by one zero terminator when fewer than four steps
     * exist, and returns the byte count. For example, 0x0703 writes 3, 7, 0 and returns 3, and
     * root writes a single 0.
     */
    public int write(byte[] buf, int offset) {
        int n = offset;
        int v = packed;
        int m = 0;
        while (m < 4) {
            buf[n++] = (byte) (v & 0x000000ff);
            if (v == 0) {
                break;
            }
            v >>>= 8;
            m++;
        }
        return n - offset;
    }
}
