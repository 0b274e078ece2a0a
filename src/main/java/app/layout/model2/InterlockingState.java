/*
 * Immutable pairing of an object state with an ordered list of relay bindings. Lookups find a
 * binding by the identity of its config, withoutRelay returns a new instance with one binding
 * removed, and equality compares the state with equals and the bindings by content.
 */
package app.layout.model2;

import app.collect.immutable.ImmutableList;

import java.util.Iterator;
import java.util.function.Consumer;

public final class InterlockingState implements Iterable<ConfigBinding> {

    private final ObjectType state;

    private final ImmutableList<ConfigBinding> relays;

    private InterlockingState(ObjectType state, ImmutableList<ConfigBinding> relays) {
        this.state = state;
        this.relays = relays;
    }

    public static InterlockingState of(ObjectType state, ImmutableList<ConfigBinding> relays) {
        return new InterlockingState(state, relays);
    }

    /**
     * Returns the position of the first binding whose config is the same object as relay, or -1
     * when there is none.
     */
    public int indexOfRelay(SignalSource relay) {
        int index = 0;
        for (ConfigBinding state : relays) {
            if (state.getConfig() == relay) {
                return index;
            }
            ++index;
        }
        return -1;
    }

    /**
     * An unknown relay leaves this instance unchanged; otherwise only the first matching binding
     * is dropped and the state is kept.
     */
    public InterlockingState withoutRelay(SignalSource item) {
        int index = indexOfRelay(item);
        if (index < 0) {
            return this;
        }
        return new InterlockingState(state, relays.removeAt(index));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || InterlockingState.class != o.getClass()) {
            return false;
        }
        InterlockingState that = (InterlockingState) o;
        return this.matches(that);
    }

    @Override
    public void forEach(Consumer<? super ConfigBinding> action) {
        relays.forEach(action);
    }

    public boolean matches(InterlockingState that) {
        return this.state.equals(that.state) && this.relays.contentEquals(that.relays);
    }

    public int hashCode() {
        return state.hashCode() ^ relays.hashCode();
    }

    public ObjectType getState() {
        return state;
    }

    @Override
    public Iterator<ConfigBinding> iterator() {
        return relays.iterator();
    }

    public int size() {
        return relays.size();
    }

    @Override
    public String toString() {
        return "State=" + state + ", relays=" + relays;
    }

    public ImmutableList<ConfigBinding> getRelays() {
        return relays;
    }

    /**
     * Scans in list order and falls back to AccessoryState.NONE when no binding's config is
     * lookup.
     */
    public AccessoryState getRelayState(SignalSource lookup) {
        for (ConfigBinding state : relays) {
            if (state.getConfig() == lookup) {
                return state.getState();
            }
        }
        return AccessoryState.NONE;
    }
}
