package app.layout.model2;

/**
 * A {@code SystemAction} runs a system handler on the layout.
 */
public final class SystemAction extends IdentifiedElement {

  private final LayoutEditor layout;
  private final SystemHandler handler;

  /**
   * Creates a new instance.
   *
   * @param layout the layout passed to the handler
   * @param h      the handler
   * @param id     the identifier
   */
  public SystemAction(LayoutEditor layout, SystemHandler h, int id) {
    super(id);
    this.layout = layout;
    this.handler = h;
  }

  @Override
  public ActionType createState() {
    return ActionType.SYSTEM;
  }

  public void execute() {
    handler.execute(layout);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (o == null || SystemAction.class != o.getClass())
      return false;
    var that = (SystemAction) o;
    // The layout is ignored. Equal actions need the same id and the same handler instance.
    return this.sameId(that)
        && this.handler == that.handler;
  }

  public SystemHandler getTarget() {
    return this.handler;
  }

  @Override
  public int hashCode() {
    // A null handler makes this throw NullPointerException.
    return super.hashCode() ^ this.handler.hashCode();
  }

  @Override
  public String toString() {
    return "System: "+this.handler;
  }
}
