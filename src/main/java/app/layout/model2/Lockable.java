package app.layout.model2;

/**
 * Layout element that may be locked
 */
public interface Lockable extends SortableObject {
    /**
     * Update lock flag
     *
     * @param lock new status
     */
    void setLocked(boolean lock);

    /**
     * Check if locked
     *
     * @return the lock flag
     */
    boolean isLocked();
}
