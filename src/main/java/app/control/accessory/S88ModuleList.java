package app.control.accessory;

import app.collect.immutable.ImmutableList;

import java.util.Iterator;
import java.util.function.Consumer;

/**
 * Module list of an S88 bus.
 * 
 * <p>
 * The address of a module defines its position on the bus.
 */
public final class S88ModuleList implements Iterable<ModuleInfo> {
  /**
   * Shared instance returned by fromList for every empty list.
   */
  public static final S88ModuleList EMPTY = new S88ModuleList(ImmutableList.empty());

  private final ImmutableList<ModuleInfo> modules;
  private final ModuleInfo[] slots;

  private S88ModuleList(ImmutableList<ModuleInfo> list) {
    modules = list;
    if (list.isEmpty()) {
      slots = new ModuleInfo[0];
    } else {
      // There is one slot per address up to the highest one, and unused addresses stay null.
      // Addresses 0 and 3 give four slots, with 1 and 2 empty.
      slots = new ModuleInfo[slotCount()];
      list.forEach(this::placeModule);
    }
  }

  /**
   * Creates a new instance from the specified module list.
   * 
   * @param list
   *          the module list (must be non-{@code null})
   * 
   * @return the new instance
   */
  public static S88ModuleList fromList(ImmutableList<ModuleInfo> list) {
    if (list.isEmpty()) {
      return EMPTY;
    }

    return new S88ModuleList(list);
  }

  private int slotCount() {
    // Starting at -1 makes a highest address of 0 yield one slot.
    int count = -1;
    for (ModuleInfo info : modules) {
      int address = info.getAddress();
      if (address > count) {
        count = address;
      }
    }
    return count + 1;
  }

  private void placeModule(ModuleInfo info) {
    // With duplicate addresses the later module takes the slot, while iteration still returns
    // both.
    slots[info.getAddress()] = info;
  }

  @Override
  public void forEach(Consumer<? super ModuleInfo> action) {
    modules.forEach(action);
  }

  /**
   * Returns the module info at the specified address (position).
   * 
   * @param address
   *          the address
   * 
   * @return the module info; {@code null} if no such module
   */
  public ModuleInfo moduleAt(int address) {
    if (address >= 0 && address < slots.length) {
      return slots[address];
    }
    return null;
  }

  @Override
  public Iterator<ModuleInfo> iterator() {
    return modules.iterator();
  }

  public int size() {
    return modules.size();
  }

  @Override
  public String toString() {
    return "S88-Modules: " + modules;
  }
}
