/*
 * Base for port libraries that fixes the supported port types at construction and supplies a
 * default rule for which port names a library takes.
 */
package nl.gallafen.communication.serial;

import app.collect.immutable.ConcurrentSnapshotSet;
import app.collect.immutable.ImmutableSet;

public abstract class AbstractPortGroup implements PortLibrary {

    private final ImmutableSet<PortType> types;

    private final ConcurrentSnapshotSet<?> extras;

    protected AbstractPortGroup(final PortType... types) {
        this.types = ImmutableSet.of(types);
        this.extras = ConcurrentSnapshotSet.create();
    }

    @Override
    public boolean accepts(final String portName) {
        return !portName.startsWith("@") || portName.indexOf(':') <= 0;
    }

    @Override
    public final ImmutableSet<PortType> portTypes() {
        return types;
    }

    public final boolean supports(final PortType type) {
        return types.contains(type);
    }
}
