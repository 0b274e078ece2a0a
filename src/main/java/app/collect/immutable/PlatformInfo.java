/*
 * Describes an operating system platform by name, OS family, CPU architecture, floating-point ABI
 * and version, and caches a description of the running machine along with the user's home
 * directory and name. Raw strings from SystemInfo are classified by platformOf, OsType.archOf and
 * OsType.floatAbiOf. The constructor derives every classified field from the four strings it
 * stores, so equality compares only those strings. The results feed display names, a descriptive
 * string and the platform-specific library name chosen by loadNative.
 */
package app.collect.immutable;

import app.archive.Version;
import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class PlatformInfo {
    /**
     * CPU families recognised by archOf; toString returns the readable label, not the constant
     * name.
     */
    public enum Arch {
        UNKNOWN("???"),
        IA32("Intel 32-bit"),
        IA64("Intel 64-bit"),
        AMD64("AMD 64-bit"),
        PPC("PowerPC 32-bit"),
        PPC64("PowerPC 64-bit"),
        ARM("ARM 32-bit"),
        ARM64("ARM 64-bit");

        private final String label;

        Arch(String label) {
            this.label = label;
        }

        public boolean isPpc64() {
            return this == PPC64;
        }

        public boolean isAmd64() {
            return this == AMD64;
        }

        public boolean isArm() {
            return this == ARM || this == ARM64;
        }

        @Override
        public String toString() {
            return label;
        }

        public boolean isArm64() {
            return this == ARM64;
        }

        public boolean isPowerPc() {
            return this == PPC || this == PPC64;
        }
    }

    public enum FloatAbi {
        UNKNOWN("?"), SFLT("Soft-Float"), HFLT("Hard-Float");

        private final String label;

        FloatAbi(String label) {
            this.label = label;
        }

        public boolean isHardFloat() {
            return this == HFLT;
        }

        public boolean isKnown() {
            return this != UNKNOWN;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Operating-system families. getShortcutKey gives Cmd for MACOS, Win for WINDOWS and Meta for
     * every other constant, including IOS, whose empty body keeps the default.
     */
    public enum OsType {
        UNKNOWN("???"),
        MACOS("macOS") {
            @Override
            public String getShortcutKey() {
                return "Cmd";
            }
        },
        WINDOWS("Windows") {
            @Override
            public String getShortcutKey() {
                return "Win";
            }
        },
        LINUX("Linux"),
        IOS("iOS") {},
        ANDROID("Android");

        private String label;

        OsType(String label) {
            this.label = label;
        }

        public boolean isAndroid() {
            return this == ANDROID;
        }

        public boolean isLinux() {
            return this == LINUX;
        }

        public boolean isMacOs() {
            return this == MACOS;
        }

        public boolean isWindows() {
            return this == WINDOWS;
        }

        public String getShortcutKey() {
            return "Meta";
        }

        /**
         * The result depends only on abiName. A name starting with gnueabi gives HFLT if it also
         * contains hf and SFLT otherwise, so gnueabihf gives HFLT and gnueabi gives SFLT. Anything
         * else, including the empty string, gives UNKNOWN. abiName must not be null.
         */
        FloatAbi floatAbiOf(String abiName) {
            FloatAbi result = FloatAbi.UNKNOWN;
            switch (OsType.LINUX) {
                case LINUX:
                    if (abiName.startsWith("gnueabi")) {
                        result = (abiName.contains("hf") ? FloatAbi.HFLT : FloatAbi.SFLT);
                    }
                    break;
            }
            return result;
        }

        /**
         * Classifies an os.arch style name without regard to case. Names ending in 64 become AMD64
         * (x86_64, amd64), ARM64 (aarch64), PPC64 (ppc64) or otherwise IA64. Other names become
         * IA32 (x86, i386, ia32); ARM, or ARM64 when the name contains v8; PPC, or PPC64 when 64
         * appears elsewhere, as in ppc64le. Null and anything else give UNKNOWN.
         */
        Arch archOf(String archName) {
            if (archName == null) {
                return Arch.UNKNOWN;
            }
            String gnuOsArch = archName.toLowerCase();
            boolean s64 = gnuOsArch.endsWith("64");
            // The 64-bit test runs first, so x86_64 is never caught by the x86 prefix check for
            // IA32 below.
            if (s64) {
                if (gnuOsArch.startsWith("x") || gnuOsArch.startsWith("amd")) {
                    return Arch.AMD64;
                }
                if (gnuOsArch.startsWith("arm") || gnuOsArch.startsWith("aarch")) {
                    return Arch.ARM64;
                }
                if (gnuOsArch.startsWith("ppc") || gnuOsArch.startsWith("power")) {
                    return Arch.PPC64;
                }
                return Arch.IA64;
            }
            if (gnuOsArch.startsWith("x86") || ((gnuOsArch.startsWith("i") && gnuOsArch.endsWith("86"))
                    || gnuOsArch.startsWith("ia32"))) {
                return Arch.IA32;
            }
            if (gnuOsArch.startsWith("arm")) {
                return (gnuOsArch.contains("v8") ? Arch.ARM64 : Arch.ARM);
            }
            if (gnuOsArch.startsWith("ppc") || gnuOsArch.startsWith("power")) {
                return (gnuOsArch.contains("64") ? Arch.PPC64 : Arch.PPC);
            }
            return Arch.UNKNOWN;
        }

        @Override
        public String toString() {
            return label;
        }

        public boolean isIos() {
            return this == IOS;
        }

        public boolean isMobile() {
            return isIos() || isAndroid();
        }
    }

    private static final Logger LOG = Logger.getLogger(PlatformInfo.class.getName());

    private final Arch arch;

    private final String archName;
    private final String abi;
    private final String name;
    private final OsType osType;
    private final FloatAbi floatAbi;
    private final String versionString;
    private final Version version;

    /**
     * Built once during class initialization from SystemInfo; later SystemInfo.setInstance calls
     * do not change it.
     */
    private static final PlatformInfo CURRENT;
    private static final File USER_HOME_DIR;
    private static final String USER_NAME;

    static {
        String currentName = SystemInfo.osName();
        String currentArch = SystemInfo.osArch();
        String currentVersion = SystemInfo.osVersion();
        OsType currentType = platformOf(currentName);
        Arch platformArch = currentType.archOf(currentArch);
        Version platformVersion = Version.parse(currentVersion);
        String abi = detectFloatAbi(currentType, platformArch);
        FloatAbi platformFloatAbi = currentType.floatAbiOf(abi);
        CURRENT =
                new PlatformInfo(
                        currentName,
                        currentType,
                        platformArch,
                        currentArch,
                        platformFloatAbi,
                        abi,
                        platformVersion,
                        currentVersion);
        USER_HOME_DIR = new File(SystemInfo.userHome());
        USER_NAME = SystemInfo.userName();
    }

    /**
     * Assigned after the static block above in textual order, so it is still null while CURRENT is
     * built; only macOsVersion reads it, and only after initialization.
     */
    private static final String[] MAC_OS_NAMES = {
            "Cheetah", "Puma",    "Jaguar",   "Panther",   "Tiger",     "Leopard",
            "Snow Leopard", "Lion", "Mountain Lion", "Mavericks", "Yosemite",
            "El Capitan",   "Sierra", "High Sierra", "Mojave", "Catalina", "Big Sur"
    };

    private String androidVersion() {
        return this.version.formatWithPrefix("Android ", "");
    }

    /**
     * Prefers the JVM's sun.arch.abi value when it is present. Otherwise, on ARM Linux only, it
     * checks for /lib/arm-linux-gnueabihf and then /lib/arm-linux-gnueabi, returning the suffix of
     * the first that exists, so a hard-float system yields gnueabihf. Every other case returns an
     * empty string, which floatAbiOf maps to UNKNOWN.
     */
    private static String detectFloatAbi(OsType platformType, Arch arch) {
        final String jvmAbi = SystemInfo.archAbi();
        if (null != jvmAbi) {
            return jvmAbi;
        }
        if (platformType.isLinux() && arch.isArm()) {
            // gnueabi
            File libDir = null;
            String abi = "gnueabihf";
            if ((new File("/lib/arm-linux-" + abi)).exists()) {
                // The File is built from the bare ABI name, so getName below returns exactly
                // gnueabihf or gnueabi.
                libDir = new File(abi);
            } else {
                abi = "gnueabi";
                if ((new File("/lib/arm-linux-" + abi)).exists()) {
                    libDir = new File(abi);
                }
            }
            if (null != libDir) {
                return libDir.getName();
            }
        }
        // unknown
        return "";
    }

    /**
     * Stores the four raw strings and recomputes osType, arch, floatAbi and version from them, so
     * the classified arguments passed in have no effect on the fields.
     */
    private PlatformInfo(
            String type,
            OsType osType,
            Arch arch,
            String archName,
            FloatAbi floatAbi,
            String abi,
            Version version,
            String versionString) {
        this.name = type;
        this.osType = platformOf(type);
        this.arch = this.osType.archOf(archName);
        this.archName = archName;
        this.floatAbi = this.osType.floatAbiOf(abi);
        this.abi = abi;
        this.version = Version.parse(versionString);
        this.versionString = versionString;
    }

    /**
     * Maps a version to a release name through MAC_OS_NAMES. For major version 10, the minor
     * version is the index and also picks the prefix: 10.4 gives Mac OS X Tiger, 10.10 gives OS X
     * Yosemite and 10.14 gives macOS Mojave. Major 11 gives index 16, macOS Big Sur. Any index
     * outside the table, such as one from major 12, falls back to the raw OS name.
     */
    private String macOsVersion() {
        int major = version.getMajor();
        if (major == 10) {
            // old OS X or macOS labels
            int minor = version.getMinor();
            if (minor >= 0 && minor < MAC_OS_NAMES.length) {
                StringBuilder builder = new StringBuilder(32);
                builder.append(minor < 7 ? "Mac OS X" : (minor < 12 ? "OS X" : "macOS"));
                builder.append(' ');
                builder.append(MAC_OS_NAMES[minor]);
                return builder.toString();
            }
        } else if ((major += 5) >= 0 && major < MAC_OS_NAMES.length) {
            // from macOS 11 on, the major version plus 5 indexes the release names
            StringBuilder builder = new StringBuilder();
            builder.append("macOS ");
            builder.append(MAC_OS_NAMES[major]);
            return builder.toString();
        }
        return name;
    }

    /**
     * Matches os.name text without regard to case, mostly by prefix, plus a suffix check so that
     * names ending in os x count as MACOS. Windows 10 gives WINDOWS and Mac OS X gives MACOS; null
     * and unmatched names give UNKNOWN.
     */
    private static final OsType platformOf(String str) {
        if (null == str) {
            return OsType.UNKNOWN;
        }
        str = str.toLowerCase();
        if (str.startsWith("windows")) {
            return OsType.WINDOWS;
        } else if (str.startsWith("mac") || str.endsWith("os x")) {
            return OsType.MACOS;
        } else if (str.startsWith("linux")) {
            return OsType.LINUX;
        } else if (str.startsWith("iphone") || str.startsWith("ios")) {
            return OsType.IOS;
        } else if (str.startsWith("android")) {
            return OsType.ANDROID;
        }
        return OsType.UNKNOWN;
    }

    public static PlatformInfo getCurrent() {
        return CURRENT;
    }

    public static File getUserHomeDir() {
        return USER_HOME_DIR;
    }

    public static String getUserName() {
        return USER_NAME;
    }

    /**
     * Builds a description from the given strings instead of the running system. No ABI probe
     * happens: the ABI is empty and the float ABI is UNKNOWN, so appendTo prints no ABI part.
     */
    public static PlatformInfo create(String osName, String osArch, String osVersion) {
        OsType osType = platformOf(osName);
        Arch platformArch = osType.archOf(osArch);
        Version platformVersion = Version.parse(osVersion);
        FloatAbi platformFloatAbi = osType.floatAbiOf("");
        return new PlatformInfo(
                osName,
                osType,
                platformArch,
                osArch,
                platformFloatAbi,
                "",
                platformVersion,
                osVersion);
    }

    /**
     * Writes the name and version, then in parentheses the raw arch name, followed by the ABI only
     * when the float ABI is known, e.g. Linux 5.4 (arm, gnueabihf).
     */
    public void appendTo(StringBuilder builder) {
        builder.append(this.name);
        builder.append(' ');
        builder.append(this.versionString);
        builder.append(" (");
        builder.append(this.archName);
        if (this.floatAbi.isKnown()) {
            builder.append(", ");
            builder.append(this.abi);
        }
        builder.append(')');
    }

    public boolean sameAs(PlatformInfo other) {
        // Compares only osType and the stored strings; every other field is derived from these
        // strings in the constructor.
        return (this.osType.equals(other.osType)
                && this.name.equals(other.name)
                && this.versionString.equals(other.versionString)
                && this.archName.equals(other.archName)
                && this.abi.equals(other.abi));
    }

    public FloatAbi getFloatAbi() {
        return floatAbi;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        return null != obj && PlatformInfo.class == obj.getClass() && sameAs((PlatformInfo) obj);
    }

    public Arch getArch() {
        return arch;
    }

    public String getArchName() {
        return archName;
    }

    @Override
    public int hashCode() {
        // Uses only the name; instances that are equal under sameAs share a name, so this stays
        // consistent with equals.
        return name.hashCode();
    }

    public String displayName() {
        String osName = null;
        // MACOS maps to a release name, IOS to iOS plus the major version and ANDROID through
        // androidVersion; other families show the raw name.
        switch (this.osType) {
            case MACOS:
                osName = macOsVersion();
                break;
            case IOS:
                osName = "iOS " + version.getMajor();
                break;
            case ANDROID:
                osName = androidVersion();
                break;
            default:
                osName = this.name;
                break;
        }
        return osName;
    }

    public String getName() {
        return name;
    }

    public OsType getOsType() {
        return osType;
    }

    public String getOsVersion() {
        return versionString;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        appendTo(builder);
        return builder.toString();
    }

    /**
     * Appends an OS and CPU suffix to basename and loads the result with System.loadLibrary, which
     * adds the platform's file prefix and extension. For base foo: macOS gives fooMac, 64-bit
     * Windows fooWinx64, other Windows fooWin, ARM64 Linux fooLuxArm64, hard-float 32-bit ARM
     * Linux fooLuxArmHf, x86-64 Linux fooLuxAmd64, PPC64 Linux fooLuxPpc64, other Linux fooLux86,
     * and other systems plain foo. Returns false instead of throwing when linking fails.
     */
    public static boolean loadNative(String basename) {
        PlatformInfo plat = getCurrent();
        Arch arch = plat.getArch();
        String libname = basename;
        switch (plat.getOsType()) {
            case MACOS:
                libname += "Mac";
                break;
            case WINDOWS:
                libname += "Win";
                if (arch.isAmd64()) {
                    libname += "x64";
                }
                break;
            case LINUX:
                libname += "Lux";
                if (arch.isArm()) {
                    libname += "Arm";
                    if (arch.isArm64()) {
                        libname += "64";

                    } else {
                        if (plat.getFloatAbi().isHardFloat()) {
                            libname += "Hf";
                        }
                    }
                } else if (arch.isAmd64()) {
                    libname += "Amd64";
                } else if (arch.isPowerPc()) {
                    libname += "Ppc";
                    if (arch.isPpc64()) {
                        libname += "64";
                    }
                } else {
                    libname += "86";
                }
                break;
            default:
                break;
        }
        try {
            System.loadLibrary(libname);
            return true;
        } catch (UnsatisfiedLinkError e) {
            // The failure is logged as a warning, but only when the logger is enabled for CONFIG.
            if (LOG.isLoggable(Level.CONFIG)) {
                LOG.warning("Could not load '" + libname + "' : " + e);
            }
        }
        return false;
    }
}
