/*
 * Keeps one AtomicInteger per id in a map made on first use. getCounter returns the same counter
 * for an id each time, creating it at zero; setValue creates it at the value or sets the existing
 * one. Both are synchronized, but callers may change a returned counter outside the lock.
 */
package app.net.transport;

import app.collect.immutable.MapFactory;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class SequenceCounter {

    private static final Logger logger = Logger.getLogger(SequenceCounter.class.getName());

    private Map<Object, AtomicInteger> counters;

    private void ensureMap(){
        if(counters == null) counters = MapFactory.newHashMap();
    }

    public synchronized AtomicInteger getCounter(Object id) {
        ensureMap();
        AtomicInteger counter = counters.get(id);
        if(counter == null) {
            counter = new AtomicInteger();
            counters.put(id, counter);
        }
        return counter;
    }

    public synchronized void setValue(Object id, int value){
        ensureMap();
        AtomicInteger counter = counters.get(id);
        if(counter == null){
            counters.put(id, new AtomicInteger(value));
        }
        else{
            counter.set(value);
        }
        if(logger.isLoggable(Level.CONFIG)) {
            logger.config("Index initialized with value " + value + " for id=" + id);
        }
    }
}
