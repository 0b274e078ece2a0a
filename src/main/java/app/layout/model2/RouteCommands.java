/*
 * Moves rolling stock into a block for a change, always under automatic control.
 */
package app.layout.model2;

public final class RouteCommands {
    public static void automaticRoute(RollingStock stock, TrainBlockChange change, Locomotive4 block) {
        stock.move(change, block, VehicleControl.AUTOMATIC);
    }
}
