package app.diagram.view;

import app.board.item.Direction;
import app.layout.model2.ConnectionSet2;
import app.layout.model2.Layout;
import app.layout.model2.SideConnection;
import app.layout.model2.TrackSide;
import app.collect.immutable.ImmutableList;

/**
 * Maps the connections of a [TableItem] onto the cells around its border.
 *
 */
public final class ElementLayout extends CellRing {

	// data fields
	private Point[] prevPoints ;
	private Point[] nextPoints ;


	// ==========================================================
	// CONSTRUCTORS

	/**
	 * creates an [ElementLayout].
	 *
	 * @param  s  the [TableItem]
	 */
	private ElementLayout(TableItem s) {
		super(s) ;
	}


	// ==========================================================
	// CLASS METHODS


	public static ElementLayout create(TableItem s) {
		Layout b = s.getItem() ;
		// Returns null when the item has no table or either dimension is 2 or less.
		if (b == null) return null ;
		int c = s.getColumnCount() ;
		int d = s.getRowCount() ;
		ConnectionSet2 t = b.getOptions() ;
		if (Math.min(c, d) <= 2) return null ;
		ElementLayout i = new ElementLayout(s) ;
		i.layout(t, c, d, s.getDirection()) ;
		return i ;
	}


	// ==========================================================
	// PRIVATE METHODS


	private int[] toIndices(
		ImmutableList<SideConnection> outlets, int outletCount, float tableStops) {
		int[] out = new int[outlets.size()] ;
		int index = 0 ;
		for (SideConnection t: outlets) {
			// Scales an outlet position from outletCount slots to tableStops cells: position 3 of
			// 12 over 4 stops gives 1.
			int dex = Math.round((float)t.getStep() * tableStops / (float)outletCount) ;
			out[index] = dex ;
			index++ ;
		}
		return out ;
	}


	private Point[] pointsFor(TrackSide s) {
		// Every side other than a next side maps to the previous-side points.
		return s.isNext() ? this.nextPoints : this.prevPoints ;
	}


	public int countFor(TrackSide s) {
		Point[] a2 = this.pointsFor(s) ;
		// Reports 0 before layout has filled the arrays.
		return a2 != null ? a2.length : 0 ;
	}


	// ==========================================================
	// PUBLIC METHODS

	public Point getNextPoint(int index) {
		// Before layout runs, both point arrays are null.
		return this.nextPoints[index] ;
	}


	public Point getPoint(TrackSide s, int index) {
		return this.pointsFor(s)[index] ;
	}


	public Point getPrevPoint(int index) {
		return this.prevPoints[index] ;
	}


	/**
	 * Prepares the connection layout for a [TableItem] and a `ConnectionSet2`.
	 *
	 * @param  connections   the `ConnectionSet2` whose connections will be either taken or given
	 * @param  columns       number of columns in the block
	 * @param  rows          number of rows in the block
	 * @param  direction     the block's [Direction]
	 */
	public void layout(ConnectionSet2 connections, int columns, int rows, Direction direction) {
		Point[] freeCells = this.perimeterCells(columns, rows) ;
		final int n = freeCells.length ;
		// Half the perimeter; the next side starts from the opposite half.
		final int h = n / 2 ;
		int span = columns ;
		int offset ;
		switch (direction) {
		case EAST :
			offset = columns + 1 ;
			break ;
		case SOUTH :
			span = rows ;
			offset = h ;
			break ;
		case WEST :
			offset = n - columns - 1 ;
			break ;
		case NORTH :
		default :
			span = rows ;
			offset = 0 ;
			break ;
		} // switch //
		ImmutableList<SideConnection> prevs = connections.filterBySide(TrackSide.PREV) ;
		ImmutableList<SideConnection> nexts = connections.filterBySide(TrackSide.NEXT) ;
		int count = connections.capacity() ;
		int[] indices1 = this.toIndices(prevs, count, span) ;
		int[] indices2 = this.toIndices(nexts, count, span) ;
		// Duplicates are resolved before shifting, while indices are still side-relative.
		resolveDuplicates(indices1, n) ;
		resolveDuplicates(indices2, n) ;
		// shift the previous-side indices to the item location
		int start = offset + n ;
		// Adding n before subtracting span keeps the result non-negative. For NORTH with span 3,
		// index 0 maps to n - 3 and index 3 to 0.
		int prevShift = start - span ;
		for (int i = 0; i < indices1.length; i++) {
			indices1[i] =
				(indices1[i] + prevShift) % n ;
		}
		// next-side indices run in the opposite sense
		int nextBase = start + h - 1 ;
		for (int j = 0; j < indices2.length; j++) {
			indices2[j] =
				(nextBase - indices2[j]) % n ;
		}
		// convert all these shifted indices into points
		this.prevPoints = permuteCells(indices1, freeCells) ;
		this.nextPoints = permuteCells(indices2, freeCells) ;
	} // layout //


}
// ElementLayout //
