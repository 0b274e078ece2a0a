package app.layout.model2;

import app.collect.immutable.ImmutableList;

/**
 * The blocks a train may use: when not inverted the list names the blocks it may enter (each on
 * one side or both), when inverted the blocks it must not enter.
 */
public final class ActionSet extends AccessRules<Locomotive4, DirectedPoint> {

    /**
     * Nothing forbidden: every block allowed.
     */
    public static final ActionSet EMPTY_INCLUSIVE = new ActionSet(ImmutableList.empty(), true);

    private ActionSet(ImmutableList<DirectedPoint> items, boolean inverted) {
        super(items, inverted);
    }

    /**
     * The rules for the listed blocks; EMPTY_INCLUSIVE for an empty forbidding list.
     */
    public static ActionSet create(ImmutableList<DirectedPoint> items, boolean inverted) {
        if (inverted && items.isEmpty()) {
            return EMPTY_INCLUSIVE;
        }
        return new ActionSet(items, inverted);
    }

    /**
     * Whether a train may pass the connection: its block entered from its side.
     */
    public boolean allows(TrackConnection connection) {
        return allows(connection.getSensorState(), connection.getSensor());
    }

    public boolean containsConnection(TrackConnection connection) {
        return allows(connection);
    }

    /**
     * The rules with the block listed on both sides; this set if it is listed already.
     */
    public ActionSet with(Locomotive4 block) {
        if (indexOf(block) >= 0) {
            return this;
        }
        return new ActionSet(items.withAppended(DirectedPoint.of(block)), inverted);
    }

    /**
     * The rules without the block; this set if it is not listed.
     */
    public ActionSet without(Locomotive4 block) {
        int pos = indexOf(block);
        return pos < 0 ? this : new ActionSet(items.removeAt(pos), inverted);
    }
}
