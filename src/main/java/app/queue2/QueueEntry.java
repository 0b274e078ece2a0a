package app.queue2;

/**
 * An entry that is put on a queue pending processing. Concrete classes provide an implementation
 * of a method to check a new entry to see whether it supersedes an existing entry.
 *
 */
public interface QueueEntry {

  /**
   * Called on the queued entry with the new one. True lets the new entry take its place.
   */
  public boolean supersedes(QueueEntry other);

  void appendTo(StringBuilder b);

}
