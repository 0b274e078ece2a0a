package app.layout.model2;

import app.collect.immutable.Comparisons;

import java.util.Arrays;
import java.util.logging.Logger;

/**
 * Content of train speed profile.
 */
public final class SpeedProfile {
    
    private static final Logger LOG = Logger.getLogger(SpeedProfile.class.getName());
    
    /**
     * The caller's array is kept as is, and ofInterpolated also writes into it. In the defined
     * range it is expected ascending for nearestIndex.
     */
    private final float[] speeds;
    private final int firstIndex;
    private final int lastIndex;

    
    private SpeedProfile(float[] speeds, int firstIndex, int lastIndex) {
        this.speeds = speeds;
        this.firstIndex = firstIndex;
        this.lastIndex = lastIndex;
    }

    /**
     * Resamples speed profile for alternate granularity of speed steps, if necessary.
     * 
     * @param original  the original profile
     * @param targetMax   the new max value
     * 
     * @return  the adjusted profile, same instance if no change is needed; null on null input
     */
    public static SpeedProfile resample(SpeedProfile original, int targetMax) {
        if (original == null) {
            return null;
        }
        
        // Highest step index, one less than the array length.
        int max = original.length() - 1;
        if (max == targetMax) {
            return original;
        }
        else if (max < targetMax) {
            // Upsampling: each original step is placed at its scaled position, then the gaps are
            // interpolated.
            float[] grid = linearGrid(max, targetMax);
            return scatterSpeeds(grid, original, targetMax);
        }
        else {
            // Downsampling: each target step reads the nearest original step.
            float[] grid = linearGrid(targetMax, max);
            return mapSpeeds(grid, original);
        }
    }
        
    /**
     * Validates and builds speed profile from an array.
     * 
     * @param speedInfo speed profile with max speed at each position
     * @return the checked instance, null for no speed information
     */
    public static SpeedProfile fromArray(float[] speedInfo) {
        if (speedInfo == null) {
            return null;
        }
        
        // The scan stops above index 0, so index 0 is never a defined speed here. All non-positive
        // values give null.
        int lastIndex = lastPositive(speedInfo);
        if (lastIndex < 0) {
            return null;
        }
        
        // Always finds an index, since lastPositive already found a positive value.
        int firstIndex = firstPositive(speedInfo);
        return new SpeedProfile(
                speedInfo, firstIndex, lastIndex);
    }
    
    
    /**
     * Entry i is i * target / source. Example: source 4 and target 8 give 0, 2, 4, 6, 8.
     */
    private static final float[] linearGrid(int source, int target) {
        float[] result = new float[source + 1];
        result[0] = 0.0f;

        float scale = (float) target / source;
        for (int i = 1; i <= source; i++) {
            result[i] = i * scale;
        }
        
        return result;
    }
    
    
    /**
     * Creates speed profile from partial info.
     * 
     * @param speedInfo speed profile with max speed at each position (0 = not computed info)
     * 
     * @return the checked instance optimized for unset speeds
     */
    public static SpeedProfile ofInterpolated(float...speedInfo) {
        if (speedInfo == null) {
            return null;
        }
        
        int size = speedInfo.length;
        
        // accumulated positive interval endpoints
        int start = -1;
        int end = -1;
        float speedStart = 0.0f;
        boolean resort = false;
        
        for (int i = 0; i < size; i++) {
            float cur = speedInfo[i];
            if (cur <= 0.0f) {
                // no change for zero or negative speeds
                continue;
            }

            // A speed below the previous positive one means the values must be sorted afterwards.
            if (cur < speedStart) {
                resort = true;
            }

            if (start < 0) {
                // first positive entry
                start = i;
            }
            else if (i - end > 1) {
                // interpolate the hole between two locations
                float delta = cur - speedInfo[end];
                // Fills the gap linearly up to cur. Example: 10 at index 2 and 16 at index 5 give
                // step 2, writing 12, 14 and 16 at 3, 4 and 5.
                int sections = i - end;
                float kx = delta / sections;
                for (int i2 = 1; i2 <= sections; i2++) {
                    int k = end + i2;
                    speedInfo[k] = speedInfo[end] + i2 * kx;
                }
            }
            
            end = i;
            speedStart = cur;
        }
            
        if (end < 0) {
            // no values ever specified
            return null;
        }
        
        // Sorting restores ascending order in the defined range, which the binary search in
        // nearestIndex relies on.
        if (resort && start < end) {
            Arrays.sort(speedInfo, start, end + 1);
            LOG.fine("Speed info sorted");
        }

        // Unlike fromArray, the start may be index 0 here. Leading non-positive entries are left
        // untouched.
        return new SpeedProfile(speedInfo, start, end);
    }

    /**
     * Builds the step-referenced linear interpolation profile.
     * 
     * @param   max     the max speed
     * @param   count   number of steps of the max speed
     * 
     * @return          step-referenced stepwise-linear speed profile
     */
    public static SpeedProfile ofLinear(float max, int count) {
        // Index 0 stays 0, and step i gets i * max / count. Example: max 100 and count 4 give 25,
        // 50, 75, 100.
        float[] speed = new float[count + 1];
        for (int i = 0; i < count; i++) {
            float sub = (i + 1) * max;
            speed[i + 1] = sub / count;
        }
        
        return new SpeedProfile(speed, 1, count);
    }

    private static int lastPositive(float[] speeds) {
        for (int i = speeds.length - 1; i > 0; i--) {
            float val = speeds[i];
            if (val > 0.0f) {
                return i;
            }
        }
        
        return -1;
    }
    
    private static int firstPositive(float[] speeds) {
        int count = speeds.length;
        for (int i = 1; i < count; i++) {
            float val = speeds[i];
            if (val > 0.0f) {
                return i;
            }
        }
        
        return -1;
    }
    
    private static SpeedProfile mapSpeeds(float[] remap, SpeedProfile original) {
        if (remap == null) {
            return null;
        }
        
        float[] result = new float[remap.length];
        for (int i = 0; i < remap.length; i++) {
            // Rounds each grid position to the nearest original step; out-of-range steps read as
            // 0.
            int index = Math.round(remap[i]);
            float newValue = original.speedAt(index);
            result[i] = newValue;
        }
        
        return SpeedProfile.fromArray(result);
    }

    private static SpeedProfile scatterSpeeds(float[] remap, SpeedProfile original, int targetMax) {
        if (remap == null) {
            return null;
        }
        
        float[] result = new float[targetMax + 1];
        for (int i = 0; i < remap.length; i++) {
            // Target positions that no original step lands on stay 0 and are filled by
            // ofInterpolated.
            int index = Math.round(remap[i]);
            float newValue = original.speedAt(i);
            result[index] = newValue;
        }
        
        return SpeedProfile.ofInterpolated(result);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        
        if (obj instanceof SpeedProfile) {
            SpeedProfile other = (SpeedProfile) obj;
            // hashCode ignores the bounds, but equal arrays still hash equally, so the two stay
            // consistent.
            return (this.firstIndex == other.firstIndex) &&
                    (this.lastIndex == other.lastIndex) &&
                    Comparisons.equalFloatArrays(speeds, other.speeds);
        }

        return false;
    }
    
    /**
     * Length of the source array.
     * 
     * @return array length
     */
    public int length() {
        return speeds.length;
    }

    /**
     * Retrieves maximum speed.
     * 
     * @return max speed
     */
    public float getMaxSpeed() {
        return speeds[lastIndex];
    }

    @Override
    public int hashCode() {
        int res = 13;
        for (int i = 0; i < speeds.length; i++) {
            float v = speeds[i];
            // XOR of the bit patterns, so the hash does not depend on element order.
            res ^= Float.floatToIntBits(v);
        }
        
        return res;
    }
    
    
    /**
     * Retrieves the first index with some value.
     * 
     * @return  the first defined speed index
     */
    public int getFirstIndex() {
        return firstIndex;
    }
    
    /**
     * Retrieves speed with specified index.
     * 
     * @param index the target index
     * 
     * @return  the speed, or 0 if not known
     */
    public float speedAt(int index) {
        // Any index outside the defined range, including negative ones, yields 0 rather than an
        // exception.
        if (index < firstIndex || index > lastIndex) {
            // no indicator for that step
            return 0.0f;
        }
        
        float cur = speeds[index];
        return cur;
    }

    /**
     * Retrieves the index with the nearest speed value.
     * 
     * @param value     the needed speed
     * @param tolerance tolerance range to use
     * 
     * @return          the index with the same value, or the next closest one
     */
    public int nearestIndex(float value, float tolerance) {
        // Searches only the defined range. A zero speed maps straight to index 0.
        int comp = (value != 0.0f) ? 
                Arrays.binarySearch(speeds, firstIndex, lastIndex + 1, value) : 0;
        if (comp < 0) {
            // index would be -(insertion_point) - 1
            int lower = -comp - 2;
            // acceptable speeds are increasing
            if (lower >= firstIndex && lower < lastIndex) {
                int cmp = lower + 1;
                float delta = speeds[cmp] - value;
                // Moves up only when the upper neighbour is above the value, within tolerance, and
                // strictly closer than the lower one. Example: 10 and 14 around 13 with tolerance
                // 2 pick the 14 index.
                if (delta > 0.0f &&
                        delta <= tolerance && delta < value - speeds[lower]) {
                    comp = cmp;
                }
                else {
                    comp = lower;
                }
            }
            else {
                // clamp to the defined range
                comp = (lower < firstIndex) ? firstIndex : lastIndex;
            }
        }
        
        return comp;
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        str.append("Speeds (");
        str.append(firstIndex);
        str.append('-');
        str.append(lastIndex);
        str.append(") ");

        for (int i = 0; i < speeds.length; i++) {
            float val = speeds[i];
            
            str.append(' ');
            str.append(val);
            str.append('(');
            str.append(i);
            str.append(')');
        }
        
        return str.toString();
    }
}
