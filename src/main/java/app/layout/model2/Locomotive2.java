/*
 * A property store keyed by ActionProperty that is also a source of route statuses and a marker.
 * It carries a speed table, a function set and a numeric address.
 */
package app.layout.model2;

import app.event.listener.PropertyListener;
import app.collect.immutable.BitEnumSet;
import app.signal.ItemSource;
import app.signal.ShiftTableView;

public interface Locomotive2 extends PropertyStore<Locomotive2, ActionProperty, PropertyListener<Locomotive2, ActionProperty>>, ItemSource<RouteStatus>, Marker {

    /**
     * An empty set of route statuses.
     */
    public static final BitEnumSet<RouteStatus> TYPE = BitEnumSet.noneOf(RouteStatus.class);

    public void setSpeedTable(ShiftTableView s);

    public void setFunctions(CarRoute3 set);

    public void setAddress(int a);

    public CarRoute3 getFunctions();

    public int getAddress();
}
