/*
 * Turns a list of board items into view widgets attached to one item layer, and supplies helpers
 * for ordering and hit-testing them. buildDrawables picks a widget class for each item type and
 * copies the item's settings into it. Track and lane items that follow one another in the same
 * group share one model wrapper, built by createLayerSource or createTileSource. ZOrderComparator
 * sorts drawables by draw layer and then by level, and distance and distanceToSegment give
 * point-to-point and point-to-line distances.
 */
package app.diagram.view;

import app.board.item.AspectItem;
import app.board.item.BlockGroup;
import app.board.item.BlockItem;
import app.board.item.BoardItem;
import app.board.item.DirectionItem;
import app.board.item.RouteItem;
import app.board.item.CurveItem;
import app.collect.immutable.ImmutableList;
import app.collect.immutable.ImmutableSet;
import app.layout.model2.Controllable;
import app.layout.model2.SectionOptions;
import app.layout.model2.SectionSpec;
import app.layout.model2.Locomotive4;
import app.layout.model2.RailDevice;

import java.util.Comparator;

/**
 * ControlFactory.
 */
public class ControlFactory {

	/**
	 * Shared z-order comparator.
	 */
	private static final ZOrderComparator Z_ORDER = new ZOrderComparator();

	/**
	 * drawables.
	 * @param lyr ItemLayer
	 * @param items ImmutableList_BoardItem
	 * @return LayerList
	 */
	public static LayerList buildDrawables(ItemLayer lyr, ImmutableList<BoardItem> items)
	{
		// Widgets are added in the same order as the input items; nothing is sorted here.
		LayerList ll = new LayerList();
		// These four locals cache the last group seen and its wrapper, so consecutive items of one
		// group reuse a single wrapper. Entering the other item family clears this family's cache,
		// so items A(g1), B(g1), C(g2), D(g1) build wrappers for g1, then g2, then g1 again.
		app.board.item.ItemHandle group = null;
		app.board.item.TrackElement trackGroup = null;
		TrackElement layerSource = null;
		LaneModel lnSource = null;
		for(BoardItem bic: items) {
			ItemBase c = null;
			if(bic instanceof app.board.item.DirectedTrackItem) {
				app.board.item.DirectedTrackItem bed = (app.board.item.DirectedTrackItem) bic;
				app.board.item.TrackElement tg = bed.getSource();
				// Groups are compared by identity, not by equals.
				if(tg != trackGroup) {
					trackGroup = tg;
					layerSource = createLayerSource(tg);
					group = null;
					lnSource = null;
				}
				// Branches are tested in order and the first match wins, so moving a check can
				// change which widget an item receives.
				if(bic instanceof app.board.item.RouteSource) {
					c = new EmptyWidget();
				} else if(bic instanceof CurveItem) {
					CurveItem cde = (CurveItem) bic;
					c = new SwitchView(cde.getCurve());
				} else if(bic instanceof app.board.item.DirectionItemBase) {
					c = new ProtectionControl();
				} else if(bic instanceof RouteItem) {
					c = new ConnectionTool();
				} else if(bic instanceof app.board.item.TrackStraightItem) {
					c = new LampWidget();
				} else if(bic instanceof app.board.item.BufferItem) {
					c = new CrossingView();
				} else if(bic instanceof BlockItem) {
					BlockItem ewd = (BlockItem) bic;
					c = new TrainGroupView(ewd.getText());
				} else if(bic instanceof app.board.item.TrackFeedbackItem) {
					app.board.item.TrackFeedbackItem cfd = (app.board.item.TrackFeedbackItem) bic;
					// The assignment inside the cast sets c and gives a typed handle to the same
					// widget in one step; later branches use the same pattern.
					ConditionalControl ifc = (ConditionalControl) (c = new ConditionalControl(cfd.getText()));
					ifc.setPrimary(cfd.getStatus());
				} else if(bic instanceof app.board.item.TrackSignalItem) {
					app.board.item.TrackSignalItem cgd = (app.board.item.TrackSignalItem) bic;
					SignalItem iff = (SignalItem) (c = new SignalItem(cgd.getSignalType()));
					iff.setItem(cgd.getSignal());
				} else if(bic instanceof app.board.item.CombiSignalItem) {
					app.board.item.CombiSignalItem nj1 = (app.board.item.CombiSignalItem) bic;
					CombinedSignal hj = (CombinedSignal) (c = new CombinedSignal(nj1.getHomeType(), nj1.getWarningType()));
					hj.setMainSignal(nj1.getHome());
					hj.setWarningSignal(nj1.getWarning());
				} else if(bic instanceof app.board.item.TrackTurnoutItem) {
					app.board.item.TrackTurnoutItem r2 = (app.board.item.TrackTurnoutItem) bic;
					SectionOptions ck1 = r2.getOptions();
					ListItem it = (ListItem) (c = new ListItem(ck1, r2.getStep()));
					it.setBlock(r2.getController());
				} else if(bic instanceof app.board.item.TrackItem) {
					app.board.item.TrackItem od1 = (app.board.item.TrackItem) bic;
					ObjectTool ts = (ObjectTool) (c = new ObjectTool());
					ts.setObject(od1.getTrack());
				} else if(bic instanceof app.board.item.DecouplerItem) {
					app.board.item.DecouplerItem j3 = (app.board.item.DecouplerItem) bic;
					TrainStateControl q = (TrainStateControl) (c = new TrainStateControl());
					q.setSource(j3.getDecoupler());
				}
				// Only SelectableLayer widgets receive the item direction and the shared layer
				// source, and the cast matches SelectableLayer's own element type. A null c fails
				// instanceof and is skipped.
				if(c instanceof SelectableLayer) {
					c.setDirection(bed.getDirection());
					((ElementHolder<TrackElement>) c).setElement(layerSource);
				}
			} else if(bic instanceof app.board.item.ItemSource2) {
				app.board.item.ItemSource2 ber = (app.board.item.ItemSource2) bic;
				app.board.item.ItemHandle hg1 = ber.getSource();
				if(hg1 != group) {
					group = hg1;
					lnSource = createTileSource(hg1);
					trackGroup = null;
					layerSource = null;
				}
				if(bic instanceof app.board.item.RoadStraightItem) {
					c = new SimpleControl();
				} else if(bic instanceof app.board.item.RoadCurveItem) {
					app.board.item.RoadCurveItem sis = (app.board.item.RoadCurveItem) bic;
					c = new SignalElement(sis.getStart());
				} else if(bic instanceof DirectionItem) {
					c = new LaneSignal();
				} else if(bic instanceof app.board.item.SpeedItem) {
					c = new LabelWidget();
				} else if(bic instanceof app.board.item.RouteSource) {
					c = new EmptyControl();
				} else if(bic instanceof app.board.item.LaneItem) {
					app.board.item.LaneItem des1 = (app.board.item.LaneItem) bic;
					c = new CarGroupControl(des1.getOrientation());
				} else if(bic instanceof app.board.item.RoadFeedbackItem) {
					app.board.item.RoadFeedbackItem nnd = (app.board.item.RoadFeedbackItem) bic;
					SimpleLane ajh = (SimpleLane) (c = new SimpleLane(nnd.getText()));
					ajh.setPrimary(nnd.getStatus());
				} else if(bic instanceof app.board.item.RoadSignalItem) {
					app.board.item.RoadSignalItem ned = (app.board.item.RoadSignalItem) bic;
					TrackWidget aii = (TrackWidget) (c = new TrackWidget(ned.getSignalType()));
					aii.setItem(ned.getSignal());
				} else if(bic instanceof app.board.item.RoadTurnoutItem) {
					app.board.item.RoadTurnoutItem oa1 = (app.board.item.RoadTurnoutItem) bic;
					SectionOptions ck1 = oa1.getOptions();
					SymbolWidget diagram = (SymbolWidget) (c = new SymbolWidget(ck1, oa1.getStep()));
					diagram.setBlock(oa1.getController());
				}
				// Lane targets receive the item direction and the shared lane wrapper, which is
				// null when the handle is neither a lane group nor a turnout group.
				if(c instanceof LaneTarget) {
					c.setDirection(ber.getDirection());
					((ElementHolder<LaneModel>) c).setElement(lnSource);
				}
			} else  if(bic instanceof app.board.item.GridItem) {
				// Grid items have no shared group source; wew is kept for the grid span applied
				// below.
				app.board.item.GridItem wew = (app.board.item.GridItem) bic;
				ItemBase ape;
				if(bic instanceof app.board.item.TextItem) {
					app.board.item.TextItem test = (app.board.item.TextItem) bic;
					c = (TextElement) (ape = new TextElement());
					((TextElement) c).setAlignment(test.getHorizontalAlignment(), test.getVerticalAlignment());
					((TextElement) c).setFont(test.getFont());
					((TextElement) c).setText(test.getText());
					((TextElement) c).setTextColor(test.getColor());
					((TextElement) c).setTextDirection(test.getOrientation());
				} else if(bic instanceof app.board.item.PlatformItem) {
					c = (PlatformTile) (ape = new PlatformTile());
				} else if(bic instanceof app.board.item.BuildingItem) {
					c = (BuildingTile) (ape = new BuildingTile());
				} else if(bic instanceof app.board.item.ImageItem) {
					app.board.item.ImageItem agf = (app.board.item.ImageItem) bic;
					c = (ImageWidget) (ape = new ImageWidget());
					c.setDirection(agf.getDirection());
					((ImageWidget) c).setKeepAspectRatio(agf.isKeepAspectRatio());
					((ImageWidget) c).setSource(agf.getImage());
				} else if(bic instanceof AspectItem) {
					AspectItem g = (AspectItem) bic;
					c = (ColorItem) (ape = new ColorItem());
					((ColorItem) ape).setColor(g.getAspect());
				} else if(bic instanceof app.board.item.RelayItem) {
					app.board.item.RelayItem theInstance = (app.board.item.RelayItem) bic;
					RouteElement aip = (RouteElement) (c = new RouteElement(theInstance.getType()));
					aip.setSelected(theInstance.getRelay());
				} else if(bic instanceof app.board.item.LightItem) {
					app.board.item.LightItem test = (app.board.item.LightItem) bic;
					HeightItem gkh = (HeightItem) (c = new HeightItem(test.getType()));
					gkh.setHeight(test.getSignal());
				} else if(bic instanceof app.board.item.SoundItem) {
					app.board.item.SoundItem bfi = (app.board.item.SoundItem) bic;
					PathItem apg;
					c = apg = new PathItem(bfi.getSoundSource());
					apg.setItem(bfi.getSound());
				} else if(bic instanceof app.board.item.CrossingItem) {
					app.board.item.CrossingItem apd = (app.board.item.CrossingItem) bic;
					c = (CrossingElement) (ape = new CrossingElement(apd.getType()));
					c.setDirection(apd.getDirection());
					((CrossingElement) ape).setCrossing(apd.getCrossing());
				} else if(bic instanceof app.board.item.TurntableItem) {
					app.board.item.TurntableItem igc = (app.board.item.TurntableItem) bic;
					TurntableConnection gi = (TurntableConnection) (c = (ape = new TurntableConnection(igc.getText(), igc.getOffset())));
					// Each turntable item builds its own layer source here rather than using the
					// cache, so two turntable items of one group get separate wrappers.
					gi.setObject(createLayerSource(igc.getSource()));
					gi.setOverlaySignal(igc.getStatus());
					gi.setTurntable(igc.getTurntable());
				} else if(bic instanceof app.board.item.TransferTableItem) {
					app.board.item.TransferTableItem atg = (app.board.item.TransferTableItem) bic;
					TableItem dq = (TableItem) (c = (TableItem) (ape = new TableItem(atg.getText())));
					c.setDirection(atg.getDirection());
					dq.setObject(createLayerSource(atg.getSource()));
					dq.setOverlaySignal(atg.getStatus());
					((TableItem) ape).setItem(atg.getLayout());
				} else if(bic instanceof app.board.item.ShiftTableItem) {
					app.board.item.ShiftTableItem aln1 = (app.board.item.ShiftTableItem) bic;
					TableConnectionTool hsj = (TableConnectionTool) (c = (TableConnectionTool) (ape = new TableConnectionTool()));
					c.setDirection(aln1.getDirection());
					((TableConnectionTool) ape).setTable(aln1.getShiftTable());
				} else if(bic instanceof app.board.item.ActionItem) {
					app.board.item.ActionItem ajd = (app.board.item.ActionItem) bic;
					SignalControl ia = (SignalControl) (c = (SignalControl) (ape = new SignalControl()));
					ia.setSignal(ajd.getAction());
				} else if(bic instanceof app.board.item.BoosterItem) {
					app.board.item.BoosterItem tag = (app.board.item.BoosterItem) bic;
					BoosterItem ahj = (BoosterItem) (c = (BoosterItem) (ape = new BoosterItem()));
					ahj.setBooster(tag.getBooster());
				} else if(bic instanceof app.board.item.StationItem) {
					app.board.item.StationItem apc = (app.board.item.StationItem) bic;
					SelectionItem ahi = (SelectionItem) (c = (SelectionItem) (ape = new SelectionItem()));
					ahi.setSelection(apc.getStation());
				} else if(bic instanceof app.board.item.IntersectionItem) {
					app.board.item.IntersectionItem nnc = (app.board.item.IntersectionItem) bic;
					SelectionTool m = (SelectionTool) (c = (SelectionTool) (ape = new SelectionTool()));
					m.setSelection(nnc.getIntersection());
				} else if(bic instanceof app.board.item.ClockItem) {
					// A clock item shows the layer's layout clock.
					ape = c = new ClockElement();
					((ClockElement) ape).setLinked(lyr.getClock());
				}
				// Widgets that listen for position receive the item's span in grid cells.
				if(c instanceof PositionListener) {
					((PositionListener) c).setPosition(wew.getGridWidth(), wew.getGridHeight());
				}
			}
			// An item that matches no branch leaves c null and produces no widget, and no error is
			// raised.
			if(c != null)
			{
				int zo = bic.getLayer();
				// A negative layer keeps the widget's own default level.
				if(zo >= 0) {
					c.setLevel(zo);
				}
				// Grid positions become pixels at 21 per cell, so column 3, row 2 gives
				// setSize(63, 42).
				int x = bic.getColumn()*21;
				int y = bic.getRow()*21;
				c.setSize(x, y);
				// The widget is attached to the layer before it is added to the result list.
				c.attachTo(lyr);
				ll.add(c);
			}
		}
		return ll;
	}

	/**
	 * createTileSource.
	 * @param ish ItemHandle
	 * @return LaneModel OR null
	 */
	private static final LaneModel createTileSource(app.board.item.ItemHandle ish) {
		// Returns null for any handle that is neither a lane group nor a turnout group. The
		// current device or controller is read once, when the wrapper is built.
		LaneModel source = null;
		if(ish instanceof app.board.item.LaneGroup) {
			app.board.item.LaneGroup ngg = (app.board.item.LaneGroup) ish;
			RailDevice ih = ngg.currentDevice();
			source = new LaneItem(ih);
		} else if(ish instanceof app.board.item.TurnoutGroup) {
			app.board.item.TurnoutGroup luc = (app.board.item.TurnoutGroup) ish;
			Controllable cg = luc.currentController();
			ImmutableSet<SectionSpec> ik = luc.getStates();
			source = new ImageTileSource(cg, ik);
		}
		return source;
	}

	
	/**
	 * createLayerSource.
	 * @param i track element of the group
	 * @return TrackElement OR null
	 */
	private static final TrackElement createLayerSource(app.board.item.TrackElement i) {
		TrackElement source = null;
		// Block groups are wrapped around the block that is current when the wrapper is built, and
		// turnout groups around their controller and state set. Any other value, null included,
		// gives null.
		if(i instanceof BlockGroup) {
			BlockGroup iem = (BlockGroup) i;
			Locomotive4 lg = iem.currentBlock();
			source = new BlockState(lg);
		} else if(i instanceof app.board.item.TurnoutGroup) {
			app.board.item.TurnoutGroup aam = (app.board.item.TurnoutGroup) i;
			Controllable cg = aam.currentController();
			ImmutableSet<SectionSpec> ik = aam.getStates();
			source = new SignalDrawer(cg, ik);
		}
		return source;
	}

	/**
	 * ZOrderComparator.
	 */
	public static class ZOrderComparator implements Comparator<Drawable> {
			/**
			 * Drawables with the same DrawOrder are ordered by index, lowest first. Otherwise enum
			 * compareTo uses declaration position, so PLATFORM sorts before TEXT whatever their
			 * indexes are.
			 */
			@Override
			public int compare(Drawable o1, Drawable o2)
			{
				// The layer is the item's DrawOrder (declared in priority order), the order its level.
				DrawOrder layer1 = o1.getType();
				DrawOrder layer2 = o2.getType();
				if(layer1 == layer2) {
					return o1.getIndex() - o2.getIndex();
				} else {
					return layer1.compareTo(layer2);
				}
			}
	}

	/**
	 * Distance of a point to the line through two points.
	 * @param x1 double
	 * @param y1 double
	 * @param x2 double
	 * @param y2 double
	 * @param dx double
	 * @param dy double
	 * @return double
	 */
	public static final double distanceToSegment(double x1, double y1, double x2, double y2, double dx, double dy)
	{
		// ax and ay give the direction of the line from the second point to the first.
		double ax = x1 - x2;
		double ay = y1 - y2;
		// A nearly vertical line (x span under 0.1) uses only the horizontal distance, which also
		// avoids dividing by a tiny ax.
		if(Math.abs(ax) < 0.1)
		{
			return Math.abs(x1 - dx);
		}
		else if(Math.abs(ay) < 0.1)
		{
			// A nearly horizontal line uses only the vertical distance.
			return Math.abs(y1 - dy);
		}
		else
		{
			// d is minus the slope, so b1 and b2 are the intercepts of parallel lines through the
			// first point and through the query point. Their gap divided by sqrt(d²+1) is the
			// perpendicular distance. For (0,0),(2,2) and query (2,0): d=-1, b1=0, b2=-2, result
			// 2/√2≈1.414.
			double d = -ay/ax;
			double b1 = y1 + (d * x1);
			double b2 = dy + (d * dx);
			return Math.abs(b2 - b1)/Math.sqrt(d*d + 1);
		}
	}

	/**
	 * distance.
	 * @param x1 double
	 * @param y1 double
	 * @param x2 double
	 * @param y2 double
	 * @return double
	 */
	public static final double distance(double x1, double y1, double x2, double y2)
	{
		// Euclidean distance: (0,0) to (3,4) gives 5.
		double dx = x1 - x2;
		double dy = y1 - y2;
		return Math.sqrt(dx*dx + dy*dy);
	}

}
