/*
 * Binding that wraps at most one child node's binding and opens and closes it before its own
 * listener; a null node gets no child binding.
 */
package c.a.n.e.table;

public abstract class SingleBinding extends NodeBinding {

    private final Attachment binding;

    protected SingleBinding(final NodeListener owner, final TrackNode node) {
        super(owner);
        binding = (node != null) ? node.createBinding(this) : null;
    }

    @Override
    public void close() {
        if (binding != null) {
            binding.close();
        }
        super.close();
    }

    @Override
    public void open() {
        if (binding != null) {
            binding.open();
        }
        super.open();
    }
}
