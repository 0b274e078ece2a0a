package app.layout.model2;

/**
 * A base for listeners of locomotive events.
 */
public abstract class TrackItemListener implements Combiner<Locomotive4, TrainSequence> {
	
	/**
	 * Does nothing by default.
	 * @param state the locomotive
	 */
	public void onEvent(Locomotive4 state) {
		
	}
	
}
