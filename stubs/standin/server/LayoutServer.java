/*
 * Stand-in for the layout server that the Android client talks to: the server role of the
 * desktop program, which is behind the licence check and is not run here (this program uses none
 * of the code's server classes, SessionController.openFile or InfoServer). Written from the wire
 * format the client reads (app.io2.ItemReader, app.signal.ClientSession) and the packets the
 * client's SwitchBoardStreamer sends:
 * - discovery: a UDP datagram with the client's build info on the port is answered with the
 *   server's build info;
 * - TCP on the same port: the client sends NETWORK/NONE with its build info and gets the server's,
 *   then the session: INITIALIZE, CLEAR_ALL, a SET list for each item kind (the locos, command
 *   stations, turnouts, blocks, train routes and trains of the data file, the others empty), the
 *   state of each train and loco, PROJECT, the switchboards (deflated XML), FINALIZED;
 * - each request of a client (speed, direction, function, decoder step, accessory state, pause,
 *   interface state, a train's route start, finish and stop, its reservations) is kept and
 *   answered to every client with the change event the client expects; a speed also gets the
 *   decoder step it gives (linear up to the loco's top speed), and a new session the state as
 *   last set.
 *
 * Start: java -cp <classes> standin.server.LayoutServer <data file> [port, default 7120]
 */
package standin.server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.logging.Logger;
import java.util.zip.DeflaterOutputStream;

public final class LayoutServer {

    private static final Logger LOG = Logger.getLogger(LayoutServer.class.getName());

    // Category codes
    static final int CLEAR_ALL = 0x00, INITIALIZE = 0x02, FINALIZED = 0x03, CONTROL = 0x04, LOCOMOTIVE = 0x10,
            ACCESSORY = 0x11, TRAIN = 0x16, TRAIN_ROUTE = 0x17, BLOCK = 0x19, INTERFACE = 0x20, SWITCHBOARDS = 0x30,
            PROJECT = 0x32, NETWORK = 0x33;
    /** The item kinds the client gets a SET list for, in the order it expects them. */
    static final int[] SET_LISTS = { 0x20, 0x12, 0x11, 0x14, 0x21, 0x19, 0x18, 0x1A, 0x17, LOCOMOTIVE, 0x15, 0x16,
            0x1E, 0x1C, 0x1B, 0x1F, 0x13 };
    // Event type codes
    static final int NONE = 0x00, SET = 0x03, PAUSED = 0x06, TRAIN_CHANGED = 0x0F, LOCOMOTIVE_CHANGED = 0x10,
            DECODER_DATA_CHANGED = 0x11, DIRECTION_CHANGED = 0x12, STEP_CHANGED = 0x13, DESIRED_SPEED_CHANGED = 0x14,
            FUNCTION_CHANGED = 0x16, FUNCTIONS_CHANGED = 0x17, CONTROL_CHANGED = 0x18, ROUTE_STATE_CHANGED = 0x19,
            BLOCKS_CHANGED = 0x1F, STATE_CHANGED = 0x22, INTERFACE_STATUS_CHANGED = 0x71, START = 0x80, STOP = 0x81,
            FINISH = 0x82, PAUSE = 0x86, ADD_RESERVATION = 0x88, REMOVE_RESERVATION = 0x8A, SET_VEHICLE = 0x90, SET_DECODER_STEP = 0x91, SET_DESIRED_SPEED = 0x92, SET_DIRECTION = 0x93,
            SET_FUNCTION = 0x94, SET_FUNCTIONS = 0x95, SET_STATE = 0xA2, SET_INTERFACE_STATUS = 0xF0,
            COMPRESSED = 0xFF;

    private final LayoutData data;
    private final int port;
    private final long startedAt = Instant.now().getEpochSecond();
    private final List<Client> clients = new CopyOnWriteArrayList<>();

    LayoutServer(LayoutData data, int port) {
        this.data = data;
        this.port = port;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: LayoutServer <data file> [port]");
            System.exit(2);
        }
        LayoutData data = new LayoutData(new File(args[0]));
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 7120;
        new LayoutServer(data, port).run();
    }

    void run() throws IOException {
        DatagramSocket discovery = new DatagramSocket(port);
        Thread answer = new Thread(() -> answerDiscovery(discovery), "Discovery");
        answer.setDaemon(true);
        answer.start();
        try (ServerSocket server = new ServerSocket(port)) {
            LOG.info("Stand-in layout server '" + data.name + "' on port " + port + ", " + data.locos.size() + " locos");
            while (true) {
                Client client = new Client(server.accept());
                clients.add(client);
                new Thread(client::serve, "Client " + client.socket.getInetAddress().getHostAddress()).start();
            }
        }
    }

    private byte[] buildInfo() {
        return new Wire().writeBuildInfo(data.name, "Stand-in", data.version, startedAt).toByteArray();
    }

    private void answerDiscovery(DatagramSocket socket) {
        byte[] buffer = new byte[1024];
        while (!socket.isClosed()) {
            try {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                socket.receive(request);
                if (request.getLength() == 0) {
                    continue;
                }
                byte[] reply = buildInfo();
                socket.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
                LOG.info("Discovery answered to " + request.getAddress().getHostAddress());
            } catch (IOException ex) {
                LOG.warning("Discovery: " + ex);
            }
        }
    }

    /** Sends a packet to every client. */
    private void broadcast(Wire packet) {
        for (Client client : clients) {
            client.send(packet);
        }
    }

    /** One client connection. */
    private final class Client {
        final Socket socket;
        private final OutputStream out;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new BufferedOutputStream(socket.getOutputStream());
        }

        synchronized void send(Wire packet) {
            try {
                packet.sendTo(out);
                out.flush();
            } catch (IOException ex) {
                LOG.warning("Could not send to " + socket.getInetAddress() + ": " + ex);
            }
        }

        void serve() {
            try {
                Wire.Reader in = new Wire.Reader(new BufferedInputStream(socket.getInputStream()));
                while (true) {
                    handle(in.readPacket());
                }
            } catch (IOException ex) {
                LOG.info("Client " + socket.getInetAddress().getHostAddress() + " left: " + ex);
            } finally {
                clients.remove(this);
                try {
                    socket.close();
                } catch (IOException ignore) {
                    // closing anyway
                }
            }
        }

        private void handle(byte[] packet) throws IOException {
            int category = packet[0] & 0xFF;
            int type = packet[1] & 0xFF;
            Wire.Reader in = new Wire.Reader(new ByteArrayInputStream(packet, 2, packet.length - 2));
            if (category == NETWORK && type == NONE) {
                String client = in.readString();
                LOG.info("Session with " + client);
                send(Wire.packet(NETWORK, NONE).writeBytes(buildInfo()));
                sendSession();
            } else if (category == LOCOMOTIVE) {
                handleLoco(type, in);
            } else if (category == TRAIN) {
                handleTrain(type, in);
            } else if (category == ACCESSORY && type == SET_STATE) {
                String name = in.readString();
                byte[] rest = in.readRest();
                // The state is followed by an int value, which the change event leaves out.
                byte[] state = Arrays.copyOf(rest, Math.max(0, rest.length - 4));
                data.turnouts.stream().filter(t -> t.name.equals(name)).forEach(t -> t.state = state);
                broadcast(Wire.packet(ACCESSORY, STATE_CHANGED).writeString(name).writeBytes(state));
            } else if (category == CONTROL && type == PAUSE) {
                broadcast(Wire.packet(CONTROL, PAUSED).writeBoolean(in.readBoolean()));
            } else if (category == INTERFACE && type == SET_INTERFACE_STATUS) {
                // The track state is its value byte both ways (the client reads it as it sent it).
                String name = in.readString();
                byte[] state = { (byte) in.readByte() };
                data.interfaces.stream().filter(i -> i.name.equals(name)).forEach(i -> i.state = state);
                broadcast(Wire.packet(INTERFACE, INTERFACE_STATUS_CHANGED).writeString(name).writeBytes(state));
            } else {
                LOG.info(String.format("Request %02x/%02x not answered", category, type));
            }
        }

        private void handleLoco(int type, Wire.Reader in) throws IOException {
            String name = in.readString();
            LayoutData.Loco loco = data.find(name);
            if (loco == null) {
                LOG.warning("No loco '" + name + "'");
                return;
            }
            Wire answer;
            synchronized (loco) {
                switch (type) {
                    case SET_DESIRED_SPEED:
                        loco.speed = in.readFloat();
                        loco.step = loco.stepOf(loco.speed);
                        broadcast(Wire.packet(LOCOMOTIVE, DESIRED_SPEED_CHANGED).writeString(name).writeFloat(loco.speed));
                        answer = Wire.packet(LOCOMOTIVE, STEP_CHANGED).writeString(name).writeCompactInt(loco.step);
                        break;
                    case SET_DIRECTION:
                        loco.direction = (byte) in.readByte();
                        answer = Wire.packet(LOCOMOTIVE, DIRECTION_CHANGED).writeString(name).writeByte(loco.direction);
                        break;
                    case SET_FUNCTION: {
                        int index = in.readCompactInt();
                        boolean on = in.readBoolean();
                        if (index < Long.SIZE) {
                            loco.functionsOn = on ? loco.functionsOn | 1L << index : loco.functionsOn & ~(1L << index);
                        }
                        answer = Wire.packet(LOCOMOTIVE, FUNCTION_CHANGED).writeString(name).writeCompactInt(index)
                                .writeBoolean(on);
                        break;
                    }
                    case SET_FUNCTIONS: {
                        // The count of 64-bit words, then the words; the first word is kept.
                        int words = in.readCompactInt();
                        loco.functionsOn = words > 0 ? in.readLong() : 0L;
                        answer = Wire.packet(LOCOMOTIVE, FUNCTIONS_CHANGED).writeString(name);
                        writeFunctions(answer, loco);
                        break;
                    }
                    case SET_DECODER_STEP:
                        loco.step = in.readCompactInt();
                        answer = Wire.packet(LOCOMOTIVE, STEP_CHANGED).writeString(name).writeCompactInt(loco.step);
                        break;
                    case SET_VEHICLE:
                        loco.step = in.readCompactInt();
                        loco.direction = (byte) in.readByte();
                        answer = Wire.packet(LOCOMOTIVE, DECODER_DATA_CHANGED).writeString(name)
                                .writeCompactInt(loco.step).writeByte(loco.direction);
                        break;
                    default:
                        LOG.info(String.format("Loco request %02x not answered", type));
                        return;
                }
            }
            broadcast(answer);
        }

        private void handleTrain(int type, Wire.Reader in) throws IOException {
            String name = in.readString();
            LayoutData.Train train = data.findTrain(name);
            if (train == null) {
                LOG.warning("No train '" + name + "'");
                return;
            }
            synchronized (train) {
                switch (type) {
                    case START:
                        // The route starts under the control the client sends (a VehicleControl value).
                        train.control = in.readByte();
                        train.routeState = 1; // ACTIVE
                        broadcast(Wire.packet(TRAIN, CONTROL_CHANGED).writeString(name).writeByte(train.control));
                        break;
                    case FINISH:
                        train.routeState = 2; // FINISHING
                        break;
                    case STOP:
                        train.routeState = 0; // NONE
                        break;
                    case ADD_RESERVATION:
                        // The next block of the train's route (the request names none or that block).
                        if (train.reserved.size() + 1 < train.route.blocks.size()) {
                            train.reserved.add(train.route.blocks.get(train.reserved.size() + 1));
                        }
                        broadcast(writeBlocks(Wire.packet(TRAIN, BLOCKS_CHANGED).writeString(name), train));
                        return;
                    case REMOVE_RESERVATION:
                        if (!train.reserved.isEmpty()) {
                            train.reserved.remove(train.reserved.size() - 1);
                        }
                        broadcast(writeBlocks(Wire.packet(TRAIN, BLOCKS_CHANGED).writeString(name), train));
                        return;
                    default:
                        LOG.info(String.format("Train request %02x not answered", type));
                        return;
                }
                broadcast(Wire.packet(TRAIN, ROUTE_STATE_CHANGED).writeString(name).writeByte(train.routeState));
            }
        }

        /** The session stream, in the order the client expects it. */
        private void sendSession() throws IOException {
            send(Wire.packet(INITIALIZE, NONE));
            send(Wire.packet(CLEAR_ALL, NONE));
            for (int category : SET_LISTS) {
                Wire list = Wire.packet(category, SET).writeString(null);
                if (category == LOCOMOTIVE) {
                    writeItems(list, data.locos, loco -> loco.name, LayoutServer::writeLocomotive);
                } else if (category == INTERFACE) {
                    writeItems(list, data.interfaces, station -> station.name, LayoutServer::writeInterface);
                } else if (category == ACCESSORY) {
                    writeItems(list, data.turnouts, turnout -> turnout.name, LayoutServer::writeTurnout);
                } else if (category == BLOCK) {
                    writeItems(list, data.blocks, block -> block.name, LayoutServer::writeBlock);
                } else if (category == TRAIN_ROUTE) {
                    writeItems(list, data.routes, route -> route.name, LayoutServer::writeTrainRoute);
                } else if (category == TRAIN) {
                    writeItems(list, data.trains, train -> train.name, LayoutServer::writeTrain);
                } else {
                    list.writeCompactInt(0);
                }
                send(list);
            }
            for (LayoutData.Item station : data.interfaces) {
                byte[] state = station.state;
                if (state != null) {
                    send(Wire.packet(INTERFACE, INTERFACE_STATUS_CHANGED).writeString(station.name).writeBytes(state));
                }
            }
            for (LayoutData.Train train : data.trains) {
                synchronized (train) {
                    send(trainState(train, data.find(train.loco)));
                }
            }
            for (LayoutData.Loco loco : data.locos) {
                send(locoState(loco, data.trainOf(loco)));
            }
            send(Wire.packet(PROJECT, NONE));
            send(switchboards());
            send(Wire.packet(FINALIZED, NONE));
        }
    }

    /** A SET list's items: the count, then per item its id, the length of the rest, the changed flag and the item. */
    static <T> void writeItems(Wire list, List<T> items, Function<T, String> id, BiConsumer<Wire, T> writer) {
        list.writeCompactInt(items.size());
        for (T item : items) {
            Wire w = new Wire().writeBoolean(true);
            writer.accept(w, item);
            list.writeString(id.apply(item)).writeInt(w.size()).writeBytes(w.toByteArray());
        }
    }

    /** A loco item, in the order the writer of the layout's items gives its fields. */
    static void writeLocomotive(Wire w, LayoutData.Loco loco) {
        w.writeString(loco.name).writeString(loco.description);
        w.writeByte(0); // no id
        w.writeInt(0); // options: none
        w.writeString(null); // interface
        // address chain: the loco's address, then the 0 that ends the chain
        if (loco.address > 0) {
            w.writeCompactInt(loco.address);
        }
        w.writeCompactInt(0);
        // decoder format: protocol DCC, its step format (14, 28 or 126), bit count, long form, no flags
        int format = loco.decoderSteps();
        w.writeEnum(2, "DCC").writeCompactInt(format).writeCompactInt(format + 1).writeBoolean(format > 14)
                .writeByte(0);
        w.writeCompactInt(0); // addressed values
        w.writeEnum(0, null); // polarity
        w.writeBoolean(true); // active
        w.writeEnum(0, null); // loco type
        w.writeFloat(loco.length);
        w.writeEnum(0, null).writeEnum(0, null); // gauge and cabin
        w.writeFloat(0f).writeFloat(0f); // delay forward and backward
        w.writeCompactInt(0); // feedback offsets
        w.writeCompactInt(loco.speedSteps);
        int count = loco.functions.isEmpty() ? 0 : loco.functions.lastKey() + 1;
        w.writeCompactInt(count);
        for (int i = 0; i < count; i++) {
            // catalog name (empty: a plain function, null: no function), description, flags
            // (momentary 1, inverted 2), duration
            String label = loco.functions.get(i);
            w.writeString(label != null ? "" : null).writeString(label).writeByte(0).writeCompactInt(0);
        }
        w.writeCompactInt(loco.maxSpeed);
        w.writeByte(loco.direction);
        w.writeCompactInt(0); // kickstart
        w.writeByte(0).writeByte(0); // no acceleration and deceleration simulation
        // speed profiles: forward the speed at each decoder step, linear up to the top speed (the
        // client's scale and the speed it shows for a step); backward none (the forward one holds)
        w.writeCompactInt(loco.decoderSteps() + 1);
        for (int step = 0; step <= loco.decoderSteps(); step++) {
            w.writeFloat((float) step * loco.maxSpeed / loco.decoderSteps());
        }
        w.writeCompactInt(0);
        w.writeFloat(0f).writeFloat(0f); // speed limits forward and backward
        w.writeBoolean(false).writeCompactInt(0); // access rules
        w.writeInt(0).writeInt(0); // maintenance
        w.writeInt(0).writeInt(0).writeByte(0).writeBoolean(false); // fuel
        w.writeString("").writeString("").writeBoolean(false); // no image
        w.writeString(null); // train
        w.writeByte(0); // no decoder id
    }

    /** A command station, in the order the writer of the layout's interfaces gives its fields. */
    static void writeInterface(Wire w, LayoutData.Item station) {
        w.writeString(station.name).writeString(station.description);
        w.writeByte(0); // no id
        w.writeInt(0); // options: none
        w.writeBoolean(true); // active
        w.writeEnum(0, "DEMO"); // a command station without a connection
        w.writeInt(0); // control types
        w.writeByte(0); // default protocol
        w.writeCompactInt(0); // switch time
        w.writeInt(0).writeInt(0); // feedback delay on and off
        w.writeCompactInt(0); // nodes
        w.writeString("").writeCompactInt(0); // meters: name, none
        w.writeString("").writeString("").writeBoolean(false); // no image
        w.writeInt(0); // timeout
        w.writeByte(0); // connection: none
        w.writeCompactInt(0).writeCompactInt(0); // settings and measurement devices
    }

    /** A turnout accessory in its state (straight until set), in the order the writer of accessories gives. */
    static void writeTurnout(Wire w, LayoutData.Item turnout) {
        w.writeString(turnout.name).writeString(turnout.description);
        w.writeByte(0); // no id
        w.writeInt(0); // options: none
        w.writeString(null); // interface
        w.writeCompactInt(0).writeByte(0); // addresses: none, then the (0, NONE) end
        w.writeByte(0).writeByte(0); // default protocol and output device
        w.writeCompactInt(0); // addressed values
        w.writeInt(0).writeInt(0); // switch time and state delay
        w.writeByte(2); // device type TURNOUT
        w.writeEnum(1, turnout.type.isEmpty() ? "LEFT" : turnout.type);
        w.writeFloat(0f).writeCompactInt(0); // switching lengths: default, none by state
        w.writeCompactInt(0); // speeds by state
        byte[] state = turnout.state;
        if (state != null) {
            w.writeBytes(state);
        } else {
            w.writeByte(2).writeByte(0).writeString("STRAIGHT"); // state: device type, 0, state name
        }
        w.writeByte(2).writeCompactInt(0); // state outputs: device type, none
        w.writeCompactInt(0).writeCompactInt(0).writeCompactInt(0); // state and occupancy feedbacks, relays
    }

    /** A block with nothing at its sides, in the order the writer of blocks gives its fields. */
    static void writeBlock(Wire w, LayoutData.Item block) {
        w.writeString(block.name).writeString(block.description);
        w.writeByte(0); // no id
        w.writeInt(0); // options: none
        w.writeString(null).writeCompactInt(0); // no interface, no address
        w.writeEnum(2, "UNKNOWN"); // polarity
        w.writeBoolean(true); // active
        w.writeEnum(1, "FREE").writeEnum(2, "BOTH").writeEnum(2, "N"); // type, direction, gauge
        w.writeFloat(100f).writeFloat(0f).writeFloat(0f); // length, margin, slope
        w.writeString(null).writeString(null).writeString(null).writeString(null).writeFloat(0f); // relay, booster,
                                                                                                // station, crossing
        w.writeCompactInt(0); // feedbacks
        for (int side = 0; side < 2; side++) {
            // next, then previous side: no signals or feedbacks, no states, no platform, no speeds, no link
            w.writeString(null).writeBoolean(false).writeString(null).writeFloat(0f).writeString(null).writeFloat(0f);
            w.writeString(null).writeString(null).writeString(null).writeString(null);
            w.writeInt(0).writeFloat(0f).writeFloat(0f).writeByte(0);
            w.writeFloat(0f).writeFloat(0f).writeFloat(0f).writeFloat(0f).writeFloat(0f).writeByte(CLEAR_ALL);
        }
        w.writeFloat(0f); // shunt distance
    }

    /** A train route through its blocks, in the order the writer of train routes gives its fields. */
    static void writeTrainRoute(Wire w, LayoutData.Item route) {
        w.writeString(route.name).writeString(route.description);
        w.writeByte(0).writeInt(0).writeBoolean(true); // no id, no options, active
        w.writeEnum(0, "DEFAULT"); // route type
        w.writeCompactInt(0).writeCompactInt(0).writeCompactInt(0); // repeat, reservation and reserved start counts
        w.writeEnum(1, "ALLOWED"); // direction change
        w.writeCompactInt(route.blocks.size());
        for (String block : route.blocks) {
            // a block side (tag 0; the block, side NEXT), marker, order, no lock types, no waiting, no actions
            w.writeByte(0).writeString(block).writeByte(1);
            w.writeEnum(0, "NONE").writeEnum(0, "ORDER").writeInt(0).writeByte(0);
            w.writeCompactInt(0).writeCompactInt(0).writeCompactInt(0);
        }
    }

    /** A train of one loco with its route selected, in the order the writer of trains gives its fields. */
    static void writeTrain(Wire w, LayoutData.Train train) {
        w.writeString(train.name).writeString(train.description);
        w.writeByte(0).writeInt(0).writeBoolean(true); // no id, no options, active
        w.writeString(null).writeFloat(0f); // no train type, length
        w.writeEnum(2, "N").writeEnum(0, "NONE"); // gauge and cabin
        w.writeFloat(train.maxSpeed).writeFloat(train.maxSpeed); // speed limits: the loco's top speed
        w.writeCompactInt(0); // feedback offsets
        w.writeBoolean(false).writeCompactInt(0); // access rules
        w.writeCompactInt(0); // timed functions
        // vehicles: the loco (type LOCOMOTIVE, forward), leading
        w.writeCompactInt(1).writeByte(1).writeByte(1).writeString(train.loco).writeBoolean(true);
        w.writeCompactInt(0).writeString(train.route.name); // no route list, the selected route
        w.writeBoolean(false).writeCompactInt(0); // combined access rules
    }

    /**
     * Speeds (desired, actual) and direction of a train, those its lead loco keeps; its control,
     * blocks, route state and route info.
     */
    static Wire trainState(LayoutData.Train train, LayoutData.Loco lead) {
        Wire w = Wire.packet(TRAIN, TRAIN_CHANGED).writeString(train.name);
        float speed = lead != null ? lead.speed : 0f;
        w.writeFloat(speed).writeFloat(speed).writeByte(lead != null ? lead.direction : 1).writeByte(train.control);
        writeBlocks(w, train);
        return w.writeByte(train.routeState).writeByte(0).writeString(""); // route info: level INFO, no message
    }

    /** The blocks a train holds: its block, the blocks reserved ahead, no released ones. */
    static Wire writeBlocks(Wire w, LayoutData.Train train) {
        w.writeString(train.block()).writeCompactInt(train.reserved.size());
        train.reserved.forEach(w::writeString);
        return w.writeCompactInt(0);
    }

    /** Speed, step, direction, odometer, functions that are on, and train of a loco. */
    static Wire locoState(LayoutData.Loco loco, String train) {
        Wire w = Wire.packet(LOCOMOTIVE, LOCOMOTIVE_CHANGED).writeString(loco.name);
        w.writeFloat(loco.speed).writeCompactInt(loco.step).writeByte(loco.direction);
        w.writeDouble(0).writeDouble(0).writeLong(0); // odometer
        writeFunctions(w, loco);
        return w.writeString(train);
    }

    /** The functions that are on: the count of 64-bit words, then the words. */
    static void writeFunctions(Wire w, LayoutData.Loco loco) {
        if (loco.functionsOn == 0L) {
            w.writeCompactInt(0);
        } else {
            w.writeCompactInt(1).writeLong(loco.functionsOn);
        }
    }

    /** The switchboards as deflated XML, after their length as a 4-byte compact int. */
    Wire switchboards() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflate = new DeflaterOutputStream(bytes)) {
            deflate.write(data.switchboards.getBytes(Charset.forName("UTF-16")));
        }
        byte[] zipped = bytes.toByteArray();
        return Wire.packet(SWITCHBOARDS, COMPRESSED).writeInt(zipped.length | (3 << 30)).writeBytes(zipped);
    }
}
