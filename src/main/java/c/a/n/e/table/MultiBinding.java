/*
 * Binding for a sequence. It builds child attachments from the items, each reporting to this
 * binding, and opens and closes them before its own listener.
 */
package c.a.n.e.table;

import app.collect.immutable.ImmutableList;

public abstract class MultiBinding extends NodeBinding {

    private final ImmutableList<Attachment> bindings;

    protected MultiBinding(final NodeListener owner, final ImmutableList<TrackNode> items) {
        super(owner);
        this.bindings = ImmutableList.mapCollectionNonNull(items, this::bindNode);
    }

    private Attachment bindNode(final TrackNode node) {
        return node.createBinding(this);
    }

    @Override
    public void close() {
        bindings.forEach(Attachment::close);
        super.close();
    }

    @Override
    public void open() {
        // Children open first, so their listeners are live when this binding computes its current
        // node.
        bindings.forEach(Attachment::open);
        super.open();
    }
}
