/*
 * Holds ports in an immutable list that is replaced on each addition. Iteration and forEach
 * therefore walk a snapshot taken under the lock while other threads may add ports.
 */
package dradanix;

import app.collect.immutable.ImmutableList;
import app.layout.model2.Address3;

import java.util.Iterator;
import java.util.function.Consumer;

public final class DradaNixPortList implements Iterable<DradaNixPort> {

    // ----- instance fields
    private ImmutableList<DradaNixPort> ports = ImmutableList.empty();

    /**
     * Duplicates are decided by sameAs on the universe address; an existing port keeps its first
     * name and description.
     */
    public synchronized DradaNixPort getOrCreate(Address3 u, String name, String descr) {
        DradaNixPort p = findByUniverse(u);
        if (p == null) { // not found by address? create new one
            p = new DradaNixPort(u, name, descr);
            ports = ports.withAppended(p);
        }
        return p;
    }

    @Override
    public void forEach(Consumer<? super DradaNixPort> action) {
        getPorts().forEach(action);
    }

    public synchronized ImmutableList<DradaNixPort> getPorts() {
        return ports;
    }

    public synchronized DradaNixPort findByUniverse(Address3 u) {
        for (DradaNixPort p : ports) {
            if (p.getUniverse().sameAs(u)) {
                return p;
            }
        }
        return null;
    }

    // Iterable
    @Override
    public Iterator<DradaNixPort> iterator() {
        return getPorts().iterator();
    }

    public synchronized int size() {
        return ports.size();
    }
}
