/*
 * Booster address control for one parent accessory, built with 16.
 */
package app.signal;

import app.layout.model2.Booster;
import app.station.Accessory;

public final class PanelItemList extends ItemAddressControl<Booster> {

  public PanelItemList(Accessory parent) {
    super(parent, 16);
  }
}
