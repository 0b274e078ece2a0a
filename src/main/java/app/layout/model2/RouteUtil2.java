package app.layout.model2;

import loco.protocol.ProtocolType;

public final class RouteUtil2 {

    public static ProtocolType getCurrentPoint(RouteView route) {
        // The protocol is read from the route on every call.
        return route.getProtocolType();
    }
}
