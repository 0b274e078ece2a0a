/*
 * An ItemAddressControl of Locomotive4 items for one Accessory, built with 32.
 */
package app.signal;

import app.station.Accessory;
import app.layout.model2.Locomotive4;

public final class PointList extends ItemAddressControl<Locomotive4> {

   public PointList(Accessory d) {
      super(d, 32);
   }

}
