/*
 * Draws a lane turnout section: the symbol, then its resolved state, then its lock state.
 */
package app.diagram.view;

import app.layout.model2.SectionOptions;
import app.layout.model2.SectionSpec;

/**
 * BlockControl.
 */
public final class SymbolWidget extends RouteBase<LaneModel> implements LaneTarget {

	/**
	 * BlockControl.
	 * @param mode SectionOptions
	 * @param number int
	 */
	public SymbolWidget(SectionOptions mode, int number)
	{
		super(mode, number);
	}

	/**
	 * draw.
	 * @param gc ControlVisitor
	 */
	@Override
	public void draw(ControlVisitor gc)
	{
		app.board.item.Direction l = getDirection();
		int m0 = getIndex2();
		SectionOptions dk = getMode();
		gc.moveTo(getBounds());
		// A positive index first draws the section in the target style, then the foreground is
		// drawn over it.
		if(getIndex() > 0)
		{
			gc.useTargetStyle();
			gc.drawSection(l, m0, dk);
		}
		gc.useForeground();
		gc.drawSection(l, m0, dk);
		gc.applyShapeColor(getElement());
		SectionSpec ck = resolveDirection(gc);
		// The state is drawn only when the resolved spec is not empty.
		if(!ck.isEmpty()) {
			gc.drawSectionState(l, m0, dk, ck);
		}
		applyLockState(gc);
	}

}
