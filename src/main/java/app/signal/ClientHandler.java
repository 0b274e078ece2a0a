package app.signal;

import app.cache.ImageCodec;
import app.io2.Category;
import app.io2.EventType;
import app.io2.ItemReader;
import app.io2.Packet;
import app.io2.PacketReader;
import app.layout.model2.Train;
import app.net.BuildInfo;
import app.packet.PacketWriter;
import app.queue.LoopTask;
import app.queue.WorkerThread;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.logging.Logger;

/**
 * One client connection of an {@link InfoServer}. Packets for the client are queued and written on
 * a writer thread; the client's packets are read on an input thread. The client speaks first with
 * its build info (NETWORK/NONE): it is answered with the server's build info, then the session
 * state is streamed.
 */
final class ClientHandler {
	private static final Logger logger = Logger.getLogger(ClientHandler.class.getName());

	private final InfoServer server;
	private final Socket socket;
	private final PacketReader reader;
	private final PacketWriter writer;
	private final WorkerThread input;
	private final ItemReader request;

	ClientHandler(InfoServer server, Socket socket) throws IOException {
		this.server = server;
		this.socket = socket;
		this.reader = new PacketReader(new BufferedInputStream(socket.getInputStream()));
		this.writer = new PacketWriter(new BufferedOutputStream(socket.getOutputStream()));
		this.request = new ItemReader(server.getOwner(), ImageCodec.getInstance());
		this.input = new WorkerThread("Server Client " + socket.getInetAddress().getHostAddress(), new LoopTask() {
			@Override
			public boolean step() {
				return readNext();
			}

			@Override
			public void onFinished(boolean finishedNormally) {
				// The client went away or the connection failed: it leaves the server.
				close();
				ClientHandler.this.server.removeConnection(ClientHandler.this);
			}
		});
	}

	/**
	 * Starts reading; called once the handler is in the server's connections, so that the answers
	 * to the client's first packet reach it.
	 */
	void start() {
		input.start();
	}

	void send(Packet packet) {
		writer.enqueue(packet);
	}

	void close() {
		input.interrupt2();
		writer.close();
		try {
			socket.close();
		} catch (IOException ex) {
			logger.warning("Could not close client connection: " + ex);
		}
	}

	private boolean readNext() {
		try {
			handle(reader.readPacket());
			return true;
		} catch (IOException ex) {
			logger.info("Client disconnected: " + socket.getInetAddress().getHostAddress());
			return false;
		}
	}

	/**
	 * A client's request is applied through the same controller methods as a local change; the
	 * controller answers every client with the change event.
	 */
	private void handle(Packet packet) {
		request.open(packet);
		Category category = request.readCategory();
		EventType type = request.readEventType();
		BaseController owner = server.getOwner();
		if ((category == Category.NETWORK) && (type == EventType.NONE)) {
			BuildInfo client = request.readBuildInfo();
			SwitchBoardStreamer responder = server.getResponder();
			responder.sendNetwork(server.getInfo());
			responder.onSessionReady(client);
		} else if ((category == Category.CONTROL) && (type == EventType.PAUSE)) {
			owner.setPaused(request.readBoolean());
		} else if (category == Category.LOCOMOTIVE) {
			handleLocomotive(owner.getRegistry(), type);
		} else {
			logger.fine("Request not handled: " + packet);
		}
	}

	private void handleLocomotive(TrackRouteListener registry, EventType type) {
		String name = request.readString();
		Train loco = registry.findByName(name);
		if (loco == null) {
			logger.warning("Request for unknown loco: " + name);
			return;
		}
		switch (type) {
			case SET_DESIRED_SPEED:
				registry.setDesiredSpeed(loco, request.readSpeed());
				break;
			case SET_DIRECTION:
				registry.setDirection(loco, request.readDirection());
				break;
			case SET_FUNCTION:
				registry.setFunction(loco, request.readIndex(), request.readBoolean());
				break;
			case SET_DECODER_STEP:
				registry.setDecoderStep(loco, request.readStep());
				break;
			case SET_VEHICLE:
				registry.setStepDirection(loco, request.readStep(), request.readDirection());
				break;
			default:
				logger.fine("Loco request not handled: " + type);
				break;
		}
	}
}
