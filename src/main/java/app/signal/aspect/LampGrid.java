/*
 * Draws lamps on a grid of lampCount columns. Each EventBus state's pattern is fixed at
 * construction by the subclass's defineLampPatterns. drawLamps takes the state's int array, one
 * int per row, and paints a disc for each set bit in the colour g already holds. A state with no
 * pattern, null included, draws nothing.
 */
package app.signal.aspect;

import app.draw.Graphics;
import app.layout.model2.EventBus;

import java.util.EnumMap;

public abstract class LampGrid implements LampDrawable {

	protected LampGrid( double x, double y, double lampRadius, double lampDist, int htu ) {
		this.x = x;
		this.y = y;
		this.lampZ = lampRadius;
		this.lampSpacing = lampDist;
		this.lampCount = htu;
		this.lampPatterns = new EnumMap<EventBus, int[]>( EventBus.class );
		// This runs inside this constructor, before any subclass constructor body, so overrides
		// see subclass fields still at their default values.
		this.defineLampPatterns( this.lampPatterns );
	}
	
	protected abstract void defineLampPatterns( EnumMap<EventBus, int[]> statesToLamps );
	
	@Override
	public final void drawLamps( Graphics g, EventBus state ) {
		int[] lamps = this.lampPatterns.get( state );
		if ( lamps == null ) return;
		int htu = this.lampCount;
		int pattern = 0;
		
		double lampDist = this.lampSpacing;
		// The columns are centred on x. For example, with lampCount 3 and spacing 2 at x = 0, bit
		// 0 lands at x = 2, bit 1 at 0 and bit 2 at -2. Rows start at y plus half a spacing and
		// step by one spacing.
		double startX = this.x + lampDist * 0.5d * ( htu - 1 );
		double currX = startX;
		double currY = this.y + lampDist * 0.5d;
		
		// each row is a bit mask, lowest bit is the rightmost lamp
		for ( int i = 0; i < lamps.length; i++ ) {
			pattern = lamps[ i ];
			for ( int k = 0; k < htu; k++ ) {
				if ( ( pattern & ( 1 << k ) ) != 0 ) {
					this.drawLamp( g, currX, currY );
				}
				currX -= lampDist;
			}
			currX = startX;
			currY += lampDist * 1d;
		}
	}
	
	protected final void drawLamp( Graphics g, double x, double y ) {
		g.fillCircle( x, y, this.lampZ );
	}

	@Override
	public final double getX() {
		return this.x;
	}

	@Override
	public final double getY() {
		return this.y;
	}

	private final double x;
	private final double y;
	private final double lampZ;
	private final double lampSpacing;
	private final int lampCount;
	private final EnumMap<EventBus, int[]> lampPatterns;
}
