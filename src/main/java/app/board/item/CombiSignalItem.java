/*
 * A track item that carries two signal types and two optional junctions, a home and a warning.
 * Each junction is kept through the holder from its getElements. The two types are written as
 * layer attributes and the junctions as two "signal" blocks, and all four take part in isSameAs.
 */
package app.board.item;

import app.collect.immutable.ClearableHolder;
import app.layout.model2.Block;
import app.layout.model2.Junction;
import app.layout.model2.SignalType;
import app.layout.xml.ControlXmlWriter;
import app.xml.XmlUtil;
import app.xml.XmlWriter;

public final class CombiSignalItem extends TrackBaseItem {

	private final SignalType homeType, warningType;

	/**
	 * Typed as Block, but only setHome and setWarning fill these with a value, and they take a
	 * Junction, which lets the getters cast.
	 */
	private volatile ClearableHolder<Block>
		homeHolder, warningHolder;

	public CombiSignalItem(int column, int row, int layer, Direction direction, TrackElement track, SignalType homeType, SignalType warningType) {
		super(column, row, layer, direction, track);
		this.homeType = homeType;
		this.warningType = warningType;
		homeHolder = ClearableHolder.empty();
		warningHolder = ClearableHolder.empty();
	}

	@Override
	protected void writeLayer(XmlWriter writer) {
		super.writeLayer(writer);
		writer.attribute("home-type", XmlUtil.enumToLowerName(homeType));
		writer.attribute("warning-type", XmlUtil.enumToLowerName(warningType));
	}

	@Override
	protected boolean writeExtras(XmlWriter writer) {
		// The non-short-circuit | makes sure the warning block is written even after the home
		// block was. The result is true if either call returned true.
		return ControlXmlWriter.writeNamedBlock(writer, "signal", getHome()) |
			ControlXmlWriter.writeNamedBlock(writer, "signal", getWarning());
	}

	@Override
	protected boolean isSameAs(BoardItem item) {
		final var other = (CombiSignalItem) item;
		return super.isSameAs(item) &&
			homeType == other.homeType &&
			warningType == other.warningType &&
			getHome() == other.getHome() &&
			getWarning() == other.getWarning();
	}

	@Override
	public String typeName() {
		return "combi-signal-item";
	}

	public Junction getHome() {
		return (Junction) homeHolder.get();
	}

	public SignalType getHomeType() {
		return homeType;
	}

	public Junction getWarning() {
		return (Junction) warningHolder.get();
	}

	public SignalType getWarningType() {
		return warningType;
	}

	public void setHome(Junction home) {
		homeHolder = home == null ?
			ClearableHolder.empty() : home.getElements();
	}

	public void setWarning(Junction warning) {
		warningHolder = warning == null ?
			ClearableHolder.empty() : warning.getElements();
	}

}
