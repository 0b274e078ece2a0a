package app.brivomex.ib;

/**
 * How the connection to the Brivomex is run.
 */
public enum SessionMode {
    DEFAULT,
    /** No echo of sent messages is awaited. */
    NO_ECHO,
    /**
     * Text framing over an LBServer; echoes are still awaited.
     */
    LBSERVER;

    public boolean isEchoEnabled() {
        return this != NO_ECHO;
    }

    public boolean isLbServer() {
        return this == LBSERVER;
    }

}
