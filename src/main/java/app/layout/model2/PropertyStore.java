package app.layout.model2;

import app.event.listener.PropertyListener;

/**
 * Named, comparable store of typed properties keyed by G, with listeners of type L.
 */
public interface PropertyStore<T, G extends PropertyKeyFilter, L extends PropertyListener<?,G>>
        extends SortableObject, ControllerAccessory, Comparable<PropertyStore<T, G, L>> {

    void setName(String name);

    /**
     * The identifier (the ID property).
     */
    Address3 getId();

    void setId(Address3 id);

    String getLabel();

    boolean setProperty(G key, Object value);

    Object getProperty(G key);

    void setInt(G key, int value);

    void setBoolean(G key, boolean value);

    void setFloat(G key, float value);

    void addListener(L listener);

    void removeListener(L listener);

    /**
     * The item's kind (what SwitchBoardStreamer and ProtocolWriter write for the item).
     */
    VehicleKind getKind();
}
