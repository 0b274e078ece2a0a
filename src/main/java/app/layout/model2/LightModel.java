/*
 * Builds a light signal that inspects each value change for the LIGHT_TYPE key before passing
 * every change on to the superclass handler.
 */
package app.layout.model2;

public final class LightModel extends LightSignal {

	public LightModel (String address, String addressText, ObjectType state, LightType type) {
		super(address, addressText, state, type);
	}
	
	@Override
	protected final void onValueChanged (DecoderProperty key, Object oldValue) {
		if (key == DecoderProperty.LIGHT_TYPE)
			setLightType((LightType) oldValue);
		
		super.onValueChanged(key, oldValue);
	}
	
	private void setLightType (LightType type) {
	}

}
