package accessory.pm32;

import app.station.Payload;

/**
 * Immutable payload of a module, a switch output, a period, a delay and a hold, with toString
 * showing only the first three.
 */
public final class SwitchTiming implements Payload {

    private final int module;
    private final int switchOutput;
    private final int period;
    private final int delay;
    private final int hold;

    public SwitchTiming(int module, int switchOutput, int period, int delay, int hold) {
        this.module = module;
        this.switchOutput = switchOutput;
        this.period = period;
        this.delay = delay;
        this.hold = hold;
    }

    public int delay() {
        return delay;
    }

    public int hold() {
        return hold;
    }

    public int module() {
        return module;
    }

    public int period() {
        return period;
    }

    public int switchOutput() {
        return switchOutput;
    }

    @Override
    public String toString() {
        return "Module=" + module + ", switchOutput=" + switchOutput + ", period=" + period;
    }

}
