package app.control.accessory;

/**
 * Models the hardware handlers used by the Shift Commander.
 *
 * @see HandlerType
 */
public final class Handler {
  /** The dummy constant used when the actual handler is unknown. */
  public static Handler UNKNOWN_HANDLER = new Handler(-1, 1, 1, HandlerType.UNKNOWN, "?");

  /**
   * All five fields take part in matches, so two handlers are equal only if every field agrees.
   */
  private final int number;
  private final int aspects;
  private final int outputs;
  private final HandlerType type;
  private final String description;

  /**
   * Creates a new instance.
   *
   * @param number the handler number
   * @param aspects the number of alternative aspects
   * @param outputs the number of outputs
   * @param type the handler type
   * @param description a text description
   */
  public Handler(int number, int aspects, int outputs, HandlerType type, String description) {
    this.number = number;
    this.aspects = aspects;
    this.outputs = outputs;
    this.type = type;
    this.description = description;
  }

  /**
   * Returns a value indicating whether all fields match.
   *
   * @param h0 the handler to compare to
   * @return the result
   */
  public boolean matches(Handler h0) {
    // The description of this handler must not be null, because equals is called on it.
    return (number == h0.number)
        && (aspects == h0.aspects)
        && (outputs == h0.outputs)
        && (type == h0.type)
        && (description.equals(h0.description));
  }

  public String getDescription() {
    return description;
  }

  public int getNumber() {
    return number;
  }

  public int getOutputs() {
    return outputs;
  }

  public HandlerType getType() {
    return type;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    // A null argument yields a null class, so the check fails before any cast.
    Class<?> c0 = (obj != null) ? obj.getClass() : null;
    return (Handler.class.equals(c0)) && matches((Handler) obj);
  }

  public boolean isValid() {
    // Negative numbers mark handlers that are not real, such as UNKNOWN_HANDLER with -1.
    return number >= 0;
  }

  @Override
  public int hashCode() {
    // Both fields are also compared in matches, so equal handlers share a hash; number 5 with 3
    // aspects gives 6.
    return number ^ aspects;
  }

  @Override
  public String toString() {
    return "Handler nr="
        + number
        + ", aspects="
        + aspects
        + ", outputs="
        + outputs
        + ", type="
        + type
        + ", description="
        + description;
  }
}
