package app.layout.model2;

import loco.protocol.ProtocolType;

public final class RouteUtil2 {

    public static ProtocolType getCurrentPoint(RouteView route) {
        // The protocol comes from the route's configuration, read on every call.
        return route.getConfig().getProtocolType();
    }
}
