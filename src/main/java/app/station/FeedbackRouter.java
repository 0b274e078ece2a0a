package app.station;

import app.event.listener.CarListener;
import app.event.listener.CarListenerAdapter;
import app.event.listener.EmptyNotifyListener;
import app.event.listener.RouteEventListener;
import app.event.listener.LocomotiveObserver;
import app.event.listener.TrainEventListener;
import app.layout.model2.AddressChain;
import app.layout.model2.ItemProperty;
import app.layout.model2.LayoutEditor;
import app.layout.model2.LocomotiveProperty;
import app.layout.model2.InterfaceDevice;
import app.layout.model2.PropertyKey5;
import app.layout.model2.RouteLink;
import app.layout.model2.RouteStore;
import app.layout.model2.RouteView;
import app.layout.model2.TrackFactory;
import app.layout.model2.TrackPiece2;
import app.layout.model2.Train;
import app.layout.model2.EntryFactory;
import loco.protocol.ProtocolType;

/**
 * A converter for the addresses of layout objects owned by a single station
 */

public abstract class FeedbackRouter {

    /**
     * The tracked layout
     */
    private final LayoutEditor station;

    /**
     * The related station instance
     */
    private final Accessory owner;

    /**
     * Change listener for creation and deletion of trains
     */
    private final LocomotiveObserver stationListener;

    /**
     * Change listener for creation and deletion of reservations
     */
    private final RouteEventListener reservationListener;

    /**
     * Change listener for creation and deletion of controlled vehicles
     */
    private final CarListener decoderListener;

    /**
     * Creation
     * @param layout The track
     * @param station The owning station
     */
    public FeedbackRouter(LayoutEditor layout, Accessory station) {
        // The layout is kept in the field named station. Ownership checks compare against owner.
        this.station = layout;
        this.owner = station;
        // These listeners are only created here. They receive nothing until attach() registers
        // them.
        stationListener = new TrainEventListener() {

            @Override
            public void onDefinitionChanged(EntryFactory source, Train train, LocomotiveProperty key, Object value) {
                if ( key == LocomotiveProperty.ADDRESS ) {
                    // Only ADDRESS changes are routed. A null value routes nothing, since the
                    // chain loop does not run.
                    routeAddress(train, (AddressChain)value);
                }
            }

            @Override
            public void onRemoved(EntryFactory source, Train train) {
                // On removal, every address of the removed train is passed on.
                routeAll(train);
            }

        };

        reservationListener = new EmptyNotifyListener() {

            @Override
            public void onStart(RouteStore source, RouteLink level) {
                routeAll(level);
            }

            @Override
            public void onEvent(RouteStore source, RouteLink level, ItemProperty key, Object value) {
                if ( key == ItemProperty.ADDRESS ) {
                    routeAddress(level,(AddressChain) value);
                }
            }
        };

        decoderListener = new CarListenerAdapter() {

            @Override
            public void definitionChanged(TrackFactory source, TrackPiece2 location, PropertyKey5 key, Object value) {
                if ( key==PropertyKey5.ADDRESS ) {
                    routeAddress(location,(AddressChain)value);
                }
            }

            @Override
            public void carRemoved(TrackFactory source, TrackPiece2 location) {
                // deletion, route all known addresses
                routeAll(location);
            }
        };
    }

    /**
     * Applies all addresses of the given vehicle
     * @param v  The vehicle to process
     * @param g  The first of the addresses for the vehicle
     */
    final void routeAddress(RouteView v, AddressChain g) {
        // Objects owned by another station are ignored. Each address in g is passed if the object
        // has no address chain or its chain contains that address. For g = 3 → 5 with a chain
        // containing only 5, only 5 is passed.
        if ( isOwnedBy(v) ) {
            ProtocolType scheme = v.getAddressInfo().protocol();
            AddressChain contained = v.getChain();
            while ( g != null ) {
                int id = g.getAddress();
                if ( contained == null || contained.containsAddress(id) ) {
                    onAddress(id, scheme);
                }
                g = g.getNext();
            }
        }
    }

    /**
     * Abstract implementation target
     * @param address  Address
     * @param scheme   The protocol of the address
     */
    protected abstract void onAddress(int address, ProtocolType scheme);

    /**
     * Registers the change listeners
     */
    public final void attach() {
        // detach() removes the same three listeners from the same three sources.
        station.getRegistry().addListener(stationListener);
        station.getSettings().addListener(reservationListener);
        station.getStatus().addListener(decoderListener);
    }

    /**
     * Removes the change listeners
     */
    public final void detach() {
        station.getRegistry().removeListener(stationListener);
        station.getSettings().removeListener(reservationListener);
        station.getStatus().removeListener(decoderListener);
    }

    /**
     * Whether the layout object belongs to the related station
     * @param o The object to test
     * @return True if the instance is controlled.
     */
    final boolean isOwnedBy(InterfaceDevice o) {
        // Ownership is decided by identity, not equals.
        return o.getInterface() == owner;
    }

    /**
     * Applies all matching addresses of the given vehicle
     * @param v  The entry with the addresses, assumed to be unified already
     */
    final void routeAll(RouteView v) {
        // Unlike routeAddress, no address is filtered out here.
        if ( isOwnedBy(v) ) {
            ProtocolType scheme = v.getAddressInfo().protocol();
            AddressChain g = v.getChain();
            while ( g != null ) {
                onAddress(g.getAddress(), scheme);
                g = g.getNext();
            }
        }
    }
}
