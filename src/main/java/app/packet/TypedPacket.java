package app.packet;

/**
 * Base class for binary packets that have a type. The subclass has to interpret the type.
 *
 */

public abstract class TypedPacket extends SizedPacket {

  protected TypedPacket(byte[] data) {
    super(data);
  }

  public abstract int getType();

  /**
   * False unless a subclass overrides it.
   */
  public boolean isExtended() {
    return false;
  }
}
