/*
 * A booster with only its base behaviour, built from an address and a unit.
 */
package app.signal;

public final class SimpleSignal extends BoosterBase {

    public SimpleSignal(final String address, final String unit) {
        super(address, unit);
    }
}
