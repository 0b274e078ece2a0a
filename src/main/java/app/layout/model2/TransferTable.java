package app.layout.model2;

import app.collect.immutable.Comparisons;

/**
 * Object defining position of transfer table.
 * 
 */
public final class TransferTable implements LeveledSoundState {
    
    /**
     * Only EMPTY carries a null status, since no factory creates another. That makes it hidden and
     * undefined. INACTIVE_ZERO is step 0 with a defined inactive status.
     */
    public static final TransferTable EMPTY = new TransferTable(0, null);
    public static final TransferTable INACTIVE_ZERO = new TransferTable(0, Boolean.FALSE);
    
    
    private final int step;
    private final Boolean active;
    
    
    private TransferTable(int step, Boolean active) {
        this.step = step;
        this.active = active;
    }
    
    /**
     * Creates transfer table state reference.
     * 
     * @param step   the step of the table
     * @param active the status
     *
     * @return resulting table state
     */
    public static TransferTable of(int step, boolean active) {
        // Any negative step maps to EMPTY.
        return (step < 0) ? EMPTY : 
                new TransferTable(step, Boolean.valueOf(active));
    }
    
    /**
     * Creates transfer table state reference.
     * 
     * @param step the step of the table
     *
     * @return resulting table state
     */
    public static TransferTable ofActive(int step) {
        return of(step, true);
    }
    
    /**
     * Creates transfer table state reference from a signed value (negative for active, positive for inactive).
     * 
     * @param value signed value
     * 
     * @return the resulting instance, or the empty instance for a 0 value
     */
    public static TransferTable fromSigned(int value) {
        if (value == 0) {
            return EMPTY;
        }
        
        // Offset by one so that step 0 stays distinct from the empty value 0. Example: -3 gives
        // step 2 active, 3 gives step 2 inactive. getValue is the inverse.
        return (value < 0) ?
                new TransferTable(-value - 1, Boolean.TRUE) : 
                new TransferTable(value - 1, Boolean.FALSE);
    }
    
    @Override
    public boolean isHidden() {
        // Identity check, since only EMPTY has no status.
        return this == EMPTY;
    }

    @Override
    public int getCount() {
        return step;
    }

    @Override
    public DeviceType getCategory() {
        return DeviceType.TRANSFER_TABLE;
    }

    public TransferTable deactivate() {
        return isActive() ? of(step, false) : this;
    }

    public String describe() {
        return (isHidden()) ? "None" : "Step=" + getCount() + ", active=" + isActive();
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        
        if (obj != null && TransferTable.class == obj.getClass()) {
            TransferTable other = (TransferTable) obj;
            return (this.step == other.step) &&
                    Comparisons.equalObjects(this.active, other.active);
        }

        return false;
    }

    public boolean isActive() {
        return (active != null) ? active : false;
    }

    @Override
    public int getValue() {
        return isHidden() ? 0 :
            isActive() ? -getCount() - 1 : getCount() + 1;
    }

    @Override
    public TransferTable withCount(int newCount) {
        // The result is always active, even when only the count stays the same.
        return (step == newCount && isActive()) ? this :
            new TransferTable(newCount, Boolean.TRUE);
    }
    
    @Override
    public int hashCode() {
        // Hash is the signed value, which is 0 for EMPTY.
        return getValue();
    }

    public boolean isDefined() {
        return active != null;
    }

    @Override
    public String name() {
        return Integer.toString(getValue());
    }
    
    @Override
    public String toString() {
        return describe();
    }

    @Override
    public boolean matches(ObjectType obj) {
        // Only the step is compared; the active status is ignored.
        boolean result = (obj instanceof TransferTable) && (this.step == ((TransferTable) obj).step);
        return result;
    }
}
