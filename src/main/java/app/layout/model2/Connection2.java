/*
 * Base for a connection identified by a step number and a Signal3 node, both fixed at
 * construction.
 */
package app.layout.model2;

public abstract class Connection2 {
    protected final int step;
    protected final Signal3 node;

    protected Connection2(int step, Signal3 node) {
        this.step = step;
        this.node = node;
    }

    protected boolean matchesConnection(Connection2 o) {
        // Compares the node by identity, not equals. Subclasses add their own fields to this in
        // their equals.
        return step == o.step && node == o.node;
    }

    public final Signal3 getNode() {
        return node;
    }

    public final int getStep() {
        return step;
    }

    @Override
    public int hashCode() {
        // Hashes on step alone, which stays consistent with any equals that includes step, such as
        // SideConnection's.
        return step;
    }

    @Override
    public String toString() {
        return "Connection: step=" + step;
    }
}
