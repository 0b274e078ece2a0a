/*
 * Reads Java, OS and user properties and the host name through protected methods, while the public
 * static accessors forward to a single volatile INSTANCE. Installing a subclass with setInstance
 * changes what every accessor returns from then on. PlatformInfo and VmInfo read these values once
 * in their static initializers, so a replacement made after those classes load does not reach
 * them.
 */
package app.collect.immutable;

import app.archive.Version;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class SystemInfo {
    private static volatile SystemInfo INSTANCE = new SystemInfo();

    private final String javaVersionString;

    private final Version versionInfo;

    public static String hostName() {
        return INSTANCE.lookupHostName();
    }

    public static String javaHome() {
        return INSTANCE.readJavaHome();
    }

    public static String javaVersionName() {
        return INSTANCE.readJavaVersionName();
    }

    public static String javaVendor() {
        return INSTANCE.readJavaVendor();
    }

    public static String javaVersion() {
        return INSTANCE.readJavaVersion();
    }

    // can be used for ABI detection
    public static String archAbi() {
        return INSTANCE.readArchAbi();
    }

    public static String osArch() {
        return INSTANCE.readOsArch();
    }

    public static String osName() {
        return INSTANCE.readOsName();
    }

    public static String osVersion() {
        return INSTANCE.readOsVersion();
    }

    public static String userHome() {
        return INSTANCE.readUserHome();
    }

    public static String userName() {
        return INSTANCE.readUserName();
    }

    /**
     * Replaces the instance only when INSTANCE.equals reports a difference.
     */
    protected static final void setInstance(final SystemInfo platInfo) {
        if (!INSTANCE.equals(platInfo)) {
            INSTANCE = platInfo;
        }
    }

    public SystemInfo() {
        this.javaVersionString = System.getProperty("java.version");
        this.versionInfo = Version.parse(this.javaVersionString);
    }

    /**
     * When the local address is a wildcard, loopback or link-local address, the hostname command
     * is tried first, and a null or empty result falls back to InetAddress's own name. If the
     * local host cannot be resolved at all, only the command is used, and the result may be an
     * empty string.
     */
    protected String lookupHostName() {
        String hostName = null;
        try {
            final InetAddress localHost = InetAddress.getLocalHost();
            if (localHost.isAnyLocalAddress()
                    || localHost.isLoopbackAddress()
                    || localHost.isLinkLocalAddress()) {
                hostName = hostNameFromCommand();
            }
            if (hostName == null || hostName.length() == 0) {
                hostName = localHost.getHostName();
            }
            return hostName;
        } catch (UnknownHostException e) {
            return hostNameFromCommand();
        }
    }

    protected String readJavaHome() {
        return System.getProperty("java.home");
    }

    protected String readJavaVersionName() {
        // A major version of 1 means the old 1.x numbering, so the minor part names the release:
        // 1.8 gives Java 8, while 17 gives Java 17. A null parsed version falls back to the raw
        // java.version text.
        if (null != this.versionInfo) {
            final int major = this.versionInfo.getMajor();
            return "Java " + (major == 1 ? this.versionInfo.getMinor() : major);
        }
        return "Java " + this.javaVersionString;
    }

    protected String readJavaVendor() {
        return System.getProperty("java.vendor");
    }

    protected String readJavaVersion() {
        return this.javaVersionString;
    }

    /** The ABI name, relevant for JVM on ARM targets. */
    protected String readArchAbi() {
        // Null when the JVM does not set this property; PlatformInfo.detectFloatAbi then checks
        // the file system instead.
        return System.getProperty("sun.arch.abi");
    }

    protected String readOsArch() {
        return System.getProperty("os.arch");
    }

    /** The short name of the Operating System. */
    protected String readOsName() {
        return System.getProperty("os.name");
    }

    /** The platform detail name for the Operating System. */
    protected String readOsVersion() {
        return System.getProperty("os.version");
    }

    /** The file system path to the home directory of the user. */
    protected String readUserHome() {
        return System.getProperty("user.home");
    }

    /** The user account name. */
    protected String readUserName() {
        return System.getProperty("user.name");
    }

    /**
     * Runs the hostname command and returns its trimmed output. An IOException is printed and,
     * like null output, leads to an empty string.
     */
    protected String hostNameFromCommand() {
        try {
            String cmdOut =
                    CommandExecution.execute(ImmutableList.ofSingle("hostname"))
                            .getOutputText();
            if (cmdOut != null) {
                return cmdOut.trim();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }
}
