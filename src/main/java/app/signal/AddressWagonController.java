package app.signal;

import app.layout.model2.ItemProperty;

/**
 * Wagon that refreshes its limits when its decoder, address or interface changes,
 * as long as it has no controller.
 */
public final class AddressWagonController extends AbstractWagon {

	public AddressWagonController(String name, String prototype, boolean numbered) {
		super(name, prototype, numbered);
	}

	@Override
	protected void onValueChanged(ItemProperty property, Object oldValue) {
		// With a controller nothing is refreshed here; the superclass handler always runs.
		if (!hasController()) {
			switch (property) {
			case DECODER:
			case ADDRESS:
			case INTERFACE:
				refreshLimits();
				break;
			default:
				break;
			}
		}
		super.onValueChanged(property, oldValue);
	}
}
