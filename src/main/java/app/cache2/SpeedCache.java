/*
 * Keeps one Measurement per channel number, and each method is synchronized on the instance so a
 * read, replace and store of an entry is never interleaved with another call. forward and backward
 * build a new entry on first use or derive one from the stored entry, store it and return it. get
 * and remove look an entry up or drop it, and reset stores a zero entry.
 */
package app.cache2;

import app.collect.immutable.MapFactory;

import java.util.Map;

public final class SpeedCache {

    private final Map<Integer, Measurement> entries = MapFactory.newHashMap(4);

    /**
     * For a new channel the speed goes in as the third argument of Measurement.of; for an existing
     * one it is passed to withLength.
     */
    public synchronized Measurement forward(int channel, float speed) {
        Integer key = channel;
        Measurement p = entries.get(key);
        Measurement newP;
        if (p == null) {
            newP = Measurement.of(channel, 0, speed);
        }
        else {
            newP = p.withLength(speed);
        }
        entries.put(key, newP);
        return newP;
    }

    /**
     * For a new channel the speed goes in as the second argument of Measurement.of; for an
     * existing one it is passed to withSpeed.
     */
    public synchronized Measurement backward(int channel, float speed) {
        Integer key = channel;
        Measurement p = entries.get(key);
        Measurement newP;
        if (p == null) {
            newP = Measurement.of(channel, speed, 0);
        }
        else {
            newP = p.withSpeed(speed);
        }
        entries.put(key, newP);
        return newP;
    }

    public synchronized Measurement get(int channel) {
        Integer key = channel;
        return entries.get(key);
    }

    public synchronized Measurement remove(int channel) {
        Integer key = channel;
        return entries.remove(key);
    }

    public synchronized Measurement reset(int channel) {
        Integer key = channel;
        Measurement p = entries.get(key);
        // A new zero entry is stored only when none exists or the stored one is not zero, so
        // resetting an already zero channel returns the existing object.
        if (p == null || !p.isZero()) {
            p = Measurement.of(channel, 0, 0);
            entries.put(key, p);
        }
        return p;
    }
}
