package app.layout.model2;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Immutable wait rule: chance in percent plus a wait time range; NONE and ALWAYS are shared for
 * the common settings.
 */
public final class WaitingChance {
	public static final WaitingChance NONE=new WaitingChance(0,0f,0f,WaitPosition.DEFAULT);
	public static final WaitingChance ALWAYS=new WaitingChance(100,30f,30f,WaitPosition.DEFAULT);

	private final int chance;
	private final float minWait;
	private final float maxWait;
	private final WaitPosition position;

	private WaitingChance(int chance, float minWait, float maxWait, WaitPosition position) {
		this.chance=chance;
		this.minWait=minWait;
		this.maxWait=maxWait;
		this.position=position;
	}

	/**
	 * Fixed wait with a certain chance; values 0 and 30 reuse the shared constants.
	 */
	public static WaitingChance ofFixed(float value) {
		if (value==0f) {
			return NONE;
		}
		if (value==30f) {
			return ALWAYS;
		}
		return new WaitingChance(100,value,value,WaitPosition.DEFAULT);
	}

	/**
	 * Creates new wait status.
	 *
	 * @param chance waiting probability in percent.
	 * @param minWait minimum wait time.
	 * @param maxWait maximum wait time.
	 * @param stop position where train waits.
	 */
	public static WaitingChance of(int chance, float minWait, float maxWait, WaitPosition stop) {
		// Zero chance or zero maximum wait means no wait; the given minimum and position are then
		// dropped.
		if (chance==0 || maxWait==0f) {
			return NONE;
		}
		if (minWait==maxWait && maxWait==30f && chance==100 && stop.isDefault()) {
			return ALWAYS;
		}
		return new WaitingChance(chance,minWait,maxWait,stop);
	}

	/**
	 * Checks whether item has any waiting chance.
	 *
	 * @return {@code true} if can have wait.
	 */
	public boolean hasChance() {
		return chance>0;
	}

	/**
	 * Gets wait probability.
	 *
	 * @return wait probability.
	 */
	public int getChance() {
		return chance;
	}

	/**
	 * Gets maximum waiting time.
	 *
	 * @return maximum waiting time.
	 */
	public float getMaxWait() {
		return maxWait;
	}

	/**
	 * Gets minimum waiting time.
	 *
	 * @return minimum waiting time.
	 */
	public float getMinWait() {
		return minWait;
	}

	/**
	 * Gets position where train should be stopped for waiting.
	 *
	 * @return position where train should be stopped for waiting.
	 */
	public WaitPosition getPosition() {
		return position;
	}

	@Override
	public boolean equals(Object o) {
		if (this==o) {
			return true;
		}
		if (o==null || getClass()!=o.getClass()) {
			return false;
		}
		WaitingChance that=(WaitingChance)o;
		return chance==that.chance &&
				minWait==that.minWait &&
				maxWait==that.maxWait &&
				position==that.position;
	}

	/**
	 * Rolls the waiting chance.
	 *
	 * @return wait time, 0 - no wait.
	 */
	public float roll() {
		if (chance==0) {
			return 0f;
		}
		// nextInt(100) gives 0 to 99, so e.g. chance 25 waits only on the 25 draws 0 to 24; chance
		// 100 skips the draw.
		if (chance<100) {
			ThreadLocalRandom ch=ThreadLocalRandom.current();
			if (ch.nextInt(100)>=this.chance) {
				return 0f;
			}
		}
		return randomWait();
	}

	@Override
	public int hashCode() {
		// Uses the same four fields as equals.
		return (((chance+31)*31+Float.floatToIntBits(minWait))*31+Float.floatToIntBits(maxWait))*31+position.hashCode();
	}

	/**
	 * Gets random wait time.
	 *
	 * @return random wait time.
	 */
	public float randomWait() {
		if (minWait==maxWait) {
			return minWait;
		}
		// Result is rounded to whole units and clamped to the range, e.g. min 10, max 20 and draw
		// 0.5 give 15.
		float range=Math.abs(maxWait-minWait);
		ThreadLocalRandom ch=ThreadLocalRandom.current();
		float rnd=ch.nextFloat();
		float value=(float)Math.round(minWait+rnd*range);
		if (value<minWait) {
			return minWait;
		}
		if (value>maxWait) {
			return maxWait;
		}
		return value;
	}

	@Override
	public String toString() {
		return "Waiting chance="+chance+" %, min="+minWait+", max="+maxWait+", position="+position;
	}

}
