package app.station;

/**
 * Protocol handler that uses a named stream.
 */
public abstract class NamedStream extends BaseConnection
{
    /**
     * Create a protocol handler that uses a named stream to get data from.
     *
     * @param name  The name to use in messages.
     * @param parts Defines the sources to receive from and the destination to send to.
     * @param error Catches unexpected exceptions.
     */
    public NamedStream(String name, DuplexStream parts, ErrorHandler error)
    {
        // All arguments pass unchanged to BaseConnection. Subclasses supply the protocol handling.
        super(name, parts, error);
    }
}
