package com.app.layout.listener;

import app.event.listener.BaseListener;
import app.layout.model2.Address3;
import app.signal.InterfaceListener;
import app.station.Accessory;
import app.station.AccessoryProperty;

import java.io.IOException;

/**
 * Listener of the interface registry (app.signal.InterfaceManager): interfaces added, removed,
 * redefined, and what an interface reports (state, feedback, command, error).
 */
public interface ManagerListener extends BaseListener {
  void onAdded(InterfaceListener source, Accessory device);

  void onChanged(InterfaceListener source);

  void onCommand(InterfaceListener source, Accessory device, Address3 address, boolean on);

  void onDefinitionChanged(InterfaceListener source, Accessory device, AccessoryProperty key, Object oldValue);

  void onError(InterfaceListener source, Accessory device, IOException error);

  void onFeedback(InterfaceListener source, Accessory device, int index);

  void onRemoved(InterfaceListener source, Accessory device);

  void onStateChanged(InterfaceListener source, Accessory device);
}
