package app.event.listener;

import app.layout.model2.Locomotive;
import app.layout.model2.PropertyKey2;

/**
 * No-op LocomotiveListener; subclasses override only the callbacks they need.
 */
public abstract class LocomotiveListenerAdapter implements LocomotiveListener {
  @Override
  public void propertyChanged(Locomotive source, PropertyKey2 key, Object oldValue) {
  }

  @Override
  public void released(Locomotive source) {
  }
}
