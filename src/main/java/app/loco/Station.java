/*
 * Locomotive controller that owns one XpressNet controller, chosen at construction. With prefix
 * enabled it is a LanConnection, otherwise a plain XpressNetController, and either one delivers
 * incoming messages to dispatchMessage.
 */
package app.loco;

import app.station.DuplexStream;

public class Station extends LocoController<XpressNetController> {

    private final XpressNetController controller;

    public Station(final DuplexStream streams, final PrefixSettings settings) {
        super(settings, 0);
        // isPrefix is read only here, so changing the option later does not swap the connection of
        // an existing station.
        this.controller = settings.isPrefix()
                ? new LanConnection(streams, settings.getCallback(), this::dispatchMessage)
                : new XpressNetController(streams, settings.getCallback(), this::dispatchMessage);
    }

    @Override
    protected XpressNetController getCommandStation() {
        return controller;
    }

}
