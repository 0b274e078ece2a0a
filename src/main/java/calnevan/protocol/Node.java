/*
 * Represents one device in a tree of nodes and runs its request/reply exchange with that device.
 * request, requestWith and forwardRequest stamp an outgoing message with the next sequence number
 * and pass it to sendAndWait. sendAndWait blocks on this object's monitor until accept, which is
 * fed incoming messages, stores a matching reply or an error and wakes it. Fire-and-forget sends
 * go straight to host.getSender(), and I/O failures on paths that do not throw are handed to
 * host.onError. initialize fills the cached versions, features, strings and child node table, and
 * handleRequest answers another party's queries from that cache, forwarding whatever it cannot
 * answer. Sequence numbers start at 0, then cycle through 1..255 and skip 0 after each wrap.
 */
package calnevan.protocol;

import app.archive.Version;
import app.collect.immutable.ArrayBuilder;
import app.collect.immutable.ListDeque;
import app.layout.model2.Address3;
import app.layout.model2.ObjectType2;
import app.net.transport.SequencedTarget;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class Node {

	private static final Logger logger = Logger.getLogger(Node.class.getName());

	private final NodeId uniqueId;
	private final NodeHost host;
	private final NodeAddress address;

	/**
	 * Holds the requested state only while switchState's request runs. watchdog reads it,
	 * separately from stateRef.
	 */
	private BoosterState state;
	/**
	 * Replaced as a whole by loadNodeTable, addNode and updateNode, so readers on other threads
	 * see either the old table or the new one.
	 */
	private volatile NodeTable nodeTable;
	private volatile FeatureSet2 features;
	private volatile String product;
	private volatile String name;
	private volatile FeedbackNode listener;

	/**
	 * Null until loaded. While it is null, handleRequest forwards version queries instead of
	 * answering them.
	 */
	private volatile Version pVersion;
	private volatile Version swVersion;

	// variables for message handling
	private int seqNum;
	/**
	 * 0 means any incoming sequence number is accepted. checkSequence advances it after every
	 * sequenced message.
	 */
	private int expectedSeq;
	/**
	 * Set and cleared by stall messages in accept. sendAndWait does not send while it is true.
	 */
	private boolean sysBusy;
	/**
	 * The message awaiting a reply. While it is non-null, further sendAndWait callers wait.
	 */
	private CalnevanMessage pendingRequest;
	private CalnevanMessage pendingReply;
	private MessageError pendingError;
	/**
	 * waitForReply measures its deadline from this value, so a resend made in resendSequence
	 * restarts the wait.
	 */
	private long lastSendTime;

	/**
	 * Shared with copies made by the private constructor, so a node and its id-carrying copy
	 * report the same current state.
	 */
	private final AtomicReference<BoosterState> stateRef;

	/**
	 * Used by getUniqueNode to attach a queried id while keeping address, host, sequence counters,
	 * cached data and the same stateRef. Versions, listener and the pending-message fields keep
	 * their defaults.
	 */
	private Node(NodeId uniqueId, Node other) {
		this.uniqueId = uniqueId;
		this.address = other.address;
		this.host = other.host;
		this.seqNum = other.seqNum;
		this.expectedSeq = other.expectedSeq;

		this.state = other.state;
		this.nodeTable = other.nodeTable;
		this.features = other.features;
		this.product = other.product;
		this.name = other.name;
		this.stateRef = other.stateRef;
	}

	public Node(NodeId uniqueId, NodeAddress address, NodeHost host) {
		this.uniqueId = uniqueId;
		this.address = address;
		this.host = host;
		this.seqNum = 0;
		this.expectedSeq = 0;

		this.state = BoosterState.UNKNOWN;
		this.nodeTable = NodeTable.empty;
		this.features = FeatureSet2.EMPTY;
		this.product = "";
		this.name = "";
		this.stateRef = new AtomicReference<>(BoosterState.UNKNOWN);
	}

	/**
	 * Local message types are sent back out unsequenced (trailer 0). All others go through
	 * forwardMessage, which gives them a fresh sequence number.
	 */
	private void processMessage(CalnevanMessage reply) {
		try {
			MessageType type = reply.getType();
			if (type.isLocalMessage()) {
				send(reply.withSequence(0));
			} else {
				forwardMessage(reply);
			}
			if (logger.isLoggable(Level.FINE)) {
				logger.fine(reply.toString());
			}
		} catch (IOException e) {
			host.onError(e);
		}
	}

	/**
	 * Called from accept on a sequence error while the monitor is held. It walks sequence numbers
	 * from first up to but not including last, wrapping 255 to 1, and resends the pending request
	 * whenever its trailer equals the number visited. For example, first=254 and last=2 visits
	 * 254, 255 and 1. When first equals last, nothing is visited.
	 */
	private synchronized void resendSequence(int first, int last) {
		int count = 0;
		int n = first;
		while (n != last) {
			if (pendingRequest.getTrailer() == n) {
				// resend message
				CalnevanMessage msg = pendingRequest.withSequence(nextSeq());
				try {
					send(msg);
					// Tracking the resent copy lets isResponseTo match the reply to the new
					// number, and resetting lastSendTime extends waitForReply's deadline.
					pendingRequest = msg;
					lastSendTime = System.currentTimeMillis();
				} catch (IOException e) {
					host.onError(e);
				}
				count++;
				if (logger.isLoggable(Level.CONFIG)) {
					logger.config("Sequence resend " + msg);
				}
			}
			if (n == 255) {
				n = 1;
			} else {
				n++;
			}
		}
		if (count == 0) {
			if (logger.isLoggable(Level.INFO)) {
				logger.info("Sequence error (" + first + "), but no retransmits.");
			}
		}
	}

	/**
	 * Sends one GETALL to get the count in byte 0, then up to that many GETNEXT requests. It stops
	 * early on a missing reply or FEATURE_NA. It returns false only when GETALL gets no answer, in
	 * which case the previous features stay.
	 */
	private final boolean loadFeatures() throws IOException {
		CalnevanMessage answer = request(MessageType.FEATURE_GETALL);
		if (answer == null) {
			return false;
		}
		int count = answer.getUnsignedByteAt(0);
		if (count != 0) {
			ArrayBuilder builder = ArrayBuilder.createWithCapacity(count);
			for (int i = 0; i < count; i++) {
				CalnevanMessage message = request(MessageType.FEATURE_GETNEXT);
				if ((message == null) || (message.getType() == MessageType.FEATURE_NA)) {
					break;
				}
				int featureCode = message.getUnsignedByteAt(0);
				int featureValueCode = message.getUnsignedByteAt(1);
				FeatureId f = FeatureId.fromCode(featureCode);
				// Codes that FeatureId does not know are dropped rather than stored.
				if (!f.isNone()) {
					FeatureValue feature = FeatureValue.of(f, featureValueCode);
					builder.add(feature);
				}
			}
			// The list is sorted before FeatureSet2 is built from it.
			builder.sortNatural();
			features = FeatureSet2.fromList(builder.build());
		} else {
			features = FeatureSet2.EMPTY;
		}
		return true;
	}

	/**
	 * Returns the matching reply, or null on timeout, on a reported error, or when interrupted
	 * before sending. wait releases the monitor, so accept can run on the receiving thread and
	 * fill pendingReply.
	 */
	private synchronized CalnevanMessage sendAndWait(CalnevanMessage msg) throws IOException {
		while ((pendingRequest != null) || sysBusy) {
			try {
				wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return null;
			}
		}
		send(msg);
		final long start = System.currentTimeMillis();
		pendingRequest = msg;
		lastSendTime = start;
		pendingReply = null;
		// The first attempt waits 200 ms. Only when neither a reply nor an error came back is the
		// message resent with a new sequence number, and that attempt waits another 100 ms.
		CalnevanMessage reply = waitForReply(msg, 200);
		if ((reply == null) && (pendingError == null)) {
			// no reply and no error reported on first send, so try again
			CalnevanMessage resend = msg.withSequence(nextSeq());
			if (logger.isLoggable(Level.INFO)) {
				logger.info("Resending: " + resend);
			}
			send(resend);
			pendingRequest = resend;
			lastSendTime = System.currentTimeMillis();
			reply = waitForReply(resend, 100);
		}
		// Clearing these before notifyAll lets the next caller blocked in the loop above proceed.
		// pendingError does not carry over into its wait.
		pendingRequest = null;
		pendingReply = null;
		pendingError = null;
		if (reply == null) {
			if (logger.isLoggable(Level.WARNING)) {
				logger.warning("No answer: " + msg);
			}
		} else {
			if (logger.isLoggable(Level.CONFIG)) {
				long duration = System.currentTimeMillis() - start;
				// Only replies slower than 100 ms are logged.
				if (duration > 100) {
					logger.config("Response after " + duration + " ms : " + reply);
				}
			}
		}
		notifyAll();
		return reply;
	}

	/**
	 * String pair (0, 0) holds the product. The old value is kept when getString finds no valid
	 * answer.
	 */
	private void loadProduct() throws IOException {
		String product = getString(0, 0);
		if (product != null) {
			this.product = product;
		}
	}

	/**
	 * The reply carries two bytes, minor then major, so the patch stays -1.
	 */
	private void loadPVersion() throws IOException {
		CalnevanMessage msg = request(MessageType.SYS_GET_P_VERSION);
		if (msg != null) {
			Version v = parseVersion(msg, 0, 2);
			if (v != null) {
				pVersion = v;
			}
		}
	}

	/**
	 * The reply carries three bytes: patch, minor, major.
	 */
	private void loadSwVersion() throws IOException {
		CalnevanMessage msg = request(MessageType.SYS_GET_SW_VERSION);
		if (msg != null) {
			Version v = parseVersion(msg, 0, 3);
			if (v != null) {
				swVersion = v;
			}
		}
	}

	/**
	 * String pair (0, 1) holds the name. The old value is kept on no valid answer.
	 */
	private void loadName() throws IOException {
		String name = getString(0, 1);
		if (name != null) {
			this.name = name;
		}
	}

	private void send(CalnevanMessage message) throws IOException {
		host.getSender().write(message);
	}

	/**
	 * Checks if the sequence number of the message is the expected one.
	 * 
	 * @param message to be checked
	 * @return true if ok, else false
	 */
	private boolean checkSequence(CalnevanMessage message) {
		// A trailer of 0 marks an unsequenced message and leaves the expectation untouched.
		// Otherwise the expectation moves to value+1 even on a mismatch, so a single gap logs one
		// warning instead of one per message. For example, value 255 gives an expectation of 1.
		int value = message.getTrailer();
		if (value == 0) {
			return true;
		}
		boolean result = (expectedSeq == 0) || (expectedSeq == value);
		if (!result) {
			if (logger.isLoggable(Level.WARNING)) {
				logger.warning("Unexpected sequence number " + value + " received, expecting " + expectedSeq + " for "
						+ message);
			}
		}
		expectedSeq = (value < 255) ? (value + 1) : 1;
		return result;
	}

	/**
	 * Starts at the root with an empty id. getUniqueNode can later fetch the real id.
	 */
	public static Node create(NodeHost host) {
		return new Node(NodeId.EMPTY, NodeAddress.ROOT, host);
	}

	/**
	 * The deadline is lastSendTime + timeout, recomputed after every wake, so spurious wakeups are
	 * absorbed and a resend pushes the deadline back. It returns null as soon as pendingError is
	 * set with no reply. An interrupt restores the flag, and the loop continues until the
	 * deadline.
	 */
	private synchronized CalnevanMessage waitForReply(CalnevanMessage msg, int timeout) {
		long remain = timeout;
		long maxwait = remain;
		while (remain > 0) {
			try {
				wait(remain);
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
			}
			CalnevanMessage reply = pendingReply;
			if ((reply != null) || (pendingError != null)) {
				return reply;
			}
			remain = lastSendTime + maxwait - System.currentTimeMillis();
		}
		return null;
	}

	/**
	 * Returns the current number, then advances it. For example, when seqNum is 255 it returns 255
	 * and the next call gets 1. Every caller in this class holds the monitor.
	 */
	private int nextSeq() {
		int result = seqNum;
		this.seqNum++;
		if (seqNum > 255) {
			seqNum = 1;
		}
		return result;
	}

	private String getString(int index, int name) throws IOException {
		CalnevanMessage msg = requestWith(MessageType.STRING_GET, index, name);
		// The reply must echo both selector bytes and carry more than two bytes. The text starts
		// at byte 2.
		if ((msg != null) && (msg.getSize2() > 2) && (msg.getUnsignedByteAt(0) == index)
				&& (msg.getUnsignedByteAt(1) == name)) {
			return msg.getTrimmedStringAt(2);
		}
		return null;
	}

	/**
	 * Bytes are read lowest part first. With count 3 and bytes [5, 2, 1], the result is patch 5,
	 * minor 2, major 1. With count 2, minor and major are read and patch stays -1. Returns null
	 * when fewer than count bytes follow start.
	 */
	private Version parseVersion(CalnevanMessage msg, int start, int count) {
		int len = msg.getSize2() - start;
		if (len < count) {
			return null;
		}
		int patch = -1;
		int minor = -1;
		int major;
		int offs = start;
		if (count > 2) {
			patch = msg.getUnsignedByteAt(offs);
			offs++;
		}
		if (count > 1) {
			minor = msg.getUnsignedByteAt(offs);
			offs++;
		}
		major = msg.getUnsignedByteAt(offs);
		return Version.ofMajorMinorPatch(major, minor, patch);
	}

	public boolean hasSecAck() {
		FeatureValue value = getFeature(FeatureId.BM_SECACK_ON);
		return (value != null) && (value.getValue() != 0);
	}

	/**
	 * Re-sends GO only when the state field is not known and the current state in stateRef is GO.
	 * Otherwise it only logs.
	 */
	public synchronized void watchdog() {
		boolean ignore = state.isKnown();
		if (!ignore) {
			ignore = (getState() != BoosterState.GO);
		}
		if (ignore) {
			if (logger.isLoggable(Level.FINE)) {
				logger.finer("Watchdog ignored for " + getUniqueId().toShortString());
			}
		} else {
			try {
				sendWith(MessageType.CS_SET_STATE, BoosterState.GO.getValue());
			} catch (IOException e) {
				host.onError(e);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (logger.isLoggable(Level.FINER)) {
				logger.finer("Watchdog poll for " + getUniqueId().toShortString());
			}
		}
	}

	/**
	 * Answers another party's queries from cached data. Node table and feature listing use a
	 * per-address counter in sender.getIndex(): GETALL resets it and each GETNEXT reads and
	 * advances it. Cases that break send their reply at the end. Mirror messages are dropped, and
	 * unhandled types are forwarded through processMessage.
	 */
	public void handleRequest(SequencedTarget<CalnevanMessage> sender, CalnevanMessage request) {
		CalnevanMessage reply = null;
		switch (request.getType()) {
		case NODETAB_GETNEXT: {
			int nodeNum = sender.getIndex().getCounter(address).getAndIncrement();
			Node nd = nodeTable.getNode(nodeNum);
			if (nd != null) {
				int domain = nodeTable.getVersion();
				// The child's step at this node's depth is its local address. For example, if this
				// node is at depth 1 with address 3, child 3.7 yields 7.
				int localAddress = nd.getAddress().getSub(address.getDepth());
				NodeId id = nd.getUniqueId();
				int uid0 = id.getFlags();
				int uid1 = id.getVendorId();
				int uid2 = id.getProductId();
				// Payload: domain, local address, the flags as low byte then high byte, vendor id,
				// then product id as four bytes from low to high.
				reply = CalnevanMessage.ofIntPayload(address, 0, MessageType.NODETAB, domain, localAddress, uid0 & 0xff,
						(uid0 >> 8) & 0xff, uid1, uid2 & 0xff, (uid2 >> 8) & 0xff, (uid2 >> 16) & 0xff,
						(uid2 >> 24) & 0xff);
			} else {
				reply = CalnevanMessage.ofIntPayload(address, 0, MessageType.NODE_NA, -1);
			}
			// send answer immediately
			sender.send(reply);
			return;
		}
		case NODETAB_GETALL: {
			if (logger.isLoggable(Level.CONFIG)) {
				logger.config("Node table get all = " + nodeTable.size());
			}
			// reset index
			sender.getIndex().setValue(address, 0);
			// send result immediately
			reply = CalnevanMessage.ofIntPayload(address, 0, MessageType.NODETAB_COUNT, nodeTable.size());
			sender.send(reply);
			return;
		}
		case SYS_ENABLE: {
			logger.fine("Receiver: System enable");
			return;
		}
		case SYS_CLOCK: {
			logger.fine("Receiver: System clock");
			return;
		}
		case SYS_DISABLE: {
			logger.fine("Receiver: System disable");
			return;
		}
		case SYS_GET_SW_VERSION:
			// Without a loaded version, the query goes on to the device instead of being answered.
			if (swVersion != null) {
				// Same byte order that parseVersion reads: patch, minor, major.
				reply = CalnevanMessage.ofIntPayload(address, 0, MessageType.SYS_SW_VERSION, swVersion.getPatch(),
						swVersion.getMinor(), swVersion.getMajor());
			} else {
				processMessage(request);
				return;
			}
			break;
		case SYS_GET_P_VERSION:
			if (pVersion != null) {
				reply = CalnevanMessage.ofIntPayload(address, 0, MessageType.SYS_P_VERSION, pVersion.getMinor(),
						pVersion.getMajor());
			} else {
				processMessage(request);
				return;
			}
			break;
		case SYS_GET_MAGIC:
			reply = CalnevanMessage.ofIntPayload(address, 0, MessageType.SYS_MAGIC, 0xfe, 0xaf);
			break;
		case SYS_GET_UNIQUE_ID: {
			int uid0 = uniqueId.getFlags();
			int uid1 = uniqueId.getVendorId();
			int uid2 = uniqueId.getProductId();
			reply = CalnevanMessage.ofIntPayload(address, 0, MessageType.SYS_UNIQUE_ID, uid0 & 0xff, (uid0 >> 8) & 0xff,
					uid1, uid2 & 0xff, (uid2 >> 8) & 0xff, (uid2 >> 16) & 0xff, (uid2 >> 24) & 0xff);
			break;
		}
		case STRING_GET: {
			// Byte 1 selects the string: 0 is product and 1 is name. Other selectors are
			// forwarded.
			int id = request.getUnsignedByteAt(1);
			if (id == 0) {
				reply = CalnevanMessage.ofStringPayload(address, 0, MessageType.STRING, product, 0, 0);
			} else if (id == 1) {
				reply = CalnevanMessage.ofStringPayload(address, 0, MessageType.STRING, name, 0, 1);
			} else {
				processMessage(request);
				return;
			}
			break;
		}
		case FEATURE_GETALL: {
			if (logger.isLoggable(Level.CONFIG)) {
				logger.config("Features get all = " + features.size());
			}
			// reset index
			sender.getIndex().setValue(address, 0);
			// send result immediately
			reply = CalnevanMessage.ofIntPayload(address, 0, MessageType.FEATURE_COUNT, features.size());
			sender.send(reply);
			return;
		}
		case FEATURE_GETNEXT: {
			int log = sender.getIndex().getCounter(address).getAndIncrement();
			FeatureValue feature = features.at(log);
			if (feature != null) {
				int featureCode = feature.getFeature().getValue();
				int featureVal = feature.getValue();
				reply = CalnevanMessage.ofIntPayload(address, 0, MessageType.FEATURE, featureCode, featureVal);
			} else {
				reply = CalnevanMessage.ofIntPayload(address, 0, MessageType.FEATURE_NA, -1);
			}
			break;
		}
		case FEATURE_GET: {
			int featureCode = request.getUnsignedByteAt(0);
			FeatureId id = FeatureId.fromCode(featureCode);
			// Unknown codes get FEATURE_NA with the requested code echoed.
			FeatureValue feature = id.isNone() ? null : features.find(id);
			if (feature != null) {
				int featureVal = feature.getValue();
				reply = CalnevanMessage.ofIntPayload(address, 0, MessageType.FEATURE, featureCode, featureVal);
			} else {
				reply = CalnevanMessage.ofIntPayload(address, 0, MessageType.FEATURE_NA, featureCode);
			}
			break;
		}
		case ACCESSORY_PARA_GET:
		case ACCESSORY_PARA_SET:
		case LC_MACRO_PARA_GET:
		case LC_MACRO_PARA_SET: {
			try {
				// Relayed synchronously with this node's own sequence number. Nothing is sent back
				// when no reply came.
				CalnevanMessage freply = forwardRequest(request);
				if (freply != null) {
					sender.send(freply);
				}
			} catch (IOException ex) {
				host.onError(ex);
			}
			return;
		}
		case BM_MIRROR_FREE:
		case BM_MIRROR_MULTIPLE:
		case BM_MIRROR_OCC:
		case BM_MIRROR_POSITION:
			return;
		default:
			processMessage(request);
			return;
		}
		sender.send(reply);
	}

	/**
	 * Replaces the incoming sequence number with this node's next one before waiting for the
	 * reply.
	 */
	public final synchronized CalnevanMessage forwardRequest(CalnevanMessage message) throws IOException {
		message = message.withSequence(nextSeq());
		return sendAndWait(message);
	}

	public final synchronized CalnevanMessage request(MessageType type) throws IOException {
		int seq = nextSeq();
		CalnevanMessage msg = CalnevanMessage.create(address, seq, type);
		return sendAndWait(msg);
	}

	public final synchronized CalnevanMessage requestWith(MessageType type, int... payload) throws IOException {
		int seq = nextSeq();
		CalnevanMessage msg = CalnevanMessage.ofIntPayload(address, seq, type, payload);
		return sendAndWait(msg);
	}

	/**
	 * Returns the 16-bit value at offset 0 of the first reply received. It throws after trials
	 * attempts without a reply, and at once when trials is 0.
	 */
	public final int probeMagic(int trials) throws IOException {
		for (int i = 0; i < trials; i++) {
			CalnevanMessage reply = request(MessageType.SYS_GET_MAGIC);
			if (reply != null) {
				return reply.getShortAt(0);
			}
		}
		throw new IOException("Not a known CalneVan-system");
	}

	/**
	 * Sends a new state to the node.
	 */
	public synchronized CalnevanMessage switchState(BoosterState state) {
		this.state = state;
		try {
			CalnevanMessage msg = requestWith(MessageType.CS_SET_STATE, state.getValue());
			return msg;
		} catch (IOException e) {
			host.onError(e);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			this.state = BoosterState.UNKNOWN;
		}
		return null;
	}

	public void loadNodeTable() throws IOException {
		// a node at the deepest level cannot have sub-nodes
		if (address.getDepth() == 4) {
			return;
		}
		// No answer to GETALL keeps the old table, while a count of 0 installs an empty one.
		NodeTable ntab = NodeTable.empty;
		CalnevanMessage answer = request(MessageType.NODETAB_GETALL);
		if (answer == null) {
			return;
		}
		int count = answer.getUnsignedByteAt(0);
		if (count != 0) {
			// Indexed by local address. Entries at 128 or above are skipped below.
			Node[] subNodes = new Node[128];
			ListDeque<Node> nodes = ListDeque.<Node>withCapacity(count);
			NodeRegistry registry = host.getNodeRegistry();
			int version = 0;
			for (int i = 0; i < count; i++) {
				CalnevanMessage message = request(MessageType.NODETAB_GETNEXT);
				if ((message == null) || (message.getType() == MessageType.NODE_NA)) {
					break;
				}
				int domain = message.getUnsignedByteAt(0);
				int localAddress = message.getUnsignedByteAt(1);
				if (localAddress >= subNodes.length) {
					if (logger.isLoggable(Level.WARNING)) {
						logger.warning("Node table entry with invalid local address " + localAddress + " : " + message);
					}
					continue;
				}
				NodeId nodeUid = NodeId.fromBuffer(message, 2);
				NodeAddress nodeAddress = address.appendSub(localAddress);
				Node nd = registry.getNode(nodeUid);
				// An existing node object from the registry is reused only when both id and
				// address match.
				if ((nd == null) || !nd.getAddress().equals(nodeAddress)) {
					nd = new Node(nodeUid, nodeAddress, host);
				}
				// The table version comes from the entry at local address 0. It stays 0 when no
				// such entry arrives.
				if (localAddress == 0) {
					version = domain;
				}
				nodes.add(nd);
				subNodes[localAddress] = nd;
			}
			ntab = NodeTable.of(version, nodes, subNodes);
		}
		nodeTable = ntab;
	}

	public final synchronized void forwardMessage(CalnevanMessage message) throws IOException {
		message = message.withSequence(nextSeq());
		send(message);
	}

	public final synchronized void sendSimple(MessageType type) throws IOException {
		int seq = nextSeq();
		send(CalnevanMessage.create(address, seq, type));
	}

	public final synchronized void sendWith(MessageType type, int... payload) throws IOException {
		int seq = nextSeq();
		CalnevanMessage msg = CalnevanMessage.ofIntPayload(address, seq, type, payload);
		send(msg);
	}

	/**
	 * Builds repeat messages with consecutive sequence numbers and payloads offs, offs+1, ... and
	 * writes them in one writeAll call. For example, repeat 3 with offs 10 gives payloads 10, 11
	 * and 12. repeat 0 consumes no sequence numbers.
	 */
	public final synchronized void sendRepeated(MessageType type, int repeat, int offs) throws IOException {
		if (repeat == 0) {
			return;
		}
		CalnevanMessage[] messages = new CalnevanMessage[repeat];
		for (int i = 0; i < repeat; i++) {
			int seq = nextSeq();
			messages[i] = CalnevanMessage.ofIntPayload(address, seq, type, offs + i);
		}
		host.getSender().writeAll(messages);
	}

	/**
	 * The set is replaced only when the feature is missing or its value differs.
	 */
	public void setFeature(FeatureId id, int value) {
		FeatureValue feature = features.find(id);
		if ((feature == null) || (feature.getValue() != value)) {
			feature = FeatureValue.of(id, value);
			features = features.with(feature);
		}
	}

	public void setListener(FeedbackNode listener) {
		this.listener = listener;
	}

	public void setProduct(String product) {
		this.product = product;
	}

	public void setCurrentState(BoosterState booster) {
		stateRef.set(booster);
	}

	public void appendTo(StringBuilder sb) {
		sb.append("Node").append('\n');
		uniqueId.appendTo(sb);
		sb.append('\n');
		address.appendTo(sb);
		sb.append("\nProduct=").append(product);
		sb.append("\nName=").append(name);
	}

	public void setName(String name) {
		this.name = name;
	}

	public void addNode(Node node) {
		nodeTable = nodeTable.withNode(node);
	}

	/**
	 * The sequence check runs for every incoming message, even when nothing is pending. Stall
	 * messages are always taken; any other message returns false when no request is waiting or a
	 * reply is already held.
	 */
	public synchronized boolean accept(CalnevanMessage reply) {
		checkSequence(reply);
		// For a stall, byte 0 non-zero means busy. Clearing it wakes callers blocked in
		// sendAndWait.
		if (reply.getType().isStall()) {
			sysBusy = reply.getUnsignedByteAt(0) != 0;
			if (!sysBusy) {
				notifyAll();
			}
			return true;
		}
		// Unsolicited messages, and anything arriving after a reply is already held, are left for
		// the caller to handle.
		if ((pendingRequest == null) || (pendingReply != null)) {
			return false;
		}
		if (pendingRequest.isResponseTo(reply)) {
			pendingReply = reply;
			notifyAll();
			return true;
		}
		// check for errors
		MessageType type = reply.getType();
		if (type.isError()) {
			MessageError error = MessageError.fromCode(reply.getUnsignedByteAt(0));
			if (logger.isLoggable(Level.WARNING)) {
				logger.warning("Error (" + error.getValue() + ") " + error.name() + " : " + reply);
			}
			if (error.isSequenceError()) {
				// align sequence numbers
				int len = reply.getSize2();
				int last = (len > 2) ? reply.getUnsignedByteAt(2) : seqNum;
				resendSequence(reply.getUnsignedByteAt(1), last);
			} else {
				// A stored error makes sendAndWait return null without a retry.
				pendingError = error;
				notifyAll();
			}
			return true;
		}
		return false;
	}

	/**
	 * Removes the table entry with the old id.
	 */
	public void updateNode(NodeId oldUid) {
		nodeTable = nodeTable.withoutNode(oldUid);
	}

	public Address3 getLink(ObjectType2 type) {
		return uniqueId.toMessage(type);
	}

	public final void disable() throws IOException {
		sendSimple(MessageType.SYS_DISABLE);
	}

	public Address3 getLinkAt(ObjectType2 type, int index) {
		return uniqueId.toMessageWithIndex(type, index);
	}

	public final void enable() throws IOException {
		sendSimple(MessageType.SYS_ENABLE);
	}

	public NodeAddress getAddress() {
		return address;
	}

	/**
	 * When the id is not valid, it queries the device and returns a copy carrying the new id. It
	 * returns this node itself when the id is valid or no reply arrives.
	 */
	public final Node getUniqueNode() throws IOException {
		if (!uniqueId.isValid()) {
			CalnevanMessage reply = request(MessageType.SYS_GET_UNIQUE_ID);
			if (reply != null) {
				NodeId uuid = NodeId.fromBuffer(reply, 0);
				return new Node(uuid, this);
			}
		}
		return this;
	}

	public BoosterState swapState(BoosterState booster) {
		return stateRef.getAndSet(booster);
	}

	public FeatureValue getFeature(FeatureId id) {
		return features.find(id);
	}

	public FeatureSet2 getFeatures() {
		return features;
	}

	public FeedbackNode getListener() {
		return listener;
	}

	public NodeId getUniqueId() {
		return uniqueId;
	}

	public int getConnectionId(Address3 connectionId) {
		return connectionId.getParam();
	}

	public String getProduct() {
		return product;
	}

	public Version getPVersion() {
		return pVersion;
	}

	public Version getSwVersion() {
		return swVersion;
	}

	/**
	 * Reads stateRef, not the state field that switchState sets.
	 */
	public BoosterState getState() {
		return stateRef.get();
	}

	/**
	 * Returns 0 when the feature is absent, which makes initialize skip loading product and name.
	 */
	public int getStringSize() {
		FeatureValue feature = getFeature(FeatureId.STRING_SIZE);
		return (feature != null) ? feature.getValue() : 0;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		appendTo(builder);
		return builder.toString();
	}

	public NodeTable getNodeTable() {
		return nodeTable;
	}

	public String getName() {
		return name;
	}

	/**
	 * Runs in order: software version, protocol version, features, then product and name only when
	 * features loaded with a non-zero string size, then the node table only for ids with flag 128.
	 * The registry is told last. An IOException skips all remaining steps, including markChanged.
	 */
	public final void initialize() throws IOException {
		loadSwVersion();
		loadPVersion();
		if (loadFeatures() && (getStringSize() > 0)) {
			loadProduct();
			loadName();
		}
		if (uniqueId.hasFlag128()) {
			loadNodeTable();
		}
		host.getNodeRegistry().markChanged(this);
	}

	public boolean hasPosSecAck() {
		FeatureValue value = getFeature(FeatureId.BM_POSITION_SECACK);
		return (value != null) && (value.getValue() != 0);
	}

	public boolean isRoot() {
		return address.isRoot();
	}
}
