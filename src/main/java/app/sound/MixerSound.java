package app.sound;

import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Mixer;

/** Sound output */
public final class MixerSound extends SoundDevice {
    /** Mixer instance */
    private final Mixer mixer;

    public MixerSound(String name, String vendor, Mixer mixer) {
        super(name, vendor);
        this.mixer = mixer;
    }

    /**
     * Open clip
     *
     * @param info Line data format
     * @return New clip
     */
    public Clip openClip(DataLine.Info info) {
        // Returns null when the mixer cannot supply a clip for this format or getting it fails.
        // The caller then uses the default line.
        if (mixer.isLineSupported(info)) {
            try {
                return (Clip) mixer.getLine(info);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
