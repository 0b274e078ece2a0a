/*
 * A grid item that may point at a booster. It keeps the booster through the holder returned by the
 * booster's getElements, not by a direct reference, and writes it as a named "booster" block.
 */
package app.board.item;

import app.collect.immutable.ClearableHolder;
import app.layout.model2.Booster;
import app.layout.xml.ControlXmlWriter;
import app.xml.XmlWriter;

public final class BoosterItem extends GridItem {

	/**
	 * Starts as an empty holder until setBooster supplies one.
	 */
	private volatile ClearableHolder<Booster> booster = ClearableHolder.empty();

	public BoosterItem(int column, int row, int gridWidth, int gridHeight) {
		super(column, row, gridWidth, gridHeight);
	}

	@Override
	protected boolean writeExtras(XmlWriter writer) {
		return ControlXmlWriter.writeNamedBlock(writer, "booster", getBooster());
	}

	@Override
	protected boolean isSameAs(BoardItem item) {
		final var other = (BoosterItem) item;
		// Boosters are compared by identity, not by equals.
		return super.isSameAs(item) && getBooster() == other.getBooster();
	}

	@Override
	public String typeName() {
		return "booster-item";
	}

	public Booster getBooster() {
		return booster.get();
	}

	public void setBooster(Booster booster) {
		this.booster = booster == null ?
			ClearableHolder.empty() : booster.getElements();
	}

}
