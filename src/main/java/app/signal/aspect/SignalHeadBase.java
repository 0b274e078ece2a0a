/*
 * Supplies the aspect colours and the shared lamp, mast and housing geometry for vertical heads.
 * Lamps sit on x = 0 at y = -6.72, -3.15, 0, 3.15 or 6.72. They come in a full size of radius 3.15
 * and a small size of 2.205, which is 0.7 of it. ClearanceSignal draws a full disc and then a
 * small one at the same centre. Every helper fills with g's current colour.
 */
package app.signal.aspect;

import app.draw.Color2;
import app.draw.Graphics;

public abstract class SignalHeadBase extends SignalHead {
	public static final Color2		colorRed;
	public static final Color2		colorYellow;
	public static final Color2		colorGreen;
	public static final Color2		colorOff;
	public static final Color2		colorRestricting;
	static {
		colorRed = Color2.rgb( 209, 32, 43 );
		colorYellow = Color2.rgb( 240, 192, 64 );
		colorGreen = Color2.rgb( 0, 154, 71 );
		colorOff = Color2.WHITE;
		// Lunar white, the lamp colour shown for a restricting indication.
		colorRestricting = Color2.rgb( 220, 228, 255 );
	}
	
	/**
	 * Centres 6.72 apart leave a 0.42 gap between full discs of diameter 6.3. The ±3.15 positions
	 * would overlap the center disc.
	 */
	protected static final void placeLampFarLeft( Graphics g ) {
		g.fillCircle( 0, -6.72, 3.15 );
	}
	protected static final void placeLampCenter( Graphics g ) {
		g.fillCircle( 0, 0, 3.15 );
	}
	protected static final void placeLampLeft( Graphics g ) {
		g.fillCircle( 0, -3.15, 3.15 );
	}
	protected static final void placeLampFarRight( Graphics g ) {
		g.fillCircle( 0, 6.72, 3.15 );
	}
	protected static final void placeLampRight( Graphics g ) {
		g.fillCircle( 0, 3.15, 3.15 );
	}
	
	protected static void drawMast( Graphics g, boolean bottom ) {
		g.setColor( colorBlack );
		g.drawLine( 0, 0, 0, 6.930000000000001 );
		if ( bottom ) {
			g.drawLine( -3.15, 6.930000000000001, 3.15, 6.930000000000001 );
		}
	}
	
	protected static final void placeSmallLampFarLeft( Graphics g ) {
		g.fillCircle( 0, -6.72, 2.2049999999999996 );
	}
	protected static final void placeSmallLampCenter( Graphics g ) {
		g.fillCircle( 0, 0, 2.2049999999999996 );
	}
	protected static final void placeSmallLampLeft( Graphics g ) {
		g.fillCircle( 0, -3.15, 2.2049999999999996 );
	}
	protected static final void placeSmallLampFarRight( Graphics g ) {
		g.fillCircle( 0, 6.72, 2.2049999999999996 );
	}
	protected static final void placeSmallLampRight( Graphics g ) {
		g.fillCircle( 0, 3.15, 2.2049999999999996 );
	}
	
	@Override
	public void drawHousing( Graphics g, boolean bottom ) {
		g.setColor( colorBlack );
		g.drawLine( -2.2049999999999996, -6.72, -2.2049999999999996, 10.5d );
		if ( bottom ) {
			g.drawLine( -3.15, 10.5d, 3.15, 10.5d);
		}
	}
	
	/**
	 * The width of 6.3 is one full lamp diameter. The height of 21 spans y = -10.5 to 10.5, and
	 * 10.5 is where drawHousing ends its line and puts its base.
	 */
	@Override
	public final double getWidth() {
		return 6.3d;
	}
	
	@Override
	public double getHeight() {
		return 21d;
	}
}
