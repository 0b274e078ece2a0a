/*
 * Callback through which a binding reports changes of a node to its owner.
 */
package c.a.n.e.table;

public interface NodeListener {

    void onChildChanged(TrackNode child);

    void onSelectionChanged(TrackNode child);

}
