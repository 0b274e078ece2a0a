package app.station;

/**
 * Base class holding a shared {@link PlaceholderType} instance.
 */
public abstract class ConnectionDefaults
{
    /** Shared instance for subclasses. */
    protected static final PlaceholderType defaults = new PlaceholderType();
}
