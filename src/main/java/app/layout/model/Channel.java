/*
 * Describes one measurement channel: its address, type, unit, value range, threshold values and
 * sub-channel colours. interpolate maps a raw reading linearly, using a reference value and the
 * last threshold. Equality and hashing use only the address, so two channels with the same address
 * compare equal whatever their other fields.
 */
package app.layout.model;

import app.draw.Color2;
import app.layout.model2.MeasurementType2;

/**
 * A measurement connected to a channel.
 */

public final class Channel {

    private final int address;
    private final MeasurementType2 device;
    private final String name;
    private final String unit;
    private final int exponent;
    private final float factor;
    private final float minimum;
    private final float maximum;
    private final float reference;
    private final float[] values;
    private final Color2[] subChannels;

    /**
     * Creates a new instance.
     */
    public Channel(int address, MeasurementType2 device,
                String name,
                String unit, int exponent,
                float minimum, float maximum,
                float middle,
                float[] values,
                Color2[] subChannels) {

        this.address = address;
        this.device = device;
        this.name = name;
        this.unit = unit;
        this.exponent = exponent;
        this.factor = exponent == 0 ? 1 : (float) Math.pow(10.0, exponent);

        this.minimum = minimum ;
        this.maximum = maximum;

        // A NaN reference means readings are used unscaled.
        this.reference = middle;
        this.values = values;

        this.subChannels = subChannels;
    }

    /**
     * Creates a channel with default properties.
     */
    public static Channel create(int address, MeasurementType2 type, String name, float[] thresholds,
            Color2[] subChannels) {

        // Both factories set exponent 0, minimum 0 and maximum equal to the last threshold, and
        // leave the reference as NaN. An empty thresholds array throws an
        // ArrayIndexOutOfBoundsException.
        return new Channel(address, type, name, type.getUnit(), 0, 0, thresholds[thresholds.length - 1], Float.NaN,
                thresholds, subChannels);
    }

    /**
     * Creates a channel with default name and properties.
     */
    public static Channel createDefaultNamed(int address, MeasurementType2 type, float[] thresholds,
            Color2[] subChannels) {

        return new Channel(address, type, type.getLabel(), type.getUnit(), 0, 0, thresholds[thresholds.length - 1], Float.NaN,
                thresholds, subChannels);
    }

    public int getExponent() {

        return exponent;
    }

    public int getAddress() {

        return address;
    }

    public Color2 getSubChannel(int index) {

        return subChannels[index];
    }

    public int getSubChannelCount() {

        return subChannels.length;
    }

    /**
     * Scales the distance from the reference to the last value into the range from minimum to
     * maximum. For example, reference 2, last value 10, minimum 0, maximum 100 and reading 6 give
     * 4 / 8 = 0.5, so the result is 50.
     */
    public float interpolate(float sensorValue) {

        if (Float.isNaN(reference))
            return sensorValue;

        float normal = (sensorValue - reference) / (getLastValue() - reference);

        return minimum + normal * (maximum  - minimum);
    }


    public String getName() {

        return name;
    }


    @Override
    public boolean equals(Object other) {

        if (this == other)
            return true;

        if (other == null || getClass() != other.getClass())
            return false;

        Channel that = (Channel) other;

        // Only the address decides equality; hashCode returns the same field to match.
        return this.address == that.address;
    }

    public float getLastValue() {

        return values[values.length-1];
    }

    public float getMaximum() {

        return maximum;
    }

    @Override
    public int hashCode() {

        return address;
    }

    public float getMinimum() {

        return minimum;
    }

    public float getReference() {

        // Without a reference, the minimum stands in.
        return Float.isNaN(reference) ? minimum : reference;
    }

    public MeasurementType2 getDevice() {

        return device;
    }

    public String getUnit() {

        return unit;
    }

    public float getValue(int index) {

        return values[index];
    }

    public int getValueCount() {

        return values.length;
    }

    @Override
    public String toString() {

        return "Channel (" + address + "), " + name + " = " + minimum + " - " + maximum + " " + unit;
    }
}
