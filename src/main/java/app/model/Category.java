package app.model;

/**
 * Acceptance is symmetric. E and M never accept each other, nor do NE and NM; N accepts all but E
 * and M.
 */
public enum Category {
  E {
    public boolean accepts(Category other) {
      return this == other || other == NE;
    }
  }, M {
    public boolean accepts(Category other) {
      return this == other || other == NM;
    }
  }, N {
    public boolean accepts(Category other) {
      return this == other || other == NM || other == NE;
    }
  }, NE {
    public boolean accepts(Category other) {
      return this == other || other == Category.N || other == E;
    }
  }, NM {
    public boolean accepts(Category other) {
      return this == other || other == Category.N || other == M;
    }
  };

  public static final Category DEFAULT = N;

  /**
   * Gets whether the category accepts the other category
   *
   * @param other the other category
   * @return whether they match
   */
  public boolean accepts(Category other) {
    // Fallback only; every constant overrides it.
    return this == other;
  }

  /**
   * Gets whether the category is the default category
   *
   * @return whether the category is the default category
   */
  public boolean isDefault() {
    return this == DEFAULT;
  }
}
