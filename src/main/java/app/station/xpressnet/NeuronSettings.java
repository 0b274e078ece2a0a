package app.station.xpressnet;

import app.loco.PrefixSettings;
import app.station.ControlHandler;

/**
 * Settings of the ZF5 interface: an XpressNet station on a serial line (no LAN prefix), driven by
 * the XpressNet driver (app.loco.Station).
 */
public final class NeuronSettings extends PrefixSettings {

    public NeuronSettings(final ControlHandler handler) {
        super(handler, false);
    }
}
