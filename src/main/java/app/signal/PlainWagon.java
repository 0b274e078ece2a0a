/*
 * Concrete AbstractVehicle that adds only a two-string constructor.
 */
package app.signal;

public final class PlainWagon extends AbstractVehicle
{
	public PlainWagon(String id, String serial) {
		super(id, serial);
	}
}
