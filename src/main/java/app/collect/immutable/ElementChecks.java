package app.collect.immutable;

import java.util.function.Predicate;

/**
 * Utility methods for element checks based on predicates.
 */
public final class ElementChecks {

	/**
	 * Returns {@code true} if a {@link PredicateCollection} contains a match for a predicate.
	 *
	 * @param findAnyMatchSource
	 *            the source collection
	 * @param predicate
	 *            the predicate to match against the collection
	 * @return {@code true} if the source contains at least one match to the given predicate
	 */
	public static boolean containsMatch(PredicateCollection findAnyMatchSource,
			Predicate predicate) {
		// A null result counts as no match, so a collection whose only match is a null element
		// yields false.
		return findAnyMatchSource.findAnyMatch(predicate) != null;
	}
}
