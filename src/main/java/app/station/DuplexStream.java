package app.station;

import app.io.BufferedStreamInput;
import app.io.PrefetchInputStream;
import app.io.SocketInputBuffer;
import nl.gallafen.communication.serial.SerialConnection;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Combines input and output stream to a bidirectional stream.
 */
public abstract class DuplexStream
{
    /**
     * Constructor.
     */
    protected DuplexStream()
    { /* Nothing to do */ }

    /**
     * Create a DuplexStream from an existing OutputStream and an InputStream.
     *
     * @param output    The stream used for output.
     * @param input     The stream used for input.
     * @return  Contains the output stream and the input stream.
     */
    public static DuplexStream ofStream(OutputStream output, PrefetchInputStream input)
    {
        // The streams are wrapped exactly as given, with no extra buffering added.
        return new DefaultStreamPair(output, input);
    }

    /**
     * Create a DuplexStream from an opened {@link Socket Socket}.
     *
     * @param connection    The open socket to get streams from.
     * @param buffer        The size of the buffer used to read from the socket.
     * @param trigger       the minimum number of bytes available before reading will happen.
     * @return      Contains streams from the socket.
     * @throws IOException  if the input or output stream cannot be created.
     */
    public static DuplexStream ofSocket(Socket connection, int buffer, int trigger) throws IOException
    {
        // The same size serves as the output buffer and the socket read buffer. trigger is the
        // minimum number of available bytes before a read happens.
        OutputStream        output = new BufferedOutputStream(connection.getOutputStream(), buffer);
        PrefetchInputStream input  = SocketInputBuffer.wrap(connection, buffer, trigger);

        return new DefaultStreamPair(output, input);
    }

    /**
     * Create a DuplexStream from an opened serial port.
     *
     * @param port      The open serial port to get streams from.
     * @param buffer    The size of the buffer used to read from the port.
     * @param trigger   the minimum number of bytes available before reading will happen.
     * @return  Contains streams from the serial port.
     */
    public static DuplexStream ofSerialPort(SerialConnection port, int buffer, int trigger)
    {
        OutputStream        output = new BufferedOutputStream(port.getOutputStream(), buffer);
        // The name only labels this input stream in messages.
        BufferedStreamInput input  = new BufferedStreamInput(port.getInputStream(), buffer, trigger, "Serial port input stream");

        return new DefaultStreamPair(output, input);
    }

    /**
     * Both getters return the streams fixed at creation.
     */
    public abstract PrefetchInputStream getInput();

    public abstract OutputStream getOutput();
}
