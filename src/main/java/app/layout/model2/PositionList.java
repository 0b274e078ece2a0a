package app.layout.model2;

/**
 * A collection of signal sections that also provides a count.
 */
public interface PositionList extends Collectable<Signal3> {

	/**
	 * Number of signal sections in the collection.
	 */
	int size();

}
