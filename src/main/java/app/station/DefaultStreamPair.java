package app.station;

import app.io.PrefetchInputStream;

import java.io.OutputStream;

/**
 * Link an output stream and an input stream together for connections that have input buffers.
 */
public final class DefaultStreamPair extends DuplexStream
{
    private final PrefetchInputStream input;
    private final OutputStream output;

    /**
     * Constructor.
     *
     * @param output    Connects the output queue to the physical device.
     * @param input     Buffers data received from the device.
     */
    DefaultStreamPair(OutputStream output, PrefetchInputStream input)
    {
        // The constructor is package-private, so instances come from the DuplexStream factory
        // methods. The streams are held as given.
        this.output = output;
        this.input  = input;
    }

    @Override
    public PrefetchInputStream getInput()
    {
        return input;
    }

    @Override
    public OutputStream getOutput()
    {
        return output;
    }
}
