/*
 * A track item that also carries a curve direction. When written, it adds a start attribute only
 * if the base direction passed in is invalid or differs from the curve. It compares equal only
 * when the curves also match.
 */
package app.board.item;

import app.xml.XmlWriter;

public final class CurveItem extends TrackBaseItem {

	private final Direction curve;

	public CurveItem(int column, int row, int layer, Direction curve, Direction direction, TrackElement base) {
		super(column, row, layer, direction, base);
		this.curve = curve;
	}

	@Override
	protected void writeFollow(final XmlWriter out, Direction base, Direction trim) {
		// Example: with a valid base equal to the curve, nothing is written here and only the
		// parent's attributes follow.
		if ((!base.isValid() || this.curve != base)) {
			out.attribute("start", this.curve.getSymbol());
		}
		super.writeFollow(out, base, trim);
	}

	@Override
	protected boolean isSameAs(BoardItem item) {
		CurveItem curveItem = (CurveItem) item;
		return super.isSameAs(item) && this.curve == curveItem.curve;
	}

	public final Direction getCurve() {
		return this.curve;
	}

	@Override
	public String typeName() {
		return "curve-item";
	}
}
