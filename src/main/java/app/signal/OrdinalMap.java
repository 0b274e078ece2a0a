/*
 * Reads take the shared read lock and writes the exclusive write lock, so a lookup never runs
 * while grow replaces the array. The array starts just large enough for the constant passed to of
 * and grows by doubling when put or replace hits a larger ordinal, logging a warning each time.
 * remove only clears a slot and never shrinks the array.
 */
package app.signal;

import app.layout.model2.EnumType;

import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Logger;

/**
 * Map implemented as an array, where each object has its own ordinal which is
 * used as array's index.
 */
public final class OrdinalMap<G extends EnumType> {
    private static final Logger LOG = Logger.getLogger(OrdinalMap.class.getName());

    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    private final Class<?> type;
    private Object[] values;

    private OrdinalMap(Class<?> type, int size) {
        this.type = type;
        values = new Object[size];
    }

    public static <T extends EnumType> OrdinalMap<T> of(T constant) {
        // Sized to ordinal + 1 so the given constant and every lower ordinal fit; ordinal 3 gives
        // four slots.
        return new OrdinalMap<>(constant.getClass(), constant.ordinal() + 1);
    }

    /**
     * Runs without locking; put calls it while holding the write lock.
     */
    private void setAt(int index, Object value) {
        values[index] = value;
    }

    /**
     * Called only by put and replace while they hold the write lock. For length 4 and index 9 the
     * loop goes 8 then 16, and the four existing entries are copied into the new array.
     */
    private void grow(int index, int length) {
        int newLength = length << 1;
        // Keep doubling the capacity until the index fits.
        while (index >= newLength)
            newLength <<= 1;
        Object[] newValues = new Object[newLength];
        System.arraycopy(values, 0, newValues, 0, length);
        values = newValues;
        LOG.warning("Capacity (" + length + ") not well estimated for " + type.getName());
    }

    /**
     * Unlike get there is no length check, so an index at or past the array length throws
     * ArrayIndexOutOfBoundsException.
     */
    Object getAt(int index) {
        ReentrantReadWriteLock.ReadLock lock = this.lock.readLock();
        lock.lock();
        try {
            return values[index];
        } finally {
            lock.unlock();
        }
    }

    public Object get(G constant) {
        ReentrantReadWriteLock.ReadLock lock = this.lock.readLock();
        lock.lock();
        try {
            int ordinal = constant.ordinal();
            Object[] values = this.values;
            // An ordinal beyond the current capacity reads as absent (null) rather than throwing.
            return ordinal < values.length ? values[ordinal] : null;
        } finally {
            lock.unlock();
        }
    }

    void put(G constant, Object value) {
        ReentrantReadWriteLock.WriteLock lock = this.lock.writeLock();
        lock.lock();
        try {
            int length = values.length;
            int ordinal = constant.ordinal();
            if (ordinal >= length)
                grow(ordinal, length);
            setAt(ordinal, value);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns the previous value, or null when the slot was empty or out of range. Replacing an
     * out-of-range slot with null leaves the array unchanged instead of growing it just to store a
     * null.
     */
    public Object replace(G constant, Object value) {
        ReentrantReadWriteLock.WriteLock lock = this.lock.writeLock();
        lock.lock();
        try {
            int length = values.length;
            int ordinal = constant.ordinal();
            if (ordinal < length) {
                Object[] values = this.values;
                Object previous = values[ordinal];
                values[ordinal] = value;
                return previous;
            }
            if (value != null) {
                grow(ordinal, length);
                values[ordinal] = value;
            }
            return null;
        } finally {
            lock.unlock();
        }
    }

    public Object remove(G constant) {
        ReentrantReadWriteLock.WriteLock lock = this.lock.writeLock();
        lock.lock();
        try {
            int ordinal = constant.ordinal();
            Object[] values = this.values;
            // An out-of-range ordinal was never stored, so it returns null without touching the
            // array.
            if (ordinal >= values.length)
                return null;
            Object previous = values[ordinal];
            values[ordinal] = null;
            return previous;
        } finally {
            lock.unlock();
        }
    }
}
