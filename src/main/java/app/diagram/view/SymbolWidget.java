package app.diagram.view;

import app.layout.model2.SectionOptions;
import app.layout.model2.SectionSpec;

/**
 * BlockControl.
 */
public final class SymbolWidget extends RouteBase<ShapeStyle> implements LaneTarget {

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
		gc.setBounds(getStyle());
		// A positive index adds a shadow pass first. The normal pass is then drawn over it.
		if(getIndex() > 0)
		{
			gc.useShadow();
			gc.drawBlock(l, m0, dk);
		}
		gc.resetStroke();
		gc.drawBlock(l, m0, dk);
		gc.findDevice(getElement());
		SectionSpec ck = getSection(gc);
		// The section is drawn only when the resolved section is non-empty.
		if(!ck.isEmpty()) {
			gc.drawSection(l, m0, dk, ck);
		}
		// Markers are drawn last so they stay on top of the block and section.
		drawMarkers(gc);
	}

}
