/*
 * Listener that follows which child node its owner node currently selects and forwards changes
 * upward. State, option and target events re-run computeCurrentNode. Events from child bindings
 * reach the owner only when they concern the remembered current child, and they are re-sent as
 * concerning the owner node. Open registers on the target and seeds the current node; close
 * unregisters and clears it.
 */
package c.a.n.e.table;

import app.event.listener.OptionListener;
import app.layout.model2.AddressOptions;
import app.layout.model2.Block;
import app.layout.model2.PropertyStore;

import java.util.concurrent.atomic.AtomicReference;

public abstract class NodeBinding extends OptionListener implements Attachment, NodeListener {

    private final NodeListener owner;
    private final AtomicReference<TrackNode> current;

    protected NodeBinding(final NodeListener owner) {
        this.owner = owner;
        this.current = new AtomicReference<>();
    }

    private boolean isCurrent(final TrackNode p) {
        return (current.get() == p);
    }

    protected final void refresh() {
        final TrackNode p = computeCurrentNode();
        // Notifies unless old and new are both null, so a change between two non-null nodes, or a
        // repeat of the same node, is still reported.
        if (current.getAndSet(p) != null || p != null) {
            owner.onSelectionChanged(getOwnerNode());
        }
    }

    protected abstract Block getTarget();

    protected abstract TrackNode getOwnerNode();

    @Override
    public final void onStateChanged(final Block source) {
        refresh();
    }

    @Override
    public final void onChildChanged(final TrackNode node) {
        if (isCurrent(node)) {
            owner.onChildChanged(getOwnerNode());
        }
    }

    @Override
    public final void onOptionsChanged(final Block source, final AddressOptions addr) {
        refresh();
    }

    protected abstract TrackNode computeCurrentNode();

    @Override
    public void close() {
        final PropertyStore target = getTarget();
        if (target != null) {
            target.removeListener(this);
        }
        current.set(null);
    }

    @Override
    public void open() {
        final PropertyStore target = getTarget();
        if (target != null) {
            target.addListener(this);
        }
        // Seeding here without notifying means the first selection is not reported as a change.
        current.set(computeCurrentNode());
    }

    @Override
    public final void onSelectionChanged(final TrackNode node) {
        if (isCurrent(node)) {
            owner.onSelectionChanged(getOwnerNode());
        }
    }

    @Override
    public final void released(final Block block) {
        block.removeListener(this);
    }

    @Override
    public final void onTargetChanged(final Block block) {
        refresh();
    }

}
