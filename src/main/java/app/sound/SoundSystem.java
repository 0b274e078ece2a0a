package app.sound;

import app.collect.immutable.ImmutableList;
import app.collect.immutable.VmInfo;

import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;

/** Sound system */
public class SoundSystem {
    /** Logger */
    private static final Logger LOGGER = Logger.getLogger(SoundSystem.class.getName());
    /** Sound system instance */
    private static final SoundSystem INSTANCE;

    static {
        // The implementation is chosen once, at class load. If the VM check fails or creating the
        // Java sound class throws, this base class is used, which plays nothing.
        SoundSystem instance = null;
        if (VmInfo.current().getVendor().isJava()) {
            try {
                // Loaded by name, so this class has no compile-time link to the implementation.
                instance = (SoundSystem) Class.forName("app.sound.g").getDeclaredConstructor().newInstance();
                LOGGER.config("Using Java sound");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else
            LOGGER.config("Using dummy sound");
        INSTANCE = instance == null ? new SoundSystem() : instance;
    }

    protected SoundSystem() {
    }

    /** @return Sound system instance */
    public static final SoundSystem getInstance() {
        return INSTANCE;
    }

    /**
     * Open sound file
     *
     * @param file       File
     * @param mixerSound Mixer sound
     * @return Sound player
     * @throws IOException File cannot be opened
     */
    @SuppressWarnings("static-method")
    public SoundPlayer open(File file, SoundDevice mixerSound) throws IOException {
        // The base class supports no sound; subclasses override open, load and listDevices.
        throw new IOException("Sound not supported");
    }

    /**
     * Load clip
     *
     * @param interval Interval in milliseconds
     * @param sound    File
     * @return Sound data, or null if not supported
     * @throws IOException File cannot be opened
     */
    @SuppressWarnings("static-method")
    public SoundSample load(int interval, File sound) throws IOException {
        return null;
    }

    /** @return Sound output devices */
    @SuppressWarnings("static-method")
    public ImmutableList<SoundDevice> listDevices() {
        return ImmutableList.empty();
    }
}
