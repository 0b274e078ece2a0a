/*
 * A decoupler accessory that, when its DECOUPLER_TYPE property changes, passes the previous
 * impulse type to a private hook before the base class handles the change.
 */
package app.signal;

import app.layout.model2.DecoderProperty;
import app.layout.model2.ImpulseType;

public final class Decoupler extends DecouplerItem {

	public Decoupler(final String name, final String type, final ImpulseType decoupler) {
		super(name, type, decoupler);
	}

	private void applyDecoupler(final ImpulseType impulseType) {
	}

	@Override
	protected final void onValueChanged(final DecoderProperty categ, final Object oldValue) {
		if (categ == DecoderProperty.DECOUPLER_TYPE) {
			applyDecoupler((ImpulseType) oldValue);
		}
		super.onValueChanged(categ, oldValue);
	}
}
