package app.layout.model2;

import java.util.Objects;

/**
 * The reservation settings and state of an accessory: how many routes may reserve it (the mode),
 * whether a reservation occupies it, whether the route controls it and whether shunting routes
 * may use it, the state it is reserved in (the reference state, null for any), and whether it is
 * reserved now (on) and still waiting for its state to be set (pending). Immutable.
 */
public final class AddressOptions {

    public static final AddressOptions DEFAULT = new AddressOptions(0, false, false, false, null,
            false, false);

    public static final AddressOptions NONE = DEFAULT;

    public static final AddressOptions FREE = DEFAULT;

    public static final AddressOptions OFF = DEFAULT;

    public static final AddressOptions ON = DEFAULT.withOn(true);

    public static final AddressOptions RESERVED = ON;

    private final int mode;

    private final boolean occupied;

    private final boolean control;

    private final boolean shunt;

    private final ObjectType ref;

    private final boolean on;

    private final boolean pending;

    private AddressOptions(int mode, boolean occupied, boolean control, boolean shunt,
            ObjectType ref, boolean on, boolean pending) {
        this.mode = mode;
        this.occupied = occupied;
        this.control = control;
        this.shunt = shunt;
        this.ref = ref;
        this.on = on;
        this.pending = pending;
    }

    /**
     * Settings as read from a file: not reserved, nothing pending.
     */
    public static AddressOptions of(int mode, boolean occupied, boolean control, boolean shunt,
            ObjectType ref) {
        return new AddressOptions(mode, occupied, control, shunt, ref, false, false);
    }

    public AddressOptions withOn(boolean value) {
        return value == on ? this
                : new AddressOptions(mode, occupied, control, shunt, ref, value, pending);
    }

    public AddressOptions withPending(boolean value) {
        return value == pending ? this
                : new AddressOptions(mode, occupied, control, shunt, ref, on, value);
    }

    public AddressOptions withState(boolean value) {
        return withOn(value);
    }

    /**
     * Reserved for the given state, pending while the state is still to be set.
     */
    public AddressOptions withState(boolean pendingState, ObjectType state) {
        return new AddressOptions(mode, occupied, control, shunt, state, true, pendingState);
    }

    /**
     * The same settings, no longer reserved.
     */
    public AddressOptions released() {
        return new AddressOptions(mode, occupied, control, shunt, ref, false, false);
    }

    /**
     * A free accessory accepts any state; a reserved one only the state it is reserved in.
     */
    public boolean accepts(ObjectType state) {
        return !on || ref == null || ref.equals(state);
    }

    public int getMode() {
        return mode;
    }

    /** Reservations occupy the accessory. */
    public boolean isBoth() {
        return occupied;
    }

    /** The route controls the accessory. */
    public boolean isSecond() {
        return control;
    }

    /** Shunting routes may use the accessory. */
    public boolean hasAllFlags() {
        return shunt;
    }

    public boolean isShunt() {
        return shunt;
    }

    public boolean isFixed() {
        return control;
    }

    public boolean isToggleable() {
        return !control;
    }

    public boolean isRestricted() {
        return occupied;
    }

    public boolean hasValue() {
        return ref != null;
    }

    public ObjectType getRef() {
        return ref;
    }

    public ObjectType get() {
        return ref;
    }

    public ObjectType getState() {
        return ref;
    }

    public ObjectType getRequired() {
        return ref;
    }

    public boolean hasRequired() {
        return ref != null;
    }

    public ObjectType getSection() {
        return ref;
    }

    public boolean hasSection() {
        return ref != null;
    }

    public boolean isDirectional() {
        return ref != null;
    }

    public boolean isOn() {
        return on;
    }

    public boolean isSet() {
        return on;
    }

    public boolean isActive() {
        return on;
    }

    public boolean isEnabled() {
        return on;
    }

    public boolean isPending() {
        return pending;
    }

    public boolean isFree() {
        return !on;
    }

    public boolean isReserved() {
        return on && !pending;
    }

    /** Reserved and occupied: no other route may use it. */
    public boolean isLocked() {
        return on && occupied;
    }

    /** Whether a reservation occupies the accessory (the occupied flag, also isBoth/isRestricted). */
    public boolean isOccupied() {
        return occupied;
    }

    /** A reserve request (on) rather than a release (interface handlers' onAttach). */
    public boolean isReserve() {
        return on;
    }

    /** Reserved and its state set: the same as isReserved(). */
    public boolean isReady() {
        return isReserved();
    }

    /** Released while its state change is still pending. */
    public boolean isReleasing() {
        return !on && pending;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AddressOptions)) {
            return false;
        }
        AddressOptions a = (AddressOptions) o;
        return mode == a.mode && occupied == a.occupied && control == a.control
                && shunt == a.shunt && on == a.on && pending == a.pending
                && Objects.equals(ref, a.ref);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mode, occupied, control, shunt, ref, on, pending);
    }

    @Override
    public String toString() {
        return "mode=" + mode + (on ? " on" : "") + (pending ? " pending" : "")
                + (ref != null ? " " + ref.name() : "");
    }
}
