/*
 * Adapts a socket's input stream to the PrefetchInputStream base class by implementing its onStart
 * and fillBuffer hooks. onStart throws away any bytes already waiting. fillBuffer blocks for one
 * byte only when none are available, then reads just what is reported available until the buffer
 * is full.
 */
package app.io;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

public final class SocketInputBuffer extends PrefetchInputStream {
    private final InputStream stream;

    private SocketInputBuffer(InputStream stream, int capacity, int bufferSize, String name) {
        super(capacity, bufferSize, name);
        this.stream = stream;
    }

    public static SocketInputBuffer wrap(Socket s, int capacity, int bufferSize) throws IOException {
        return new SocketInputBuffer(s.getInputStream(), capacity, bufferSize, "Socket input stream");
    }

    @Override
    public void close() throws IOException {
        super.close();
        stream.close();
    }

    @Override
    protected void onStart() throws IOException {
        int size;

        if ((size = stream.available()) > 0) {
            stream.skip(size);
        }
    }

    @Override
    protected int fillBuffer(byte[] buffer) throws IOException {
        int pos;
        int len = stream.available();

        if (len == 0) {
            if ((pos = stream.read(buffer, 0, 1)) <= 0) {
                return pos;
            }

            len = stream.available();
        } else {
            pos = 0;
        }

        int bufSize = buffer.length;
        int maxPos = bufSize - pos;

        if (len > maxPos) {
            len = maxPos;
        }

        while (len > 0) {
            int rc = stream.read(buffer, pos, len);

            if (rc < 0) {
                return -1;
            } else if (rc == 0) {
                break;
            }

            pos += rc;
            // Asks only for what available() reports, so the loop does not wait for more data.
            len = Math.min(stream.available(), bufSize - pos);
        }

        return pos;
    }
}
