/*
 * Wraps an immutable list of InterlockingState mappings together with the set of every
 * SignalSource they configure, which the constructor works out once. Since the set derives from
 * the list, each change builds a new instance through of, which also returns one shared EMPTY for
 * empty lists. Iteration walks the mappings, while collectInto and count work on the target set.
 */
package app.layout.model2;

import app.collect.immutable.ImmutableList;
import app.collect.immutable.ImmutableSet;
import app.collect.immutable.PredicateCollection;

import java.util.Collection;
import java.util.Iterator;
import java.util.function.Consumer;

public final class ItemMappings implements Iterable<InterlockingState>, Collectable<Block> {

    public static final ItemMappings EMPTY = new ItemMappings(ImmutableList.empty());

    private final ImmutableList<InterlockingState> mappings;
    private final ImmutableSet<SignalSource>       targets;

    /**
     * Gathers the config of every binding in every mapping; ImmutableSet.plus drops repeats, so a
     * source used by several mappings counts once.
     */
    private ItemMappings(ImmutableList<InterlockingState> mappings) {
        this.mappings = mappings;
        ImmutableSet<SignalSource> targets = ImmutableSet.empty();
        for (InterlockingState mapping : mappings) {
            for (ConfigBinding output : mapping) {
                targets = targets.plus(output.getConfig());
            }
        }
        this.targets = targets;
    }

    /**
     * Sends each output flagged RESET to INACTIVE, but only when that state is reachable from
     * where the output is; every other output is left alone.
     */
    public static void clearInactive(PredicateCollection<SignalSource> outputs) {
        outputs.forEach((output) -> {
            if (output.hasFlag(DecoderOptions.RESET)) {
                AccessoryState off = AccessoryState.INACTIVE;
                if (output.isReachable(off)) {
                    output.switchToState(off);
                }
            }
        });
    }

    public static ItemMappings of(ImmutableList<InterlockingState> mappings) {
        if (mappings.isEmpty()) {
            return EMPTY;
        } else {
            return new ItemMappings(mappings);
        }
    }

    public ImmutableSet<SignalSource> getTargets() {
        return targets;
    }

    /**
     * Returns this when the relay is not a target, which avoids a rebuild. Otherwise it strips the
     * relay from every mapping and rebuilds, which recomputes the targets.
     */
    public ItemMappings without(SignalSource relay) {
        if (!containsTarget(relay)) {
            return this;
        }
        return of(mappings.map(m -> m.withoutRelay(relay)));
    }

    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || ItemMappings.class != obj.getClass())
            return false;
        ItemMappings other = (ItemMappings) obj;
        // Compares only the mappings; the targets follow from them and need no check.
        return mappings.contentEquals(other.mappings);
    }

    @Override
    public void collectInto(Collection<? super Block> collection) {
        targets.forEach(output -> {
            // Skips targets already present, so a list-backed collection receives no duplicates.
            if (!collection.contains(output)) {
                collection.add(output);
            }
        });
    }

    @Override
    public void forEach(Consumer<? super InterlockingState> action) {
        mappings.forEach(action);
    }

    @Override
    public int count() {
        // Counts distinct targets, whereas size counts mappings.
        return targets.size();
    }

    @Override
    public int hashCode() {
        return mappings.hashCode();
    }

    public boolean isEmpty() {
        return mappings.isEmpty();
    }

    @Override
    public Iterator<InterlockingState> iterator() {
        return mappings.iterator();
    }

    public boolean containsTarget(SignalSource output) {
        return targets.contains(output);
    }

    public int size() {
        return mappings.size();
    }

    public String toString() {
        return "Mappings: " + mappings;
    }

    public InterlockingState findMapping(ObjectType si) {
        // Calls equals on si, so si must be non-null; when several mappings match, any one of them
        // may be returned.
        return mappings.findAnyMatch(s -> si.equals(s.getState()));
    }
}
