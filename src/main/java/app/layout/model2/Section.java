/*
 * Extends a block with a location signal, an index, a count setter and sound and position
 * information.
 */
package app.layout.model2;

public interface Section extends Block {

	void setLocation(Signal3 location);
	
	void setCount2 (int count);

	LeveledSoundState getTypeInfo();

	StateQuery count();

	void setIndex(int index);

	int getIndex3();

	PositionList getOptions();

	Signal3 getLocation();

}
