/*
 * A widget bound to a Decoder that draws a sound player and turns pointer input into state
 * changes. A press in the bottom strip of the widget acts as a seek bar when the speed limit is a
 * file with a positive length, and dragging there maps the horizontal position to a level. Other
 * releases advance the speed step on a single click and stop on any other click count. Primary
 * plus secondary releases the decoder.
 */
package app.diagram.view;

import app.board.item.Direction;
import app.draw.Point;
import app.layout.model2.Block;
import app.layout.model2.ControlCycler;
import app.layout.model2.Decoder;
import app.layout.model2.DecoderProperty;
import app.layout.model2.SoundState;
import app.layout.model2.SoundType;
import app.sound.SoundSample;

public final class PathItem extends Widget<Prioritized, Decoder> implements ItemTarget {
	private SoundType path;

	public PathItem(SoundType path) {
		super(Direction.NONE);
		this.path = path;
	}

	private boolean applyPath(Decoder item, InputEvent press) {
		if (!item.getSpeedLimit().isFile()) {
			return false;
		}
		float maxSpeed = item.getLength3();

		if (Float.isNaN(maxSpeed) || maxSpeed <= 0) {
			return false;
		}
		Point p = press.getPoint();
		int h = getHeight();
		// Only the lowest 21/4 = 5.25 pixels form the bar; for a height of 21, offsets from 15.75
		// downward are accepted.
		double c = h - (21 / 4.0);

		if (p.y - getY() < c) {
			return false;
		}

		if (press.isDragging()) {
			double w = getWidth() - (21 / 4.0);
			double x = p.x - getX() - (21 / 8.0);
			// t is the fraction across the bar after a 2.625 inset. For example, width 21 and an x
			// offset of 10.5 give t = 7.875/15.75 = 0.5, and a length of 4 then yields level 2000.
			double t = x / w;

			if (0 <= t && t <= 1) {
				int run = (int) (1_000 * maxSpeed * t);
				SoundState oldState = item.getHead();
				SoundState newState;
				// Only an active state keeps its own state when given the new level; any other
				// state becomes PAUSE at that level.
				if (oldState.isActive4()) {
					newState = oldState.withLevel(run);
				} else {
					newState = SoundState.PAUSE.withLevel(run);
				}

				if (oldState != newState) {
					item.switchToState(newState);
				}
			}
		}
		// Any press inside the strip returns true, even without dragging, so the click handling in
		// handleInput is skipped.
		return true;
	}

	@Override
	public boolean handleInput(InputEvent press) {
		Decoder item = getItem4();

		if (item != null) {
			boolean isAlt = press.isPrimary();
			// The release check comes before the seek bar, so a combined press never seeks.
			if (isAlt && press.isSecondary()) {
				item.release();
				return true;
			}

			if (!applyPath(item, press))
				if (press.isReleased()) {

					int clickCount = press.getClickCount();
					if (clickCount == 1) {
						ControlCycler.advanceSpeedStep(item, isAlt);
					} else {
						item.switchToState(SoundState.STOP);
					}
				}
		}
		// Input is reported as handled even when no decoder is bound.
		return true;
	}

	@Override
	protected boolean acceptsEvent(DecoderProperty event) {
		return event == DecoderProperty.PATH || event == DecoderProperty.SOUND_LEVELS;
	}

	@Override
	protected final void onItemUpdated(Block item) {
		Decoder item2 = getItem4();

		if (item2 == item) {
			path = item2.getSpeedLimit();
			notifyChanged();
		}
	}

	public final Decoder getItem4() {
		return getItem();
	}

	public final void setItem(Decoder item) {
		if (item != null) {
			this.path = item.getSpeedLimit();
		}
		replaceItem(item);
	}

	@Override
	public void draw(ControlVisitor d) {
		Decoder item = getItem4();

		SoundState state;
		SoundSample f;
		float maxSpeed;
		MarkerStyle style = null;

		// When offline or unbound, the player is drawn in the ALL state with a NaN length.
		if (item == null || !d.getMode().isOnline()) {
			state = SoundState.ALL;
			f = item != null ? item.getFunctions() : null;
			maxSpeed = Float.NaN;
		} else {
			state = item.getHead();
			f = item.getFunctions();
			maxSpeed = item.getLength3();

			// A reserved marker is drawn over the player only for a toggleable decoder in online
			// mode.
			if (item.getDirection().isToggleable()) {
				style = MarkerStyle.RESERVED;
			}
		}

		d.drawSoundPlayer(this.getBounds(), this.path, state, maxSpeed, f);

		if (style != null) {
			d.drawMarker(style);
		}
	}
}
