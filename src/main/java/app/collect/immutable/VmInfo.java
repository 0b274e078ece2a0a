/*
 * Describes a virtual machine by display name, a vendor category taken from the name's prefix,
 * parsed version, raw version text and a detail string. CURRENT is built once at class load from
 * SystemInfo's Java version name, version and vendor; create builds other descriptions from given
 * strings.
 */
package app.collect.immutable;

import app.archive.Version;

public final class VmInfo {
    public enum VmVendor {
        UNKNOWN, JAVA,
        ANDROID,
        ROBOVM,
        OBJC, SWIFT;

        public boolean isJava() {
            return this == JAVA;
        }

        public boolean isObjC() {
            return this == OBJC;
        }

    }

    private final String name;

    private final VmVendor vendor;

    private final String versionString;

    private final Version version;

    private final String detail;

    private static final VmInfo CURRENT;

    private static final String javaHome = SystemInfo.javaHome();

    static {
        String name = SystemInfo.javaVersionName();
        String detail = SystemInfo.javaVendor();
        // With the base SystemInfo, the name starts with Java, so CURRENT gets the JAVA vendor.
        CURRENT = create(name, SystemInfo.javaVersion(), detail);
    }

    public static VmInfo current() {
        return CURRENT;
    }

    /**
     * The name picks the vendor, and the raw version text is stored unchanged beside the parsed
     * one, so getVersionString still shows text that failed to parse.
     */
    public static VmInfo create(String name, String version, String detail) {
        VmVendor nameTag = vendorOf(name);
        Version v = Version.parse(version);
        // fall back to 1.8 when the version cannot be parsed
        if (null == v) {
            v = Version.ofMajorMinor(1, 8);
        }
        return new VmInfo(name, nameTag, v, version, detail);
    }

    /**
     * Case-sensitive prefix match in a fixed order: Java, Android, Robo, Obj, Swift. For example,
     * Java 17 gives JAVA, and null or any other name gives UNKNOWN.
     */
    private static final VmVendor vendorOf(String jvmName) {
        if (null != jvmName) {
            if (jvmName.startsWith("Java")) {
                return VmVendor.JAVA;
            } else if (jvmName.startsWith("Android")) {
                return VmVendor.ANDROID;
            } else if (jvmName.startsWith("Robo")) {
                return VmVendor.ROBOVM;
            } else if (jvmName.startsWith("Obj")) {
                return VmVendor.OBJC;
            } else if (jvmName.startsWith("Swift")) {
                return VmVendor.SWIFT;
            }
        }
        return VmVendor.UNKNOWN;
    }

    private VmInfo(
            String name, VmVendor vendor, Version version, String versionString, String detail) {
        this.name = name;
        this.vendor = vendor;
        this.version = version;
        this.versionString = versionString;
        this.detail = detail;
    }

    /**
     * Writes the name, the raw version in parentheses, a comma and the detail, e.g. Java 17
     * (17.0.2), followed by the vendor text.
     */
    public void appendTo(StringBuilder builder) {
        builder.append(this.name);
        builder.append(" (");
        builder.append(this.versionString);
        builder.append("), ");
        builder.append(this.detail);
    }

    /**
     * Compares vendor, name, raw version and detail; the parsed version is not compared because it
     * comes from the raw text.
     */
    public boolean sameAs(VmInfo other) {
        return (this.vendor.equals(other.vendor)
                && this.name.equals(other.name)
                && this.versionString.equals(other.versionString)
                && this.detail.equals(other.detail));
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        return null != obj && VmInfo.class == obj.getClass() && sameAs((VmInfo) obj);
    }

    public VmVendor getVendor() {
        return vendor;
    }

    public String getDetail() {
        return detail;
    }

    @Override
    public int hashCode() {
        // Uses the name only, which equal instances share, so it agrees with equals.
        return name.hashCode();
    }

    public String getVersionString() {
        return versionString;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        appendTo(builder);
        return builder.toString();
    }
}
