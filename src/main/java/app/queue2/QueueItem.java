package app.queue2;

public abstract class QueueItem implements QueueEntry {

  /**
   * @return a string rendition of the object
   */
  @Override
  public final String toString() {
    // Final, so every entry renders through its own appendTo. 32 is only the initial capacity.
    StringBuilder b = new StringBuilder(32);
    appendTo(b);
    return b.toString();
  }

}
