/*
 * One accepted TCP client. The constructor builds a reader and writer over the socket streams
 * through subclass factories, plus a thread that start launches. The read loop passes each
 * non-null message to the server's shared dispatcher with this connection as the target until the
 * socket closes; on end of stream or an I/O error it removes itself from the server and closes the
 * socket, which ends the loop. send only logs write failures.
 */
package app.net.transport;

import app.concurrent.Threads;
import app.packet.Packet;
import app.station.MessageReader;
import app.station.MessageSink;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public abstract class StreamConnection<M extends Packet> extends StreamEndpoint<MessageStreamServer<M>> implements SequencedTarget<M>  {

    private final SequenceCounter index;
    private final Thread thread;
    private final MessageDispatcher<M> handler;
    private final MessageReader<M> reader;
    private final MessageSink writer;

    protected StreamConnection(MessageStreamServer<M> server, Socket socket) throws IOException {
        super(server, socket);
        index = new SequenceCounter();
        handler = server.getHandler();
        // Both factories run inside this constructor, before any subclass field is assigned.
        reader = createReader(socket.getInputStream());
        writer = createWriter(socket.getOutputStream());
        thread = Threads.newThread(server.describe() + " Client",this::readLoop);
    }

    private void disconnect(){
        // Removal comes first so the server's listeners can fire; close then makes isClosed true
        // and ends the loop.
        server.onDisconnect(this);
        try {
            close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void readLoop() {
        while(!isClosed()){
            try{
                M message = reader.read();
                if(message != null) {
                    deliver(message);
                }
            }
            catch (EOFException e) {
                disconnect();
            }
            catch (IOException e){
                logger.warning(e.getMessage());
                disconnect();
            }
        }
    }

    @Override
    public void send(M message) {
        try {
            writer.write(message);
        }
        catch (IOException e) {
            logger.warning(e.getMessage());
        }
    }

    @Override
    public void close() throws IOException {
        thread.interrupt();
        super.close();
    }

    @Override
    public final SequenceCounter getIndex() {
        return index;
    }

    @Override
    public void start(){
        // Replaces the inherited start, which would open the server, with starting the read
        // thread.
        thread.start();
    }

    protected abstract MessageReader<M> createReader(InputStream inputStream);

    protected abstract MessageSink createWriter(OutputStream outputStream);

    protected final void deliver(M message) {
        handler.dispatch(this, message);
    }
}
