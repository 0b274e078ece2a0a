package app.layout.model2;

/**
 * The role of this program towards a layout server: a SLAVE client, the MASTER client that may
 * change the layout, or NONE (working on its own, with no server).
 */
public enum ControlRole {
    NONE,
    SLAVE,
    MASTER;

    public boolean isMaster() {
        return this == MASTER;
    }

    public boolean isSlave() {
        return this == SLAVE;
    }

    public boolean isNone() {
        return this == NONE;
    }

    /**
     * Connected to a server in either role.
     */
    public boolean isEnabled() {
        return this != NONE;
    }
}
