/*
 * Adds no members to NamedValue. BlockFlag and FeedbackMode3 implement it with integer codes and
 * labels.
 */
package app.layout.model2;

import app.collect.immutable.NamedValue;

public interface ValueEnum<T extends ValueEnum<T>> extends NamedValue<T> {
}
