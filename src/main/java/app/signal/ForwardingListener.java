/*
 * Passes each train event on to the element's controller, naming this element as the source, under
 * a different method name: detach becomes assignLocomotive, split becomes setLocomotiveIndex, join
 * becomes replaceLocomotive, and route removal becomes releaseRouteItems.
 */
package app.signal;

import app.layout.model2.RollingStock;

public final class ForwardingListener extends BaseTrackElement {

  public ForwardingListener(final String name, final String metaData) {
    super(name, metaData);
  }

  @Override
  public void detachTrain(final RollingStock stock) {
    final var listener = getController();
    
    // With no controller set, the event is simply dropped.
    if (listener != null) {
      listener.assignLocomotive(this, stock);
    }
  }
  
  @Override
  public void split(final RollingStock stock, final int sizeOfChain) {
    final var listener = getController();
    
    if (listener != null) {
      listener.setLocomotiveIndex(this, stock, sizeOfChain);
    }
  }
  
  @Override
  public void join(final RollingStock source, final RollingStock target) {
    final var listener = getController();
    
    if (listener != null) {
      listener.replaceLocomotive(this, source, target);
    }
  }

  @Override
  public void removeTrackRoutes(final RollingStock stock) {
    final var listener = getController();
    
    if (listener != null) {
      listener.releaseRouteItems(this, stock);
    }
  }
}
