package app.p50x;

/**
 * One entry of the sensor event buffer: the module number and the 16 input states of that module.
 */
public final class SensorEvent {

    private final int address;
    private final int value;

    public SensorEvent(int address, int value) {
        this.address = address;
        this.value = value;
    }

    public int getAddress() {
        return address;
    }

    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "Sensor module " + address + ": " + Integer.toHexString(value);
    }
}
