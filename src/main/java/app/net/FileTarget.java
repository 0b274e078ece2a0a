/*
 * Names a file as a connection target; targets are equal when their names are equal, and the hash
 * comes from the name alone.
 */
package app.net;

import app.station.ConnectionType;

public final class FileTarget implements Target {

    private final String name;

    public static final FileTarget of(String name) {
        return new FileTarget(name);
    }

    private FileTarget(String name) {
        this.name = name;
    }

    @Override
    public ConnectionType getProtocol() {
        return ConnectionType.FILE;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        FileTarget that = (FileTarget) obj;
        return name.equals(that.name);
    }

    @Override
    public int hashCode() {
        // Offset by 31, the same pattern DatagramTarget uses, and it agrees with equals on name.
        return 31 + name.hashCode();
    }

    @Override
    public String toString() {
        return "Name=" + name;
    }

}
