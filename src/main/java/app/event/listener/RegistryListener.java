/*
 * Callbacks from an InterfaceService that each deliver an immutable list: interface descriptors on
 * subscribe, port infos on topic update, and sound devices on register.
 */
package app.event.listener;

import app.collect.immutable.ImmutableList;
import app.layout.model2.InterfaceService;
import app.net.InterfaceDescriptor;
import app.sound.SoundDevice;
import nl.gallafen.communication.serial.PortInfo;

public interface RegistryListener extends BaseListener {
  void onSubscribe(InterfaceService source, ImmutableList<InterfaceDescriptor> updatedRegistrations);
  void onTopicUpdate(InterfaceService source, ImmutableList<PortInfo> ports);
  void onRegister(InterfaceService source, ImmutableList<SoundDevice> devices);
}
