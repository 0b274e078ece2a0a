/*
 * Holds an unmodifiable collection of feature values with a lookup by feature id. Changes go
 * through with, which returns either a new set or the same one, never altering an existing
 * instance; each new instance builds its index from the list it is given.
 */
package calnevan.protocol;

import app.collect.immutable.ImmutableList;
import app.collect.immutable.KeyIndex;

public final class FeatureSet2 {

    public static final FeatureSet2 EMPTY = new FeatureSet2(ImmutableList.empty());

    /**
     * An empty list yields the shared EMPTY instance; any other list goes through copyOf into a
     * new set.
     */
    public static FeatureSet2 fromList(ImmutableList<FeatureValue> list) {
        if (list.isEmpty())
            return EMPTY;
        return new FeatureSet2(ImmutableList.copyOf(list));
    }

    private final ImmutableList<FeatureValue> items;
    private final KeyIndex<FeatureId, FeatureValue> index;

    private FeatureSet2(ImmutableList<FeatureValue> contents) {
        super();
        this.items = contents;
        this.index = KeyIndex.of(contents, FeatureValue::getFeature);
    }

    public ImmutableList<FeatureValue> getItems() {
        return items;
    }

    public FeatureValue find(FeatureId id) {
        return this.index.get(id);
    }

    /**
     * Returns null instead of throwing when the position is at or past the end.
     */
    public FeatureValue at(int index) {
        if (index < this.items.size())
            return this.items.get(index);
        return null;
    }

    /**
     * Gives the largest value among the listed features, skipping missing ones; with none found,
     * or all values at most 0, the result is 0. E.g. values 1 and 3 give 3.
     */
    public int getCombined(FeatureId... ids) {
        int result = 0;
        for (FeatureId f : ids) {
            FeatureValue item = find(f);
            if (item != null) {
                int v = item.getValue();
                if (v > result)
                    result = v;
            }
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        FeatureSet2 other = (FeatureSet2) obj;
        return this.items.contentEquals(other.items);
    }

    public int getInt(FeatureId id, int defaultValue) {
        FeatureValue item = this.find(id);
        if (item != null)
            return item.getValue();
        return defaultValue;
    }

    /**
     * A missing feature and a value of 0 or below both count as disabled.
     */
    public boolean isEnabled(FeatureId id) {
        FeatureValue item = this.find(id);
        return item != null && item.getValue() > 0;
    }

    public int size() {
        return this.items.size();
    }

    @Override
    public int hashCode() {
        return this.items.hashCode();
    }

    /**
     * Worked case: indexOf returning -3 means no entry, so the item is inserted at position 2. If
     * the entry exists with an equal value the same instance is returned; otherwise that slot is
     * replaced in a new set.
     */
    public FeatureSet2 with(FeatureValue item) {
        int index = this.index.indexOf(item.getFeature());
        if (index < 0) {
            // negative result encodes the insertion point
            return new FeatureSet2(this.items.addAt(-index - 1, item));
        }
        else if (this.items.get(index).getValue() == item.getValue()) {
            return this;
        }
        else {
            return new FeatureSet2(this.items.set2(index, item));
        }
    }

    @Override
    public String toString() {
        return "Features: " + getItems();
    }
}
