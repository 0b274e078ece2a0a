package app.control.accessory;

/**
 * An accessory operates one or more outputs of an operator with an
 * operation (handler).
 * 
 * <p>
 * This is an immutable class.
 */
public final class Accessory {
  private final int index;
  private final int output;
  private final int value;
  private final Operator operator;
  private final Handler handler;
  private final String description;

  /**
   * Creates a new accessory.
   * 
   * @param index
   *          the accessory address
   * @param base
   *          the output address
   * @param value
   *          the specific output
   * @param type
   *          the handler type (must be non-{@code null})
   * @param parent
   *          the operator for the accessory (may be {@code null})
   * @param description
   *          the description (must be non-{@code null})
   */
  public Accessory(int index,
      int base,
      int value,
      Handler type,
      Operator parent,
      String description) {
    // Arguments are stored unchecked. A null description fails only later, in matches or
    // hasDescription, and a null handler fails in toString.
    this.index = index;
    this.output = base;
    this.value = value;
    this.operator = parent;
    this.handler = type;
    this.description = description;
  }

  /**
   * Tests this instance for equality with the specified other instance.
   * 
   * @param that
   *          the other instance
   * 
   * @return {@code true} if equals, {@code false} otherwise
   */
  public boolean matches(Accessory that) {
    // Handler and operator are compared by identity, the description by content. The argument must
    // be non-null.
    return this.index == that.index
        && this.output == that.output
        && this.value == that.value
        && this.handler == that.handler
        && this.operator == that.operator
        && this.description.equals(that.description);
  }

  /**
   * Returns the specific output of the accessory.
   * 
   * <p>
   * This value may be zero.
   * In this case use the default output.
   * 
   * @return the value
   */
  public int getValue() {
    return this.value;
  }

  /**
   * Returns the accessory description.
   * 
   * @return the description
   */
  public String getDescription() {
    return this.description;
  }

  /**
   * Returns the accessory operation.
   * 
   * @return the handler
   */
  public Handler getHandler() {
    return this.handler;
  }

  /**
   * Returns the accessory address.
   * 
   * @return the address
   */
  public int getIndex() {
    return this.index;
  }

  @Override
  public boolean equals(Object obj) {
    boolean equals;
    if (this == obj) {
      equals = true;
    } else if (obj == null || Accessory.class != obj.getClass()) {
      equals = false;
    } else {
      equals = matches((Accessory) obj);
    }
    return equals;
  }

  /**
   * Returns the operator of this accessory.
   * 
   * @return the operator (may be {@code null})
   */
  public Operator getOperator() {
    return this.operator;
  }

  /**
   * Returns the output address of the accessory.
   * 
   * @return the address
   */
  public int getOutput() {
    return this.output;
  }

  /**
   * Tells whether this accessory has a description or not.
   * 
   * @return {@code true} if it has a description, {@code false} otherwise
   */
  public boolean hasDescription() {
    // An empty description counts as none.
    return !this.description.isEmpty();
  }

  @Override
  public int hashCode() {
    // Hashing only the index stays consistent with equals, since equal accessories always share
    // it. Accessories that share an index but differ elsewhere collide.
    return this.index;
  }

  @Override
  public String toString() {
    return "Accessory index=" + this.index +
        ", output=" + this.output +
        ", handler=" + this.handler.getType() +
        ", description=" + this.description;
  }
}
