/*
 * Describes a build: a caller-chosen name, the application's codename, version and build
 * timestamp, plus the platform and VM. current and named take the version details from AppVersion
 * and the platform from the running process. The public constructor takes every part directly, for
 * example for a record read from another host. appendTo produces the multi-line text that toString
 * returns.
 */
package app.net;

import app.archive.AppVersion;
import app.archive.Version;
import app.collect.immutable.PlatformInfo;
import app.collect.immutable.SystemInfo;
import app.collect.immutable.VmInfo;

import java.time.LocalDate;
import java.time.LocalDateTime;

public final class BuildInfo {

    /**
     * The only field hashCode uses; this agrees with equals because isSameAs also requires equal
     * names.
     */
    private final String name;
    private final String codename;
    /**
     * May be null; appendTo then omits it, and isSameAs treats two null versions as equal.
     */
    private final Version version;
    private final LocalDateTime timestamp;
    private final PlatformInfo os;
    private final VmInfo arch;

    /**
     *
     * @return platform information about this process
     */
    public static BuildInfo current() {
        // Names the build after this machine's host name.
        return named(SystemInfo.hostName());
    }

    /**
     *
     * @param name
     * @return platform information about this process
     */
    public static BuildInfo named(String name) {
        return of(name, AppVersion.getInstance());
    }

    /**
     *
     * @param name
     * @param version
     * @return platform information about this process
     */
    public static BuildInfo of(String name, AppVersion version) {
        return new BuildInfo(
                name,
                version.getName(),
                version.getVersion(),
                version.getBuiltDateTime(),
                PlatformInfo.getCurrent(),
                VmInfo.current()
        );
    }

    public BuildInfo(
            String name,
            String codename,
            Version version,
            LocalDateTime timestamp,
            PlatformInfo os,
            VmInfo arch
    ) {
        this.name = name;
        this.codename = codename;
        this.version = version;
        this.timestamp = timestamp;
        this.os = os;
        this.arch = arch;
    }

    public void appendTo(StringBuilder sb) {
        sb.append(name);
        sb.append('\n');
        sb.append(codename);
        if (version != null) {
            sb.append(' ');
            // Uses a fixed "-b" separator: name "h", codename "c" and version 1.2.3-b4 give "h\nc
            // 1.2.3-b4\n" before the platform text.
            version.appendTo(sb, "-b");
        }
        sb.append('\n');
        os.appendTo(sb);
        sb.append(", ");
        arch.appendTo(sb);
    }

    public boolean isSameAs(BuildInfo other) {
        return name.equals(other.name)
                && codename.equals(other.codename)
                && (version == null
                        ? other.version == null
                        : other.version != null && version.isSameAs(other.version))
                && timestamp.equals(other.timestamp)
                && os.sameAs(other.os)
                && arch.sameAs(other.arch);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        return isSameAs((BuildInfo) obj);
    }

    public String getCodename() {
        return codename;
    }

    /**
     *
     * @return date part ot the build timestamp
     */
    public LocalDate getDate() {
        // Drops the time of day from the build timestamp.
        return timestamp.toLocalDate();
    }

    /**
     *
     * @return full timestamp of the build
     */
    public LocalDateTime getTimestamp() {
        return timestamp;
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    public String getName() {
        return name;
    }

    public PlatformInfo getOs() {
        return os;
    }

    public VmInfo getArch() {
        return arch;
    }

    public Version getVersion() {
        return version;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        appendTo(sb);
        return sb.toString();
    }

}
