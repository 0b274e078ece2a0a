/*
 * Decides whether a track section may be used from a given side, by looking it up in an immutable
 * list of permission groups and optionally inverting the answer. The constructor builds a KeyIndex
 * from each group's getGroup, and allows goes through indexOf and matchesGroup before applying the
 * inverted flag. Equality and hash use only the list and the flag, because the index is derived
 * from the list.
 */
package app.layout.model2;

import app.collect.immutable.ImmutableList;
import app.collect.immutable.KeyIndex;

import java.util.Collection;
import java.util.Iterator;
import java.util.function.Consumer;

public class AccessRules<G extends TrackSection, P extends PermissionGroup<G, P>>
                implements Iterable<P>, Collectable<G> {

        protected final ImmutableList<P> items;

        /**
         * Built once from items in the constructor, so it stays in step with the immutable list.
         */
        protected final KeyIndex<G, P> index;

        protected final boolean inverted;

        protected AccessRules(ImmutableList<P> items, boolean inverted) {
                this.items = items;
                this.index = KeyIndex.of(items, PermissionGroup::getGroup);
                this.inverted = inverted;
        }

        /**
         * A section matches only if its group is listed and the stored side isBoth or is the same
         * constant as the requested side; an unlisted section never matches.
         */
        private boolean matchesGroup(G item, TrackSide side) {
                int index = indexOf(item);
                if (index >= 0) {
                        PermissionGroup<G, ?> group = items.get(index);
                        TrackSide groupSide = group.getSide();
                        return groupSide.isBoth() || groupSide == side;
                }
                return false;
        }

        /**
         * With inverted set the result flips: an unlisted section is then allowed, and a listed
         * one on a matching side is refused.
         */
        public final boolean allows(G item, TrackSide side) {
                boolean match = matchesGroup(item, side);
                return inverted ? !match : match;
        }

        @Override
        public final boolean equals(Object other) {
                if (this == other) {
                        return true;
                }
                if (other == null || getClass() != other.getClass()) {
                        return false;
                }
                AccessRules<?, ?> that = (AccessRules<?, ?>) other;
                return items.equals(that.items) && inverted == that.inverted;
        }

        @Override
        public final void collectInto(Collection<? super G> target) {
                for (PermissionGroup<G, ?> item : items) {
                        target.add(item.getGroup());
                }
        }

        public void forEach(Consumer<? super P> sink) {
                items.forEach(sink);
        }

        public int count() {
                return items.size();
        }

        @Override
        public final int hashCode() {
                // 1231 and 1237 are the values Boolean.hashCode uses for true and false, so both
                // the flag and the list feed the hash.
                return 31 * (inverted ? 1231 : 1237) + items.hashCode();
        }

        public final boolean isEmpty() {
                return items.isEmpty();
        }

        @Override
        public final Iterator<P> iterator() {
                return items.iterator();
        }

        public final int size() {
                return items.size();
        }

        @Override
        public String toString() {
                StringBuilder b = new StringBuilder();
                if (inverted) {
                        b.append("Access forbidden:");
                } else {
                        b.append("Only access to:");
                }
                for (P item : items) {
                        TrackSide side = item.getSide();
                        b.append("\nGroup name='").append(item.getGroup().getName()).append('\'');
                        // Non-directional sides are left out of the text.
                        if (side.isDirectional()) {
                                b.append(", side=").append(side);
                        }
                }
                return b.toString();
        }

        public final int indexOf(G section) {
                return index.indexOf(section);
        }

        public final boolean isInverted() {
                return inverted;
        }

}
