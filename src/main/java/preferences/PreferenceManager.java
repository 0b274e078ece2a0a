package preferences;

import app.archive.AppVersion;
import app.archive.ReleaseInfo;
import app.collect.immutable.PlatformInfo;

import java.io.File;

/**
 * The settings of one application: its folder in the user's home directory, which holds the
 * licence file, and the release it runs.
 */
public final class PreferenceManager {

    private static final String LICENSE_FILE = "license.dat";

    private final File folder;

    private PreferenceManager(File folder) {
        this.folder = folder;
    }

    /**
     * @param application the application's name, e.g. its main class; the folder is ".name"
     */
    public static PreferenceManager forApplication(String application) {
        return new PreferenceManager(new File(PlatformInfo.getUserHomeDir(), "." + application));
    }

    /**
     * @return the licence file; it need not exist
     */
    public File getLicenseFile() {
        return new File(folder, LICENSE_FILE);
    }

    public ReleaseInfo getInfo() {
        AppVersion version = AppVersion.getInstance();
        return new ReleaseInfo(version.getName(), version.toString(), version.getVersion(),
                version.getBuiltDateTime(), version.getYear());
    }

}
