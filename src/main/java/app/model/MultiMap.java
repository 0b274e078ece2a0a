package app.model;

import app.collect.immutable.ImmutableSet;
import app.collect.immutable.MapFactory;

import java.util.AbstractSet;
import java.util.Map;

/**
 * Maps multiple addresses to the same instance
 * 
 * @param <T> the type of map value
 */
public final class MultiMap<T> {
  /**
   * Holds only non-empty sets; remove drops a key once its last item goes.
   */
  private final Map<Integer, ImmutableSet<T>> map;

  /**
   * Initializes a new instance of the {@link MultiMap} class.
   * 
   * @param capacity the initial map capacity
   */
  public MultiMap(int capacity) {
    this.map = MapFactory.<Integer, ImmutableSet<T>> newHashMap(capacity);
  }

  private Integer toKey(int address) {
    return Integer.valueOf(address);
  }

  /**
   * Adds the address mapping to the instance
   * 
   * @param item the item to add
   * @param key the key address
   * @return whether the mapping was added
   */
  public boolean add(T item, int key) {
    // Keys of 0 or below are rejected here, and get returns an empty set for them.
    if (!isValidKey(key)) {
      return false;
    }
    Integer addressKey = toKey(key);
    ImmutableSet<T> existing = map.get(addressKey);
    if (existing == null) {
      ImmutableSet<T> instances = ImmutableSet.singleton(item);
      map.put(addressKey, instances);
      return true;
    } else if (existing.contains(item)) {
      // duplicate items not mapped
      return false;
    } else {
      // update to new set with item added
      map.put(addressKey, existing.plus(item));
      return true;
    }
  }


  /**
   * Clears the map
   */
  public void clear() {
    this.map.clear();
  }

  /**
   * Returns the items mapped to the key address
   * 
   * @param key the key address to lookup
   * @return the item set
   */
  public final ImmutableSet<T> get(int key) {
    ImmutableSet<T> items = null;
    if (isValidKey(key)) {
      items = this.map.get(toKey(key));
    }
    // Never returns null; an absent key gives an empty set.
    return items == null ? ImmutableSet.<T> empty() : items;
  }

  /**
   * Gets whether the key address is valid
   * 
   * @param key the key to check
   * @return whether the address is valid
   */
  protected boolean isValidKey(int key) {
    return key > 0;
  }

  /**
   * Remove the mapping for the address-instance pair
   * 
   * @param item the item to remove
   * @param key the key address
   * @return whether the address-instance pair was removed
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public boolean remove(T item, int key) {
    if (!isValidKey(key)) {
      return false;
    }
    Integer addressKey = toKey(key);
    ImmutableSet<T> existing = map.get(addressKey);
    if (existing != null) {
      // The identity check below treats the same instance coming back as nothing removed.
      AbstractSet<T> remaining = existing.minus(item);
      if (remaining.isEmpty()) {
        map.remove(addressKey);
        return true;
      } else if (remaining != existing) {
        // update to new set with instance removed
        ((Map)this.map).put(addressKey, remaining);
        return true;
      }
    }
    return false;
  }

  /*
   * @see java.lang.Object#toString()
   */
  public String toString() {
    return "Multi-address map: " + this.map.toString();
  }
}
