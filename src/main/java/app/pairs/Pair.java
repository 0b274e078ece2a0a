package app.pairs;

/**
 * A key and its value, both text, as one entry of {@link IndexedPairs}.
 */
public final class Pair {
  private final String key;
  private final String value;

  public Pair(String key, String value) {
    this.key = key;
    this.value = value;
  }

  public String getKey() {
    return key;
  }

  public String getValue() {
    return value;
  }

  /**
   * Equal when key and value are equal, so IndexedPairs compares its pairs by content.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (!(obj instanceof Pair))
      return false;
    Pair other = (Pair) obj;
    return key.equals(other.key) && value.equals(other.value);
  }

  @Override
  public int hashCode() {
    return 31 * key.hashCode() + value.hashCode();
  }
}
