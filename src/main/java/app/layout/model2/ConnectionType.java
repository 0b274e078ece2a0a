package app.layout.model2;

/**
 * How a layout is reached: as the MASTER client or a plain CLIENT of a layout server, as the
 * SERVER itself, or NONE.
 */
public enum ConnectionType {
    NONE,
    CLIENT,
    MASTER,
    SERVER;

    public boolean isMaster() {
        return this == MASTER;
    }

    public boolean isNone() {
        return this == NONE;
    }
}
