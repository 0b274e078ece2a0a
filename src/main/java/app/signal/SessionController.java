package app.signal;

import app.archive.AppVersion;
import app.io2.Category;
import app.layout.model2.ControlRole;
import app.net.BuildInfo;

import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Controller for model railways.
 */
public final class SessionController
    extends BaseController 
{
    private final ReadWriteLock lock = new ReentrantReadWriteLock();
	private InfoServer infoServer;

    private SessionController(ListenerPair iter) {
        super(ControlRole.NONE);
        
        // Without a listener pair there is no server and the controller runs standalone.
        this.infoServer = iter != null ? new InfoServer(this, iter) : null;
    }
    
    /**
     * Create a blank controller.
     * 
     * @return {@link SessionController}
     */
    public static SessionController createEmpty() {
    	return new SessionController(null);
    }
    
    public static SessionController openServer(int port) throws IOException {
		// If the port cannot be opened, IOException propagates and no controller is created.
		ListenerPair iter = ListenerPair.open(port);

		SessionController result = new SessionController(iter);
	    return result;
    }

	@Override
	public void reset() {
		super.reset();
		
		// publish to all clients 
		InfoServer nc = getInfoServer();
		if (nc != null && nc.hasConnections()) {
			SwitchBoardStreamer resp = nc.getResponder();
			resp.sendEmpty(Category.INITIALIZE);
		}
	}
    
    @Override
    public ClientSession getClientSession() {
    	// Always null, so the base setters apply every change locally instead of sending it.
    	return null;
    }
    
    /**
     * Returns the network controller
     * for this controller or null, if standalone.
     */
    @Override
    public InfoServer getInfoServer() {
    	// Guarded by the read lock. While the base constructor runs, this is still null.
    	Lock rl = lock.readLock();
    	rl.lock();
    	try {
    		return infoServer;
    	} finally {
    		rl.unlock();
    	}
    }	

	/**
	 * Closes this controller.
	 */
    @Override
    public void close() {
    	// The network is shut down before the components are closed.
    	InfoServer co = getInfoServer();
		if (co != null) {
			co.shutdown();
		}
 		super.close();
    }

	/**
	 * Opens this controller and starts its server, if any.
	 */
    @Override
    public void open() {
		// Components are opened before the server starts, the reverse of close.
		super.open();

		InfoServer nc = getInfoServer();
		if (nc != null) {
			nc.start();
		}
    }

	@Override
    public void pause() {
		super.pause();
		
		// publish to all clients 
		InfoServer nc = getInfoServer();
		if (nc != null && nc.hasConnections()) {
			SwitchBoardStreamer resp = nc.getResponder();
			// The image cache is cleared, clients are sent the whole project and then told it is
			// complete. They rely on this order.
			resp.clearImageCache();
			resp.sendProjectAll();
			resp.sendEmpty(Category.FINALIZED);
		}
    }

	@Override
	protected ComponentBundle createFactory() {
		String name = AppVersion.getInstance().getName();
	    // Runs from the base constructor, before infoServer is set, so it uses only this and the
	    // app name.
	    return new ComponentBundle(new DirectoryStore(this, name),
		    	new BasicController(this),
		    	new TimedSpeedController(this),
		    	new LocomotiveEventAdapter(this),
		    	new AsyncCloseLayer(this),
		    	new SchedulerFeedbackManager(this),
		    	new EntityFactory(this),
				new TrackRoutes(this),
				new BoosterManager(this),
				new AutoSignalHost(this),
				new LocomotiveFactory(this),
				new TrainRouteManager(this),
				new TrainTypeManager(this),
				new StationManager2(this),
				new LocomotiveContext(this),
				new WagonManager(this),
				new ConnectionFactory(this),
				new CarScheduler(this),
				new CarRouteCollection(this),
				new IntersectionManager(this),
				new ActionManager(this));
	}

	@Override
    public BuildInfo getBuildInfo() {
    	InfoServer nc = getInfoServer();
		// Null when running standalone.
		return nc != null ? nc.getInfo() : null;
    }
}
