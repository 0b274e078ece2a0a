/*
 * Caches three host lists: network interfaces with their IPv4 addresses, sound devices, and serial
 * ports. Each list is loaded on first request or when a reload is asked for. Each cache is an
 * AtomicReference in which null means not yet loaded. The set methods leave the caches alone and
 * broadcast the given list to every registered listener, each kind through its own listener
 * callback. beep sounds locally and forwards the identification to a connected info server.
 */
package app.signal;

import app.collect.immutable.ArrayBuilder;
import app.collect.immutable.Beeper;
import app.collect.immutable.ImmutableList;
import app.collect.immutable.ListDeque;
import app.event.listener.RegistryListener;
import app.layout.model2.InterfaceService;
import app.net.InterfaceDescriptor;
import app.sound.SoundDevice;
import app.sound.SoundSystem;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import nl.gallafen.communication.serial.PortInfo;
import nl.gallafen.communication.serial.PortLibrary;
import nl.gallafen.communication.serial.PortLibraries;

public abstract class DeviceSignal extends ObservableItem<RegistryListener> implements InterfaceService {

    private final AtomicReference<ImmutableList<InterfaceDescriptor>> interfaceInfos;
    private final AtomicReference<ImmutableList<SoundDevice>> addressInfos;
    private final AtomicReference<ImmutableList<PortInfo>> serialPorts;

    protected DeviceSignal(final ComponentProvider config) {
        super(config);
        // Null marks each cache as unloaded, which the getters test before loading.
        this.serialPorts = new AtomicReference(null);
        this.interfaceInfos = new AtomicReference(null);
        this.addressInfos = new AtomicReference(null);
    }

    private void sendNetworkInterfaces(final ImmutableList<InterfaceDescriptor> list, final RegistryListener listener) {
        listener.onSubscribe((InterfaceService)this, list);
    }

    private void sendPorts(final ImmutableList<PortInfo> list, final RegistryListener listener) {
        listener.onTopicUpdate((InterfaceService)this, list);
    }

    private void sendAddresses(final ImmutableList<SoundDevice> list, final RegistryListener listener) {
        listener.onRegister((InterfaceService)this, list);
    }

    private ImmutableList<InterfaceDescriptor> readNetworkInterfaces() throws SocketException {
        final Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
        ListDeque<InterfaceDescriptor> items = ListDeque.empty();

        while (nets.hasMoreElements()) {
            final NetworkInterface netint = nets.nextElement();
            final String name = netint.getName();
            String displayName = netint.getDisplayName();

            // A display name that is absent or equal to the system name is stored as an empty
            // string, so only a distinct description is kept.
            if (displayName == null || displayName.equals(name)) {
                displayName = "";
            }

            final ArrayBuilder<String> addresses = ArrayBuilder.create();
            final Enumeration<InetAddress> inetAddresses = netint.getInetAddresses();

            while (inetAddresses.hasMoreElements()) {
                final InetAddress inetAddress = inetAddresses.nextElement();

                // Only IPv4 addresses are kept; an interface without any still appears, with an
                // empty address list.
                if (inetAddress instanceof Inet4Address) {
                    addresses.add(inetAddress.getHostAddress());
                }
            }

            final InterfaceDescriptor item = InterfaceDescriptor.of(name, displayName, addresses.build());
            items.add(item);
        }

        return ImmutableList.copyOfIndexed(items);
    }

    public static final ImmutableList<PortInfo> loadSerialPorts() {
        final PortLibrary portLibrary = PortLibraries.getLibrary();

        // Without a serial port library an empty list is returned instead of querying one.
        if (portLibrary == null) {
            return ImmutableList.empty();
        }
        return portLibrary.listPorts();
    }

    public static final ImmutableList<SoundDevice> loadAddresses() {
        return SoundSystem.getInstance().listDevices();
    }

    @Override
    public ImmutableList<SoundDevice> getSoundDevices(final boolean reload) {
        ImmutableList<SoundDevice> out = this.addressInfos.get();

        // Reload forces a fresh read even when cached. The check and the store are separate steps,
        // so concurrent callers may each load, and the last store stays.
        if (out == null || reload) {
            out = loadAddresses();
            this.addressInfos.set(out);
        }
        return out;
    }

    @Override
    public final void setSoundDevices(final ImmutableList<SoundDevice> addresses) {
        // Broadcasts through onRegister only; addressInfos keeps its previous contents.
        this.notifyListeners(x -> this.sendAddresses(addresses, x));
    }

    @Override
    public void beep(final int group, final int id) {
        // Group 0 means a single beep; any other group starts repeated beeping for that group and
        // id. The identification goes to the info server only when one exists and has connections.
        if (group == 0) {
            Beeper.beepOnce();
        }
        else {
            Beeper.beepRepeatedly(group, id);
        }
        final InfoServer hub = this.getInfoServer();

        if (hub != null && hub.hasConnections()) {
            hub.getResponder().sendIdentified(group, id);
        }
    }

    @Override
    public SoundDevice findSoundDevice(final String device) {
        final ImmutableList<SoundDevice> addrs = this.addressInfos.get();

        // Looks in the cache first. On a miss, or with no cache yet, it reloads the device list,
        // stores it and searches again. A device that is still absent yields SoundDevice.NONE
        // rather than null.
        if (addrs != null) {
            final SoundDevice address = addrs.findBy((Function<SoundDevice, String>)SoundDevice::getName, device);

            if (address != null) {
                return address;
            }
        }
        final ImmutableList<SoundDevice> newaddrs = loadAddresses();
        this.addressInfos.set(newaddrs);
        final SoundDevice address2 = newaddrs.findBy((Function<SoundDevice, String>)SoundDevice::getName, device);
        return (address2 == null) ? SoundDevice.NONE : address2;
    }

    @Override
    public ImmutableList<InterfaceDescriptor> getNetworkInterfaces(final boolean reload) {
        ImmutableList<InterfaceDescriptor> value = this.interfaceInfos.get();

        if (value == null || reload) {
            try {
                value = readNetworkInterfaces();
            }
            catch (SocketException ex) {
                value = ImmutableList.empty();
                ex.printStackTrace();
            }
            this.interfaceInfos.set(value);
        }
        return value;
    }

    @Override
    public final void setPorts(final ImmutableList<PortInfo> ports) {
        // Sends through onTopicUpdate; the serialPorts cache is left as it was.
        this.notifyListeners(x -> this.sendPorts(ports, x));
    }

    @Override
    public final void setNetworkInterfaces(final ImmutableList<InterfaceDescriptor> local) {
        this.notifyListeners(x -> this.sendNetworkInterfaces(local, x));
    }

    @Override
    public ImmutableList<PortInfo> getPorts(final boolean reload) {
        ImmutableList<PortInfo> list = this.serialPorts.get();

        if (list == null || reload) {
            list = loadSerialPorts();
            this.serialPorts.set(list);
        }
        return list;
    }
}
