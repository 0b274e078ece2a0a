/*
 * Java Sound implementation of SoundSystem, which SoundSystem's static block creates by
 * reflection. load reads a file one frame at a time and reduces each channel to peak levels per
 * interval. listDevices keeps the mixers that can open a small probe clip, and open hands the
 * file's stream to ClipPlayer. Java Sound's checked exceptions are rethrown as IOException.
 */
package app.sound;

import app.collect.immutable.ArrayBuilder;
import app.collect.immutable.ImmutableList;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.UnsupportedAudioFileException;

/** Java sound implementation */
public final class g extends SoundSystem {
    /** Logger */
    private static final Logger LOGGER = Logger.getLogger(g.class.getName());
    /** Natural logarithm of the A-law constant 87.6 */
    private static final double MU_LOG = Math.log(87.6d);
    /** 1 / (ln(87.6) + 1) */
    private static final double INV_MU_PLUS_ONE = 1 / (MU_LOG + 1);

    /** Created by reflection from {@link SoundSystem} */
    g() {
    }

    /**
     * Compute sample float value.
     *
     * @param sample Sample int value
     * @param format Sound format
     * @return float value between -1 and 1
     */
    private static float toFloatSample(int sample, AudioFormat format) {
        AudioFormat.Encoding encoding = format.getEncoding();
        int bitDepth = format.getSampleSizeInBits();
        if (encoding == AudioFormat.Encoding.PCM_SIGNED) {
            // Sign-extend the sample to 32 bits
            int shift = 32 - bitDepth;
            // Example: the 16-bit sample 0xFFFF becomes -1 after the shifts, and dividing by 2^15
            // gives -1/32768.
            return (sample << shift >> shift) / (float) (1 << bitDepth - 1);
        }
        if (encoding == AudioFormat.Encoding.PCM_UNSIGNED) {
            int offset = 1 << bitDepth - 1;
            // Unsigned samples are centred on 2^(bitDepth-1); for 8 bits, 0 maps to -1.0 and 255
            // maps to 127/128.
            return (sample - offset) / (float) offset;
        }
        if (bitDepth == 8) {
            // Bit 7 set gives a positive value and bit 7 clear a negative one; the low seven bits
            // hold the magnitude code.
            int sign = (sample & 0b1000_0000) != 0 ? 1 : -1;
            double y;
            // Mu-law magnitude is (256^(m/127) - 1)/255 for the 7-bit code m, so m = 0 gives 0 and
            // m = 127 gives 1.
            if (encoding == AudioFormat.Encoding.ULAW)
                y = sign * (Math.pow(256, (sample & 0b0111_1111) / (double) 0b0111_1111) - 1) / 255;
            else if (encoding == AudioFormat.Encoding.ALAW) {
                sample = sample & 0b0111_1111;
                // The XOR flips bits 0, 2, 4 and 6 before the code is scaled to x in 0..1.
                sample ^= 0b0101_0101;
                double x = sample / (double) 0b0111_1111;
                // Below 1/(ln 87.6 + 1) the curve is linear; above it, it is exponential.
                y = (x < INV_MU_PLUS_ONE) ? sign * x * ((MU_LOG + 1) / 87.6) : sign * Math.exp(x * (MU_LOG + 1) - 1) / 87.6;
            } else
                // Not supported
                return Float.NaN;
            return (float) y;
        }
        // For 32-bit encodings named ...FLOAT the assembled int holds the float's bits and is
        // reinterpreted. Any other encoding yields NaN.
        if (bitDepth == 32 && encoding.toString().endsWith("FLOAT"))
            return Float.intBitsToFloat(sample);
        // Not supported
        return Float.NaN;
    }

    @Override
    public SoundSample load(int interval, File file) throws IOException {
        try (AudioInputStream stream = AudioSystem.getAudioInputStream(file)) {
            AudioFormat format = stream.getFormat();
            int channels = format.getChannels();
            int byteSize = format.getSampleSizeInBits();
            // byteSize is actually bits per sample. Samples wider than 32 bits cannot fit the int
            // used below, so null is returned.
            if (byteSize > 32)
                return null;
            if (LOGGER.isLoggable(Level.FINE))
                LOGGER.fine(format.getEncoding().toString());
            float rate = format.getSampleRate();
            int frameSize = format.getFrameSize();
            int channelFrameSize = frameSize / channels;
            long frameCount = stream.getFrameLength();
            // Frames per step: 50 ms at 44100 Hz gives 2205, so 441000 frames give 200 whole
            // steps.
            int frameCountPerStep = Math.round(interval * rate / 1000);
            int stepCount = (int) (frameCount / frameCountPerStep);
            byte[][] steps = new byte[channels][stepCount];
            int step = 0;
            int count = 0;
            float[] maxLevels = new float[channels];
            byte[] buffer = new byte[frameSize];
            while (count < frameCount) {
                stream.read(buffer);
                int bufferPos = 0;
                for (int channel = 0; channel < channels; channel++) {
                    int bufferSample = 0;
                    // Big-endian bytes are shifted in most significant first; little-endian bytes
                    // are OR-ed in at rising shifts. So 0x12 0x34 (big) and 0x34 0x12 (little)
                    // both give 0x1234.
                    if (format.isBigEndian()) {
                        for (int i = 0; i < channelFrameSize; i++) {
                            bufferSample = bufferSample << 8 | (buffer[bufferPos++] & 0xFF);
                        }
                    } else {
                        int shift = 0;
                        for (int i = 0; i < channelFrameSize; i++) {
                            bufferSample |= (buffer[bufferPos++] & 0xFF) << shift;
                            shift += 8;
                        }
                    }
                    // Store maximum level
                    float level = Math.abs(toFloatSample(bufferSample, format));
                    // NaN from an unsupported encoding fails this comparison, so such samples
                    // leave the peak unchanged.
                    if (level > maxLevels[channel])
                        maxLevels[channel] = level;
                }
                count++;
                // To next step
                if (count == frameCountPerStep && step < stepCount) {
                    for (int i = 0; i < channels; i++) {
                        // A peak of 1.0 becomes 255, which the cast wraps to byte -1.
                        // Envelope.levelAt reads it back as 255 through its & 255 mask.
                        steps[i][step] = (byte) Math.round(255 * maxLevels[i]);
                        maxLevels[i] = 0;
                    }
                    step++;
                    count = 0;
                }
            }
            AudioInfo sound = new AudioInfo(channels, byteSize, rate, frameCount / rate);
            // Each channel's row of step bytes becomes one Envelope with the same interval.
            return new SoundSample(sound, ImmutableList.mapArrayNonNull(steps, x -> Envelope.create(interval, x)));
        } catch (UnsupportedAudioFileException e) {
            throw new IOException(e);
        }
    }

    @Override
    public ImmutableList<SoundDevice> listDevices() {
        Mixer.Info[] infos = AudioSystem.getMixerInfo();
        int count = infos == null ? 0 : infos.length;
        if (count == 0)
            return ImmutableList.empty();
        // Format used to check for clip support
        int sampleRate = 8_000;
        // Probe format is 8 kHz, 8-bit, mono, signed and big-endian; only mixers offering a Clip
        // of it are listed.
        AudioFormat format = new AudioFormat(sampleRate, 8, 1, true, true);
        DataLine.Info info = new DataLine.Info(Clip.class, format);
        ArrayBuilder<SoundDevice> builder = ArrayBuilder.createWithCapacity(count);
        for (Mixer.Info mixerInfo : infos) {
            Mixer mixer = AudioSystem.getMixer(mixerInfo);
            if (mixer.isLineSupported(info)) {
                String name = mixerInfo.getName();
                String vendor = mixerInfo.getVendor();
                // Only the first device added is checked. If it looks like a default or unnamed
                // mixer, its name and vendor are blanked, though as a MixerSound it still differs
                // from SoundDevice.NONE under equals.
                if (builder.isEmpty()) {
                    if (name.contains("default") || vendor.isEmpty() || vendor.startsWith("Unknown")) {
                        name = "";
                        vendor = "";
                    }
                }
                builder.add(new MixerSound(name, vendor, mixer));
            }
        }
        return builder.build();
    }

    @Override
    public ClipPlayer open(File file, SoundDevice device) throws IOException {
        // Each failure is wrapped with its message and cause, so callers handle only IOException.
        try {
            return ClipPlayer.open(AudioSystem.getAudioInputStream(file), device);
        } catch (LineUnavailableException e) {
            throw new IOException(e.getLocalizedMessage(), e);
        } catch (UnsupportedAudioFileException e) {
            throw new IOException(e.getLocalizedMessage(), e);
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getLocalizedMessage(), e);
        }
    }
}
