package app.station;

import app.io.AsyncFile;
import app.io.PrefetchInputStream;
import app.net.FileTarget;
import app.net.Target;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Logger;

/**
 * Transport using a local file for I/O.
 */
public final class FileTransport implements Transport
{
    private static final Logger LOG = Logger.getLogger(FileTransport.class.getName());

    /** The file which is written and read from. */
    private AsyncFile file;

    /**
     * Constructor.
     */
    public FileTransport()
    { /* Do nothing */ }

    /**
     * Get the info to connect to a file.
     *
     * @param type      Contains the connection parameters.
     * @return  The file info.
     * @throws IOException  if there is no file info available
     */
    private FileTarget requireFileInfo(Target type) throws IOException
    {
        // A null target or one without a file protocol is rejected before the cast. The cast
        // relies on a file protocol meaning a FileTarget.
        if (type == null || !type.getProtocol().isFile())
            throw new IOException("No file info specified");

        return (FileTarget) type;
    }

    @Override
    public synchronized final boolean isOpen()
    {
        return file != null;
    }

    @Override
    public final DuplexStream open(ConnectionSettings params) throws IOException
    {
        FileTarget info = requireFileInfo(params.getAddress());
        String path = info.getName();

        // An empty path is rejected before any AsyncFile is created.
        if (path.isEmpty())
            throw new IOException("No filename specified");

        // The packet size is both the output buffer size and the read chunk size. getBufferSize
        // gives the number of chunks read ahead.
        int packet = params.getMaxPacketSize();
        AsyncFile file  = new AsyncFile(path);
        OutputStream output = new BufferedOutputStream(new FileWriteStream(file), packet);
        PrefetchInputStream input = new FileReadStream(file, packet, params.getBufferSize());

        DuplexStream streams = DuplexStream.ofStream(output, input);

        // The field is set only after all streams are built, so an exception above leaves it
        // untouched.
        synchronized (this)
        {
            this.file = file;
        }

        return streams;
    }

    @Override
    public final void close() throws IOException
    {
        AsyncFile file;

        // The file is taken and cleared under the lock and closed outside it. A second close finds
        // null and does nothing.
        synchronized (this)
        {
            file        = this.file;
            this.file   = null;
        }

        if (file != null)
        {
            file.close();
            LOG.fine("File closed");
        }
    }

    /**
     * Transfer data to a file.
     */
    static final class FileWriteStream extends OutputStream
    {
        private final AsyncFile file;

        /** Buffer for optimization purposes. */
        private final byte[]    buffer = new byte[1];
        /** Indicates whether this stream has been closed (releasing the file itself is a service of the file). */
        private volatile boolean closed;

        /**
         * Constructor.
         *
         * @param file  The file to copy data to.
         */
        public FileWriteStream(AsyncFile file)
        {
            this.file = file;
        }

        @Override
        public void close()
        {
            // This only marks the stream as closed, and later writes throw EOFException. The file
            // itself is released by FileTransport.close.
            closed = true;
        }

        @Override
        public void write(int b) throws IOException
        {
            if (closed)
                throw new EOFException();

            // One buffer is reused for single-byte writes instead of allocating one per byte.
            buffer[0] = (byte) b;
            file.write(buffer, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException
        {
            if (closed)
                throw new EOFException();

            file.write(b, off, len);
        }
    }

    /**
     * File input stream using the given file for reading.
     */
    static final class FileReadStream extends PrefetchInputStream
    {
        private final AsyncFile file;

        /**
         * Constructor.
         *
         * @param file      The file to read from.
         * @param chunk     The block size used to read data at once.
         * @param stride    The number of blocks that is read ahead.
         */
        public FileReadStream(AsyncFile file, int chunk, int stride)
        {
            super(chunk, stride, "Asynchronous File input stream");

            this.file = file;
        }

        @Override
        protected int fillBuffer(byte[] target) throws IOException
        {
            // Returns whatever AsyncFile.read returns for a full-length read into the chunk.
            return file.read(target, 0, target.length);
        }
    }
}
