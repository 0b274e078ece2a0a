package app.station;

/**
 * Transport does not open a connection to an external entity.
 */
public final class NullConnection implements Transport
{
    /**
     * Constructor.
     */
    public NullConnection()
    { /* Nothing to do */ }

    @Override
    public boolean isOpen()
    {
        // Never open, so callers never get streams from this transport.
        return false;
    }

    @Override
    public DuplexStream open(ConnectionSettings params)
    {
        // Always returns null, so callers must handle a missing stream.
        return null;
    }

    @Override
    public void close()
    { /* Nothing to do */ }
}
