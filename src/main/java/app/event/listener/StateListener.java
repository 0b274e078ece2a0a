/*
 * Callbacks from a LayoutListener source: a measurable state set for a device address, the state
 * cleared for that address, or a rolling stock item changed.
 */
package app.event.listener;

import app.layout.model2.DeviceAddress;
import app.layout.model2.LayoutListener;
import app.layout.model2.Measurable;
import app.layout.model2.RollingStockType;

public interface StateListener extends BaseListener {
  void onStateChanged(LayoutListener source, DeviceAddress DeviceAddress, Measurable state);
  
  void onStateCleared(LayoutListener source, DeviceAddress DeviceAddress);
  
  void onItemChanged(LayoutListener source, RollingStockType item);
}
