/*
 * Immutable list of train descriptors, indexed by train type. The descriptor whose type is null
 * acts as the fallback that getEntry returns for types without their own entry. of maps an empty
 * list to EMPTY, which holds only such a fallback (ALWAYS, ZERO), and without rebuilds through of.
 */
package app.layout.model2;

import app.collect.immutable.ImmutableList;
import app.collect.immutable.KeyIndex;

import java.util.Collection;
import java.util.Iterator;
import java.util.function.Consumer;

public final class StationTrainTypes implements Iterable<TrainDescriptor>, Collectable<TrainType> {
    /**
     * Assigned in the static block and not final. Despite the name it holds one fallback
     * descriptor, so EMPTY.size() is 1.
     */
    public static StationTrainTypes EMPTY;
    private final ImmutableList<TrainDescriptor> types;
    private final KeyIndex<TrainType, TrainDescriptor> byTrainType;
    private final TrainDescriptor noneEntry;

    private StationTrainTypes(ImmutableList<TrainDescriptor> types) {
        this.types = types;
        // The index is built once from the list; later lookups go through it, not through a scan.
        this.byTrainType = KeyIndex.of(types, TrainDescriptor::getType);
        // Cached result of looking up the null type, returned by getEntry when a type has no
        // entry.
        this.noneEntry = this.byTrainType.get(null);
    }

    public static StationTrainTypes of(ImmutableList<TrainDescriptor> types) {
        StationTrainTypes result;
        // An empty list yields EMPTY, so of(empty list).size() is 1, not 0.
        if (types.isEmpty()) {
            result = EMPTY;
        } else {
            result = new StationTrainTypes(types);
        }

        return result;
    }

    /**
     * Returns this when the type is absent. Otherwise descriptors are filtered by reference:
     * removing A from [A, fallback] leaves [fallback] in a new instance, while removing the only
     * entry gives EMPTY through of.
     */
    public StationTrainTypes without(TrainType type) {
        StationTrainTypes result;
        if (!this.contains(type)) {
            result = this;
        } else {
            ImmutableList<TrainDescriptor> remaining = this.types.filter((descriptor) -> {
                return descriptor.getType() != type;
            });
            result = of(remaining);
        }

        return result;
    }

    @Override
    public boolean equals(Object o) {
        boolean result;
        if (this != o) {
            if (o != null) {
                Class<?> otherClass = o.getClass();
                if (StationTrainTypes.class == otherClass) {
                    StationTrainTypes other = (StationTrainTypes)o;
                    // Equality depends only on list contents; the index and fallback are derived
                    // from the list.
                    result = this.types.contentEquals(other.types);
                    return result;
                }
            }

            result = false;
        } else {
            result = true;
        }

        return result;
    }

    @Override
    public void collectInto(Collection<? super TrainType> collection) {
        // The fallback descriptor's null type is skipped, so only real types are collected.
        Iterator<TrainDescriptor> iterator = this.types.iterator();

        while(iterator.hasNext()) {
            TrainDescriptor descriptor = iterator.next();
            TrainType type = descriptor.getType();
            if (type != null) {
                collection.add(type);
            }
        }

    }

    @Override
    public void forEach(Consumer<? super TrainDescriptor> consumer) {
        this.types.forEach(consumer);
    }

    /**
     * Same value as size.
     */
    @Override
    public int count() {
        return this.types.size();
    }

    @Override
    public int hashCode() {
        return 31 + this.types.hashCode();
    }

    @Override
    public Iterator<TrainDescriptor> iterator() {
        return this.types.iterator();
    }

    public boolean contains(TrainType type) {
        return this.byTrainType.contains(type);
    }

    public int size() {
        return this.types.size();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Station train types:");

        String name;
        // The loop's update step appends the name after each body, so every line gets its name; a
        // null type prints as "null".
        for(Iterator<TrainDescriptor> iterator = this.types.iterator(); iterator.hasNext(); builder.append(name)) {
            TrainDescriptor descriptor = iterator.next();
            builder.append("\nTrainType name=");
            TrainType type = descriptor.getType();
            name = type == null ? null : type.getName();
        }

        return builder.toString();
    }

    public TrainDescriptor getEntry(TrainType type) {
        // Unknown types get the fallback descriptor, which itself may be null if the list has none
        // with a null type.
        TrainDescriptor descriptor = this.byTrainType.get(type);
        return descriptor == null ? this.noneEntry : descriptor;
    }

    static {
        EMPTY = new StationTrainTypes(ImmutableList.ofSingle(TrainDescriptor.of(null, WaitingChance.ALWAYS, ChangeDirection.ZERO)));
    }
}
