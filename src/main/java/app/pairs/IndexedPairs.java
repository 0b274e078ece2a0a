/*
 * Pairs an integer index with an immutable list of key/value pairs. Equality and hashing use both
 * the index and the list. Iteration, lookup by position and lookup by key all read the list in its
 * stored order. The text form is the index followed by " :" and then " (key=value)" for each pair.
 */
package app.pairs;

import app.collect.immutable.ImmutableList;

import java.util.Iterator;
import java.util.function.Consumer;

/**
 * A set of value pairs, with an index.
 *
 */
public final class IndexedPairs implements Iterable<Pair> {
  private final int index;

  private final ImmutableList<Pair> pairs;

  private IndexedPairs(int index, ImmutableList<Pair> list) {
    this.index = index;
    this.pairs = list;
  }

  public static IndexedPairs of(int value, ImmutableList<Pair> list) {
    return new IndexedPairs(value, list);
  }

  @SuppressWarnings("EqualsGetClass")
  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;

    if (obj == null || getClass() != obj.getClass())
      return false;

    IndexedPairs other = (IndexedPairs) obj;
    // The lists are compared with contentEquals, not equals, so the result depends on how that
    // method compares elements.
    return index == other.index && pairs.contentEquals(other.pairs);
  }

  public void appendTo(StringBuilder sb) {
    sb.append(index).append(" :");
    for (Pair pair : pairs) {
      sb.append(" (").append(pair.getKey()).append("=").append(pair.getValue()).append(')');
    }
  }

  @Override
  public void forEach(Consumer<? super Pair> action) {
    pairs.forEach(action);
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    // This is the usual 31-based combination. For example, index 2 and a list hash of 5 give (31 +
    // 2) * 31 + 5 = 1028.
    int result = prime + index;
    result = prime * result + pairs.hashCode();
    return result;
  }

  public int getIndex() {
    return index;
  }

  @Override
  public Iterator<Pair> iterator() {
    return pairs.iterator();
  }

  /**
   * Here index is a position in the list, not the field of the same name, which it shadows.
   */
  public Pair pairAt(int index) {
    return pairs.get(index);
  }

  /**
   * @return a simple rendering of the object
   */
  @Override
  public String toString() {
    // The buffer is sized at 16 chars per pair plus 8. For example, 3 pairs give a capacity of 56.
    StringBuilder sb = new StringBuilder(pairs.size() * 16 + 8);
    appendTo(sb);
    return sb.toString();
  }

  public String valueFor(String key) {
    // The scan is linear and returns the value of the first pair whose key matches, so later
    // duplicates are never seen. It returns null when no key matches.
    for (Pair ap : pairs) {
      if (ap.getKey().equals(key)) {
        return ap.getValue();
      }
    }
    return null;
  }
}
