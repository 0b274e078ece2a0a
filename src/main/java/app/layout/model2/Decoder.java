/*
 * Declares a decoder's control-element contract: paired setters and getters for address, speed,
 * length and gauge, plus a read-only device name, functions and sound state.
 */
package app.layout.model2;

import app.io.PathName;
import app.sound.SoundSample;

public interface Decoder extends ControlElement {

	String getDeviceName();
	
	void setAddress(PathName value);

	void setSpeed(float fReverse);

	SoundSample getFunctions();

	void setLength(float length);

	void setGauge(float gauge);

	PathName getAddress();
	
	float getSpeed();

	float getLength3();

	SoundState getHead();
	
	SoundType getSpeedLimit();

	float getGauge();

	void setName2(String value);
	
}
