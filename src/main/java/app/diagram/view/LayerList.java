/*
 * Keeps drawables in a doubly linked list of LayerNode sorted by draw order, head drawn first and
 * tail last. Drawing and iteration walk head to tail, while hit tests and closing walk tail to
 * head so the topmost drawable is met first. add first tries to merge a floating drawable with
 * index -1 into the layer under its centre, replacing or removing that layer, and otherwise
 * inserts a new node in sorted position.
 */
package app.diagram.view;

import app.board.item.Direction;
import app.draw.Point;
import app.layout.model2.RouteUtil;

import java.util.Iterator;
import java.util.function.Consumer;

public final class LayerList implements Iterable<Drawable> {

    /**
     * LayerNode's own insert and unlink never touch these, so every list change must update them
     * here.
     */
    private LayerNode head, tail;
    private int size = 0;

    /**
     * Returns true only when r took over an existing node, so no new node is needed; it also sets
     * r's level to one above the layer under its centre, or to that layer's level when compatible.
     */
    private boolean tryMergeLayer(final Drawable r, final boolean check) {
        if (!r.getType().isFloating()) {
            return false;
        }
        int index = 0;
        boolean merged = false;
        Rect2 style = r.getBounds();
        LayerNode n = findLayerAt(style.getCenterX(), style.getCenterY());
        if (n != null) {
            Drawable p = n.getValue();
            // Example: a layer with index 2 under the centre gives r level 3; if r is compatible
            // the decrement below brings it back to 2.
            index = p.getIndex() + 1;
            if (check) {
                Direction dir = r.getDirection();
                boolean compat = false;
                if (dir.isValid() && dir.isAlignedWith(p.getDirection())) {
                    compat = true;
                    // An element holder without its own element over a holder of a track element
                    // is compatible only if RouteUtil.passElement accepts it.
                    if (r instanceof ElementHolder) {
                        ElementHolder ih = (ElementHolder) r;
                        if (ih.getElement() == null && p instanceof ElementHolder) {
                            TrackElement item = (TrackElement) ((ElementHolder) p).getElement();
                            compat = RouteUtil.passElement(item, ih);
                        }
                    }
                } else if (!p.getDirection().isValid() && p.getBounds().sameBounds(r.getBounds())) {
                    compat = true;
                }
                if (compat) {
                    DrawOrder pType = p.getType();
                    // Same type: r takes over the node and nothing is added; a differing floating
                    // type is removed and r later goes in as a new node.
                    if (pType == r.getType()) {
                        n.setValue(r);
                        merged = true;
                    }
                    else if (pType.isFloating()) { // remove covered layer
                        removeNode(n);
                    }
                    index--;
                }
            }
        }
        r.setLevel(index);
        return merged;
    }

    /**
     * Insertion starts from the tail for drawables with positive priority or index, else from the
     * head; insertSorted can walk either way, and its sign tells which end may have moved.
     */
    private void addNode(Drawable r) {
        LayerNode n = new LayerNode(r);
        if (head == null) {
            head = tail = n;
        }
        else {
            LayerNode list = (r.getType().getPriority() > 0 || r.getIndex() > 0) ? tail : head;
            // Negative means the node went in before another, so it may be the new head; positive
            // means after, so it may be the new tail.
            if (list.insertSorted(n) < 0) {
                if (n.getPrev() == null) {
                    head = n;
                }
            }
            else if (n.getNext() == null) {
                tail = n;
            }
        }
        size++;
    }

    private LayerNode findLayerAt(double x, double y) {
        for (LayerNode n = tail; n != null; n = n.getPrev()) {
            Drawable r = n.getValue();
            if (r.containsPoint(x, y)) {
                return n;
            }
        }
        return null;
    }

    /**
     * head and tail are moved before unlink, because unlink clears the node's own prev and next
     * links.
     */
    private void removeNode(final LayerNode n) {
        if (n == head) {
            head = n.getNext();
        }
        if (n == tail) {
            tail = n.getPrev();
        }
        n.unlink();
        size--;
    }

    public void clear() {
        head = tail = null;
        size = 0;
    }

    public void add(final Drawable r) {
        if (r.getIndex() == -1 && tryMergeLayer(r, true)) {
            return;
        }
        addNode(r);
    }

    @Override
    public void forEach(Consumer<? super Drawable> action) {
        for (LayerNode iter = head; iter != null; iter = iter.getNext()) {
            action.accept(iter.getValue());
        }
    }

    public void closeAll() {
        for (LayerNode n = tail; n != null; n = n.getPrev()) {
            n.getValue().close();
        }
        clear();
    }

    @Override
    public Iterator<Drawable> iterator() {
        return new Iterator<Drawable>() {
            private LayerNode current = head;

            @Override
            public Drawable next() {
                LayerNode n = current;
                current = n.getNext();
                return n.getValue();
            }

            @Override
            public boolean hasNext() {
                return current != null;
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * Walks from the tail so the topmost InputHandler whose isInside accepts the point wins; null
     * when none does.
     */
    public InputHandler findToolAt(Point p) {
        for (LayerNode n = tail; n != null; n = n.getPrev()) {
            Drawable r = n.getValue();
            if (r instanceof InputHandler && r.isInside(p)) {
                return (InputHandler) r;
            }
        }
        return null;
    }
}
