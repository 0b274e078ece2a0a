package app.station;

import java.util.Arrays;

/**
 * Converts between speed values 0 to 127 and decoder speed steps. Speeds 0 and 1 mean stop and
 * emergency stop.
 */
public final class SpeedStepConverter {

	/**
	 * Each table must stay ascending for Arrays.binarySearch. Each ends in 128, so steps[step + 1]
	 * stays in bounds for the top step.
	 */
	private final static int[]	STEPS_14		= { 0, 2, 10, 19, 29, 38, 48, 57, 67, 76, 86, 95, 105, 114, 124, 128 },
								STEPS_28		= { 0, 2, 8, 13, 17, 22, 26, 31, 35, 40, 44, 49, 53, 58, 62, 67, 71, 76, 80, 85, 89, 94, 98, 103, 107, 112, 116, 121, 128 },
								STEPS_28_ALT	= { 0, 2, 7, 11, 16, 20, 25, 29, 34, 38, 43, 47, 52, 56, 61, 65, 70, 74, 79, 83, 88, 92, 97, 101, 106, 110, 115, 119, 124, 128 };

	private static int midpoint(int[] steps, int step) {
		// Plus and minus bind tighter than the shift, so this is (a + b - 1) / 2. STEPS_14, step
		// 1: (2 + 10 - 1) >> 1 = 5.
		return steps[step] + steps[step + 1] - 1 >> 1;
	}
			
	private static int findStepIndex(int[] steps, int speed) {
		final int searchStep = Arrays.binarySearch(steps, speed);
		// On a miss, binarySearch returns -(insertion point) - 1. This gives the index of the
		// largest entry below speed: speed 5 in STEPS_14 gives -3, so index 1.
		return searchStep < 0 ? -searchStep - 2 : searchStep;
	}
	
	/**
	 * converts a speed step to a speed value.
	 * <h2>remarks:</h2> <br> 
	 * step 0 is stop and converted to speed = 0. a negative step is emergency stop and converted to speed 1, other
	 * steps will be converted to speed 2, 3, ..., 126, 127.
	 * @param step		the step value
	 * @param maxSteps	 the supported steps of the locomotive
	 * @return	the produced speed value
	 */
	public static int stepToSpeed(int step, int maxSteps) {
		//if stop, return 0
		if(step == 0)
			return 0;
		//if emergency stop, return 1.
		if(step < 0)
			return 1;
		//if step is above maxSteps, assume full speed 
		if(step > maxSteps)
			return 127;
		switch(maxSteps) {
		case 14:
			return midpoint(STEPS_14, step);
		case 27:
			// Step 27 gives STEPS_28[28] - 2 = 126.
			return STEPS_28[step + 1] - 2;
		case 28:
			return midpoint(STEPS_28_ALT, step);
		case 31:
			// Step 31 gives 124.
			return step * 4;
		case 126:
		case 127:
			// Step 127 maps to 127, not 128.
			return (step == 127 ? 127 : (step + 1));
		default:
			// Step 1 gives 2 and step maxSteps gives 127. With maxSteps 8: 7 * 125 / 7 + 2 = 127.
			return ((step - 1) * (127 - 2)) / (maxSteps - 1) + 1 + 1; // +2 as speeds 0 and 1 mean stop
		}
	}
	
	/**
	 * converts speed to speed steps.
	 * <h2>remarks:</h2> <br> 
	 * speeds 0 and 1 will be converted to step 0 -&gt; stop. speeds 2, 3, 4, ..., 126, 127 will be converted
	 * to step 1 ... max steps, where max is defined in parameter.
	 * @param speed	the speed to convert
	 * @param maxSteps the supported steps by the locomotive
	 * @return	the produced speed steps value
	 */
	public static int speedToStep(int speed, int maxSteps) {
		//speed 0 and speed 1 is always stop
		if(speed < 2)
			return 0;
		//speed above 127 is always full speed
		if(speed > 127)
			return maxSteps;
		switch(maxSteps) {
		case 14:
			return findStepIndex(STEPS_14, speed);
		case 27:
			return findStepIndex(STEPS_28, speed);
		case 28:
			return findStepIndex(STEPS_28_ALT, speed);
		case 31:
			// Speed 127 gives 31.
			return speed / 4;
		case 126:
		case 127:
			return speed - 1;
		default: //map speed linearly to a step value
			// Inverse of the linear case above: speed 2 gives step 1, and speed 127 gives
			// maxSteps.
			return ((speed - 2) * (maxSteps - 1)) / 125 + 1;
		}
	}
}
