/*
 * Holds a four-part version number, using -1 for any part that is absent, and converts it to and
 * from text. parse splits off a build number after the first of "-b", "_" or "-", then reads up to
 * three dot-separated numbers. appendTo writes the same shape back, so format, toBuildString and
 * toString all share one layout. Ordering, equality and the isAtLeast checks all compare the parts
 * from major down.
 */
package app.archive;

import app.collect.immutable.ParseUtil;

import java.util.StringTokenizer;

/**
 * Application version (e.g. <code>1.2.3-b4</code>).
 */
public final class Version implements Comparable<Version> {

    private final int major;
    private final int minor;
    /**
     * Set to -1 when absent; appendTo prints the patch only when minor is present too, so of(1,
     * -1, 3, -1) formats as "1".
     */
    private final int patch;
    private final int build;

    private Version(int major, int minor, int patch, int build) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.build = build;
    }

    public static Version ofMajorMinor(int major, int minor) {
        return of(major, minor, -1, -1);
    }

    public static Version ofMajorMinorPatch(int major, int minor, int patch) {
        return of(major, minor, patch, -1);
    }

    public static Version of(int major, int minor, int patch, int build) {
        return new Version(major, minor, patch, build);
    }

    /**
     * Parses version from it's formatted value (e.g. <code>1.2.3-b4</code>).
     * Returns <code>null</code> if code/string is wrong/empty.
     */
    public static Version parse(String formatted) {
        formatted = formatted.trim();
        int length = formatted.length();
        if (length == 0) {
            return null;
        }

        // Parse build
        int build = -1;
        // "-b" is tried before "-", so "1.2-b7" gives build text "7" rather than "b7"; only the
        // first separator found is used, and everything after it is build text.
        String[] tokens = {Version.SEP_BUILD, "_", "-"};
        for (String token : tokens) {
            int at = formatted.indexOf(token);
            if (at >= 0) {
                build = ParseUtil.parseInt(formatted.substring(at + token.length()), -1);
                // Drops the build suffix so the tokenizer below sees only the revision, e.g.
                // "1.2.3-b4" becomes "1.2.3".
                formatted = formatted.substring(0, at);
                break;
            }
        }
        // Parse rev
        int major = -1;
        int minor = -1;
        int patch = -1;
        // StringTokenizer skips empty tokens, so "1..3" gives minor 3 and no patch; any tokens
        // after the third are ignored.
        StringTokenizer tokenizer = new StringTokenizer(formatted, ".");
        if (tokenizer.hasMoreTokens()) {
            major = ParseUtil.parseInt(tokenizer.nextToken(), -1);
            if (tokenizer.hasMoreTokens()) {
                minor = ParseUtil.parseInt(tokenizer.nextToken(), -1);
                if (tokenizer.hasMoreTokens()) {
                    patch = ParseUtil.parseInt(tokenizer.nextToken(), -1);
                }
            }
        }
        // Return value
        if (major != -1) {
            // A Version is built only when a major part was read; input such as "-b4" leaves an
            // empty revision and gives null.
            return new Version(major, minor, patch, build);
        } else {
            return null;
        }
    }

    @Override
    public int compareTo(Version other) {
        // Compares each part by subtraction, so an absent part (-1) sorts before 0: 1.2 against
        // 1.2.0 gives -1 - 0 = -1, so 1.2 comes first.
        int x = this.major, y = other.major;
        if (x == y) {
            x = this.minor;
            y = other.minor;
            if (x == y) {
                x = this.patch;
                y = other.patch;
                if (x == y) {
                    x = this.build;
                    y = other.build;
                    if (x != y) {
                        return x - y;
                    } else {
                        return 0;
                    }
                }
            }
        }
        return x - y;
    }

    /**
     *
     * @return patch number (-1 if unspecified)
     */
    public int getPatch() {
        return patch;
    }

    /**
     * Formats version as <code>major</code>.
     * `.minor` and `.patch` are included only if not -1.
     * `-bN` is appended only if the build is not -1.
     */
    public String toBuildString() {
        return format(Version.SEP_BUILD);
    }

    public String format(String buildToken) {
        StringBuilder sb = new StringBuilder(10);
        appendTo(sb, buildToken);
        return sb.toString();
    }

    public String formatWithPrefix(String prefix, String buildToken) {
        StringBuilder sb = new StringBuilder(prefix.length() + 10);
        sb.append(prefix);
        appendTo(sb, buildToken);
        return sb.toString();
    }

    /**
     * Returns true if all fields are the same (even <code>build</code>)
     */
    public boolean isSameAs(Version other) {
        // Includes the build, so 1.2.3-b4 and 1.2.3 (build -1) differ.
        return major == other.major && minor == other.minor && patch == other.patch && build == other.build;
    }

    public int getBuild() {
        return build;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        return isSameAs((Version) obj);
    }

    @Override
    public int hashCode() {
        // Uses only major and minor; versions that are equal under isSameAs always share both, so
        // the hash agrees with equals.
        return major ^ minor;
    }

    public void appendWithBuild(StringBuilder sb) {
        appendTo(sb, Version.SEP_BUILD);
    }

    public void appendTo(StringBuilder sb, String buildToken) {
        sb.append(getMajor());
        int minor = getMinor();
        if (minor != -1) {
            sb.append('.').append(minor);
            int patch = getPatch();
            if (patch != -1) {
                sb.append('.').append(patch);
            }
        }
        // An empty token suppresses the build, e.g. format("") on 1.2.3-b4 gives "1.2.3".
        if (!buildToken.isEmpty()) {
            int build = getBuild();
            if (build != -1) {
                sb.append(buildToken).append(build);
            }
        }
    }

    private static final String SEP_BUILD = "-b";

    @Override
    public String toString() {
        return toBuildString();
    }

    public int getMajor() {
        return major;
    }

    /**
     *
     * @return minor revision (-1 if unspecified)
     */
    public int getMinor() {
        return minor;
    }

    public boolean isAtLeast(int major, int minor) {
        // Ignores patch and build: 2.0 is at least (1, 9) because 2 > 1, while 1.3 is not at least
        // (1, 4).
        return (this.major > major)
                || ((this.major == major)
                && (this.minor >= minor));
    }

    public boolean isAtLeastWithPatch(int major, int minor, int patch) {
        // Patch is compared only when minor matches, so 1.4.0 passes (1, 3, 9) on minor alone.
        return (this.major > major)
                || ((this.major == major)
                && ((this.minor > minor)
                || ((this.minor == minor)
                && (this.patch >= patch))));
    }

}
