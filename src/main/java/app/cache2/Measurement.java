/*
 * Immutable speed and length measured for an address, with the speed exposed as the Measurable
 * value. withSpeed and withLength return the same instance when Comparisons.equalFloats says the
 * new value equals the current one, and otherwise return a copy with just that field changed. Only
 * positive values count as present, while isZero needs both values to be exactly zero.
 */
package app.cache2;

import app.layout.model2.Measurable;
import app.collect.immutable.Comparisons;

/**
 * Measured speed and length for an address.
 */
public final class Measurement implements Measurable {
    private final int address;
    private final float speed;
    private final float length;
    
    private Measurement(int address, float speed, float length) {
        this.address = address;
        this.speed = speed;
        this.length = length;
    }
    
    public static Measurement of(int address, float speed, float length) {
        return new Measurement(address, speed, length);
    }
    
    public int getAddress() {
        return address;
    }
    
    public float getLength() {
        return length;
    }
    
    public Measurement withLength(float newLength) {
        return Comparisons.equalFloats(length, newLength) ? this :
            new Measurement(address, speed, newLength);
    }
    
    @Override
    public float getValue() {
        return speed;
    }
    
    public float getSpeed() {
        return speed;
    }
    
    public Measurement withSpeed(float newSpeed) {
        return Comparisons.equalFloats(speed, newSpeed) ? this :
            new Measurement(address, newSpeed, length);
    }
    
    public boolean hasSpeed() {
        // Zero and negative speeds both count as absent.
        return speed > 0;
    }
    public boolean hasLength() {
        return length > 0;
    }

    public boolean isZero() {
        return speed == 0 && length == 0;
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + address;
        result = prime * result + Float.floatToIntBits(speed);
        result = prime * result + Float.floatToIntBits(length);
        return result;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        final Measurement other = (Measurement) obj;
        if (address != other.address) return false;
        if (speed != other.speed) return false;
        return length == other.length;
    }
    
    @Override
    public String toString() {
        // The text shows the speed in km/h and the length in cm.
        return "Measurement (" + address + "), speed=" + speed + " km/h, length=" + length + " cm";
    }
}
