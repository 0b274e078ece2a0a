/*
 * Client-side controller that talks to a server through a ClientSession wrapped around one TCP
 * socket. connect opens the socket with a timeout, closing it again if connecting fails, and the
 * private constructor starts the session on it. open runs the inherited opening and then waits for
 * the session to connect; close disconnects the session before the inherited closing.
 * createFactory supplies the bundle of nested factories, each of which turns a name, a title and
 * some options into one concrete layout object for this connection.
 */
package app.signal;

import app.layout.model2.Address4;
import app.layout.model2.AccessoryOutputType;
import app.layout.model2.AccessoryState;
import app.layout.model2.AccessoryState2;
import app.layout.model2.Block;
import app.layout.model2.Booster;
import app.layout.model2.CarType;
import app.layout.model2.Controllable;
import app.layout.model2.ControlRole;
import app.layout.model2.ControllerFunction;
import app.layout.model2.CrossingState;
import app.layout.model2.CrossingType;
import app.layout.model2.Decoder;
import app.layout.model2.DecoderType;
import app.layout.model2.DecoderType2;
import app.layout.model2.DecoderVendor;
import app.layout.model2.Direction;
import app.layout.model2.FeedbackType;
import app.layout.model2.ImpulseType;
import app.layout.model2.ItemCategory;
import app.layout.model2.ItemMarker;
import app.layout.model2.Junction;
import app.layout.model2.Junction2;
import app.layout.model2.Layout;
import app.layout.model2.LightSignal;
import app.layout.model2.LightState;
import app.layout.model2.LightType;
import app.layout.model2.Locomotive;
import app.layout.model2.Locomotive4;
import app.layout.model2.LocomotiveType;
import app.layout.model2.Locomotive2;
import app.layout.model2.RailDevice;
import app.layout.model2.RelayType;
import app.layout.model2.RollingStock;
import app.layout.model2.RouteElement;
import app.layout.model2.RouteLink;
import app.layout.model2.RouteSegment;
import app.layout.model2.Signal;
import app.layout.model2.Signal3;
import app.layout.model2.SignalSource;
import app.layout.model2.SignalSource2;
import app.layout.model2.SignalType;
import app.layout.model2.SectionOptions;
import app.layout.model2.SectionSpec;
import app.layout.model2.ShiftTableControl;
import app.layout.model2.ShiftTableState;
import app.layout.model2.SoundItem;
import app.layout.model2.SoundType;
import app.layout.model2.Station;
import app.layout.model2.StationType;
import app.layout.model2.TrackPiece2;
import app.layout.model2.Train;
import app.layout.model2.TrainController;
import app.layout.model2.TrainSection;
import app.layout.model2.TrainType;
import app.layout.model2.TransferTable;
import app.layout.model2.TurntablePosition;
import app.layout.model2.Turnout;
import app.net.BuildInfo;
import app.station.Accessory;
import app.station.CommandStation;
import app.station.QuietAccessory;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Represents a client connection to a server.
 */
public final class Connection extends BaseController
{
	/**
	 * Set to true by refreshAll before the inherited refresh runs; nothing in this class resets
	 * it.
	 */
	private volatile boolean closing;
	/**
	 * Created in the constructor and not reassigned in this class; the other methods read it
	 * through getClientSession into a local before checking it.
	 */
	private volatile ClientSession session;

	/**
	 * Creates a connection with a session on the given connected socket.
	 * 
	 * @param client the connected socket
	 * @param workMode the work mode of this connection
	 * @throws IOException if the session can't be started
	 */
	private Connection(Socket client, ControlRole workMode) throws IOException
	{
		// The base is built before this.session is assigned, so getClientSession returns null
		// while the base constructor is running.
		super(workMode);

		// The session receives this connection, the connected socket and the same work mode that
		// was given to the base.
		this.session = new ClientSession(this, client, workMode);
	}

	/**
	 * Connects to a server and creates a connection on the socket.
	 * 
	 * @param host
	 * @param port
	 * @param timeout the connect timeout
	 * @param workMode
	 * @return the new connection
	 * @throws IOException if the server can't be reached or the session can't be
	 *             started
	 */
	public static final Connection connect(String host, int port, int timeout, ControlRole workMode) throws IOException
	{
		// Only a connected socket reaches the constructor; a failed connect has already been
		// closed inside openSocket.
		Socket socket = openSocket(host, port, timeout);

		return new Connection(socket, workMode);
	}

	/**
	 * Opens a socket to the given host; the socket is closed if connecting fails.
	 * 
	 * @param host
	 * @param port
	 * @param timeout the connect timeout
	 * @return the connected socket
	 * @throws IOException if connecting fails
	 */
	private final static Socket openSocket(String host, int port, int timeout) throws IOException
	{
		// The host name is resolved here; an unresolvable name yields an unresolved address, and
		// connect below then throws an IOException.
		InetSocketAddress addr = new InetSocketAddress(host, port);
		Socket result = new Socket();

		try
		{
			// Under the Socket contract a timeout of zero waits without limit; an expired timeout
			// raises SocketTimeoutException, an IOException, which the catch handles.
			result.connect(addr, timeout);
		}
		catch (IOException ex)
		{
			// Closes the unconnected socket, then rethrows the original exception unchanged so the
			// caller sees why connecting failed.
			result.close();

			throw ex;
		}

		return result;
	}

	/**
	 * {@inheritDoc} Marks this connection as closing first.
	 */
	@Override
	public void refreshAll()
	{
		// Set before the inherited refresh, so code running during that refresh already reads
		// closing as true.
		this.closing = true;

		super.refreshAll();
	}

	/**
	 * The client session of this connection if connected.
	 * 
	 * @return a {@link ClientSession} if this connection to a server is present,
	 * otherwise <code>null</code>.
	 */
	@Override
	public final ClientSession getClientSession()
	{
		return session;
	}

	/**
	 * A client connection has no info server.
	 * 
	 * @return always <code>null</code>.
	 */
	@Override
	public final InfoServer getInfoServer()
	{
		return null;
	}

	/**
	 * {@inheritDoc} Disconnects the session first, if there is one.
	 */
	@Override
	public void close()
	{
		// Reads the volatile field once, so the null check and the disconnect use the same
		// session.
		ClientSession session = getClientSession();

		if (session != null)
		{
			session.disconnect();
		}

		super.close();
	}

	/**
	 * {@inheritDoc} Afterwards waits for the session, if there is one.
	 */
	@Override
	public void open()
	{
		super.open();

		// Waits on the session only after the inherited open has returned, and reads the volatile
		// field once for the check and the call.
		ClientSession session = getClientSession();

		if (session != null)
		{
			session.awaitConnection();
		}
	}

	/**
	 * Creates the bundle of factories used by this connection.
	 * 
	 * @return the factory bundle
	 */
	@Override
	protected ComponentBundle createFactory()
	{
		// Each factory gets this connection as its provider; the ComponentBundle arguments below
		// are positional, so their order must match that constructor.
		OpenSaveHandler openSaveHandler = new OpenSaveHandler(this);
		ElementGroup elementGroup = new ElementGroup(this);
		TrainControl trainControl = new TrainControl(this);
		CommandForwarder commandForwarder = new CommandForwarder(this);
		AccessoryFactory accessoryFactory = new AccessoryFactory(this);
		FeedbackFactory feedbackFactory = new FeedbackFactory(this);
		ComponentFactory componentFactory = new ComponentFactory(this);
		ServiceFactory serviceFactory = new ServiceFactory(this);
		LinkFactory linkFactory = new LinkFactory(this);
		PortFactory portFactory = new PortFactory(this);
		RollingStockFactory rollingStockFactory = new RollingStockFactory(this);
		CodecFactory codecFactory = new CodecFactory(this);
		MessageFactory messageFactory = new MessageFactory(this);
		RouteFactory routeFactory = new RouteFactory(this);
		TrainFactory trainFactory = new TrainFactory(this);
		RouteLinkFactory routeLinkFactory = new RouteLinkFactory(this);
		PeerFactory peerFactory = new PeerFactory(this);
		ItemFactory itemFactory = new ItemFactory(this);
		DatagramFactory datagramFactory = new DatagramFactory(this);
		ValueFactory valueFactory = new ValueFactory(this);
		StreamFactory streamFactory = new StreamFactory(this);

		return new ComponentBundle(openSaveHandler, elementGroup, trainControl, commandForwarder, accessoryFactory,
				feedbackFactory, componentFactory, serviceFactory, linkFactory, portFactory, rollingStockFactory,
				codecFactory, messageFactory, routeFactory, trainFactory, routeLinkFactory, peerFactory, itemFactory,
				datagramFactory, valueFactory, streamFactory);
	}

	/**
	 * @return the build info of the server, or <code>null</code> if there is no
	 * session
	 */
	@Override
	public BuildInfo getBuildInfo()
	{
		// Without a session there is no server to ask, so null is returned.
		ClientSession session = getClientSession();

		return session != null ? session.getServerInfo() : null;
	}

	/**
	 * Creates TrainSection items as TrainListener3 instances and passes the shared flag through.
	 */
	public static final class StreamFactory extends ActionManager
	{
		public StreamFactory(ComponentProvider provider)
		{
			super(provider);
		}

		@Override
		public TrainSection createItem(String name, String title, boolean shared)
		{
			return new TrainListener3(name, title, shared);
		}
	}

	/**
	 * Creates Locomotive2 routes as TrackItem instances and passes the shared flag through.
	 */
	public static final class DatagramFactory extends CarRouteCollection
	{
		public DatagramFactory(ComponentProvider handler)
		{
			super(handler);
		}

		@Override
		public Locomotive2 createRoute(String name, String title, boolean shared)
		{
			return new TrackItem(name, title, shared);
		}
	}

	/**
	 * Creates Turnout switches as ControllerFunction instances and passes the ItemCategory
	 * through.
	 */
	public static final class ValueFactory extends IntersectionManager
	{
		public ValueFactory(ComponentProvider handler)
		{
			super(handler);
		}

		@Override
		public Turnout createSwitch(String name, String title, ItemCategory shared)
		{
			return new ControllerFunction(name, title, shared);
		}
	}

	/**
	 * Creates RailDevice points as PlainWagon instances from the name and title alone.
	 */
	public static final class PeerFactory extends LaneCollection
	{
		public PeerFactory(ComponentProvider handler)
		{
			super(handler);
		}

		@Override
		public RailDevice createPoint(String name, String title)
		{
			return new PlainWagon(name, title);
		}
	}

	/**
	 * Creates TrackPiece2 tracks as DecoderAccessory instances, passing the CarType and the shared
	 * flag along.
	 */
	public static class ItemFactory extends CarScheduler
	{
		public ItemFactory(ComponentProvider handler)
		{
			super(handler);
		}

		@Override
		public TrackPiece2 createTrack(String name, String title, CarType kind, boolean shared)
		{
			return new DecoderAccessory(name, title, kind, shared);
		}
	}

	/**
	 * Creates TrainController items as NamedEntity instances from the name and title alone.
	 */
	public static final class ServiceFactory extends TrackRoutes
	{
		public ServiceFactory(ComponentProvider handler)
		{
			super(handler);
		}

		@Override
		public TrainController createItem(String name, String title)
		{
			return new NamedEntity(name, title);
		}
	}

	/**
	 * Creates Signal3 feedbacks as SimpleTrack instances; its constructor is protected in a final
	 * class, so only code in this package, such as createFactory, can build it.
	 */
	public static final class FeedbackFactory extends FeedbackManager
	{

		/**
		 * Creates a new instance of this class.
		 * 
		 * @param provider
		 */
		protected FeedbackFactory(final ComponentProvider provider)
		{
			super(provider);
		}

		@Override
		public Signal3 createFeedback(String name, String title, FeedbackType type)
		{
			return new SimpleTrack(name, title, type);
		}
	}

	/**
	 * Creates the accessory-style layout objects, one concrete class per method; the constructor
	 * is protected in a final class, so only this package can build it.
	 */
	public static final class ComponentFactory extends AccessoryManager
	{
		protected ComponentFactory(final ComponentProvider handler)
		{
			super(handler);
		}

		@Override
		public RouteElement addRoute(String name, String title, TurntablePosition pos, DecoderType2 shared)
		{
			// The TurntableDevice constructor takes shared before pos, the reverse of this
			// method's parameter order.
			return new TurntableDevice(name, title, shared, pos);
		}

		@Override
		public Decoder addTrack(String name, String title, SoundType shared)
		{
			return new SoundItem(name, title, shared);
		}

		@Override
		public Block createElement(Address4 addr, AccessoryOutputType type, Accessory station)
		{
			// Unlike the other methods, this one passes the factory itself to KeyAccessory along
			// with the address, output type and station.
			return new KeyAccessory(this, addr, type, station);
		}

		@Override
		public Signal addSignal(String name, String title, LightState shared, LightType lightType)
		{
			return new LightSignal(name, title, shared, lightType);
		}

		@Override
		public Junction addSwitch(String name, String title, RouteSegment shared, SignalType backcolor)
		{
			return new SignalDevice(name, title, shared, backcolor);
		}

		@Override
		public Junction2 addBlock(String name, String title, CrossingState shared, CrossingType direction)
		{
			return new Crossing(name, title, shared, direction);
		}

		@Override
		public Controllable addSection(String name, String title, SectionSpec shared, SectionOptions opt)
		{
			return new TurnoutModel(name, title, shared, opt);
		}

		@Override
		public ItemMarker addCrossing(String name, String title, AccessoryState2 shared)
		{
			return new SignalAspectAccessory(name, title, shared);
		}

		@Override
		public SignalSource addRelay(String name, String title, AccessoryState shared, RelayType operational)
		{
			return new RelayDevice(name, title, shared, operational);
		}

		@Override
		public ShiftTableControl addButton(String name, String title, ShiftTableState shared, DecoderType n)
		{
			return new ShiftTable(name, title, shared, n);
		}

		@Override
		public Layout addCoupling(String name, String title, TransferTable shared, DecoderVendor pstd)
		{
			return new TransferTableModule(name, title, shared, pstd);
		}

		@Override
		public SignalSource2 addPoint(String name, String title, ImpulseType publicCapacity)
		{
			return new DecouplerItem(name, title, publicCapacity);
		}
	}

	/**
	 * Creates stations as app.signal.TrainSection instances with the given StationType.
	 */
	public static final class RouteFactory extends StationManager2
	{
		public RouteFactory(ComponentProvider handler)
		{
			super(handler);
		}

		@Override
		public app.layout.model2.Accessory createStation(String name, String title, StationType type)
		{
			// The fully qualified names keep these types apart from the imported
			// app.station.Accessory and app.layout.model2.TrainSection.
			return new app.signal.TrainSection(name, title, type);
		}
	}

	/**
	 * Creates Locomotive4 train blocks as ForwardingListener instances from the name and title
	 * alone.
	 */
	public static final class PortFactory extends BlockManager
	{
		/**
		 * Creates a new instance of this class.
		 */
		public PortFactory(ComponentProvider handler)
		{
			super(handler);
		}

		@Override
		public Locomotive4 getTrainBlock(String name, String title)
		{
			return new ForwardingListener(name, title);
		}
	}

	/**
	 * Creates RollingStock as LegacyTrainModule instances and passes the commitTransform flag
	 * through.
	 */
	public static final class RollingStockFactory extends AbstractTrainCollection
	{
		public RollingStockFactory(ComponentProvider handler)
		{
			super(handler);
		}

		@Override
		public RollingStock createSignal(String name, String title, boolean commitTransform)
		{
			return new LegacyTrainModule(name, title, commitTransform);
		}
	}

	/**
	 * Creates Locomotive objects as SimpleTurnout instances and passes the remote flag through.
	 */
	public static class CodecFactory extends TrainRouteManager
	{
		/**
		 * Creates a new instance of this class.
		 * 
		 * @param provider
		 */
		public CodecFactory(ComponentProvider provider)
		{
			super(provider);
		}

		@Override
		public Locomotive create(String string, String title, boolean remote)
		{
			return new SimpleTurnout(string, title, remote);
		}
	}

	/**
	 * Creates TrainType drivers as BasicTurnout instances and passes the shared flag through.
	 */
	public static class MessageFactory extends TrainTypeManager
	{
		public MessageFactory(ComponentProvider handler)
		{
			super(handler);
		}

		@Override
		public TrainType createDriver(String name, String title, boolean shared)
		{
			return new BasicTurnout(name, title, shared);
		}
	}

	/**
	 * Creates RouteLink routes as AddressWagonController instances and passes the tightEditing
	 * flag through.
	 */
	public static final class RouteLinkFactory extends WagonManager
	{
		public RouteLinkFactory(ComponentProvider handler)
		{
			super(handler);
		}

		@Override
		public RouteLink createRoute(String name, String title, boolean tightEditing)
		{
			return new AddressWagonController(name, title, tightEditing);
		}
	}

	/**
	 * Creates Train objects as ControlledItem instances, passing the LocomotiveType, the
	 * transientData flag and the Direction along unchanged.
	 */
	public static final class TrainFactory extends LocomotiveManager
	{
		public TrainFactory(ComponentProvider handler)
		{
			super(handler);
		}

		@Override
		public Train create(String name, String title, LocomotiveType shared, boolean transientData, Direction direction)
		{
			return new ControlledItem(name, title, shared, transientData, direction);
		}
	}

	/**
	 * Creates Booster items as SimpleSignal instances from the name and title alone.
	 */
	public static final class LinkFactory extends BoosterManager
	{
		public LinkFactory(ComponentProvider handler)
		{
			super(handler);
		}

		@Override
		public Booster createItem(String string, String title)
		{
			return new SimpleSignal(string, title);
		}
	}

	/**
	 * Creates accessories attached to a {@link CommandStation}.
	 */
	public static final class AccessoryFactory extends InterfaceManager
	{
		/**
		 * Creates a new instance of this class.
		 */
		public AccessoryFactory(ComponentProvider handler)
		{
			super(handler);
		}

		/**
		 * Returns a QuietAccessory bound to the given CommandStation, with the attached flag
		 * passed through.
		 */
		@Override
		public Accessory createAccessory(String name, String title, CommandStation station, boolean attached)
		{
			return new QuietAccessory(name, title, station, attached);
		}
	}
}
