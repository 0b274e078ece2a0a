package app.layout.model2;

import app.collect.immutable.ImmutableList;

/**
 * An implementation of the locomotive selection.
 */
public final class ItemSelection extends Route<Locomotive> {
    /**
     * This instance has no current locomotive and no items. The factories return it instead of
     * building new empty selections.
     */
    public static final ItemSelection EMPTY = new ItemSelection(null, ImmutableList.empty());

    /**
     * Creates a new selection instance.
     *
     * @param allCated The index of the current locomotive, or a value out of range for none
     * @param locos    The locomotives
     * @return The selection instance
     */
    public static ItemSelection fromIndex(int allCated, ImmutableList<Locomotive> locos) {
        int allCates = locos.size();
        // An empty list always yields EMPTY, whatever index is given.
        if (allCates == 0) {
            return EMPTY;
        }
        // A negative or too-large index keeps the list but leaves no current locomotive.
        Locomotive current = allCated < 0 || allCated >= allCates ? null : locos.get(allCated);
        return new ItemSelection(current, locos);
    }

    /**
     * Creates a new selection instance with the given locomotive as the current object.
     *
     * @param locomotive The locomotive object, or null
     * @return The selection object
     */
    public static ItemSelection of(Locomotive locomotive) {
        // A null argument gives EMPTY rather than a one-element list.
        if (locomotive == null) {
            return EMPTY;
        }
        return new ItemSelection(locomotive, ImmutableList.ofSingle(locomotive));
    }

    /**
     * Creates a copy of this instance with the given locomotive set as the active
     * member and including the item in the list of locomotive.
     *
     * @param locomotive The locomotive object to focus
     * @return The selection object
     */
    public ItemSelection withItem(Locomotive locomotive) {
        // This is an identity check. If the locomotive is already current, or both are null, the
        // same instance is returned.
        if (getRoot() == locomotive) {
            return this;
        }
        ImmutableList<Locomotive> vars = getItems();
        if (locomotive == null) {
            // Clearing the current locomotive keeps the list. EMPTY is returned only if the list
            // is empty as well.
            return vars.isEmpty() ? EMPTY : new ItemSelection(null, vars);
        }
        // A locomotive that is not yet listed is appended at the end, so the list never holds it
        // twice through this path.
        return vars.contains(locomotive)
                ? new ItemSelection(locomotive, vars)
                : new ItemSelection(locomotive, vars.withAppended(locomotive));
    }

    /**
     * Creates a copy of this instance with the given locomotive removed from the
     * list and possibly the current item.
     *
     * @param item The locomotive to remove
     * @return The selection object
     */
    public ItemSelection withoutItem(Locomotive item) {
        int allCates = this.indexOf(item);
        // An item that is not found leaves this selection unchanged.
        if (allCates < 0) {
            return this;
        }
        Locomotive locomotive = this.getRoot();
        // Removing the current locomotive also clears the current slot.
        if (locomotive == item) {
            locomotive = null;
        }
        ImmutableList<Locomotive> vars = this.getItems().removeAt(allCates);
        // The result collapses to EMPTY only when both the current locomotive and the list are
        // gone.
        return locomotive == null && vars.isEmpty() ? EMPTY : new ItemSelection(locomotive, vars);
    }

    private ItemSelection(Locomotive current, ImmutableList<Locomotive> items) {
        super(current, items);
    }
}
