/*
 * Describes a target position of a shift table as a step number plus a three-valued activation
 * flag, where a null flag marks NONE. getValue packs both into one signed int and fromSigned
 * unpacks it. 0 is NONE, a positive code is an inactive step and a negative code is an active
 * step, each offset by one so step 0 stays distinct from NONE. Equality uses step and flag and
 * hashing uses the signed code, while matches compares steps only.
 */
package app.layout.model2;

import app.collect.immutable.Comparisons;

/**
 * Shift table target state
 **/
public final class ShiftTableState implements LeveledSoundState {
    /**
     * Not set
     */
    public final static ShiftTableState NONE = new ShiftTableState(0, null);
    /**
     * Step 0, not activated
     */
    public final static ShiftTableState ACTIVE = new ShiftTableState(0, false);
    private final Boolean flag;
    private final int step;

    private ShiftTableState(int step, Boolean flag) {
        this.step = step;
        this.flag = flag;
    }

    /**
     * Create spec
     *
     * @param step  table position
     * @param track activation flag
     * @return target spec
     */
    public final static ShiftTableState of(int step, boolean track) {
        // Negative steps map to NONE; for example, of(-1, true) returns NONE.
        return (step < 0) ? ShiftTableState.NONE : new ShiftTableState(step, track);
    }

    /**
     * Create activate shift table position
     *
     * @param step table position
     * @return target spec
     */
    public final static ShiftTableState ofActive(int step) {
        return of(step, true);
    }

    /**
     * Create value of signed code
     *
     * @param signed signed code
     * @return decoded value
     */
    public final static ShiftTableState fromSigned(int signed) {
        // Example: -3 decodes to step 2 active, 3 decodes to step 2 inactive, and 0 decodes to
        // NONE, which reverses getValue.
        if (signed == 0)
            return ShiftTableState.NONE;
        else if (signed < 0)
            return new ShiftTableState(-signed - 1, true);
        else
            return new ShiftTableState(signed - 1, false);
    }

    @Override
    public final boolean isHidden() {
        return this == NONE;
    }

    @Override
    public final DeviceType getCategory() {
        return DeviceType.SHIFT_TABLE;
    }

    /**
     * Create the same position without activation
     *
     * @return spec
     */
    public final ShiftTableState deactivate() {
        return isActive2() ? of(step, false) : this;
    }

    public final String describe() {
        return isHidden() ? "None" : "Step=" + getCount() + ", active=" + isActive2();
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;

        if ((null == o) || (ShiftTableState.class != o.getClass())) return false;

        ShiftTableState e = (ShiftTableState) o;
        return (step == e.step) && Comparisons.equalObjects(flag, e.flag);
    }

    public final boolean isActive2() {
        // A null flag counts as not active, so a null Boolean is never unboxed.
        return flag == null ? false : flag;
    }

    @Override
    public final int getValue() {
        if (null == flag)
            return 0;
        else if (flag)
            return -(step + 1);
        else
            return step + 1;
    }

    @Override
    public final ShiftTableState withCount(int step) {
        // Always yields an active state. A different step, or an inactive state at the same step,
        // produces a fresh active instance.
        if (this.step == step && isActive2())
            return this;
        return new ShiftTableState(step, true);
    }

    @Override
    public final int hashCode() {
        return getValue();
    }

    @Override
    public final boolean isActive() {
        // Unlike isActive2, this is true for any set flag, so ACTIVE (step 0, flag false) returns
        // true here but false from isActive2.
        return flag != null;
    }

    @Override
    public final boolean matches(ObjectType other) {
        return (other instanceof ShiftTableState) && (step == ((ShiftTableState) other).step);
    }

    @Override
    public final String name() {
        return Integer.toString(getValue());
    }

    @Override
    public final String toString() {
        return describe();
    }

    @Override
    public final int getCount() {
        return step;
    }
}
