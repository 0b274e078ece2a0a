/*
 * Settings contract for host resources: sound devices, serial ports and network interfaces each
 * get a setter and a getter whose reload flag asks for a fresh list; beep and a tone-based sound
 * device lookup complete it.
 */
package app.layout.model2;

import app.collect.immutable.ImmutableList;
import app.event.listener.RegistryListener;
import app.net.InterfaceDescriptor;
import app.sound.SoundDevice;
import nl.gallafen.communication.serial.PortInfo;

public interface InterfaceService extends SettingsBase<RegistryListener> {
    void setSoundDevices(ImmutableList<SoundDevice> list);

    ImmutableList<SoundDevice> getSoundDevices(boolean reload);

    void beep(int x, int y);

    void setPorts(ImmutableList<PortInfo> list);

    ImmutableList<PortInfo> getPorts(boolean reload);

    void setNetworkInterfaces(ImmutableList<InterfaceDescriptor> interfaces);

    ImmutableList<InterfaceDescriptor> getNetworkInterfaces(boolean reload);

    SoundDevice findSoundDevice(String tone);
}
