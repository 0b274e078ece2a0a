/*
 * Holds a fixed-capacity ring of Connection slots in which cell i and cell i + capacity/2 are
 * opposite and form a pair. Several methods number items by walking the slots in order. Pairs with
 * at least one set cell get consecutive positions. lightAt and findCell convert between a cell and
 * a (number, RED/GREEN) address, where RED stands for the cell itself and GREEN for its opposite.
 * pairCount is computed once in the constructor, and withFeedback returns a new ring rather than
 * altering this one.
 */
package app.layout.model2;

import app.collect.immutable.Builders;
import app.collect.immutable.ImmutableList;

import java.util.List;

public final class CellRing extends SlotList<Connection> {

    public static final ImmutableList<Connection> EMPTY_CELLS = ImmutableList.empty();

    public static final CellRing DEFAULT_RING;

    private static final ImmutableList<Connection> SIGNAL_CELLS;

    private final int pairCount;

    static {
        List<Connection> builder = Builders.createBuilder();
        builder.add(Connection.of(0, TurntableDirection.BACKWARD));
        builder.add(Connection.of(2, TurntableDirection.BACKWARD));
        builder.add(Connection.of(4, TurntableDirection.BACKWARD));
        builder.add(Connection.of(6, TurntableDirection.BACKWARD));
        builder.add(Connection.of(8, TurntableDirection.BACKWARD));
        builder.add(Connection.of(10, TurntableDirection.BACKWARD));
        builder.add(Connection.of(12, TurntableDirection.BACKWARD));
        builder.add(Connection.of(20));
        builder.add(Connection.of(29));
        builder.add(Connection.of(36));
        // The list is copied before DEFAULT_RING is built from it with capacity 48; if these two
        // steps were swapped, the ring would receive a null list.
        SIGNAL_CELLS = ImmutableList.copyOf(builder);
        DEFAULT_RING = new CellRing(48, SIGNAL_CELLS);
    }

    public static CellRing create(int capacity, ImmutableList<Connection> cells) {
        return new CellRing(capacity, cells);
    }

    private CellRing(int capacity, ImmutableList<Connection> cells) {
        super(new Connection[capacity], cells);
        // The shift halves the capacity: with 48 slots, half is 24 and cell 3 pairs with cell 27.
        // With an odd capacity the last slot has no partner in this count.
        final int half = capacity >> 1;
        int count = 0;
        for (int i = 0; i < half; i++) {
            if (isSet(i) || isSet(i + half)) {
                count++;
            }
        }
        this.pairCount = count;
    }

    /**
     * Numbers the counted pairs once through the lower half and again through the upper half. Take
     * 8 slots with only cells 1 and 6 set: pairs (1,5) and (2,6) count. That gives 1→0 and 2→1,
     * then 5→2 and 6→3. A cell in an uncounted pair gives -1.
     */
    public int indexOfCell(int cell) {
        int index = -1;
        final int capacity = capacity();
        final int mid = capacity >> 1;
        for (int i = 0; i < mid; i++) {
            if (isSet(i) || isSet(i + mid)) {
                index++;
                if (i == cell) {
                    return index;
                }
            }
        }
        // if not found, since cells are symmetrical,
        // second column will have to match a first column too
        for (int i = mid; i < capacity; i++) {
            if (isSet(i) || isSet(i - mid)) {
                index++;
                if (i == cell) {
                    return index;
                }
            }
        }
        return -1;
    }

    /**
     * Whether the cell lies in the lower half of the ring, whose opposite is cell + capacity/2.
     */
    public boolean isFirstHalf(int cell) {
        return cell < (capacity() >> 1);
    }

    /**
     * Walks the set slots in order and adds one to number for each one that is neither cell nor
     * its opposite l. It stops at the first of the two it meets: RED if that is cell, GREEN if it
     * is l. With 8 slots, cells 1 and 6 set and lightAt(10, 6), l is 2. Slot 1 bumps number to 11,
     * then slot 6 gives (11, RED). The result is null when neither slot is set.
     */
    public Address4 lightAt(int number, int cell) {
        final int capacity = capacity();
        NextCell:
        for (int i = 0, l = (cell + (capacity >> 1)) % capacity; i < capacity; i++) {
            if (isSet(i)) {
                AccessoryState3 state;
                if (i == cell) {
                    state = AccessoryState3.RED;
                }
                else if (i == l) {
                    state = AccessoryState3.GREEN;
                }
                else {
                    number++;
                    continue NextCell;
                }
                return Address4.of(number, state);
            }
        }
        return null;
    }

    /**
     * Opposite cells form a pair; a pair counts when at least one of its cells is set.
     *
     * @return   Number of pairs with a set cell.
     */
    public int getPairCount() {
        return pairCount;
    }

    /**
     * Opposite cells form a pair; only pairs with at least one set cell are counted.
     *
     * @param cell   Cell number.
     * @return       Position of the pair holding the cell, or -1.
     */
    public int indexOfPairCell(int cell) {
        // Both cells of a lower-half pair match the same position. With 8 slots and cells 1 and 6
        // set, cells 1 and 5 give 0, and cells 2 and 6 give 1.
        int index = -1;
        final int mid = capacity() >> 1;
        for (int i = 0; i < mid; i++) {
            final int j = i + mid;
            if (isSet(i) || isSet(j)) {
                index++;
                if (i == cell || j == cell) {
                    return index;
                }
            }
        }
        return -1;
    }

    /**
     * Reverses indexOfCell: positions past the counted-pair total continue into the upper-half
     * cells. In the 8-slot example, pairs 0 to 3 give cells 1, 2, 5 and 6, and any other value
     * gives -1.
     */
    public int cellOfPair(int pair) {
        int index = -1;
        final int capacity = capacity();
        final int mid = capacity >> 1;
        for (int i = 0; i < mid; i++) {
            final int j = i + mid;
            if (isSet(i) || isSet(j)) {
                index++;
                if (index == pair) {
                    return i;
                }
            }
        }
        // if not found, since cells are symmetrical,
        // second column will have to match a first column too
        for (int i = mid; i < capacity; i++) {
            final int j = i - mid;
            if (isSet(i) || isSet(j)) {
                index++;
                if (index == pair) {
                    return i;
                }
            }
        }
        return -1;
    }

    public int lowerCellOfPair(int pair) {
        int index = -1;
        final int mid = capacity() >> 1;
        for (int i = 0; i < mid; i++) {
            final int j = i + mid;
            if (isSet(i) || isSet(j)) {
                index++;
                if (index == pair) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Picks the number-th set slot, counting from 0, and returns that slot for a red state or its
     * opposite otherwise. With 8 slots and cells 1 and 6 set, findCell(1, green) picks slot 6 and
     * returns (6 + 4) % 8 = 2.
     */
    public int findCell(int number, AccessoryState3 state) {
        int index = -1;
        final int capacity = capacity();
        for (int i = 0; i < capacity; i++) {
            if (isSet(i)) {
                index++;
                if (index == number) {
                    return state.isRed() ? i : (i + (capacity >> 1)) % capacity;
                }
            }
        }
        return -1;
    }

    public CellRing withFeedback(Signal3 feedback) {
        // When mapAll hands back the same list instance, this ring is kept, so nothing is rebuilt
        // and the pairs are not recounted.
        final ImmutableList<Connection> cells = items.mapAll(e -> e.withLink(feedback));
        return cells == items ? this : new CellRing(capacity(), cells);
    }
}
