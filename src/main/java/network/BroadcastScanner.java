package network;

import app.collect.immutable.ArrayBuilder;
import app.collect.immutable.ImmutableList;
import app.io.BinaryReader;
import app.io.ByteSliceInputStream;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.logging.Logger;

/**
 * Sends a request datagram to the broadcast address and collects the decoded replies. Where the
 * request goes is the system property {@value #TARGET_PROPERTY}, by default the broadcast address
 * 255.255.255.255; runs on one machine set it to 127.0.0.1.
 *
 * @param <T> the result decoded from a reply
 */
public abstract class BroadcastScanner<T> {

    public static final String TARGET_PROPERTY = "network.broadcast.address";

    private static final Logger LOG = Logger.getLogger(BroadcastScanner.class.getName());

    private final int requestsPerRound;
    private final int bufferSize;

    /**
     * @param requestsPerRound the request datagrams sent in each round
     * @param bufferSize the largest reply read
     */
    protected BroadcastScanner(int requestsPerRound, int bufferSize) {
        this.requestsPerRound = requestsPerRound;
        this.bufferSize = bufferSize;
    }

    /**
     * @return the request, without address; it is sent to the target and port
     */
    protected abstract DatagramPacket createRequestPacket();

    /**
     * @return the result for a reply from host, or <code>null</code> to drop the reply
     */
    protected abstract T createResult(BinaryReader reader, InetAddress host);

    public static InetAddress getTarget() throws IOException {
        return InetAddress.getByName(System.getProperty(TARGET_PROPERTY, "255.255.255.255"));
    }

    /**
     * Sends rounds of requests to the target on port and collects replies for timeoutMs after
     * each round. Equal results are kept once, in the order of arrival.
     *
     * @param port the port the servers listen on
     * @param localPort the local port, 0 for any
     * @param timeoutMs how long to wait for replies after each round
     * @param rounds how many rounds are sent
     */
    public final ImmutableList<T> scan(int port, int localPort, int timeoutMs, int rounds) throws IOException {
        ArrayBuilder<T> results = ArrayBuilder.create();
        InetAddress target = getTarget();
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(localPort))) {
            socket.setBroadcast(true);
            for (int round = 0; round < rounds; round++) {
                for (int i = 0; i < requestsPerRound; i++) {
                    DatagramPacket request = createRequestPacket();
                    request.setAddress(target);
                    request.setPort(port);
                    socket.send(request);
                }
                receive(socket, timeoutMs, results);
            }
        }
        return results.build();
    }

    private void receive(DatagramSocket socket, int timeoutMs, ArrayBuilder<T> results) throws IOException {
        long end = System.currentTimeMillis() + timeoutMs;
        byte[] buffer = new byte[bufferSize];
        for (long left = timeoutMs; left > 0; left = end - System.currentTimeMillis()) {
            DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
            socket.setSoTimeout((int) left);
            try {
                socket.receive(reply);
            } catch (SocketTimeoutException ex) {
                return;
            }
            try {
                BinaryReader reader = new BinaryReader(ByteSliceInputStream.wrap(reply.getData(), reply.getOffset(), reply.getLength()));
                T result = createResult(reader, reply.getAddress());
                if ((result != null) && !results.contains(result)) {
                    results.add(result);
                }
            } catch (RuntimeException | Error ex) {
                // A reply that can't be decoded (e.g. our own request echoed back) is dropped.
                LOG.fine("Dropped reply from " + reply.getAddress() + ": " + ex);
            }
        }
    }

}
