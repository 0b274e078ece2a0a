/*
 * Extends an object reference with a SpeedLimit2 connector; hashing and sameConnector combine the
 * inherited reference with the connector.
 */
package app.layout.model2;

public abstract class TypedConnection<T extends SortableObject> extends ObjectRef<T> {

    private final SpeedLimit2 connector;

    /**
     * connector must be non-null, because hashCode and sameConnector dereference it.
     */
    protected TypedConnection(T block, SpeedLimit2 connector, int trackId) {
        super(block, trackId);
        this.connector = connector;
    }

    @Override
    public int hashCode() {
        return super.hashCode() * 31 + connector.hashCode();
    }

    protected boolean sameConnector(TypedConnection<?> other) {
        // Both the reference, through isSameRef, and the connector, through its sameAs, must
        // match.
        return isSameRef(other) && connector.sameAs(other.connector);
    }

    public final SpeedLimit2 getConnector() {
        return connector;
    }
}
