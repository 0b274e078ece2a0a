/*
 * A node of LayerList's doubly linked list holding one drawable. insertSorted places a new node
 * beside this one by walking toward the end where its key fits, comparing effective order first
 * and DrawOrder type second.
 */
package app.diagram.view;

final class LayerNode {

    private LayerNode prev;
    private LayerNode next;
    private Drawable value;

    public LayerNode(Drawable value) {
        this.value = value;
    }

    /**
     * Links n in beside this node; the owning list's head and tail are left for the caller to fix.
     */
    private void insertAfter(LayerNode n) {
        LayerNode nxt = this.next;
        if (nxt != null) nxt.prev = n;
        n.next = nxt;
        n.prev = this;
        this.next = n;
    }

    private void insertBefore(LayerNode n) {
        LayerNode prv = this.prev;
        if (prv != null) prv.next = n;
        n.prev = prv;
        n.next = this;
        this.prev = n;
    }

    private DrawOrder getType() {
        return value.getType();
    }

    private int getOrder() {
        int index = value.getIndex();
        // A negative index counts as 100 for non-negative types: index -1 sorts as 100, after an
        // index of 5.
        return index < 0 && getType().isNonNegative() ? 100 : index;
    }

    /**
     * Returns -1 when t went in before a node and 1 when after, so the list knows whether to check
     * its head or tail.
     */
    public int insertSorted(LayerNode t) {
        int order = t.getOrder();
        DrawOrder type = t.getType();
        int thisOrder = getOrder();
        // t belongs earlier: walk back until the previous node's order is smaller, or equal with a
        // type at most t's, and insert there.
        if (order < thisOrder || (order == thisOrder && type.isBelow(getType()))) {
            for (LayerNode n = this;;) {
                LayerNode prev = n.prev;
                if (prev == null) {
                    n.insertBefore(t);
                    break;
                }
                int current = prev.getOrder();
                if (current < order || (current == order && prev.getType().isAtMost(type))) {
                    n.insertBefore(t);
                    break;
                }
                n = prev;
            }
            return -1;
        }
        // t belongs later: walk forward until the next node's order is larger, or equal with a
        // type at least t's.
        if (order > thisOrder || (order == thisOrder && type.isAbove(getType()))) {
            for (LayerNode n = this;;) {
                LayerNode next = n.next;
                if (next == null) {
                    n.insertAfter(t);
                    break;
                }
                int current = next.getOrder();
                if (current > order || (current == order && next.getType().isAtLeast(type))) {
                    n.insertAfter(t);
                    break;
                }
                n = next;
            }
            return 1;
        }
        // Equal order with a type neither below nor above puts t directly before this node.
        insertBefore(t);
        return -1;
    }

    public Drawable getValue() {
        return value;
    }

    public LayerNode getNext() {
        return next;
    }

    public LayerNode getPrev() {
        return prev;
    }

    public void unlink() {
        LayerNode prev = this.prev, next = this.next;
        if (prev != null) {
            prev.next = next;
            this.prev = null;
        }
        if (next != null) {
            next.prev = prev;
            this.next = null;
        }
    }

    public void setValue(Drawable value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value.toString();
    }
}
