package app.signal;

import app.event.listener.PropertyListener;
import app.layout.model2.EventListener;
import app.layout.model2.InterfaceDevice;
import app.layout.model2.PropertyDefinition;
import app.layout.model2.PropertyKey;
import app.layout.model2.PropertyStore;
import app.station.Accessory;
import app.station.ChangeDetector;
import app.station.DeviceController;

public abstract class BasePanelDevice<T extends PropertyStore<T, G, L>, G extends PropertyKey, L extends PropertyListener<T, G>, EC extends EventListener<T, G, ?>>
    extends AbstractTrackItem<T, G, L, EC> implements InterfaceDevice {

  public BasePanelDevice(String id, String name,
      PropertyDefinition<G> panel) {
    super(id, name, panel);
  }

  /**
   * This only applies when the panel really changes and a controller is present. The old panel
   * gets removeDevice before the new one gets addDevice, and the base handler runs in every case.
   */
  protected void onValueChanged2(G ref, Object oldValue) {
    if (ref.isInterface() && hasController()) {
      var oldPanel = (Accessory) oldValue;
      var newPanel = getInterface();
      if (oldPanel != newPanel) {
        if (oldPanel instanceof DeviceController) {
          ((DeviceController) oldPanel).removeDevice(this);
        }
        if (newPanel instanceof DeviceController) {
          ((DeviceController) newPanel).addDevice(this);
        }
      }
    }
    super.onValueChanged(ref, oldValue);
  }

  @Override
  public final Accessory getInterface() {
    // Unchecked cast of the shared interface key to G.
    return getValue2(keys.getRequiredInterface(), Accessory.class);
  }

  @Override
  protected void onControllerAttached() {
    // On attach, the current panel gets the same addDevice call that a new panel gets on change.
    var panel = getInterface();
    if (panel instanceof DeviceController) {
      ((DeviceController) panel).addDevice(this);
    }
  }

  protected final boolean isPanelActive() {
    var panel = getInterface();
    // No panel counts as inactive.
    return panel != null && panel.isActive();
  }

  @Override
  public boolean isSelectable() {
    return true;
  }

  @Override
  public void refresh() {
    var panel = getInterface();
    // This device is removed from the panel before the base refresh runs.
    if (panel instanceof DeviceController) {
      ((DeviceController) panel).removeDevice(this);
    }
    super.refresh();
  }

  @Override
  public void onEvent(ChangeDetector event) {
    // nothing
  }

  @Override
  public void onRelease() {
    // nothing
  }

  @Override
  public final void setPanel(Accessory newPanel) {
    putValue(keys.getRequiredInterface(), newPanel);
  }
}
