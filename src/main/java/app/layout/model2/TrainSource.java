/*
 * Exposes a RollingStock through getTrain, alongside reset and isValid.
 */
package app.layout.model2;

public interface TrainSource {

	void reset();
	
	boolean isValid();
	
	RollingStock getTrain();
}
