/*
 * A widget bound to a Signal that draws its light and turns pointer input into light states.
 * On/off styles toggle on a primary press. For level styles on a large widget, the pointer height
 * inside a column sets a channel value. On a small widget, a press schedules a delayed level step,
 * and a release either ends that step or toggles the light. The light style is cached so drawing
 * still has one when the widget is unbound or offline.
 */
package app.diagram.view;

import app.board.item.Direction;
import app.draw.Point;
import app.layout.model2.Block;
import app.layout.model2.CancelCallback;
import app.layout.model2.DecoderProperty;
import app.layout.model2.LightColor;
import app.layout.model2.LightState;
import app.layout.model2.LightType;
import app.layout.model2.Signal;

/**
 * <strong>HeightItem</strong> - draws and handles control commands for a {@link Signal}
 * instance
 *
 */
public final class HeightItem extends Widget<Prioritized, Signal> implements InputHandler {

	/**
	 * Step direction for the delayed level change: 0 means none chosen yet, 1 raises and -1
	 * lowers. A non-zero value at release means a step was taken during the hold.
	 */
	private int				direction2;
	/**
	 * lastColumn holds the last channel value written during a drag, and lastRow holds the channel
	 * index it was written to; -1 in both means no drag in progress.
	 */
	private int				lastColumn	= -1;
	private int				lastRow		= -1;
	/**
	 * Pending delayed step; null when none is scheduled.
	 */
	private CancelCallback	animation;
	private LightType		style;

	/**
	 * Constructor.
	 *
	 * @param type the resourced {@link LightType}
	 */
	public HeightItem(LightType type) {
		super(Direction.NONE);
		this.style = type;
	}

	private void cancelAnimation() {
		CancelCallback toggle;
		if ((toggle = this.animation) != null) {
			toggle.resolve(true);
			this.animation = null;
		}
	}

	private void stepAnimation() {
		Signal height;
		if ((height = getHeight2()) != null) {
			LightType style = height.getStyle();
			if (!style.isOnOff()) {
				final int tail = style.extractLevel(height.getTail());
				final int head = style.getMaxValue();
				int mark = this.direction2;
				// The first step picks a direction: below a quarter of the range it raises,
				// otherwise it lowers. Example: with a max of 255 the threshold is (256>>2)=64, so
				// a level of 40 rises and 100 falls.
				if (mark == 0) {
					this.direction2 = mark = (tail < ((head + 1) >> 2)) ? 1 : -1;
				}
				// The step is an eighth of the level but at least 4, and the result is clamped to
				// 0..max. Example: level 100 moves by 12, level 10 by 4.
				int step = Math.max(4, tail >> 3);
				final int trim;
				if (mark < 0) {
					trim = Math.max(0, tail - step);
				} else {
					trim = Math.min(head, tail + step);
				}
				// No state is sent when the clamp leaves the level unchanged, for example when
				// already at 0 while lowering.
				if (trim != tail) {
					height.switchToState(style.encodeLevel(trim));
				}
			}
		}
		// stepAnimation does not reschedule itself; onItemAdded posts another step after 100 ms
		// while a direction is set and nothing is pending.
		this.animation = null;
	}

	private void startAnimation(int duration) {
		CancelCallback toggle;
		if ((toggle = this.animation) != null) {
			toggle.resolve(true);
		}
		// Resetting the direction makes the next step choose it again from the current level.
		this.direction2 = 0;
		toggle = postDelayed(this::stepAnimation, 500);
		this.animation = toggle;
	}

	@Override
	public boolean handleInput(InputEvent act) {
		Signal height;
		if ((height = getHeight2()) != null) {
			LightState state;
			// A primary release switches the signal back to its first node, whatever the style.
			if (act.isRelease()) {
				if (act.isPrimary()) {
					height.switchToState(height.getFirstNode());
					return true;
				}
			} else {
				final LightType style = height.getStyle();
				if (style.isOnOff()) {
					if (act.isPrimary()) {
						state = height.getTail();
						state = state.isLit() ? LightState.OFF : LightState.ON;
						height.switchToState(state);
						return true;
					}
				} else {
					int width = getWidth();
					int height2 = getHeight();
					// Widgets larger than 21 in either dimension get direct level editing; smaller
					// ones use press-and-hold stepping.
					if (width > 21 || height2 > 21) {
						Point pos = act.getPoint();
						final double top = getTop();
						// levelY is the pointer's distance up from the bottom edge: 0 at the
						// bottom and height2 at the top.
						double levelY = (height2 - pos.y + top);
						if (act.isPressed() || act.isRepeated()) {
							state = height.getTail();
							final int columns = style.getChannels();
							// The width is split evenly into one column per channel using integer
							// division. Example: width 50 with 3 channels gives 16 each, so an
							// offset of 49 maps to column 3 and is rejected below.
							width /= columns;
							final int columnIndex = ((int) pos.x - getLeft()) / width;
							// A press may start in any column, but a repeated event only continues
							// in the column the drag is in (lastRow).
							if ((columnIndex < columns) && (act.isPressed() || this.lastRow == columnIndex)) {
								int rowIndex = style.getMaxValue();
								// Compares against the last written value during a drag, otherwise
								// against the channel's current value, so an unchanged value sends
								// nothing.
								final int lastY = (this.lastColumn >= 0) ? this.lastColumn : style.getChannelValue(columnIndex, state);
								// Within one unit of the bottom gives 0, within one unit of the
								// top keeps the maximum, and between them the value scales
								// linearly. Example: height2 32, max 255, levelY 16.5 gives
								// 255*15.5/30 = 131.
								if (levelY <= 1.0) {
									rowIndex = 0;
								} else if (!(levelY >= (height2 - 1))) {
									rowIndex = (int) (rowIndex * (levelY - 1.0) / (height2 - 2));
								}
								if (rowIndex != lastY) {
									state = style.applyToValue(state, columnIndex, rowIndex);
									height.switchToState(state);
									this.lastRow = columnIndex;
									this.lastColumn = rowIndex;
									return true;
								}
							}
							// A press or repeat that changes nothing returns false.
							return false;
						}
						// Other events on a large widget end any drag and fall through to return
						// false.
						this.lastRow = -1;
						this.lastColumn = -1;
					} else if (act.isPressed()) {
						startAnimation(500);
						return true;
					} else if (act.isReleased()) {
						cancelAnimation();
						// A non-zero direction means a step ran during the hold, so the release
						// only clears it; a short press instead toggles the light.
						if (this.direction2 != 0) {
							this.direction2 = 0;
						} else {
							state = height.getTail();
							state = state.isLit() ? LightState.OFF : LightState.ON;
							height.switchToState(state);
						}
						return true;
					}
				}
			}
		}
		return false;
	}

	/** {@inheritDoc} */
	@Override
	protected boolean acceptsEvent(DecoderProperty name) {
		return name == DecoderProperty.LIGHT_COLOR;
	}

	/** {@inheritDoc} */
	@Override
	protected void onItemAdded(Block item) {
		super.onItemAdded(item);
		// Resumes stepping 100 ms later while a hold is in progress and nothing is scheduled.
		if (this.direction2 != 0 && this.animation == null) {
			this.animation = postDelayed(this::stepAnimation, 100);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected final void onItemUpdated(Block item) {
		if (getHeight2() == item) {
			// Refreshes the cached style so unbound or offline drawing shows the latest one.
			this.style = ((Signal) item).getStyle();
			notifyChanged();
		}
	}

	public final Signal getHeight2() {
		return getItem();
	}

	/** {@inheritDoc} */
	@Override
	public void draw(ControlVisitor g) {
		MarkerStyle style = null;
		Signal height;
		LightColor mode;
		LightState state;
		LightType theme;
		if ((height = getHeight2()) == null || !g.getMode().isOnline()) {
			// Offline or unbound: draw with the cached style and no state, using YELLOW when no
			// signal is bound.
			mode = (height != null) ? height.getMode() : LightColor.YELLOW;
			theme = this.style;
			state = LightState.NONE;
		} else {
			mode = height.getMode();
			theme = height.getStyle();
			if (g.getMode().isOnline()) {
				state = height.getTail();
				if (height.getDirection().isLocked()) {
					style = MarkerStyle.RESERVED;
				}
			} else {
				state = LightState.NONE;
			}
		}
		g.drawLight(getBounds(), theme, mode, state);
		if (style != null) {
			g.drawMarker(style);
		}
	}

	public final void setHeight(Signal height) {
		// A null signal keeps the previously cached style.
		if (height != null) {
			this.style = height.getStyle();
		}
		replaceItem(height);
	}
}
