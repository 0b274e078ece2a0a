/*
 * Three marker drawings centred on a shared origin. RESERVED draws a filled oval above a rounded
 * square outline. LIMITED and MANUAL draw the same diagonal cross in teal and orange.
 */
package app.diagram.view;

import app.draw.Color2;
import app.draw.Graphics;
import app.draw.Stroke;

/**
 * <strong>MarkerStyle</strong> - draws marker artwork
 *
 */
public enum MarkerStyle {
	RESERVED {
		/** {@inheritDoc} */
		@Override
		public void draw(Graphics g) {
			g.setStroke(Stroke.DEFAULT);
			g.setColor(MarkerStyle.plain);
			g.fillOval(-1.575, -4.2, 3.15, 5.04);
			g.setColor(MarkerStyle.brown);
			g.drawRoundRect(-2.52, -1.575, 5.04, 5.04, 1.05);
		}
	},
	LIMITED {
		/** {@inheritDoc} */
		@Override
		public void draw(Graphics g) {
			g.setStroke(Stroke.DEFAULT);
			g.setColor(MarkerStyle.teal);
			drawCross(g);
		}
	},
	MANUAL {
		/** {@inheritDoc} */
		@Override
		public void draw(Graphics g) {
			g.setStroke(Stroke.DEFAULT);
			g.setColor(MarkerStyle.orange);
			drawCross(g);
		}
	};

	/**
	 * These are declared after the constants, which is allowed because they are read only inside
	 * the draw methods, not while the constants are built.
	 */
	protected static final Color2 teal = Color2.rgb(0, 192, 192);
	protected static final Color2 orange = Color2.rgb(255, 128, 0);
	protected static final Color2 brown = Color2.rgb(160, 112, 64);
	protected static final Color2 plain = Color2.GRAY_32;

	/**
	 * Draw paths to <i>graphics</i>.
	 *
	 * @param g the target {@link Graphics}
	 */
	public abstract void draw(Graphics g);

	protected void drawCross(Graphics g) {
		// Two lines from corner to corner of a square 4.2 units wide, centred on the origin.
		g.drawLine(-2.1, -2.1, 2.1, 2.1);
		g.drawLine(-2.1, 2.1, 2.1, -2.1);
	}
}
