/*
 * Measurement source made of two Signal3 feedbacks, each held through a ClearableHolder obtained
 * from lookup, with one weight apiece. create is the only way to build one, and DEFAULT_DUO pairs
 * two null signals with weights of 100. Equality compares the signals currently held, by identity,
 * and both weights; the hash uses only the weights.
 */
package app.layout.model2;

import app.collect.immutable.ClearableHolder;

public final class FeedbackDuo extends SignalLookup {

    private final ClearableHolder<Signal3> first;
    private final ClearableHolder<Signal3> second;

    private final float                        firstWeight;
    private final float                        secondWeight;

    public static FeedbackDuo DEFAULT_DUO = create(null, null, 100.0f, 100.0f);

    private FeedbackDuo(ClearableHolder<Signal3> mFirstHolder, ClearableHolder<Signal3> mSecondHolder,
            float mFirstWeight, float mSecondWeight) {
        first = mFirstHolder;
        second = mSecondHolder;
        firstWeight = mFirstWeight;
        secondWeight = mSecondWeight;
    }

    public static FeedbackDuo create(Signal3 first, Signal3 second, float pFirstWeight, float pSecondWeight) {
        // Each signal is wrapped by the inherited lookup before the private constructor stores the
        // holders.
        return new FeedbackDuo(lookup(first), lookup(second), pFirstWeight, pSecondWeight);
    }

    @Override
    public MeasurementType createSource() {
        return MeasurementType.DUO;
    }

    public float getFirstWeight() {
        return firstWeight;
    }
    
    public Signal3 getFirst() {
        return first.get();
    }
    
    public Signal3 getSecond() {
        return second.get();
    }

    public float getSecondWeight() {
        return secondWeight;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        else if (obj == null || FeedbackDuo.class != obj.getClass()) {
            return false;
        } else {
            FeedbackDuo other = (FeedbackDuo) obj;
            // Signals are compared by reference through the holders, and weights by exact float
            // value.
            return getFirst() == other.getFirst() && getSecond() == other.getSecond()
                   && firstWeight == other.firstWeight && secondWeight == other.secondWeight;
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only the weights feed the hash; for example, DEFAULT_DUO hashes from the bit pattern of
        // 100.0f twice.
        result = prime * result + Float.floatToIntBits(firstWeight);
        result = prime * result + Float.floatToIntBits(secondWeight);
        return result;
    }

    @Override
    public String toString() {
        return "Feedback duo";
    }

}
