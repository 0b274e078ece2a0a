/*
 * Immutable ordered route of BlockPosition items, with their positive distances summed once at
 * construction into length. The trimming methods (headOf, tailOf, trimEnd, minus, withoutItemsFor)
 * build new routes by skipping or filtering items. They return this when nothing changes and the
 * shared EMPTY when nothing is left. releaseAll and activate act on the items' reservations in
 * place, and a held item stops the trimming loops, so reserved blocks stay in the route.
 */
package app.layout.model2;

import app.collect.immutable.ImmutableList;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

/**
 * Маршрут по треку (список BlockPosition)
 */
public final class TrackRoute implements Iterable<BlockPosition>, Collectable<Block> {

    public static final TrackRoute EMPTY = new TrackRoute(ImmutableList.empty());
    /**
     * An empty route told apart from EMPTY only by identity, through isSentinel. equals treats the
     * two as equal and they hash alike, and of never returns it.
     */
    public static final TrackRoute EMPTY_SENTINEL = new TrackRoute(ImmutableList.empty());

    private final ImmutableList<BlockPosition> items;
    private final float length;

    private TrackRoute(ImmutableList<BlockPosition> items) {
        this.items = items;
        // Length is computed once here, so every derived route recomputes its own.
        this.length = sumLengths(items);
    }

    public static TrackRoute of(ImmutableList<BlockPosition> items) {
        return items.isEmpty() ? EMPTY : new TrackRoute(items);
    }

    /**
     * Zero, negative and NaN distances all fail the > 0 test and add nothing; an empty list gives
     * 0.
     */
    public static float sumLengths(List<BlockPosition> items) {
        if (items.isEmpty()) {
            return 0f;
        }
        float sum = 0f;
        for (BlockPosition item : items) {
            float length = item.getDistance();
            if (length > 0f) {
                sum += length;
            }
        }
        return sum;
    }

    private TrackRoute withItems(ImmutableList<BlockPosition> items) {
        // Reuses this route when skip hands back the same list object.
        if (items == this.items) {
            return this;
        }
        return items.isEmpty() ? EMPTY : new TrackRoute(items);
    }

    public boolean containsAll(TrackRoute routeItems) {
        // Compares content equality, so it is true only when both routes hold the same items in
        // the same order.
        return items.contentEquals(routeItems.items);
    }

    public BlockPosition findItemFor(Block item) {
        return items.findAnyMatch(s -> s.getBlock() == item);
    }

    public BlockPosition getItem(int index) {
        return items.get(index);
    }

    public float getLength() {
        return length;
    }

    public boolean anyHeld() {
        return items.anyMatch(BlockPosition::isHeld);
    }

    public void releaseAll() {
        items.forEach(BlockPosition::release);
    }

    /**
     * Marks every item's reservation final (BlockPosition.advance), so it is kept when the route
     * is cut (isHeld); releaseAll is the opposite job.
     */
    public void activate() {
        items.forEach(BlockPosition::advance);
    }

    public boolean isSentinel() {
        return this == EMPTY_SENTINEL;
    }

    public TrackRoute concat(TrackRoute other) {
        if (other.isEmpty()) {
            return this;
        }
        if (isEmpty()) {
            return other;
        }
        // A new route with recomputed length; an empty side returns the other route unchanged.
        return new TrackRoute(items.appendAll(other.items));
    }

    /**
     * Drops leading items while the items still to come cover distance. Example: distances 10, 20,
     * 30 and distance 25. After each item the remainder is 50, 30, 0, and 25 > 0 stops at index 2,
     * keeping [30]. A distance above the length keeps everything; a distance of zero or less gives
     * EMPTY.
     */
    public TrackRoute headOf(float distance) {
        if (items.isEmpty() || (distance <= 0f)) {
            return TrackRoute.EMPTY; // length==0
        }
        float route = length;
        if (distance > route) {
            return this;
        }
        int index = 0;
        for (BlockPosition item : items) {
            float length = item.getDistance();
            // A NaN distance or a held item ends the loop before it is counted, so that item and
            // all after it stay.
            if (Float.isNaN(length) || item.isHeld()) {
                break;
            }
            route -= length;
            if (distance > route) {
                break;
            }
            index++;
        }
        return withItems(items.skip(index));
    }

    /**
     * Drops leading items while their running total stays at or above distance. Example: distances
     * 10, 20, 30 and distance 25. The totals are 10, then 30, and 25 < 30 stops at index 1, giving
     * [20, 30].
     */
    public TrackRoute tailOf(float distance) {
        if (items.isEmpty() || (distance <= 0f)) {
            return this;
        }
        if (distance > length) {
            return TrackRoute.EMPTY;
        }
        float current = 0f;
        int index = 0;
        for (BlockPosition item : items) {
            // The running total is accumulated inside the condition before the other checks. Once
            // one distance is NaN, current stays NaN and the loop stops.
            if (Float.isNaN(current += item.getDistance())
                    || item.isHeld()
                    || (distance < current)) {
                break;
            }
            index++;
        }
        return withItems(items.skip(index));
    }

    @Override
    public boolean equals(Object other) {
        return (this == other) ||
                ((other != null) && (TrackRoute.class == other.getClass()) &&
                        items.contentEquals(((TrackRoute) other).items));
    }

    /**
     * Добавляет узлы маршрута в коллекцию.
     * Пропускает null-объекты.
     *
     * @param target целевая коллекция
     */
    @Override
    public void collectInto(Collection<? super Block> target) {
        for (BlockPosition item : items) {
            Block block = item.getBlock();
            if (block != null) {
                target.add(block);
            }
        }
    }

    @Override
    public void forEach(Consumer<? super BlockPosition> action) {
        items.forEach(action);
    }

    @Override
    public int count() {
        return items.size();
    }

    @Override
    public int hashCode() {
        return items.hashCode();
    }

    /**
     * Like headOf, but an item stays once distance exceeds the remaining length minus a third of
     * that item. Example: 30, 30, 30 with distance 40. The checks are 40 > 80, 40 > 50, then 40 >
     * 20, which stops. index is 1, so [30, 30] is kept.
     */
    public TrackRoute trimEnd(float distance) {
        if (items.isEmpty() || (distance <= 0f)) {
            return TrackRoute.EMPTY; // length==0
        }
        float route = length;
        if (distance > route) {
            return this;
        }
        // index starts at -1, so skip drops one item fewer than the loop passed. The last passed
        // item stays.
        int index = -1;
        for (BlockPosition item : items) {
            float length = item.getDistance();
            if (Float.isNaN(length) || (distance > (route - (length / 3f)))) {
                break;
            }
            index++;
            // A held item is counted, then ends the loop, and with the -1 start it is still kept.
            if (item.isHeld()) {
                break;
            }
            route -= length;
        }
        return withItems(items.skip(index));
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    @Override
    public Iterator<BlockPosition> iterator() {
        return items.iterator();
    }

    public TrackRoute withoutItemsFor(Block item) {
        if (isEmpty()) {
            return this;
        }
        // Blocks are compared by reference. The result goes through of, so removing the last item
        // gives EMPTY.
        ImmutableList<BlockPosition> items = this.items.filter(s -> s.getBlock() != item);
        return items == this.items
                ? this
                : TrackRoute.of(items);
    }

    public TrackRoute withItemUpdated(Block block) {
        // The scan comes first so an untouched route comes back as this without mapping every
        // item.
        if (!hasItemFor(block)) { // search if not exists
            return this;
        }
        return TrackRoute.of(items.mapAll(p -> {
            if (p.getBlock() == block) {
                // Matching positions get the block's node for their object's current value; other
                // positions are kept as they are.
                return p.withObject(block.getNodeAt(p.getObject().getValue()));
            }
            return p;
        }));
    }

    /**
     * Removes the items of the other route from this route.
     *
     * @param other route whose items are removed
     * @return remaining route
     */
    public TrackRoute minus(TrackRoute other) {
        int size = items.size();
        if (size == 0) {
            return this;
        }
        int others = other.size();
        if (others == 0) {
            return this;
        }
        // Example: [a, b, c] minus [a, b, c] gives EMPTY.
        if (items.contentEquals(other.items)) {
            return TrackRoute.EMPTY;
        }
        // When other is a proper suffix, the leading part is taken directly; for example, [a, b,
        // c] minus [b, c] gives [a]. The size check keeps the take count positive.
        if ((size > others) && items.endsWith(other.items)) {
            return new TrackRoute(items.take(size - others));
        }
        // Fallback: items that other contains are mapped to null, the rest are kept, and of turns
        // an empty result into EMPTY.
        return TrackRoute.of(ImmutableList.mapCollectionNonNull(items, s -> other.items.contains(s) ? null : s));
    }

    public ImmutableList<BlockPosition> getItems() {
        return items;
    }

    public int size() {
        return items.size();
    }

    @Override
    public String toString() {
        return "Track route items: " + items;
    }

    /**
     * An empty route counts as all free.
     */
    public boolean isAllFree() {
        return !items.anyMatch(s -> !s.isFree());
    }

    public boolean hasItemFor(Block item) {
        return items.anyMatch(s -> s.getBlock() == item);
    }
}
