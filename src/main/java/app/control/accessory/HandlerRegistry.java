/*
 * Keeps the known handlers keyed by their number, and every access synchronizes on the registry so
 * a replacement is seen whole.
 */
package app.control.accessory;

import app.collect.immutable.ImmutableList;
import app.collect.immutable.MapFactory;

import java.util.Collection;
import java.util.Map;

/**
 * Maintains the list of Shift Commander
 * hardware handlers.
 *
 * @see Handler
 */
public final class HandlerRegistry {
  private final Map<Integer, Handler> handlers = MapFactory.newOrderedMap();

  public synchronized ImmutableList<Handler> getAll() {
    return ImmutableList.copyOfMapValues(handlers);
  }

  public synchronized Handler get(int nr) {
    Handler h0 = handlers.get(nr);
    // An unknown number yields the shared UNKNOWN_HANDLER placeholder rather than null; its number
    // -1 makes isValid false.
    return (h0 == null) ? Handler.UNKNOWN_HANDLER : h0;
  }

  public synchronized void replaceAll(Collection<Handler> list) {
    handlers.clear();

    for (Handler op : list) {
      int nr = op.getNumber();
      // A later handler with a duplicate number overwrites the earlier one.
      handlers.put(nr, op);
    }
  }

  @Override
  public String toString() {
    return "Handlers=" + getAll();
  }
}
