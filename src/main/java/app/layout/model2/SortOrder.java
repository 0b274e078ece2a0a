/*
 * Offers two comparators for NamedElement, one by name and one by description, and both delegate
 * the text comparison to SortableObject.NAME_ORDER. A null element sorts before any non-null
 * element, and two nulls compare equal.
 */
package app.layout.model2;

import java.util.Comparator;

public enum SortOrder implements Comparator<NamedElement> {

    NAME {

        @Override
        public int compare(NamedElement a, NamedElement b) {
            if (a == null) {
                return b == null ? 0 : -1;
            } else if (b == null) {
                return 1;
            } else {
                return SortableObject.NAME_ORDER.compare(a.getName(), b.getName());
            }
        }
    },
    DESCRIPTION {

        @Override
        public int compare(NamedElement a, NamedElement b) {
            if (a == null) {
                return b == null ? 0 : -1;
            } else if (b == null) {
                return 1;
            } else {
                return SortableObject.NAME_ORDER.compare(a.getDescription(), b.getDescription());
            }
        }
    };
}
