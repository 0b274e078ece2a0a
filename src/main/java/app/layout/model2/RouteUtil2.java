package app.layout.model2;

import loco.protocol.ProtocolType;

public final class RouteUtil2 {

    public static ProtocolType getCurrentPoint(RouteView route) {
        // The protocol of the route's decoder, read on every call (the vehicles' getProtocolType
        // delegates here, so it must not call back).
        return route.getAddressInfo().protocol();
    }
}
