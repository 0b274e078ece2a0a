package app.control.accessory;

import app.collect.immutable.ImmutableList;

import java.util.Collection;

/**
 * Accessories together with their default output.
 */
public final class AccessoryGroup {
  private int defaultOutput;
  /**
   * Until replaceAll runs, the group is empty and the default output is zero.
   */
  private ImmutableList<Accessory> accessories = ImmutableList.empty();

  /**
   * Returns the list of accessories.
   * 
   * @return the accessory list
   */
  public synchronized ImmutableList<Accessory> getAccessories() {
    return accessories;
  }

  /**
   * Returns the accessory at the specified index.
   * 
   * @param index
   *          the accessory index
   * 
   * @return the accessory; {@code null} means no such accessory
   */
  public synchronized Accessory accessoryAt(int index) {
    if (index < 0 || index >= accessories.size()) {
      return null;
    }
    return accessories.get(index);
  }

  /**
   * Returns the output for the accessory at the specified index.
   * 
   * @param index
   *          the accessory index
   * 
   * @return the output (may be zero)
   */
  public synchronized int outputFor(int index) {
    // Falls back to the default output when the index is out of range or the accessory's own
    // output is zero or less.
    if (index >= 0 && index < accessories.size()) {
      int value = accessoryAt(index).getValue();
      if (value > 0) {
        return value;
      }
    }
    return defaultOutput;
  }

  /**
   * (Re-)places all accessories of the accessory group.
   * 
   * @param output
   *          the default output
   * @param list
   *          the accessory list (must be non-{@code null})
   */
  public synchronized void replaceAll(int output, Collection<Accessory> list) {
    // Both fields change under the same lock, so readers never pair the new default with the old
    // list.
    this.defaultOutput = output;
    this.accessories = ImmutableList.copyOfCollection(list);
  }

  @Override
  public String toString() {
    return "Accessories=" + getAccessories();
  }
}
