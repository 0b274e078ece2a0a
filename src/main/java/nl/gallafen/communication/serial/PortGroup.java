/*
 * Combines several port libraries behind one. Listing concatenates every member's ports, and
 * opening hands the request to a member that supports the port type and accepts the name.
 */
package nl.gallafen.communication.serial;

import app.collect.immutable.ImmutableList;

import java.io.FileNotFoundException;
import java.io.IOException;

public final class PortGroup extends AbstractPortGroup {

    /**
     * A one-element list is returned as is, unwrapped; any other size, empty included, builds a
     * group.
     */
    public static PortLibrary of(final ImmutableList<PortLibrary> libs) {
        return libs.size() == 1 ? libs.getFirst() : new PortGroup(libs);
    }

    private final ImmutableList<PortLibrary> ports;

    /**
     * Claims every PortType whatever the members support, so the per-member check in openPort
     * decides.
     */
    private PortGroup(final ImmutableList<PortLibrary> ports) {
        super(PortType.values());

        this.ports = ports;
    }

    @Override
    public ImmutableList<PortInfo> listPorts() {
        return ports.flatMap(PortLibrary::listPorts);
    }

    @Override
    public SerialConnection openPort(final String portName, final PortType portType, final String interfaceName,
                                                   final int flags) throws IOException {

        // If no member matches, the call fails with FileNotFoundException naming the port, the
        // type and the interface.
        final PortLibrary result = ports.findAnyMatch(port -> port.portTypes().contains(portType) && port.
                accepts(portName));

        if (result != null) {
            return result.openPort(portName, portType, interfaceName, flags);
        }

        throw new FileNotFoundException(
                "Cannot find port '" + portName + "' with type '" + portType.name() + "' for interface " + interfaceName);
    }
}
