/*
 * Wraps a Java Sound Clip that holds a whole audio stream and drives it through SoundPlayer. open
 * chooses a line from the given device or the system default, loads the stream into it and records
 * its AudioInfo. The instance is the clip's line listener until close removes it. Pan and volume
 * changes go through the clip's float controls and are ignored when the line lacks them.
 */
package app.sound;

import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;

public final class ClipPlayer implements SoundPlayer, LineListener {
    /** Clip information */
    private final AudioInfo info;
    /** Clip buffer */
    private final Clip clip;
    /** Playback event listener */
    private volatile PlaybackListener listener;

    private ClipPlayer(AudioInfo info, Clip clip) {
        this.info = info;
        this.clip = clip;
        clip.addLineListener(this);
    }

    /**
     * Open clip
     *
     * @param stream Audio stream
     * @param device Device to open clip on
     * @return Wrapped clip player
     * @throws IOException                unable to open sound
     * @throws LineUnavailableException   Device not available or sound is
     *                                    unsupported
     */
    public static ClipPlayer open(AudioInputStream stream, SoundDevice device) throws IOException,
        LineUnavailableException {
        DataLine.Info info = new DataLine.Info(Clip.class, stream.getFormat());
        Clip clip = null;
        // A MixerSound supplies the line from its own mixer. When openClip returns null, because
        // that mixer lacks the line or failed to open it, the system default line is used instead,
        // as it is for any other device.
        if (device instanceof MixerSound)
            clip = ((MixerSound) device).openClip(info);
        if (clip == null)
            clip = (Clip) AudioSystem.getLine(info);
        clip.open(stream);
        AudioInfo sound = readInfo(stream);
        return new ClipPlayer(sound, clip);
    }

    /**
     * @param type Control type
     * @return Sound control
     */
    private FloatControl getControl(FloatControl.Type type) {
        return clip.isControlSupported(type) ? (FloatControl) clip.getControl(type) : null;
    }

    /**
     * @param stream Sound clip input
     * @return Audio data
     */
    public static AudioInfo readInfo(AudioInputStream stream) {
        AudioFormat format = stream.getFormat();
        float rate = format.getFrameRate();
        long frames = stream.getFrameLength();
        // Duration is frame count over frame rate, e.g. 441000 frames at 44100 frames per second
        // gives 10.0 s.
        return new AudioInfo(format.getChannels(), format.getSampleSizeInBits(), format.getSampleRate(), (frames / rate));
    }

    @Override
    public void setPan(float value) {
        FloatControl control = getControl(FloatControl.Type.PAN);
        if (control == null)
            control = getControl(FloatControl.Type.BALANCE);
        if (control != null)
            control.setValue(value);
    }

    @Override
    public void setVolume(float value) {
        FloatControl control = getControl(FloatControl.Type.MASTER_GAIN);
        if (control != null)
            control.setValue(value);
    }

    @Override
    public void setPosition(int ms) {
        // Multiplying by 1000L makes the product a long, so 1500 ms becomes 1,500,000 microseconds
        // with no int overflow for long positions.
        clip.setMicrosecondPosition(ms * 1000L);
    }

    @Override
    public void setListener(PlaybackListener listener) {
        this.listener = listener;
    }

    @Override
    public void update(LineEvent event) {
        // Line events are not handled here
    }

    @Override
    public void close() {
        listener = null;
        clip.removeLineListener(this);
        clip.stop();
        clip.close();
    }

    @Override
    public void stop() {
        clip.stop();
    }

    @Override
    public void play() {
        // A clip that has played to its last frame is rewound first, so play restarts it; from any
        // other position it resumes.
        if (clip.getFrameLength() == clip.getFramePosition())
            clip.setFramePosition(0);
        clip.start();
    }
}
