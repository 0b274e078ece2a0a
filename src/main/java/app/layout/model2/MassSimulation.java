package app.layout.model2;

import app.collect.immutable.SpeedUnit;

/**
 * Mass simulation parameters.
 */
public final class MassSimulation {
    
    /**
     * Mass 0 means simulation is off. Every method short-circuits on it.
     */
    public static final MassSimulation NO_SIMULATION = new MassSimulation(0, 1);
    
    
    private final int mass;
    private final int step;
    
    
    private MassSimulation(int mass, int step) {
        this.mass = mass;
        this.step = step;
    }
    
    /**
     * Creates mass simulation specification.
     * 
     * @param mass the mass value in milliseconds (0 for no simulation)
     * @param step the speed step to use
     * 
     * @return resolved simulation
     */
    public static final MassSimulation of(int mass, int step) {
        // Zero or negative mass collapses to the shared NO_SIMULATION.
        return (mass > 0) ? new MassSimulation(mass, step) : NO_SIMULATION;
    }

    private static double massFactor(float speed) {
        return SpeedUnit.DEFAULT.toMetersPerSecond(speed) * 0.1 * 70.0d;
    }
    
    private int stepToward(int index, int targetIndex) {
        int unit = step;
        // Moves one step toward the target without overshooting. Example: step 3 from 10 toward 14
        // gives 13, then 14. Step must be positive, otherwise the integration loop never reaches
        // the target.
        return (index < targetIndex) ? Math.min(index + unit, targetIndex) : Math.max(index - unit, targetIndex);
    }
    
    /**
     * Sums the speed at the target and at every intermediate step, excluding the start. Example:
     * from 10 to 14 with step 3 sums the speeds at 14 and 13. The sum is then converted and scaled
     * by 0.1.
     */
    private double integrateSpeeds(int fromIndex, int toIndex, SpeedProfile speedInfo) {
        int actual = stepToward(fromIndex, toIndex);
        double v = speedInfo.speedAt(toIndex);
        while (actual != toIndex) {
            float cur = speedInfo.speedAt(actual);
            v += cur;
            actual = stepToward(actual, toIndex);
        }
        
        v = 0.1d * SpeedUnit.DEFAULT.toMetersPerSecondExact(v);
        return v;
    }
    
    
    /**
     * Checks content match.
     * 
     * @param other other instance
     * 
     * @return {@code true} if the same content
     */
    public boolean isSameAs(MassSimulation other) {
        return (mass == other.mass && step == other.step);
    }
    
    /**
     * Retrieves the mass value.
     * 
     * @return simulation value
     */
    public int getMass() {
        return mass;
    }
    
    /**
     * Calculates mass delay from speed curve.
     * 
     * @param fromIndex start position
     * @param toIndex   end position
     * @param speeds    speed profile
     * 
     * @return resolved delay time in milliseconds (0 if no mass simulation is needed)
     */
    public float massDelay(int fromIndex, int toIndex, SpeedProfile speeds) {
        if (mass == 0) {
            return 0.0f;
        }
        
        float startSpeed = speeds.speedAt(fromIndex);
        double v = integrateSpeeds(fromIndex, toIndex, speeds);
        // Delay is the start-speed term plus the integrated speeds weighted by mass.
        double res = massFactor(startSpeed) + v * mass;
        return (float) res;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        
        if (obj != null && MassSimulation.class == obj.getClass()) {
            return isSameAs((MassSimulation) obj);
        }
        else {
            return false;
        }
    }
    
    /**
     * Converts the value to a deceleration step.
     * 
     * @param fromIndex  start index
     * @param toIndex    end index
     * 
     * @return curve instance, or none if there is no simulation specified
     */
    public DecoderStep toSpeedCurve(int fromIndex, int toIndex) {
        if (mass == 0) {
            return DecoderStep.NONE;
        }
        
        // The curve begins at the first step after fromIndex.
        int index = stepToward(fromIndex, toIndex);
        DecoderStep c = DecoderStep.of(
                index, mass);
        return c;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields that equals compares.
        return mass ^ step;
    }
    
    /**
     * Retrieves the speed step.
     * 
     * @return used speed step
     */
    public int getStep() {
        return step;
    }
    
    /**
     * Checks if the mass simulation constant is defined.
     * 
     * @return {@code true} if no simulation is requested
     */
    public boolean isNone() {
        return mass == 0;
    }

    /**
     * Calculates new mass simulation constant for a requested delay.
     * 
     * @param startSpeed the requested delay
     * @param endIndex   the start index
     * @param stepIndex  the target index
     * @param speedInfo  the speed profile
     * 
     * @return changed instance or this unchanged one if nothing to recalculate
     */
    public MassSimulation recalculate(float startSpeed, int endIndex, int stepIndex, SpeedProfile speedInfo) {
        if (mass == 0) {
            return NO_SIMULATION;
        }
        
        float speed = speedInfo.speedAt(endIndex);
        double v = integrateSpeeds(endIndex, stepIndex, speedInfo);
        // Inverts massDelay: the requested delay minus the speed term, divided by the integrated
        // speeds, gives the mass. Example: delay 500, speed term 100 and integral 4 give mass 100.
        double newTime = startSpeed - massFactor(speed);
        // A zero integral would divide by zero. No remaining time means no simulation.
        if (v == 0 || newTime <= 0) {
            return NO_SIMULATION;
        }
        
        int result = (int) Math.round(newTime / v);
        // The same rounded mass keeps this instance.
        if (result != mass) {
            return new MassSimulation(result, step);
        }
        
        return this;
    }
    
    @Override
    public String toString() {
        if (mass == 0) {
            return "No mass simulation";
        }
        
        return "Mass simulation = " + mass + " ms (" + step + ")";
    }
}
