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
		// Items are read in list order. Consecutive items of the same group share one source
		// object, rebuilt only when the group instance changes.
		LayerList ll = new LayerList();
		app.board.item.ItemHandle group = null;
		app.board.item.TrackGroupBase trackGroup = null;
		TrackElement layerSource = null;
		ShapeStyle lnSource = null;
		for(BoardItem bic: items) {
			ItemBase c = null;
			if(bic instanceof app.board.item.BlockedItem) {
				app.board.item.BlockedItem bed = (app.board.item.BlockedItem) bic;
				app.board.item.TrackGroupBase tg = bed.getGroup();
				// Groups are compared by identity. Entering a track group drops the cached tile
				// group, so returning to an earlier group builds a new source.
				if(tg != trackGroup) {
					trackGroup = tg;
					layerSource = createLayerSource(tg);
					group = null;
					lnSource = null;
				}
				// The first matching branch wins, so a subtype must be tested before any supertype
				// listed here.
				if(bic instanceof app.board.item.RouteItemBase) {
					c = new EmptyWidget();
				} else if(bic instanceof CurveItem) {
					CurveItem cde = (CurveItem) bic;
					c = new CurveWidget(cde.getValue());
				} else if(bic instanceof app.board.item.DirectionItemBase) {
					c = new DirectionWidget();
				} else if(bic instanceof RouteItem) {
					c = new RouteWidget();
				} else if(bic instanceof app.board.item.LampItem) {
					c = new LampWidget();
				} else if(bic instanceof app.board.item.StopItem) {
					c = new StopWidget();
				} else if(bic instanceof BlockItem) {
					BlockItem ewd = (BlockItem) bic;
					c = new TrainGroupView(ewd.getValue());
				} else if(bic instanceof app.board.item.TrackFeedbackItem) {
					app.board.item.TrackFeedbackItem cfd = (app.board.item.TrackFeedbackItem) bic;
					ConditionalControl ifc = (ConditionalControl) (c = new ConditionalControl(cfd.getTarget()));
					ifc.setValue(cfd.getValue());
				} else if(bic instanceof app.board.item.TrackSignalItem) {
					app.board.item.TrackSignalItem cgd = (app.board.item.TrackSignalItem) bic;
					SignalItem iff = (SignalItem) (c = new SignalItem(cgd.getTarget()));
					iff.setOption(cgd.getValue());
				} else if(bic instanceof app.board.item.SignalPairItem) {
					app.board.item.SignalPairItem nj1 = (app.board.item.SignalPairItem) bic;
					CombinedSignal hj = (CombinedSignal) (c = new CombinedSignal(nj1.getTarget(), nj1.getSource()));
					hj.setPrimaryOption(nj1.getValue());
					hj.setSecondaryOption(nj1.getSetting());
				} else if(bic instanceof app.board.item.SectionItem) {
					app.board.item.SectionItem r2 = (app.board.item.SectionItem) bic;
					SectionOptions ck1 = r2.getSetting();
					ListItem it = (ListItem) (c = new ListItem(ck1, r2.getValue()));
					it.setOption(r2.getTarget());
				} else if(bic instanceof app.board.item.TrackItem) {
					app.board.item.TrackItem od1 = (app.board.item.TrackItem) bic;
					ObjectTool ts = (ObjectTool) (c = new ObjectTool());
					ts.setValue(od1.getValue());
				} else if(bic instanceof app.board.item.DecouplerItem) {
					app.board.item.DecouplerItem j3 = (app.board.item.DecouplerItem) bic;
					TrainStateControl q = (TrainStateControl) (c = new TrainStateControl());
					q.setSetting(j3.getValue());
				}
				// Only controls implementing SelectableLayer receive the caption and the shared
				// layer source. Other track controls are left without them.
				if(c instanceof SelectableLayer) {
					c.setCaption(bed.getCaption());
					((ElementHolder<TrackElement>) c).setElement(layerSource);
				}
			} else if(bic instanceof app.board.item.ItemSource2) {
				app.board.item.ItemSource2 ber = (app.board.item.ItemSource2) bic;
				app.board.item.ItemHandle hg1 = ber.getGroup();
				if(hg1 != group) {
					group = hg1;
					lnSource = createTileSource(hg1);
					trackGroup = null;
					layerSource = null;
				}
				if(bic instanceof app.board.item.SimpleItem) {
					c = new SimpleControl();
				} else if(bic instanceof app.board.item.SpeedItemSource) {
					app.board.item.SpeedItemSource sis = (app.board.item.SpeedItemSource) bic;
					c = new SignalElement(sis.getValue());
				} else if(bic instanceof DirectionItem) {
					c = new LaneSignal();
				} else if(bic instanceof app.board.item.SpeedItem) {
					c = new LabelWidget();
				} else if(bic instanceof app.board.item.EmptyItem) {
					c = new EmptyControl();
				} else if(bic instanceof app.board.item.CarItem) {
					app.board.item.CarItem des1 = (app.board.item.CarItem) bic;
					c = new CarGroupControl(des1.getValue());
				} else if(bic instanceof app.board.item.RoadFeedbackItem) {
					app.board.item.RoadFeedbackItem nnd = (app.board.item.RoadFeedbackItem) bic;
					ShuntBase ajh = (ShuntBase) (c = new ShuntBase(nnd.getTarget()));
					ajh.setValue(nnd.getValue());
				} else if(bic instanceof app.board.item.RoadSignalItem) {
					app.board.item.RoadSignalItem ned = (app.board.item.RoadSignalItem) bic;
					TrackWidget aii = (TrackWidget) (c = new TrackWidget(ned.getTarget()));
					aii.setOption(ned.getValue());
				} else if(bic instanceof app.board.item.SectionItemBase) {
					app.board.item.SectionItemBase oa1 = (app.board.item.SectionItemBase) bic;
					SectionOptions ck1 = oa1.getSetting();
					SymbolWidget diagram = (SymbolWidget) (c = new SymbolWidget(ck1, oa1.getValue()));
					diagram.setOption(oa1.getTarget());
				}
				// Only LaneTarget controls receive the caption and the shared tile source. The
				// source is null when the group handle is of an unknown kind.
				if(c instanceof LaneTarget) {
					c.setCaption(ber.getCaption());
					((ElementHolder<ShapeStyle>) c).setElement(lnSource);
				}
			} else  if(bic instanceof app.board.item.BoardItemUnit) {
				app.board.item.BoardItemUnit wew = (app.board.item.BoardItemUnit) bic;
				ItemBase ape;
				if(bic instanceof app.board.item.KeyItem) {
					app.board.item.KeyItem test = (app.board.item.KeyItem) bic;
					c = (TextElement) (ape = new TextElement());
					((TextElement) c).setText(test.getMode(), test.getSize());
					((TextElement) c).setFormat(test.getFormat());
					((TextElement) c).setValue(test.getSource());
					((TextElement) c).setData(test.getSetting());
					((TextElement) c).setBorder(test.getOption());
				} else if(bic instanceof app.board.item.PlatformItem) {
					c = (PlatformTile) (ape = new PlatformTile());
				} else if(bic instanceof app.board.item.BuildingItem) {
					c = (BuildingTile) (ape = new BuildingTile());
				} else if(bic instanceof app.board.item.ImageItem) {
					app.board.item.ImageItem agf = (app.board.item.ImageItem) bic;
					c = (ImageWidget) (ape = new ImageWidget());
					c.setCaption(agf.getCaption());
					((ImageWidget) c).setVisible(agf.getSource());
					((ImageWidget) c).setSource(agf.getSetting());
				} else if(bic instanceof AspectItem) {
					AspectItem g = (AspectItem) bic;
					c = (ColorItem) (ape = new ColorItem());
					((ColorItem) ape).setSetting(g.getSetting());
				} else if(bic instanceof app.diagram.view.ColorItem) {
					app.diagram.view.ColorItem theInstance = (app.diagram.view.ColorItem) bic;
					RouteElement aip = (RouteElement) (c = new RouteElement(theInstance.getSource()));
					aip.setSetting(theInstance.getSetting());
				} else if(bic instanceof app.board.item.HeightSourceItem) {
					app.board.item.HeightSourceItem test = (app.board.item.HeightSourceItem) bic;
					HeightItem gkh = (HeightItem) (c = new HeightItem(test.getSource()));
					gkh.setHeight(test.getSetting());
				} else if(bic instanceof app.board.item.SoundItem) {
					app.board.item.SoundItem bfi = (app.board.item.SoundItem) bic;
					PathItem apg;
					c = (PathItem) (apg = new PathItem(bfi.getSource()));
					apg.setSetting(bfi.getSetting());
				} else if(bic instanceof app.board.item.CrossingItem) {
					app.board.item.CrossingItem apd = (app.board.item.CrossingItem) bic;
					c = (CrossingElement) (ape = new CrossingElement(apd.getSource()));
					c.setCaption(apd.getCaption());
					((CrossingElement) ape).setSetting(apd.getSetting());
				} else if(bic instanceof app.board.item.TurntableItem) {
					app.board.item.TurntableItem igc = (app.board.item.TurntableItem) bic;
					TurntableConnection gi = (TurntableConnection) (c = (TableItem) (ape = new TurntableConnection(igc.getSource(), igc.getMode())));
					((TableItem) c).setLayerSource(createLayerSource(igc.getGroup()));
					gi.setOrientation(igc.getOption());
					((TableItem) ape).setConnections(igc.getSetting());
				} else if(bic instanceof app.board.item.TableBoardItem) {
					app.board.item.TableBoardItem atg = (app.board.item.TableBoardItem) bic;
					TableBoardControl dq = (TableBoardControl) (c = (TableItem) (ape = new TableBoardControl(atg.getSource())));
					c.setCaption(atg.getCaption());
					dq.setLayerSource(createLayerSource(atg.getGroup()));
					dq.setOrientation(atg.getMode());
					((TableItem) ape).setConnections(atg.getSetting());
				} else if(bic instanceof app.board.item.ShiftTableItem) {
					app.board.item.ShiftTableItem aln1 = (app.board.item.ShiftTableItem) bic;
					TableConnectionTool hsj = (TableConnectionTool) (c = (TableConnectionTool) (ape = new TableConnectionTool()));
					c.setCaption(aln1.getCaption());
					((TableConnectionTool) ape).setConnection(aln1.getSetting());
				} else if(bic instanceof app.board.item.ActionItem) {
					app.board.item.ActionItem ajd = (app.board.item.ActionItem) bic;
					SignalControl ia = (SignalControl) (c = (SignalControl) (ape = new SignalControl()));
					ia.setValue(ajd.getSetting());
				} else if(bic instanceof app.board.item.ShiftItem) {
					app.board.item.ShiftItem tag = (app.board.item.ShiftItem) bic;
					BoosterItem ahj = (BoosterItem) (c = (BoosterItem) (ape = new BoosterItem()));
					ahj.setValue(tag.getSetting());
				} else if(bic instanceof app.board.item.StationItem) {
					app.board.item.StationItem apc = (app.board.item.StationItem) bic;
					SelectionItem ahi = (SelectionItem) (c = (SelectionItem) (ape = new SelectionItem()));
					ahi.setData(apc.getSetting());
				} else if(bic instanceof app.board.item.IntersectionItem) {
					app.board.item.IntersectionItem nnc = (app.board.item.IntersectionItem) bic;
					SwitchView m = (SwitchView) (c = (SwitchView) (ape = new SwitchView()));
					m.setValue(nnc.getSetting());
				} else if(bic instanceof app.board.item.ShapeItem) {
					ape = c = new ShapeTool();
					((ShapeTool) ape).setData(lyr.getDefaults());
				}
				// Only position listeners receive the unit's extent.
				if(c instanceof PositionListener) {
					((PositionListener) c).setExtent(wew.getTarget(), wew.getValue());
				}
			}
			// Items matching no branch leave c null and produce no drawable.
			if(c != null)
			{
				int zo = bic.getLevel();
				// A negative level keeps the control's default level.
				if(zo >= 0) {
					c.setLevel(zo);
				}
				// Grid cells are 21 units, so column 4, row 2 passes 84 and 42 to setSize.
				int x = bic.getColumn()*21;
				int y = bic.getRow()*21;
				c.setSize(x, y);
				c.attachTo(lyr);
				ll.add(c);
			}
		}
		return ll;
	}

	/**
	 * createTileSource.
	 * @param ish ItemHandle
	 * @return ShapeStyle OR null
	 */
	private static final ShapeStyle createTileSource(app.board.item.ItemHandle ish) {
		// Returns null for handle kinds other than the two handled here.
		ShapeStyle source = null;
		if(ish instanceof app.board.item.SingleItemHandle) {
			app.board.item.SingleItemHandle ngg = (app.board.item.SingleItemHandle) ish;
			RailDevice ih = ngg.getDevice();
			source = new LaneItem(ih);
		} else if(ish instanceof app.board.item.ControllableHandle) {
			app.board.item.ControllableHandle luc = (app.board.item.ControllableHandle) ish;
			Controllable cg = luc.getControllable();
			ImmutableSet<SectionSpec> ik = luc.getLocations();
			source = new ImageTileSource(cg, ik);
		}
		return source;
	}

	
	/**
	 * createLayerSource.
	 * @param i TrackGroupBase
	 * @return TrackElement OR null
	 */
	private static final TrackElement createLayerSource(app.board.item.TrackGroupBase i) {
		// Returns null for group kinds other than the two handled here.
		TrackElement source = null;
		if(i instanceof BlockGroup) {
			BlockGroup iem = (BlockGroup) i;
			Locomotive4 lg = iem.getLocomotive();
			source = new BlockState(lg);
		} else if(i instanceof app.board.item.ControllableHandle) {
			app.board.item.ControllableHandle aam = (app.board.item.ControllableHandle) i;
			Controllable cg = aam.getControllable();
			ImmutableSet<SectionSpec> ik = aam.getLocations();
			source = new SignalDrawer(cg, ik);
		}
		return source;
	}

	/**
	 * ZOrderComparator.
	 */
	public static class ZOrderComparator implements Comparator<Drawable> {
			@Override
			public int compare(Drawable o1, Drawable o2)
			{
				Rect2 s1 = o1.getStyle();
				Rect2 s2 = o2.getStyle();
				int layer1 = s1.getLevel();
				int layer2 = s2.getLevel();
				if(layer1 == layer2) {
					return s1.getOrder() - s2.getOrder();
				} else {
					return layer1 - layer2;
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
		// This measures distance to the infinite line, not a clamped segment.
		double ax = x1 - x2;
		double ay = y1 - y2;
		// A nearly vertical line (x difference under 0.1) uses horizontal distance only. A nearly
		// horizontal line uses vertical distance only.
		if(Math.abs(ax) < 0.1)
		{
			return Math.abs(x1 - dx);
		}
		else if(Math.abs(ay) < 0.1)
		{
			return Math.abs(y1 - dy);
		}
		else
		{
			// With d equal to minus the slope, b1 and b2 are the intercepts of parallel lines. For
			// (0,0)-(2,2) and point (0,2): d = -1, b1 = 0, b2 = 2, giving 2/sqrt(2) ≈ 1.414.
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
