package app.diagram.view;

import app.layout.model2.Block;
import app.layout.model2.CellRing;
import app.layout.model2.DecoderProperty;
import app.layout.model2.Locomotive4;
import app.layout.model2.RouteElement;
import app.layout.model2.TrackSide;
import app.layout.model2.TurntablePosition;
import app.signal.RouteUtils;
import app.draw.Point;
import app.text.TextDirection;
import app.collect.immutable.Messages;

/**
 * A connection element that belongs to a turntable.
 */
public final class TurntableConnection extends TableItemBase<RouteElement>
	implements RouteSource {

	// data fields
	private static final String STEP_KEY =
		Messages.translate("turntable.connection.step") ;
	/**
	 * Connector target and angle set by setPosition; NaN angle means no position since the last
	 * reset.
	 */
	private ArcRoute connectionHelper ;
	private double x2 ;
	private double y2 ;
	private double angle ;
	// helpers
	private int step ;


	/**
	 * reset runs before setupTable, so the angle starts as NaN and draw falls back to its default
	 * angle.
	 */
	public TurntableConnection(TextDirection textDirection, int step) {
		super(textDirection) ;
		this.step = step ;
		this.reset() ;
		this.setupTable() ;
	}


	// ==========================================================
	// METHODS FOR EDITING

	@Override
	public int getSpan() {
		return this.step ;
	}


	/**
	 * {@summary Processes player input.}
	 *
	 * @param  a             the [ActionTrigger] to process
	 * @return               `false` if the trigger is not a press, else `true`
	 */
	@Override
	public final boolean handleInput(InputEvent a) {
		// Releases are left for other handlers; every press is consumed, even with no turntable
		// attached.
		if (!a.isPressed()) return false ;
		if (this.handleAction(a)) return true ;
		RouteElement t = this.getTurntable() ;
		if (t != null) {
			boolean backward = a.isBackward() ;
			// A backward long press resets the turntable instead of selecting an outlet.
			if (backward && a.isLongPress()) {
				t.reset() ;
			} else if (!t.getDirection().isFree()) {
				int index ;
				int snapIndex = this.findSnapIndex(t.getOptions(), a.getPoint()) ;
				// A tap on an outlet selects it, or its opposite when backward; a miss while
				// backward selects the opposite of the current index; a forward miss changes
				// nothing.
				if (snapIndex >= 0) {
					index = snapIndex ;
					if (backward)
						index = RouteUtils.wrapOppositeIndex(t.getOptions(), index) ;
				} else if (backward) {
					index = RouteUtils.getOppositeIndex(t) ;
				} else {
					return true ;
				}
				t.setIndex(index) ;
			}
		}
		return true ;
	}


	@Override
	public ArcRoute getRoute() {
		return this.connectionHelper ;
	}


	//===================================================
	// EVENTS

	@Override
	protected void onEvent(Block p, DecoderProperty k) {
		if (k == DecoderProperty.TURNTABLE_CONNECTIONS)
			this.onItemSet() ;
		else super.onEvent(p, k) ;
	}


	@Override
	public TurntablePosition getKind() {
		RouteElement t = this.getTurntable() ;
		return t == null ? TurntablePosition.NONE : t.getTail() ;
	}


	@Override
	public void setPosition(double x, double y, double a) {
		this.x2 = x ;
		this.y2 = y ;
		this.angle = a ;
	}


	//===================================================
	// ABSTRACT METHODS

	/**
	 * Draws the item.
	 *
	 * @param  g             the [ControlVisitor] to draw with
	 */
	@Override
	public void draw(ControlVisitor g) {
		RouteElement t = this.getItem() ;
		CellRing c ;
		TurntablePosition st ;
		// While active, the whole track layout is drawn with every position shown.
		if (g.getMode().isEditMode()) {
			c = this.getTrackLayout() ;
			st = TurntablePosition.ALL ;
		} else if (t == null) {
			c = CellRing.DEFAULT_RING ;
			st = TurntablePosition.NONE ;
		} else {
			c = t.getOptions() ;
			st = t.getHead() ;
		}

		Rect2 r = this.getBounds() ;
		Locomotive4 loco = g.locomotiveOf(this.getElement()) ;
		TrackSide side = loco == null ? TrackSide.NONE : loco.getSequence().getDirection() ;
		int count = g.drawTurntable(r, side, c, st, this) ;
		double x0 = this.getCenterX() ;
		double y0 = this.getCenterY() ;
		// The connector and outlets are drawn only when the visitor reports more than one step.
		if (count > 1) {
			// Draw the connector
			double a ;
			// Without a position the connector arc is skipped and outlets use angle 0.25.
			if (Double.isNaN(this.angle)) {
				a = 0.25 ;
			} else {
				double deltaX = this.x2 - x0 ;
				double deltaY = this.y2 - y0 ;
				// The arc is drawn relative to the connector point; the second translate must undo
				// this one exactly before outlets are drawn.
				g.translate(deltaX, deltaY) ;
				this.drawOverlay(g, this.angle, this.x2, this.y2) ;
				g.translate(-deltaX, -deltaY) ;
				a = this.angle ;
			}
			// Draw the outlets
			this.drawTrack(g, loco, a, x0, y0) ;
		}
	} // draw //


	@Override
	protected final void setupTable() {
		this.connectionHelper = ArcRoute.createFor(this) ;
	}


	@Override
	public void reset() {
		this.x2 = 0.0 ;
		this.y2 = 0.0 ;
		this.angle = Double.NaN ;
	}


	//===================================================
	// PUBLIC METHODS


	/**
	 * {@summary Gets the track layout for this block.}
	 *
	 * @return               the layout as a [CellRing]
	 */
	public CellRing getTrackLayout() {
		RouteElement t = this.getTurntable() ;
		return t == null ? CellRing.DEFAULT_RING : t.getOptions() ;
	}


	//===================================================
	// CLICK HANDLING


	/**
	 * Given a player tap in document space, finds the index of the outlet
	 * that was the closest destination.
	 *
	 * @param  config        the outlet [CellRing] for user selection
	 * @param  p             the player's tap [Point] in document space
	 * @return               the found index value, or -1 if none matches
	 */
	int findSnapIndex(CellRing config, Point p) {
		Rect2 b = this.getBounds() ;
		final double w = b.getWidth() ;
		final double h = b.getHeight() ;
		final double deltaX = p.getX() - b.getCenterX() ;
		final double deltaY = p.getY() - b.getCenterY() ;
		final double min = Math.min(w, h) ;
		final double radius = min / 2.0 ;
		// Steps are bounds divided by 21, rounded: min 84 gives 4, so offsets are 3.0 and 10.5.
		final int stps = Math.round((float)min / 21.0F) ;
		final double offsetTrackline = stps > 2 ? 3.0 : 0.0 ;
		final double offsetRod ;
		if (stps > 3) offsetRod = 10.5 ;
		else offsetRod = 5.25 ;

		// check to see if the tap is close enough
		double dist = Math.sqrt(deltaX * deltaX + deltaY * deltaY) ;
		// Taps too near the centre select nothing: with min 84 the radius is 42 and the cutoff is
		// 42 - 3 - 10.5 - 1 = 27.5.
		if (dist < radius - offsetTrackline - offsetRod - 1.0) return -1 ;
		// calc tap angle to a nearest connection slot
		final int count = config.capacity() ;
		// asin only covers the top half-circle; mirroring when deltaY > 0 gives an angle clockwise
		// from the top over the full circle.
		double phi = Math.asin(deltaX / dist) ;
		if (deltaY > 0.0) phi = Math.PI - phi ;
		int index = (int)Math.round(phi * count / (2.0 * Math.PI)) ;
		// The raw index can be negative (phi down to -pi/2); adding 2 * count before subtracting
		// step keeps the modulo non-negative. Example: count 24, raw -6, step 2 gives 16.
		index = (index + 2 * count - this.step) % count ;
		// inside the outlet ring the angle alone decides
		double dr = radius - offsetRod ;
		// Within 5 units outside the outlet ring, the angle index is returned unchecked.
		if (dist < dr + 5.0) return index ;
		final ArcRoute c = this.connectionHelper ;
		if (c == null) return -1 ;
		// outlet indices must be within 1/8 of the target's
		final int diff = count / 8 ;
		// convert index to hit coords
		final int limit = Math.min(c.getSegmentCount(), config.size()) ;
		double minDiff = Double.MAX_VALUE ;
		int foundIndex = -1 ;
		for (int i = 0; i < limit; i++) {
			final int dex = config.getIdAt(i) ;
			if (Math.abs(dex - index) < diff) {
				app.diagram.view.Point p2 = this.connectionHelper.getSegment(i) ;
				// Adds step back, the inverse of the shift applied to the tap index, using the
				// same clockwise-from-top angle.
				double phi2 = 2.0 * Math.PI * (double)(dex + this.step) / (double)count ;
				double x = dr * Math.sin(phi2) ;
				double y = -dr * Math.cos(phi2) ;
				double delta2 = ControlFactory.distanceToSegment(
					x, y, p2.getX() * 21.0, p2.getY() * 21.0, deltaX, deltaY) ;
				if (delta2 < minDiff) {
					minDiff = delta2 ;
					foundIndex = dex ;
				}
			}
		}
		// A hit must lie within 10.5 units of a connector segment.
		if (foundIndex < 0 || minDiff >= 10.5) foundIndex = -1 ;
		return foundIndex ;
	} // findSnapIndex //


	// ==========================================================
	// ACCESSORS

	public RouteElement getTurntable() {
		return this.getItem() ;
	}


	public void setTurntable(RouteElement value) {
		this.replaceItem(value) ;
	}

} // end of class TurntableConnection //
