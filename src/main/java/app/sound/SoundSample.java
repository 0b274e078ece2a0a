/*
 * Pairs a sound's AudioInfo with one level Envelope per channel, as g.load builds it, and compares
 * both by value.
 */
package app.sound;

import app.collect.immutable.ImmutableList;

/** Sound sample */
public final class SoundSample {
    /** Sample info */
    private final AudioInfo info;
    /** Envelopes */
    private final ImmutableList<Envelope> envelopes;

    public SoundSample(AudioInfo info, ImmutableList<Envelope> envelopes) {
        this.info = info;
        this.envelopes = envelopes;
    }

    /** @return Sample levels */
    public ImmutableList<Envelope> getEnvelopes() {
        return envelopes;
    }

    /** @return Sample info */
    public AudioInfo getInfo() {
        return info;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        SoundSample other = (SoundSample) obj;
        // contentEquals compares the envelope lists element by element through Envelope.equals,
        // which checks the interval and the level bytes.
        return info.equals(other.info) && envelopes.contentEquals(other.envelopes);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + info.hashCode();
        result = prime * result + envelopes.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // Only the AudioInfo text is shown; the envelopes are left out.
        return info.toString();
    }
}
