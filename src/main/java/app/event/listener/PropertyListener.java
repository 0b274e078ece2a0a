package app.event.listener;

/**
 * Listener of one property store: a changed property, with its previous value, and the release of
 * the item.
 */
public interface PropertyListener<T, G> extends BaseListener {
  void propertyChanged(T source, G key, Object oldValue);

  void released(T source);
}
