/*
 * Hands ItemAddressControl its owner accessory and the fixed value 80.
 */
package app.signal;

import app.station.Accessory;
import app.layout.model2.RouteView;

public final class BoundedQueue<V extends RouteView> extends ItemAddressControl<V> {


   public BoundedQueue(Accessory owner) {
      super(owner, 80);
   }
}
