/*
 * Route of Locomotive2 stops with one optionally selected root. Changes return new selections, or
 * this when nothing changes. A selection with no root and no stops collapses to EMPTY.
 */
package app.layout.model2;

import app.collect.immutable.ImmutableList;

public final class StopSelection extends Route<Locomotive2> {
    public static final StopSelection EMPTY = new StopSelection(null, ImmutableList.empty());

    private StopSelection(Locomotive2 stop, ImmutableList<Locomotive2> stops) {
        super(stop, stops);
    }

    public static StopSelection of(int stopIndex, ImmutableList<Locomotive2> stops) {
        int size = stops.size();
        StopSelection result;
        if (size == 0) {
            result = EMPTY;
        } else {
            // An out-of-range index keeps the list but selects nothing: of(5, [a, b]) has root
            // null and stops [a, b].
            Locomotive2 stop = stopIndex >= 0 && stopIndex < size ? stops.get(stopIndex) : null;
            result = new StopSelection(stop, stops);
        }

        return result;
    }

    public static StopSelection of(Locomotive2 stop) {
        // A single stop becomes both the root and the only list item; null gives EMPTY.
        return stop == null ? EMPTY : new StopSelection(stop, ImmutableList.ofSingle(stop));
    }

    public StopSelection withStop(Locomotive2 stop) {
        Locomotive2 root = this.getRoot();
        // Selecting the current root, including null when none is selected, returns this
        // unchanged.
        if (root == stop) {
            return this;
        } else {
            ImmutableList<Locomotive2> stops = this.getItems();
            StopSelection result;
            // Clearing the root keeps the stops; only an empty list collapses to EMPTY.
            if (stop == null) {
                result = stops.isEmpty() ? EMPTY : new StopSelection(null, stops);
            } else if (stops.contains(stop)) {
                result = new StopSelection(stop, stops);
            } else {
                // A new stop is appended to the end and becomes the root.
                stops = stops.append(stop);
                result = new StopSelection(stop, stops);
            }

            return result;
        }
    }

    public StopSelection withoutStop(Locomotive2 stop) {
        // Stops not in the list leave the selection unchanged.
        int index = this.indexOf(stop);
        if (index < 0) {
            return this;
        } else {
            Locomotive2 root = this.getRoot();
            // Removing the selected stop also clears the selection.
            if (root == stop) {
                root = null;
            }

            ImmutableList<Locomotive2> stops = this.getItems().removeAt(index);
            StopSelection result;
            // Returns EMPTY only when no root is left and the list is empty.
            if (root == null && stops.isEmpty()) {
                result = EMPTY;
            } else {
                result = new StopSelection(root, stops);
            }

            return result;
        }
    }
}
