/*
 * Renders the elements of a track diagram onto a generic Graphics target, answering the
 * ControlVisitor callbacks for straights, curves, turnouts, tables, signals, labels, clocks,
 * meters and markers. Many callbacks draw around an origin already at a tile center, with the tile
 * size fixed at 21 units, and several move the origin themselves through moveTo, translate or
 * rotate and leave it moved. Track color and stroke are chosen first by style methods such as
 * locomotiveOf, applyShapeColor, applyAddressColor or useTrackStyle, kept as pending values in
 * currentColor and currentStroke, and then applied and cleared by restoreStyle. The StyleSet from
 * the Look supplies theme colors and strokes, and CursorMode switches between edit, online and
 * offline drawing.
 */
package app.diagram.view;

import app.board.item.Direction;
import app.board.item.Look;
import app.collect.immutable.ImmutableList;
import app.collect.immutable.ImmutableSet;
import app.draw.Bounds;
import app.draw.Color2;
import app.draw.Font;
import app.draw.Graphics;
import app.draw.Stroke;
import app.draw.TextBox;
import app.layout.model2.AccessoryState;
import app.layout.model2.AccessoryState2;
import app.layout.model2.TimedValue;
import app.layout.model2.AddressOptions;
import app.layout.model2.AlertLevel;
import app.layout.model2.BoosterLimits;
import app.layout.model2.BoosterState;
import app.layout.model2.Capability;
import app.layout.model2.CellRing;
import app.layout.model2.ConnectionSet;
import app.layout.model2.ConnectionSet2;
import app.layout.model2.Controllable;
import app.layout.model2.CrossingState;
import app.layout.model2.CrossingType;
import app.layout.model2.CurrentValue;
import app.layout.model2.EmptyAwareSet;
import app.layout.model2.FeedbackType;
import app.layout.model2.ImpulseType;
import app.layout.model2.IntersectionState;
import app.layout.model2.LaneType;
import app.layout.model2.LightColor;
import app.layout.model2.LightState;
import app.layout.model2.LightType;
import app.layout.model2.LimitSet;
import app.layout.model2.Locomotive4;
import app.layout.model2.LockState;
import app.layout.model2.MeasurementType2;
import app.layout.model2.PowerReading;
import app.layout.model2.Signal3;
import app.layout.model2.QualityLimit;
import app.layout.model2.RailDevice;
import app.layout.model2.RelayType;
import app.layout.model2.RollingStock;
import app.layout.model2.RouteSegment;
import app.layout.model2.SectionOptions;
import app.layout.model2.SectionSpec;
import app.layout.model2.ShiftTableState;
import app.layout.model2.SideConnection;
import app.sound.SoundSample;
import app.layout.model2.SoundState;
import app.layout.model2.SoundType;
import app.layout.model2.ScheduledStop;
import app.layout.model2.StopAssignment;
import app.layout.model2.StationState;
import app.layout.model2.Toggleable;
import app.layout.model2.DecouplerState;
import app.layout.model2.TrackSide;
import app.layout.model2.TrackRouteState;
import app.layout.model2.TrackSignalSet;
import app.layout.model2.TrainAssignment;
import app.layout.model2.TrainSequence;
import app.layout.model2.TransferTable;
import app.layout.model2.TurntablePosition;
import app.pathing.RouteInfo;
import app.pathing.RouteState;
import app.signal.CarList;
import app.signal.CarPosition;
import app.signal.LocoUtils;
import app.signal.aspect.SignalHead;
import app.sound.Envelope;
import app.text.TextAlignment;
import app.text.TextDirection;

import java.util.Collection;

/**
 * Draws the various diagram elements.
 */
public class TrackPainter<G extends Graphics> implements ControlVisitor {

	/**
	 * Fills for the round badge drawn by drawRouteState(RouteState): the first for a finishing
	 * route, the second for a stopped one and the third for a running one.
	 */
	private static final Color2 yellowColor = Color2.rgb(210, 214, 63);
	private static final Color2 redColor = Color2.rgb(212, 48, 32);
	private static final Color2 greenColor = Color2.rgb(32, 160, 32);
	/**
	 * Stroke for the white cross on a stopped route badge.
	 */
	private static final Stroke wideStroke = Stroke.solid(1.75);
	/**
	 * Fallback envelope list for drawSoundPlayer when no sample is given: it holds one empty
	 * envelope, so the meter code still draws one bar instead of returning on size zero.
	 */
	private static final ImmutableList<Envelope> defaultEnvelopes = ImmutableList.ofSingle(Envelope.EMPTY);
	/**
	 * Deck color that drawCrossing lays between the bridge edges while the crossing is reserved or
	 * occupied.
	 */
	private static final Color2 lightBlue = Color2.rgb(128, 192, 255);
	/**
	 * Crossing body color used instead of plain gray in edit mode.
	 */
	private static final Color2 fadedBlack = Color2.GRAY.withAlpha(192);
	/**
	 * Stroke for the red barrier lines of crossings; it has the same width as boldStroke.
	 */
	private static final Stroke mediumStroke = Stroke.solid(1.5);
	/**
	 * Strokes from 0.5 to 3.0 units; drawClock picks among them by clock size, while
	 * drawSelection, drawRouteInfo and drawCounter use single ones.
	 */
	private static final Stroke thin = Stroke.solid(0.5);
	private static final Stroke normalStroke = Stroke.solid(1.0);
	private static final Stroke boldStroke = Stroke.solid(1.5);
	private static final Stroke heavyStroke = Stroke.solid(2.0);
	private static final Stroke heaviestStroke = Stroke.solid(3.0);
	/**
	 * Color of the second hand and its ring in drawClock.
	 */
	private static final Color2 secondHandColor = Color2.gray(224);

	/**
	 * Kept only for getBackdrop; reset clears it to null and no drawing method here reads it.
	 */
	private Bounds backdrop;

	/**
	 * element colors
	 */
	private Color2 currentColor;

	/**
	 * current stroke
	 */
	private Stroke currentStroke;

	/**
	 * Read only by orient: while true, a nonzero progress shifts the origin along the rotated x
	 * axis. No method in this class assigns it.
	 */
	private boolean offsetEnabled = true;

	/**
	 * Drawing target shared by every method; a transform applied by one call stays in effect for
	 * the next unless that method takes it back itself.
	 */
	protected final G graphics;

	/**
	 * Queried for isEditMode and isOnline: edit mode adds dashed frames and edit colors, online
	 * mode enables live values such as indicator dots, reserved markers and target highlights.
	 */
	private final CursorMode settings;

	/**
	 * Source of theme colors and strokes; it is read at draw time, so a swap through setStyle or
	 * setLook takes effect on the next call.
	 */
	private StyleSet colorScheme;

	/**
	 * Stored for getScale only; no drawing method here multiplies by it.
	 */
	private double scale;

	/**
	 * The pending currentColor and currentStroke start as null, so restoreStyle changes nothing
	 * until a style method such as useTrackStyle or locomotiveOf has set them.
	 */
	protected TrackPainter(G graphics, CursorMode settings, Look look) {
		this.graphics = graphics;
		this.settings = settings;
		this.colorScheme = look.getStyle();
		this.scale = 1.0;
	}

	/**
	 * Draws a loudspeaker icon sized from the given side: a square body and a cone opening to the
	 * right, filled green while playing and gray otherwise, outlined in the foreground color. For
	 * side 21 the unit is 2.1, the body reaches 4.2 above and below the axis and the cone mouth
	 * 8.4. The origin is shifted left by one unit for the body and shifted back before the sound
	 * arcs, so the arcs are centered on the origin as it was on entry.
	 */
	private void drawBufferStop(int tileSize, SoundState state) {
		Color2 textColor = colorScheme.getForeground();
		Color2 fillColor = state.isPlaying() ? Color2.GREEN : Color2.GRAY;
		final double unit = tileSize * 0.1;
		final double blockHeight = unit * 2.0;
		final double blockWidth = 2.0 * blockHeight;

		graphics.translate(-unit, 0.0);
		graphics.setStroke(Stroke.DEFAULT);

		graphics.beginPath();
		graphics.moveTo(0.0, -blockHeight);
		graphics.lineTo(-blockHeight, -blockHeight);
		graphics.lineTo(-blockHeight, blockHeight);
		graphics.lineTo(0.0, blockHeight);
		graphics.lineTo(0.0, -blockHeight);
		graphics.lineTo(blockHeight, -blockWidth);
		graphics.lineTo(blockHeight, blockWidth);
		graphics.lineTo(0.0, blockHeight);
		graphics.closePath();
		graphics.setColor(fillColor);
		graphics.fill();
		graphics.setColor(textColor);
		graphics.stroke();
		graphics.endPath();

		graphics.translate(unit, 0.0);

		// two arcs in front of the speaker
		if (state.isSounding() || state.isQueued()) {
			// The arcs are filled in the outline color still set from the path stroke. Start
			// −0.125 and extent 0.25 are turn fractions, the same unit as the pie sectors in
			// drawLight that add up to one whole.
			graphics.fillArc(0.0, 0.0, blockWidth, -0.125, 0.25);
			graphics.fillArc(0.0, 0.0, blockWidth * 0.625, -0.125, 0.25);
		}
	}

	/**
	 * Draws a base line of length rawSpeed centered on x 0 at height spacing, then overlays it.
	 * maxRange is fillRatio scaled to 0..1000 and rounded: a position maxSpeed above it turns the
	 * whole line to the warning color, otherwise the progress color covers maxSpeed / maxRange of
	 * it from the left. For fillRatio 0.5 and position 250, maxRange is 500 and half the line is
	 * covered. A position of zero or less leaves only the base line.
	 */
	private void drawProgressBar(double spacing, double rawSpeed, float fillRatio, int maxSpeed) {
		double lineWidth = 0.5 * rawSpeed;

		graphics.setStroke(colorScheme.getLineStroke());
		graphics.setColor(colorScheme.getForeground());

		graphics.drawLine(-lineWidth, spacing, lineWidth, spacing);

		if (maxSpeed > 0) {
			int maxRange = Math.round(1000.0F * fillRatio);
			graphics.setStroke(Stroke.DEFAULT);
			if (maxSpeed > maxRange) {
				graphics.setColor(colorScheme.getWarning());
				graphics.drawLine(-lineWidth, spacing, lineWidth, spacing);
			} else {
				final double lineLength = maxRange == 0 ? 0.0 : maxSpeed * rawSpeed / maxRange;
				graphics.setColor(colorScheme.getProgress());
				graphics.drawLine(-lineWidth, spacing, -lineWidth + lineLength, spacing);
			}
		}
	}

	// blocks of 2 px with 1 px spacing, filled from the bottom
	private void drawSegmentBar(double x, double y, double barWidth, double barHeight, float fillRatio) {
		// segmentCount is the rounded height plus one, divided by 3 in integer math: height 20
		// gives 21 / 3 = 7 segments, and a height under 2 gives none. A segment is green while its
		// index times 1 / segmentCount is below fillRatio, so 0.5 over 7 segments lights indexes 0
		// to 3. The first block's top lies barHeight − 1.5 below y and each next block is 3
		// higher.
		int segmentCount = (int) Math.round(barHeight + 1.0) / 3;
		float segmentStepSize = 1.0F / segmentCount;
		double blockHeight = 2.0;

		y += barHeight - blockHeight + 0.5;
		for (int idx = 0; idx < segmentCount; idx++) {
			graphics.setColor(idx * segmentStepSize < fillRatio ? Color2.DEFAULT_GREEN : Color2.DARK_GRAY);
			graphics.fillRect(x, y, barWidth, blockHeight);
			y -= 3.0;
		}
	}

	/**
	 * Maps a meter level to a color: up to 0.6 green, up to 0.8 khaki, above that pink.
	 * drawIndicatorDots uses it for the value bar, so 0.7 shows khaki.
	 */
	private static Color2 colorForLevel(float level) {
		double value = level;
		if (value <= 0.6) {
			return Color2.DEFAULT_GREEN;
		}
		return value <= 0.8 ? Color2.KHAKI : Color2.PINK;
	}

	/**
	 * Builds the car label: "???" when the list is empty, otherwise the names in list order joined
	 * with ", ", each lower-cased when its car's direction is backward. Two cars named A1 forward
	 * and B2 backward give "A1, b2". The builder's capacity is only a size guess.
	 */
	private String formatNames(CarList cars) {
		int count = cars.count();
		if (count == 0) {
			return "???";
		}
		if (count == 1) {
			CarPosition loco = cars.getFirst();
			String name = loco.getCar().getName();
			return loco.getCar().getDirection().isBackward() ? name.toLowerCase() : name;
		}
		StringBuilder str = new StringBuilder(count * 5 + 5);
		for (CarPosition element : cars.getCars()) {
			String name = element.getCar().getName();
			if (str.length() > 0) {
				str.append(", ");
			}
			if (element.getCar().getDirection().isBackward()) {
				name = name.toLowerCase();
			}
			str.append(name);
		}
		return str.toString();
	}

	/**
	 * Single color for a relay whose state matches none of GREEN, RED, ACTIVE and INACTIVE: the
	 * two colors of that relay type's halves combined with Color2.average, or dark gray for types
	 * other than ON_OFF and A_B.
	 */
	private Color2 stateColor(RelayType feedbackDevice) {
		Color2 fgColor;
		Color2 bgColor;
		switch (feedbackDevice) {
			case ON_OFF:
				fgColor = Color2.YELLOW;
				bgColor = Color2.GRAY;
				break;
			case A_B:
				fgColor = Color2.GREEN_192;
				bgColor = Color2.RED;
				break;
			default:
				return Color2.DARK_GRAY;
		}
		return fgColor.average(bgColor);
	}

	/**
	 * Picks the component of pt that lies across a table facing side: y for NORTH, x for WEST,
	 * each negated for SOUTH and EAST, and 0 for any other direction. drawTransferTable multiplies
	 * it by the tile size to place where a connecting curve meets the tile edge.
	 */
	private static double sideOffset(Direction side, Point pt) {
		switch (side) {
			case NORTH:
				return pt.getY();
			case SOUTH:
				return -pt.getY();
			case WEST:
				return pt.getX();
			case EAST:
				return -pt.getX();
			default:
				return 0.0;
		}
	}

	/**
	 * Speed as a share of the stock's maximum from LocoUtils, capped at 1: speed 40 with a maximum
	 * of 80 gives 0.5. A speed of exactly zero returns 0 without asking LocoUtils.
	 */
	private float fillRatio(RollingStock stock) {
		float speed = stock.getSpeed();
		if (speed == 0.0F) {
			return 0.0F;
		}
		return Math.min(speed / LocoUtils.getMaxSpeed(stock), 1.0F);
	}

	/**
	 * Boxed labels pad by 30% of the text height: height 14 gives 4.2, so a box is the text width
	 * plus 8.4 wide and the text height plus 4.2 tall.
	 */
	private double paddingFor(TextBox msgSize) {
		return msgSize.getHeight() * 0.3;
	}

	/**
	 * Dashed dark gray outline style used for the edit-mode frames in drawImage, drawText,
	 * drawClock, drawLight, drawTurntable and drawSoundPlayer.
	 */
	public final void applyDefaultStyle() {
		graphics.setStroke(Stroke.DASHED);
		graphics.setColor(Color2.DARK_GRAY);
	}

	/**
	 * Returns true only when the control's address passes the section filter and applyAddressColor
	 * has then set currentColor for it. A non-empty filter must contain the address's own section,
	 * or the control's head when the address has none; on a miss the method returns false before
	 * any color is chosen. An empty filter lets every address through to applyAddressColor.
	 */
	private boolean passesFilter(Controllable ctrl, ImmutableSet<SectionSpec> filter) {
		final AddressOptions cfg = ctrl.getDirection();
		if (!filter.isEmpty()) {
			if (cfg.hasSection()) {
				if (!filter.contains(cfg.getSection())) {
					return false;
				}
			} else {
				if (!filter.contains(ctrl.getHead())) {
					return false;
				}
			}
		}
		return applyAddressColor(cfg);
	}

	// arrow head pointing in the given direction, tip at distance halfH
	private void drawEndCap(double halfW, double halfH, Direction direction) {
		// Draws the two arms of an arrow head whose tip lies halfH from the origin toward
		// direction, each arm starting halfW back along the axis and halfW to the side. For NORTH
		// with halfW 2 and halfH 10 the arms run from (−2, −8) and (2, −8) to (0, −10). Diagonal
		// directions draw nothing.
		switch (direction) {
			case NORTH:
				graphics.drawLine(-halfW, halfW - halfH, 0.0, -halfH);
				graphics.drawLine(halfW, halfW - halfH, 0.0, -halfH);
				break;
			case SOUTH:
				graphics.drawLine(-halfW, halfH - halfW, 0.0, halfH);
				graphics.drawLine(halfW, halfH - halfW, 0.0, halfH);
				break;
			case WEST:
				graphics.drawLine(halfW - halfH, -halfW, -halfH, 0.0);
				graphics.drawLine(halfW - halfH, halfW, -halfH, 0.0);
				break;
			case EAST:
				graphics.drawLine(halfH - halfW, -halfW, halfH, 0.0);
				graphics.drawLine(halfH - halfW, halfW, halfH, 0.0);
				break;
			default:
				return;
		}
	}

	/**
	 * Draws a row of bars 3 wide on a pitch of 4 from x 0.5, as many as the rounded width plus
	 * one, divided by 4 in integer math: width 39 gives 10. Bar i stands for the value minimum + i
	 * × span / count. Bars keep the current limit's color until their value reaches that limit,
	 * which moves on to the next limit's color, and turn dark gray once their value reaches speed
	 * or the limits run out. A NaN speed or empty limit set draws every bar dark gray.
	 */
	private void drawAspectBars(double barWidth, double barSize, LimitSet limits, float speed) {
		final int aspectCount = (int) Math.round(barWidth + 1.0) / 4;

		final Color2 noColor = Color2.DARK_GRAY;

		if (!Float.isNaN(speed) && !limits.isEmpty()) {
			final int aspectSize = limits.size();
			final float step = limits.getSpan() / aspectCount;

			QualityLimit matchSpeed = limits.getLimit(0);

			graphics.setColor(matchSpeed.getQuality().getColour());

			double xCenter = 0.5;
			int aspectIdx = 0; // next special color
			// With minimum 0, span 100 and 10 bars (step 10), limits at 50 and 80 and speed 65:
			// bars 0 to 4 keep the first limit's color, bar 5 (value 50) switches to the second,
			// bar 6 keeps it, and bar 7 (value 70) and all later ones are dark. Setting aspectIdx
			// to aspectSize stops further checks, so the graphics color stays dark for the rest of
			// the row.
			for (int idx = 0; idx < aspectCount; idx++) {
				if (aspectIdx < aspectSize) {
					float barSpeed = idx * step + limits.getMinimum();
					if (barSpeed >= speed) {
						graphics.setColor(noColor);
						aspectIdx = aspectSize;
					} else if (barSpeed >= matchSpeed.getValue()) {
						if (++aspectIdx < aspectSize) {
							matchSpeed = limits.getLimit(aspectIdx);
							graphics.setColor(matchSpeed.getQuality().getColour());
						} else {
							graphics.setColor(noColor);
						}
					}
				}
				graphics.fillRect(xCenter, 0.0, 3.0, barSize);
				xCenter += 4.0;
			}
		} else {
			graphics.setColor(noColor);
			double xCenter = 0.5;
			for (int idx = 0; idx < aspectCount; idx++) {
				graphics.fillRect(xCenter, 0.0, 3.0, barSize);
				xCenter += 4.0;
			}
		}
	}

	/**
	 * Fills one dot 0.37 tile (7.77) from the center toward heading, on both axes for diagonals,
	 * with radius 0.06 tile (1.26). Directions outside the eight listed draw nothing.
	 * drawSectionPosition places it in edit mode on crossings and slips.
	 */
	private void drawArrowHead(Direction heading) {
		double size = getTileSize();
		double distance = size * 0.37;
		double bulge = size * 0.06;
		double first;
		double second;
		switch (heading) {
			case NORTH:
				first = 0.0;
				second = -distance;
				break;
			case NORTH_WEST:
				first = -distance;
				second = -distance;
				break;
			case SOUTH:
				first = 0.0;
				second = distance;
				break;
			case SOUTH_EAST:
				first = distance;
				second = distance;
				break;
			case WEST:
				first = -distance;
				second = 0.0;
				break;
			case SOUTH_WEST:
				first = -distance;
				second = distance;
				break;
			case EAST:
				first = distance;
				second = 0.0;
				break;
			case NORTH_EAST:
				first = distance;
				second = -distance;
				break;
			default:
				return;
		}
		graphics.fillCircle(first, second, bulge);
	}

	/**
	 * Does nothing offline. Online, a value of 0.1 or more draws a bar 0.45 tile (9.45) below the
	 * center spanning ±0.42 tile (±8.82): first the full length in the foreground with the line
	 * stroke, then from the left a part sized by the value, capped at 1, in the color from
	 * colorForLevel. A value of 0.7 colors 0.7 of the 17.64 length, about 12.35, in khaki.
	 */
	private void drawIndicatorDots(CurrentValue track) {
		if (settings.isOnline()) {
			final int tileSize = getTileSize();

			if (track.hasValue()) {
				float speed = track.getCurrent();
				if (speed >= 0.1F) {
					double size = tileSize;
					double ref = 0.42 * size;
					double velocity = size * 0.45;

					graphics.setStroke(colorScheme.getLineStroke());
					graphics.setColor(colorScheme.getForeground());
					graphics.drawLine(-ref, velocity, ref, velocity);

					graphics.setStroke(Stroke.DEFAULT);
					Color2 contrast = colorForLevel(speed);
					double stride = ref * 2.0 * Math.min(1.0F, speed);

					graphics.setColor(contrast);
					graphics.drawLine(-ref, velocity, -ref + stride, velocity);
				}
			}
			// A short circuit rings the center at radius 0.45 tile twice, the warning-colored pass
			// with the default stroke drawn over the foreground pass with the line stroke, the
			// same order drawProgressBar uses for its line.
			if (track.isShortCircuit()) {
				graphics.setStroke(colorScheme.getLineStroke());
				graphics.setColor(colorScheme.getForeground());
				double diameter = tileSize * 0.45;

				graphics.drawCircle(0.0, 0.0, diameter);

				graphics.setColor(colorScheme.getWarning());
				graphics.setStroke(Stroke.DEFAULT);
				graphics.drawCircle(0.0, 0.0, diameter);
			}
		}
	}

	// columns of 2 px with 1 px spacing, filled from the left
	private void drawVerticalBar(double x, double offset, double barWidth, double barHeight, float startLevel) {
		// Columns 2 wide on a pitch of 3 from x + 0.5, as many as the rounded width plus one,
		// divided by 3 in integer math: width 30 gives 10. Column i is green while i / count is
		// below startLevel, so 0.35 over 10 columns lights columns 0 to 3.
		int segmentCount = (int) Math.round(barWidth + 1.0) / 3;
		float segmentStep = 1.0F / segmentCount;

		x += 0.5;

		for (int idx = 0; idx < segmentCount; idx++) {
			graphics.setColor(idx * segmentStep < startLevel ? Color2.DEFAULT_GREEN : Color2.DARK_GRAY);
			graphics.fillRect(x, offset, 2.0, barHeight);
			x += 3.0;
		}
	}

	/**
	 * Draws a train label centered on the origin: the locomotive address formatted by Radix.format
	 * with radix 16, a reservation fill, a speed overlay and, when the sequence holds several
	 * trains, a strip of small blocks with the active one highlighted. drawArea is moved and
	 * resized to the label box, with width and height swapped for vertical text, whose rotation
	 * stays in place on return. An empty sequence returns before anything is drawn, though the
	 * active train is fetched first.
	 */
	@Override
	public final void drawTrain(TrainSequence sequence, EmptyAwareSet filter, TextDirection rotation, Rect drawArea) {
		TrainAssignment train = sequence.getActiveTrain();

		final int count = sequence.count();
		if (count == 0) {
			return;
		}

		RollingStock mainStock = train.getTrain();
		LockState elementState = train.getState();

		String shortName = Radix.format(mainStock.getAddress(), 16);

		Color2 fillColor = colorScheme.getLabelFill();
		Color2 secondColor = elementState.isActive() && mainStock.isDriving() ? colorScheme.getTextColorFor(fillColor)
				: colorScheme.getInactiveColor();

		graphics.setStroke(Stroke.DEFAULT);
		graphics.setFont(colorScheme.getFont());

		TextBox msgSize = graphics.createText(shortName);

		double padding = paddingFor(msgSize);
		double adjust = 0.5 * padding;
		double textWidth = msgSize.getWidth();
		// The block strip adds 2 units below the text only when there is more than one train; msgY
		// is the full box height used by every fill and by the outline.
		final double blockSize = count > 1 ? 2.0 : 0.0;
		double fullMsg = textWidth + 2.0 * padding;
		double fullHeight = msgSize.getHeight() + padding;
		double msgY = fullHeight + blockSize;

		double centerX = fullMsg * -0.5;
		double centerY = fullHeight * -0.5;

		switch (rotation) {
			case DOWN:
				rotateTo(Direction.EAST);
				drawArea.translate(centerY, centerX);
				drawArea.setSize(fullHeight, fullMsg); // simply rotated
				break;
			case UP:
				rotateTo(Direction.WEST);
				drawArea.translate(centerY, centerX);
				drawArea.setSize(fullHeight, fullMsg); // simply rotated
				break;
			default: // HORIZONTAL
				drawArea.translate(centerX, centerY);
				drawArea.setSize(fullMsg, fullHeight);
				break;
		}

		// The train's scheduled entry in the filter, or null.
		ScheduledStop<?> expiryState = filter.find(mainStock);
		// Without a scheduled entry the whole box gets the label fill. With a started entry that
		// has time left, the elapsed share is drawn in the reserved color from the left and the
		// rest in the label fill: elapsed 30 of 120 on a 40 wide box reserves the first 10. Any
		// other entry reserves the whole box.
		if (expiryState == null) {
			graphics.setColor(fillColor);
			graphics.fillRect(centerX, centerY, fullMsg, msgY);
		} else {
			double reserveLength;
			if (expiryState.getRemaining() > 0 && expiryState.isStarted()) {
				double startX = expiryState.getElapsed() * fullMsg / expiryState.getDuration();
				graphics.setColor(fillColor);
				graphics.fillRect(centerX + startX, centerY, fullMsg - startX, msgY);
				graphics.setColor(colorScheme.getReservedColor());
				reserveLength = startX;
			} else {
				graphics.setColor(colorScheme.getReservedColor());
				reserveLength = fullMsg;
			}
			graphics.fillRect(centerX, centerY, reserveLength, msgY);
		}

		// Except under a route lock, the speed share from fillRatio then covers the box from the
		// left in the progress color, painted over the reservation fill: half speed covers half
		// the width.
		if (elementState != LockState.ROUTE) {
			float speedLimit = fillRatio(mainStock);
			if (speedLimit > 0.0F) {
				graphics.setColor(colorScheme.getProgress());
				graphics.fillRect(centerX, centerY, fullMsg * speedLimit, msgY);
			}
		}

		// The outline uses currentColor as it stands; restoreStyle is not called here, so the
		// pending value is not cleared.
		graphics.setColor(currentColor);
		graphics.drawRect(centerX, centerY, fullMsg, msgY);

		graphics.setColor(secondColor);

		double startX = centerX + padding;
		graphics.drawString(shortName, startX, centerY + adjust);

		// one small block per car, the current one highlighted
		if (count > 1) {
			// deltaX is the gap, at most 2 and never more than half a block's share, and the
			// blocks together span exactly textWidth: text 20 wide with 3 trains gives a gap of 2,
			// a step of 22 / 3 ≈ 7.33 and blocks ≈ 5.33 wide, so 3 × 7.33 − 2 = 20. The active
			// train is matched by reference.
			double deltaX = Math.min(blockSize, textWidth / (count * 2));
			double stepSize = (textWidth + deltaX) / count;
			double startY = centerY + fullHeight;
			for (int cartNumber = 0; cartNumber < count; cartNumber++) {
				boolean current = sequence.trainAt(cartNumber) == train;
				graphics.setColor(current ? colorScheme.getForeground() : colorScheme.getInactiveColor());
				graphics.fillRect(startX, startY, stepSize - deltaX, blockSize);
				startX += stepSize;
			}
		}
	}

	/**
	 * Draws a line along direction from (0.5 − inset) to 0.5 tile. An inset above 0.5 starts the
	 * line behind the center: inset 0.85, as drawSelectableEnd passes, runs from −7.35 to 10.5
	 * along the direction's axis.
	 */
	public final void drawEdgeStub(Direction direction, double inset) {
		int tileSize = getTileSize();
		int dx = direction.getDx();
		int dy = direction.getDy();
		double size = tileSize;
		double outer = size * 0.5;
		double inner = size * (0.5 - inset);
		double x = dx;
		double y = dy;
		graphics.drawLine(x * inner, y * inner, x * outer, y * outer);
	}

	@Override
	public final G getGraphics() {
		return graphics;
	}

	/**
	 * Draws every path of a turnout in the current style, without regard to its position. Curves
	 * run from the opposite edge to the direction turned by arcSize (negated for the right side),
	 * twice that for the far branches. Cases that end with break also get the straight path;
	 * Y_TYPE, the curved turnouts and the crossings return without it, having none or drawing
	 * their own. currentColor and currentStroke are applied directly and not cleared, unlike
	 * restoreStyle.
	 */
	@Override
	public final void drawSection(Direction direction, int arcSize, SectionOptions mode) {
		graphics.setStroke(currentStroke);
		graphics.setColor(currentColor);
		Direction back = direction.opposite();
		switch (mode) {
			case LEFT:
				drawCurve(back, direction.turn(arcSize));
				break;
			case RIGHT:
				drawCurve(back, direction.turn(-arcSize));
				break;
			case THREE_WAY:
				drawCurve(back, direction.turn(arcSize));
				drawCurve(back, direction.turn(-arcSize));
				break;
			case Y_TYPE:
				drawCurve(back, direction.turn(arcSize));
				drawCurve(back, direction.turn(-arcSize));
				return;
			case CURVED_LEFT:
				drawCurve(back, direction.turn(arcSize * 2));
				drawCurve(back, direction.turn(arcSize));
				return;
			case CURVED_RIGHT:
				drawCurve(back, direction.turn(arcSize * -2));
				drawCurve(back, direction.turn(-arcSize));
				return;
			case FIVE_WAY:
				drawCurve(back, direction.turn(arcSize * 2));
				drawCurve(back, direction.turn(arcSize * -2));
				drawCurve(back, direction.turn(arcSize));
				drawCurve(back, direction.turn(-arcSize));
				break;
			case CROSS_FIXED:
				drawStraight(direction);
				drawStraight(direction.turn(arcSize));
				return;
			case DOUBLE_SLIP: {
				Direction cross = direction.turn(arcSize);
				drawCurve(back, cross);
				drawCurve(direction, cross.opposite());
				drawStraight(direction);
				drawStraight(cross);
				return;
			}
			case SINGLE_SLIP: {
				Direction cross = direction.turn(arcSize);
				drawCurve(direction, cross.opposite());
				drawStraight(direction);
				drawStraight(cross);
				return;
			}
			default:
				break;
		}
		drawStraight(direction);
	}

	/**
	 * Draws a boxed car-name label centered on the origin and reports its box through drawArea,
	 * with the same layout and rotation handling as drawTrain but without speed overlay or block
	 * strip, and with the set's first time window instead of a lookup by stock.
	 */
	@Override
	public final void drawCars(CarList stock, TrackSignalSet filter, TextDirection tbd, Rect drawArea) {
		graphics.setStroke(Stroke.DEFAULT);
		graphics.setFont(colorScheme.getFont());

		String toDraw = formatNames(stock);

		TextBox measure = graphics.createText(toDraw);
		double padding = paddingFor(measure);
		double adjust = 0.5 * padding;
		double fullMsg = measure.getWidth() + 2.0 * padding;
		double fullHeight = measure.getHeight() + padding;

		double centerX = fullMsg * -0.5;
		double centerY = -0.5 * fullHeight;

		switch (tbd) {
			case DOWN:
				rotateTo(Direction.EAST);
				drawArea.translate(centerY, centerX);
				drawArea.setSize(fullHeight, fullMsg); // simply rotated
				break;
			case UP:
				rotateTo(Direction.WEST);
				drawArea.translate(centerY, centerX);
				drawArea.setSize(fullHeight, fullMsg); // simply rotated
				break;
			default: // HORIZONTAL
				drawArea.translate(centerX, centerY);
				drawArea.setSize(fullMsg, fullHeight);
				break;
		}

		Color2 fillColor = colorScheme.getLabelFill();

		// The set's first time window, or null. With null the whole label gets the normal fill.
		ScheduledStop<?> expiryState = filter.first();
		// Each branch leaves the color for the shared final fill: with no window the label fill
		// over the whole width, with a running window the reserved color over the elapsed share
		// after the rest has been filled, otherwise the reserved color over everything.
		double reserveLength;
		if (expiryState == null) {
			graphics.setColor(fillColor);
			reserveLength = fullMsg;
		} else if (expiryState.getRemaining() > 0 && expiryState.isStarted()) {
			reserveLength = expiryState.getElapsed() * fullMsg / expiryState.getDuration();

			graphics.setColor(fillColor);
			graphics.fillRect(centerX + reserveLength, centerY, fullMsg - reserveLength, fullHeight);

			graphics.setColor(colorScheme.getReservedColor());
		} else {
			graphics.setColor(colorScheme.getReservedColor());
			reserveLength = fullMsg;
		}
		graphics.fillRect(centerX, centerY, reserveLength, fullHeight);

		graphics.setColor(currentColor);
		graphics.drawRect(centerX, centerY, fullMsg, fullHeight);

		// Text color is picked for contrast against the label fill even where the box shows the
		// reserved color.
		graphics.setColor(colorScheme.getTextColorFor(fillColor));

		graphics.drawString(toDraw, centerX + padding, centerY + adjust);
	}

	/**
	 * Draws a blocked-area decal inside a 3-unit inset: an optional fill, a center line along the
	 * longer side, a line from each end of it to the two nearest corners, and a frame. For a 40 by
	 * 20 area the inner box runs from (3, 3) to (37, 17), slope is 7 and the center line runs from
	 * (10, 10) to (30, 10). A null decal fill skips the fill.
	 */
	@Override
	public final void drawBlockedArea(Rect2 rect) {
		double width = rect.getWidth() - 6;
		double height = rect.getHeight() - 6;
		double slope = Math.min(width, height) * 0.5;
		double x = rect.x + 3;
		double y = rect.y + 3;
		double x2 = x + width;
		double y2 = y + height;
		double ex = x + slope;
		double ey = y + slope;
		double ex2 = x2 - slope;
		double ey2 = y2 - slope;

		graphics.setStroke(Stroke.DEFAULT);
		Color2 central = colorScheme.getDecalFill();
		if (central != null) {
			graphics.setColor(central);
			graphics.fillRect(x, y, width, height);
		}

		graphics.setColor(colorScheme.getDecalColor());

		graphics.drawLine(x, y, ex, ey);
		graphics.drawLine(ex, ey, ex2, ey2);
		graphics.drawLine(ex2, ey2, x2, y2);
		if (width < height) {
			graphics.drawLine(x2, y, ex, ey);
			graphics.drawLine(x, y2, ex2, ey2);
		} else {
			graphics.drawLine(x, y2, ex, ey);
			graphics.drawLine(x2, y, ex2, ey2);
		}
		graphics.drawRect(x, y, width, height);
	}

	/**
	 * Draws a relay box centered on the area and half a tile (10.5) smaller than it in each
	 * direction: a 21 by 21 area gives a 10.5 square. The move to the center is not taken back.
	 */
	@Override
	public final void drawRelay(Rect2 drawArea, RelayType device, AccessoryState state) {
		final int width = drawArea.getWidth();
		final int height = drawArea.getHeight();
		final int tileSize = getTileSize();

		Color2 trim = colorScheme.getForeground();
		double signalSize = tileSize * 0.5;
		double baseWidth = width - signalSize;
		double baseHeight = height - signalSize;
		double halfWidth = baseWidth * 0.5;
		double halfHeight = 0.5 * baseHeight;

		moveTo(drawArea);
		graphics.setStroke(Stroke.DEFAULT);

		// ALL shows every state color at once: two halves for ON_OFF and A_B, and four quadrants
		// for other types. Any other state fills the box in one color, falling back to stateColor.
		if (state.isAll()) {
			switch (device) {
				case ON_OFF:
					graphics.setColor(Color2.GRAY);
					graphics.fillRect(-halfWidth, -halfHeight, halfWidth, baseHeight);
					graphics.setColor(Color2.YELLOW);
					graphics.fillRect(0.0, -halfHeight, halfWidth, baseHeight);
					break;
				case A_B:
					graphics.setColor(Color2.GREEN_192);
					graphics.fillRect(-halfWidth, -halfHeight, halfWidth, baseHeight);
					graphics.setColor(Color2.RED);
					graphics.fillRect(0.0, -halfHeight, halfWidth, baseHeight);
					break;
				default:
					graphics.setColor(Color2.GRAY);
					graphics.fillRect(-halfWidth, -halfHeight, halfWidth, halfHeight);
					graphics.setColor(Color2.YELLOW);
					graphics.fillRect(0.0, -halfHeight, halfWidth, halfHeight);
					graphics.setColor(Color2.GREEN_192);
					graphics.fillRect(-halfWidth, 0.0, halfWidth, halfHeight);
					graphics.setColor(Color2.RED);
					graphics.fillRect(0.0, 0.0, halfWidth, halfHeight);
					break;
			}
		} else {
			Color2 fgColor;
			switch (state) {
				case GREEN:
					fgColor = Color2.GREEN_192;
					break;
				case RED:
					fgColor = Color2.RED;
					break;
				case ACTIVE:
					fgColor = Color2.YELLOW;
					break;
				case INACTIVE:
					fgColor = Color2.GRAY;
					break;
				default:
					fgColor = stateColor(device);
					break;
			}
			graphics.setColor(fgColor);
			graphics.fillRect(-halfWidth, -halfHeight, baseWidth, baseHeight);
		}
		graphics.setColor(trim);
		graphics.drawRect(-halfWidth, -halfHeight, baseWidth, baseHeight);
	}

	/**
	 * Draws a transfer table in a frame rotated by orientation, with tracks as horizontal lines
	 * stacked along y, and returns cellSize, the table depth in whole tiles. Track id maps to y =
	 * startY − id × delta: a depth of 63 gives cellSize 3, inset 10.5 and startY 21, and with 3
	 * tracks delta = (63 − 21) / 2 = 21, so ids 0, 1 and 2 sit at 21, 0 and −21. The translation
	 * to the area center stays in effect on return.
	 */
	@Override
	public final int drawTransferTable(Rect2 drawArea, Direction orientation, TrackSide tbd, ConnectionSet2 connections,
			TransferTable pivot, TrackPartInfo trackInfo) {
		final Color2 secondColor = currentColor;
		final Color2 themeColor = colorScheme.getForeground();

		final int width = drawArea.getWidth();
		final int height = drawArea.getHeight();
		final int tileSize = getTileSize();
		double x = drawArea.getCenterX();
		double y = drawArea.getCenterY();

		// the table is drawn vertically and rotated afterwards
		boolean horizontal = orientation == Direction.WEST || orientation == Direction.EAST;
		int tableLength = horizontal ? height : width;
		int tableDepth = horizontal ? width : height;
		double halfWidth = tableLength * 0.5;
		double halfHeight = tableDepth * 0.5;

		final int cellSize = tableDepth / tileSize; // number of 'tiles' drawn here
		Stroke vertical = cellSize > 1 ? colorScheme.getWideStroke() : Stroke.DEFAULT;

		double inset = 3.0;
		// Tables of three or more tiles inset the deck by half a tile and pull the rail box 3
		// units further in; smaller ones use a fixed inset of 3 and no offset.
		double offset = cellSize > 2 ? 3.0 : 0.0;
		if (cellSize > 2) {
			inset = tileSize * 0.5;
		}
		double startX = halfWidth - inset;
		double railX = startX - offset;
		double railY = halfHeight - offset;

		graphics.translate(x, y);
		final double rotation = orientation.getAngle();
		if (!Double.isNaN(rotation)) {
			graphics.rotate(rotation);
		}

		graphics.setStroke(Stroke.DEFAULT);
		graphics.setColor(colorScheme.getTableBackground());
		graphics.fillRect(-startX, -halfHeight, startX * 2.0, halfHeight * 2.0);

		int trackCount = connections.capacity();
		double startY = halfHeight - inset;
		double delta = (tileSize * cellSize - inset * 2.0) / (trackCount - 1);
		ElementLayout subCurve = trackInfo.getState();
		int mainTrack = pivot.getValue();
		graphics.setStroke(vertical);
		int linkTrack = 0;
		int freeTrack = 0;
		// The track matching the pivot value gets currentColor, the others the default color.
		// Without a layout each connected side gets a straight stub from the outer edge to the
		// rail box; with one, a cubic curve runs from the layout point on the tile edge to the
		// track's y. Prev and next sides are counted separately, so the n-th prev side takes the
		// layout's n-th prev point.
		for (SideConnection tile : connections.getItems()) {
			int id = tile.getStep();
			TrackSide local = tile.getSide();
			double adjustY = startY - id * delta;

			graphics.setColor(id == mainTrack ? secondColor : colorScheme.getDefaultColor());

			if (subCurve == null) {
				if (local.isBoth() || local.isPrev()) {
					graphics.drawLine(-halfWidth, adjustY, -railX, adjustY);
				}
				if (local.isBoth() || local.isNext()) {
					graphics.drawLine(railX, adjustY, halfWidth, adjustY);
				}
			} else {
				if (local.isBoth() || local.isPrev()) {
					Point pt = subCurve.getPrevPoint(freeTrack++);
					double offsetY = sideOffset(orientation, pt) * tileSize;
					graphics.drawCubic(-halfWidth, offsetY, -halfWidth + offset, offsetY, -startX, adjustY, -railX, adjustY);
				}
				if (local.isBoth() || local.isNext()) {
					double offsetY = sideOffset(orientation, subCurve.getNextPoint(linkTrack++)) * tileSize;
					graphics.drawCubic(halfWidth, offsetY, halfWidth - offset, offsetY, startX, adjustY, railX, adjustY);
				}
			}
		}

		graphics.setColor(themeColor);
		graphics.setStroke(Stroke.DEFAULT);
		graphics.drawRect(-startX, -halfHeight, startX * 2.0, halfHeight * 2.0);
		graphics.drawRect(-railX, -railY, railX * 2.0, railY * 2.0);

		// A hidden pivot skips the bridge, its target lines and the position report. When the
		// second TransferTable from trackInfo names a different track, two target-colored lines at
		// ±halfWidth / 2 join the current and the target y.
		if (!pivot.isHidden()) {
			int currentTrack = pivot.getValue();
			final double actY = startY - currentTrack * delta;

			TransferTable another = trackInfo.getSettings();
			if (!another.isHidden()) {
				int nextId = another.getValue();
				if (nextId != currentTrack) {
					double pinch = halfWidth * 0.5;
					graphics.setColor(colorScheme.getTargetColor());
					double nextY = startY - nextId * delta;
					graphics.drawLine(pinch, actY, pinch, nextY);
					graphics.drawLine(-pinch, actY, -pinch, nextY);
				}
			}

			// From here y 0 is the bridge. Tables over one tile get a highlighted bar ±0.35 tile
			// (±7.35) deep, a cab box below it and two direction arrows: the leaving one in the
			// inactive color and the driving one in the pending color captured on entry; without a
			// driving side both stay inactive.
			graphics.translate(0.0, actY);

			if (cellSize > 1) {
				Color2 markerColor = colorScheme.getHighlight();
				double size = tileSize;
				double barOffset = size * 0.35;
				double barDepth = barOffset * 2.0;
				graphics.setStroke(Stroke.DEFAULT);
				graphics.setColor(markerColor);
				graphics.fillRect(-railX, -barOffset, railX * 2.0, barDepth);
				graphics.setColor(themeColor);
				graphics.drawRect(-railX, -barOffset, railX * 2.0, barDepth);

				double boxLength = Math.min(tileSize * 2, railX);
				graphics.setColor(markerColor);
				double boxX = -boxLength * 0.5;
				graphics.fillRect(boxX, barOffset, boxLength, barOffset);
				graphics.setColor(themeColor);
				graphics.drawRect(boxX, barOffset, boxLength, barOffset);

				double arrowWidth = Math.min(cellSize, size * 0.25);
				double arrowHeight = railX - arrowWidth;
				graphics.setStroke(colorScheme.getLineStroke());
				Direction last;
				switch (tbd) {
					case PREV:
						graphics.setColor(colorScheme.getInactiveColor());
						drawEndCap(arrowWidth, arrowHeight, Direction.EAST);
						graphics.setColor(secondColor);
						last = Direction.WEST;
						break;
					case NEXT:
						graphics.setColor(colorScheme.getInactiveColor());
						drawEndCap(arrowWidth, arrowHeight, Direction.WEST);
						graphics.setColor(secondColor);
						last = Direction.EAST;
						break;
					default:
						graphics.setColor(colorScheme.getInactiveColor());
						drawEndCap(arrowWidth, arrowHeight, Direction.WEST);
						last = Direction.EAST;
						break;
				}
				drawEndCap(arrowWidth, arrowHeight, last);
			}

			// restoreStyle applies and clears the pending color and stroke before the bridge line;
			// the stroke is then replaced by the table's size-dependent one, so only the pending
			// color carries over to the line.
			restoreStyle();
			graphics.setStroke(vertical);
			graphics.drawLine(-railX, 0.0, railX, 0.0);

			// Online with an active key, the reserved marker is drawn a quarter width along the
			// bridge with the table rotation taken out so it stands upright, and both moves are
			// undone afterwards.
			if (settings.isOnline() && trackInfo.getKeys().isActive()) {
				int markerX = width / 4;
				graphics.translate(markerX, 0.0);
				graphics.rotate(-rotation);
				drawMarker(MarkerStyle.RESERVED);
				graphics.rotate(rotation);
				graphics.translate(-markerX, 0.0);
			}

			// Tables of three or more tiles pass trackInfo the area center plus the bridge offset
			// turned to match the orientation, with angle rotation + 0.25; smaller tables and
			// diagonal orientations reset it instead.
			if (cellSize > 2) {
				double indent = (tileSize - width) * 0.25;
				double angle = rotation + 0.25;
				switch (orientation) {
					case NORTH:
						trackInfo.setPosition(x + indent, y + actY, angle);
						break;
					case SOUTH:
						trackInfo.setPosition(x - indent, y - actY, angle);
						break;
					case WEST:
						trackInfo.setPosition(x + actY, y - indent, angle);
						break;
					case EAST:
						trackInfo.setPosition(x - actY, y + indent, angle);
						break;
					default:
						trackInfo.reset();
						break;
				}
			} else {
				trackInfo.reset();
			}

			graphics.translate(0.0, -actY);
			graphics.rotate(-rotation);
		}

		return cellSize;
	}

	/**
	 * Sets the pending color and stroke to the track's; nothing is drawn until restoreStyle
	 * applies them.
	 */
	@Override
	public final void useTrackStyle() {
		currentColor = colorScheme.getTrackColor();
		currentStroke = colorScheme.getTrackStroke();
	}

	/**
	 * Draws a small capability symbol filled with the label color and outlined in currentColor as
	 * captured on entry, after rotating by angle, which is not taken back. It returns one size of
	 * the symbol: width 6.3 for SHUNT and STATION, the 9.45 diameter for TURNTABLE, and height
	 * otherwise, as in 8.4 for TURNOUT and 6.3 for TRANSFER_TABLE although that one is 12.6 wide.
	 */
	@Override
	public final double drawCapability(Capability command, double angle) {
		Color2 secondColor = currentColor;
		Color2 strokeColor = colorScheme.getLabelFill();

		graphics.rotate(angle);
		graphics.setColor(strokeColor);
		graphics.setStroke(Stroke.DEFAULT);
		final int tileSize = getTileSize();
		double posX;
		double posY;
		double width;
		double height;
		switch (command) {
			case SHUNT: {
				double size = tileSize;
				width = size * 0.3;
				height = size * 0.45;
				posX = width * -0.5;
				posY = height * -0.5;
				graphics.fillRoundRect(posX, posY, width, height, width);
				graphics.setColor(secondColor);
				graphics.drawRoundRect(posX, posY, width, height, width);
				return width;
			}
			case STATION: {
				double size = tileSize;
				width = size * 0.3;
				height = size * 0.6;
				posX = width * -0.5;
				posY = height * -0.5;
				graphics.fillRect(posX, posY, width, height);
				graphics.setColor(secondColor);
				graphics.drawRect(posX, posY, width, height);
				return width;
			}
			case TURNTABLE: {
				double diameter = tileSize * 0.225;
				graphics.fillCircle(0.0, 0.0, diameter);
				graphics.setColor(secondColor);
				graphics.drawCircle(0.0, 0.0, diameter);
				return diameter * 2.0;
			}
			case TRANSFER_TABLE: {
				double size = tileSize;
				width = size * 0.6;
				height = size * 0.3;
				posX = width * -0.5;
				posY = height * -0.5;
				graphics.fillRect(posX, posY, width, height);
				graphics.setColor(secondColor);
				break;
			}
			case SHIFT_TABLE: {
				double size = tileSize;
				width = size * 0.5;
				height = size * 0.4;
				posX = width * -0.5;
				posY = height * -0.5;
				graphics.fillRect(posX, posY, width, height);
				graphics.setColor(secondColor);
				break;
			}
			case TURNOUT: {
				double size = tileSize;
				height = size * 0.4;
				double halfLength = size * 0.5 * 0.5;
				double halfHeight = 0.5 * height;
				// triangle pointing forward
				graphics.beginPath();
				graphics.moveTo(halfLength, 0.0);
				graphics.lineTo(-halfLength, -halfHeight);
				graphics.lineTo(-halfLength, halfHeight);
				graphics.closePath();
				graphics.fill();
				graphics.setColor(secondColor);
				graphics.stroke();
				return height;
			}
			// SIDING falls through into the default square after an extra rotation of an eighth
			// turn, so it shows the same 6.3 square standing on a corner.
			case SIDING:
				graphics.rotate(0.125);
			default:
				height = tileSize * 0.3;
				posX = height * -0.5;
				posY = posX;
				width = height;
				graphics.fillRect(posX, posY, width, height);
				graphics.setColor(secondColor);
				break;
		}
		graphics.drawRect(posX, posY, width, height);
		return height;
	}

	/**
	 * Base rail stroke for applyShapeColor; protected and not final, so a subclass can substitute
	 * its own.
	 */
	protected Stroke defaultStroke() {
		return colorScheme.getRailStroke();
	}

	/**
	 * A null image draws a placeholder: a dashed light gray cross and frame over the area. A
	 * rotated orientation draws the image around the area center in the rotated frame, swapping
	 * width and height for WEST and EAST so that after the turn it covers the given box. Only in
	 * edit mode are the rotation and translation taken back, which the frame needs since it is
	 * drawn in unrotated coordinates.
	 */
	@Override
	public final void drawImage(Rect2 location, Direction orientation, Object pck, boolean keepAspectRatio) {
		final int width = location.getWidth();
		final int height = location.getHeight();

		if (pck == null) { // broken image
			graphics.setStroke(Stroke.DASHED);
			graphics.setColor(Color2.LIGHT_GRAY);

			double srcX = location.getLeft();
			double srcY = location.getTop();
			double x2 = location.getRight();
			double y2 = location.getBottom();

			graphics.drawLine(srcX, srcY, x2, y2);
			graphics.drawLine(srcX, y2, x2, srcY);

			graphics.drawRect(srcX, srcY, width, height);
		} else if (orientation.isRotated()) {
			double rotation = orientation.getAngle();
			double x = location.getCenterX();
			double y = location.getCenterY();

			graphics.translate(x, y);
			graphics.rotate(rotation);

			double fullWidth = width;
			double fullHeight = height;
			if (orientation != Direction.WEST && orientation != Direction.EAST) {
				graphics.drawImage(fullWidth * -0.5, fullHeight * -0.5, fullWidth, fullHeight, pck, keepAspectRatio);
			} else {
				graphics.drawImage(fullHeight * -0.5, fullWidth * -0.5, fullHeight, fullWidth, pck, keepAspectRatio);
			}

			if (settings.isEditMode()) {
				graphics.rotate(-rotation);
				graphics.translate(-x, -y);
				applyDefaultStyle();
				graphics.drawRect(location.getX(), location.getY(), fullWidth, fullHeight);
			}
		} else {
			double x = location.getX();
			double y = location.getY();

			graphics.drawImage(x, y, width, height, pck, keepAspectRatio);
			if (settings.isEditMode()) {
				applyDefaultStyle();
				graphics.drawRect(x, y, width, height);
			}
		}
	}

	/**
	 * Draws a counter badge 0.8 tile (16.8) square with rounded corners. Offline it always shows
	 * "XX" in a black frame. Online, a negative reading gives an empty gray frame, zero a pink
	 * cross of ±0.16 tile (±3.36), and a positive reading its number, centered by its measured
	 * size.
	 */
	@Override
	public void drawCounter(int reading) {
		final boolean showReleaseState = !settings.isOnline();
		boolean locativeState = showReleaseState || reading >= 0;

		double tile = getTileSize();
		double size = 0.4 * tile;
		double width = 2.0 * size;
		double corner = size * 0.5;

		graphics.setStroke(Stroke.DEFAULT);

		graphics.setColor(Color2.GRAY_224);
		graphics.fillRoundRect(-size, -size, width, width, corner);

		graphics.setColor(locativeState ? Color2.BLACK : Color2.GRAY);
		graphics.drawRoundRect(-size, -size, width, width, corner);

		if (locativeState) {
			if (!showReleaseState && reading <= 0) {
				// both sides blocked: big X
				double cross = 0.16 * tile;
				graphics.setColor(Color2.PINK);
				graphics.setStroke(heavyStroke);
				graphics.drawLine(-cross, -cross, cross, cross);
				graphics.drawLine(-cross, cross, cross, -cross);
			} else {
				graphics.setFont(colorScheme.getFont());
				String txt = showReleaseState ? "XX" : Integer.toString(reading);
				TextBox shape = graphics.createText(txt);
				graphics.drawString(txt, shape.getWidth() * -0.5, -0.5 * shape.getHeight());
			}
		}
	}

	/**
	 * Draws lines of text in bounds with the origin moved to the box's top-left corner in the text
	 * frame; vertical text rotates about the box center and swaps width and height. These
	 * transforms are not taken back. Every line is laid out with the height of "XXX", so
	 * lineHeight is that height times the line count.
	 */
	@Override
	public final void drawText(Rect2 bounds, TextDirection tbd, TextAlignment halign, TextAlignment valign,
			String... text) {
		TextBox riseY = graphics.createText("XXX");

		final int lines = text.length;
		final double lineHeight = riseY.getHeight() * lines;

		double width;
		double height;
		switch (tbd) {
			case DOWN:
				width = bounds.getHeight();
				height = bounds.getWidth();
				graphics.translate(bounds.getCenterX(), bounds.getCenterY());
				rotateTo(Direction.EAST);
				graphics.translate(width * -0.5, -0.5 * height);
				break;
			case UP:
				width = bounds.getHeight();
				height = bounds.getWidth();
				graphics.translate(bounds.getCenterX(), bounds.getCenterY());
				rotateTo(Direction.WEST);
				graphics.translate(width * -0.5, -0.5 * height);
				break;
			default: // HORIZONTAL
				width = bounds.getWidth();
				height = bounds.getHeight();
				graphics.translate(bounds.x, bounds.y);
				break;
		}

		if (settings.isEditMode()) {
			applyDefaultStyle();
			graphics.drawRect(0.0, 0.0, width, height);
		}

		graphics.setStroke(Stroke.DEFAULT);
		graphics.setColor(currentColor);

		double offsetY;
		// CENTER splits the spare height, so height 20 with three lines of 8 starts at −2; BOTTOM
		// puts the block's end at the bottom edge; any other value starts at 0.
		switch (valign) {
			case CENTER:
				offsetY = (height - lineHeight) * 0.5;
				break;
			case BOTTOM:
				offsetY = height - lineHeight;
				break;
			default:
				offsetY = 0.0;
				break;
		}

		double rangeY = offsetY;
		double rangeX = width;
		for (String row : text) {
			riseY.setText(row);

			double rowWidth = riseY.getWidth();
			double rowHeight = riseY.getHeight();

			// rangeX starts at the box width, so it ends above the width only when some row is
			// wider; the edit-mode check below relies on that.
			rangeX = rowWidth > rangeX ? rowWidth : rangeX; // maximum width

			double offsetX;
			switch (halign) {
				case CENTER:
					offsetX = (width - rowWidth) * 0.5;
					break;
				case RIGHT:
					offsetX = width - rowWidth;
					break;
				default:
					offsetX = 0.0;
					break;
			}

			graphics.drawString(row, offsetX, rangeY);
			rangeY += rowHeight;
		}

		if (settings.isEditMode() && (rangeX > width || lineHeight > height)) {
			// text does not fit
			graphics.setStroke(Stroke.DASHED);
			graphics.setColor(Color2.RED);

			// offsetY2 steps back from the end of the last row by the block height, which returns
			// to offsetY when each row is as tall as the "XXX" sample; the red frame then covers
			// the widest row and all rows, aligned like the text.
			double offsetY2 = rangeY - lineHeight;

			double offsetX;
			switch (halign) {
				case CENTER:
					offsetX = (width - rangeX) * 0.5;
					break;
				case RIGHT:
					offsetX = width - rangeX;
					break;
				default:
					offsetX = 0.0;
					break;
			}
			graphics.drawRect(offsetX, offsetY2, rangeX, lineHeight);
		}
	}

	@Override
	public final void drawMarker(MarkerStyle spec) {
		spec.draw(graphics);
	}

	/**
	 * Draws an area with a 2-unit inset: an optional fill, then a solid inactive border when
	 * blocked and a dashed area border for any other state.
	 */
	@Override
	public final void drawIntersection(Rect2 drawInfo, IntersectionState tileState) {
		double width = drawInfo.getWidth() - 4;
		double height = drawInfo.getHeight() - 4;
		double x1 = drawInfo.x + 2;
		double y1 = drawInfo.y + 2;

		Color2 background = colorScheme.getAreaFill();
		if (background != null) {
			graphics.setColor(background);
			graphics.setStroke(Stroke.DEFAULT);
			graphics.fillRect(x1, y1, width, height);
		}

		switch (tileState) {
			case BLOCKED:
				graphics.setColor(colorScheme.getInactiveColor());
				graphics.setStroke(Stroke.DEFAULT);
				break;
			default:
				graphics.setColor(colorScheme.getAreaBorder());
				graphics.setStroke(Stroke.DASHED);
				break;
		}

		graphics.drawRect(x1, y1, width, height);
	}

	/**
	 * handle drawing attributes
	 */
	public void reset() {
		// Clears the backdrop and the pending color and stroke and resets the graphics; the style
		// set, scale and settings stay.
		backdrop = null;
		currentColor = null;
		currentStroke = null;
		graphics.reset();
	}

	@Override
	public final void rotateTo(Direction rotation) {
		graphics.rotate(rotation.getAngle());
	}

	public final void setStyle(StyleSet colorScheme) {
		this.colorScheme = colorScheme;
	}

	/**
	 * A disabled marker (ALL: none set, or no state shown) shows "--", one whose state has not
	 * reached its target (NONE) "XX", and otherwise the state's number. The font scales
	 * by side / 21 in integer math: size 12 becomes 24 at side 42 and 17 at side 30.
	 */
	@Override
	public void drawMarker(Rect2 drawArea, AccessoryState2 state) {
		int side = Math.min(drawArea.getWidth(), drawArea.getHeight());

		String label;
		if (state == AccessoryState2.ALL) {
			label = "--";
		} else if (state == AccessoryState2.NONE) {
			label = "XX";
		} else {
			label = Integer.toString(state.getValue()); // remaining cycle
		}

		Font font = colorScheme.getFont();
		int fontSize = font.getSize() * side / 21;

		graphics.setStroke(Stroke.DEFAULT);
		graphics.setFont(font.withSize(fontSize));

		TextBox stringAdjust = graphics.createText(label);

		Color2 color = colorScheme.getReservedColor();
		Color2 inverse = colorScheme.getTextColorFor(color);

		double strAdjustX = stringAdjust.getWidth();
		double strAdjustY = stringAdjust.getHeight();

		// The circle, of radius 0.45 of the smaller side, and the label share the area center set
		// by moveTo; the label is shifted back by half its measured size. The move is not taken
		// back.
		moveTo(drawArea);
		graphics.setColor(color);
		graphics.fillCircle(0.0, 0.0, side * 0.45);

		graphics.setColor(inverse);
		graphics.drawString(label, strAdjustX * -0.5, strAdjustY * -0.5);
	}

	/** An aspect accessory's state is drawn as its numbered marker. */
	@Override
	public void drawAccessory(Rect2 bounds, AccessoryState2 state) {
		drawMarker(bounds, state);
	}

	public final void useSelectionStyle() {
		graphics.setColor(colorScheme.getSelectionColor());
		graphics.setStroke(colorScheme.getSelectionStroke());
	}

	public final void setLook(Look theme) {
		setStyle(theme.getStyle());
	}

	/**
	 * Draws an analog clock centered in the area. cells is the smaller side in whole tiles: above
	 * one, a light gray bezel is drawn and the face shrinks to 90% of the radius. A transparent
	 * clock skips the white face. The frame is left moved to the center and turned to the last
	 * hand's angle.
	 */
	@Override
	public final void drawClock(Rect2 drawArea, int hours, int minutes, int seconds, boolean transparent) {
		int width = drawArea.getWidth();
		int height = drawArea.getHeight();
		int side = Math.min(width, height);
		if (settings.isEditMode()) {
			applyDefaultStyle();
			graphics.drawRect(drawArea.getX(), drawArea.getY(), width, height);
		}
		graphics.setStroke(Stroke.DEFAULT);
		moveTo(drawArea);
		int cells = side / getTileSize();
		double radius = side * 0.5;
		if (cells > 1) {
			graphics.setColor(Color2.LIGHT_GRAY);
			graphics.fillCircle(0.0, 0.0, radius);
			radius *= 0.9;
		}
		if (!transparent) {
			graphics.setColor(Color2.WHITE);
			graphics.fillCircle(0.0, 0.0, radius);
		}
		double hourTick = 0.75 * radius;
		double minuteTick = 0.9 * radius;

		// strokes scale with the clock size
		Stroke majorStroke;
		Stroke minorStroke;
		Stroke secondStroke;
		Stroke handStroke;
		// One tile gives normal ticks and a bold hand, two tiles bold ticks and a heavy hand,
		// larger clocks heavy ticks and the heaviest hand. A clock smaller than one tile, where
		// cells is 0, also takes the larger-clock branch.
		if (cells != 1) {
			if (cells == 2) {
				majorStroke = boldStroke;
				minorStroke = normalStroke;
				secondStroke = thin;
				handStroke = heavyStroke;
			} else {
				majorStroke = heavyStroke;
				minorStroke = normalStroke;
				handStroke = heaviestStroke;
				secondStroke = minorStroke;
			}
		} else {
			majorStroke = normalStroke;
			minorStroke = thin;
			handStroke = boldStroke;
			secondStroke = minorStroke;
		}

		// angles are given in turns
		graphics.setColor(Color2.GRAY_224);
		for (int tick = 0; tick < 60; tick++) {
			// Every fifth of the 60 marks is an hour tick from 0.75 to 1.0 of the radius in the
			// major stroke; the others run from 0.9 in the minor stroke, which is set again after
			// each hour tick.
			if (tick % 5 == 0) {
				graphics.setStroke(majorStroke);
				graphics.drawLine(0.0, -hourTick, 0.0, -radius);
				graphics.setStroke(minorStroke);
			} else {
				graphics.drawLine(0.0, -minuteTick, 0.0, -radius);
			}
			// Each pass turns the frame by one sixtieth. As the comment above says, the value
			// given to rotate here is a turn fraction, so after 60 passes the frame is back
			// where it started.
			graphics.rotate(0.016666666666666666);
		}

		// Hands are drawn only when hours and minutes are both 0 or more. The hour hand moves in
		// minute marks, 5 per hour plus one per 12 minutes: 3:30 gives (15 + 2.5) / 60 ≈ 0.29 turn
		// and the minute hand 30 / 60 = 0.5. An hour of 15 gives 1.25 turns, the same place as 3.
		// Each later rotate turns by the difference to the previous hand, so the frame is not
		// rotated back between hands.
		if (hours >= 0 && minutes >= 0) {
			double minuteValue = minutes;
			double hourAngle = (hours * 5 + minuteValue / 12.0) * 0.016666666666666666;
			double minuteAngle = minuteValue * 0.016666666666666666;
			double tail = 0.2 * radius;
			graphics.setColor(Color2.GRAY_32);
			graphics.setStroke(handStroke);
			graphics.rotate(hourAngle);
			graphics.drawLine(0.0, tail, 0.0, -(radius * 0.6));
			graphics.rotate(minuteAngle - hourAngle);
			graphics.drawLine(0.0, tail, 0.0, -(radius * 0.85));
			if (seconds >= 0) {
				// A negative seconds value leaves the second hand out. The hand is split around a
				// ring of radius 0.08 r placed 0.55 r from the center and has a tail 1.5 times as
				// long as the other hands'.
				double dotRadius = radius * 0.08;
				graphics.rotate(seconds * 0.016666666666666666 - minuteAngle);
				graphics.setStroke(secondStroke);
				graphics.setColor(secondHandColor);
				double dotY = -(0.55 * radius);
				graphics.drawLine(0.0, tail * 1.5, 0.0, dotY + dotRadius);
				graphics.drawLine(0.0, dotY - dotRadius, 0.0, -minuteTick);
				graphics.setStroke(handStroke);
				graphics.drawCircle(0.0, dotY, dotRadius);
			}
		}
	}

	public final void setBackdrop(Bounds backdrop) {
		this.backdrop = backdrop;
	}

	/**
	 * Fills a dot of 0.15 tile (3.15) with the state color for active or inactive, or for null
	 * when there is no state, outlined in the foreground.
	 */
	@Override
	public final void drawRouteState(TrackRouteState state) {
		Color2 outline = colorScheme.getForeground();
		Color2 fillColor = colorScheme.getStateColor(state == null ? null : Boolean.valueOf(state.isActive()));
		graphics.setColor(fillColor);
		graphics.setStroke(Stroke.DEFAULT);
		double radius = getTileSize() * 0.15;
		graphics.fillCircle(0.0, 0.0, radius);
		graphics.setColor(outline);
		graphics.drawCircle(0.0, 0.0, radius);
	}

	public final void setScale(double scale) {
		this.scale = scale;
	}

	/**
	 * Draws a shift table: two sliding parts near the ends, fixed tracks between them and entry
	 * stubs on slot 0. After the move to the area center and the rotation, the origin moves to the
	 * bottom-left corner, so slots stack upward with step = −depth / trackCount and slot i sits at
	 * i × step + step / 2: a depth of 63 with 3 tracks gives −10.5, −31.5 and −52.5. None of these
	 * transforms is taken back.
	 */
	@Override
	public final void drawShiftTable(Rect2 drawArea, Direction orientation, ConnectionSet tracks, ShiftTableState position,
			ColorSource info) {
		AddressOptions options;
		if (settings.isOnline()) {
			options = info.getKeys();
		} else {
			options = AddressOptions.NONE;
		}
		Color2 themeColor = colorScheme.getForeground();
		Color2 defaultColor = colorScheme.getDefaultColor();
		Color2 activeColor = options.isFree() ? defaultColor
				: options.isShunt() ? colorScheme.getShuntColor() : colorScheme.getRouteColor();
		int width = drawArea.getWidth();
		int height = drawArea.getHeight();
		int tileSize = getTileSize();
		double x = drawArea.getCenterX();
		double y = drawArea.getCenterY();
		boolean horizontal = orientation == Direction.WEST || orientation == Direction.EAST;
		double length = horizontal ? (double) height : width;
		double depth = horizontal ? width : height;
		double halfLength = length * 0.5;
		double halfDepth = depth * 0.5;
		Stroke trackStroke;
		// Tables whose smaller side spans at least two tiles use the wide track stroke.
		if (Math.min(width, height) / tileSize > 1) {
			trackStroke = colorScheme.getWideStroke();
		} else {
			trackStroke = Stroke.DEFAULT;
		}
		graphics.translate(x, y);
		double rotation = orientation.getAngle();
		if (!Double.isNaN(rotation)) {
			graphics.rotate(rotation);
		}
		// origin at the bottom-left corner
		graphics.translate(-halfLength, halfDepth);
		int trackCount = tracks.capacity();
		double size = tileSize;
		double halfTile = size * 0.5;
		double top = -depth;
		double step = top / trackCount;
		double halfStep = step * 0.5;
		double margin;
		double slide;
		// Tables longer than a tile use a margin of 0.15 tile and slides of a tile less both
		// margins (3.15 and 14.7); shorter ones a margin of 0.1 tile and slides of three margins
		// (2.1 and 6.3).
		if (length > size) {
			margin = 0.15 * size;
			slide = size - margin * 2.0;
		} else {
			margin = 0.1 * size;
			slide = 3.0 * margin;
		}
		double innerLeft = margin + slide;
		double leftEnd = innerLeft + margin;
		double rightRail = length - margin;
		double innerRight = rightRail - slide;
		double rightEnd = innerRight - margin;

		graphics.setStroke(Stroke.DEFAULT);
		graphics.setColor(colorScheme.getTableBackground());
		graphics.fillRect(margin, top, slide, depth);
		graphics.fillRect(innerRight, top, slide, depth);
		graphics.setColor(themeColor);
		graphics.drawRect(margin, top, length - 2.0 * margin, depth);
		graphics.drawLine(innerLeft, top, innerLeft, 0.0);
		graphics.drawLine(innerRight, top, innerRight, 0.0);
		if (settings.isEditMode()) {
			graphics.fillCircle(halfTile, margin - depth, size * 0.06);
		}
		graphics.setStroke(trackStroke);
		graphics.setColor(activeColor);
		graphics.drawLine(0.0, halfStep, margin, halfStep);
		graphics.drawLine(rightRail, halfStep, length, halfStep);

		int current;
		// Position 0 draws straight slide lines on slot 0. Any other position draws on each side a
		// path that leaves slot 0 at the entry, bends at mid-slide, runs to the target slot and
		// bends back into it. Online, these paths use the reserved color instead of the active
		// one.
		if (!position.isHidden()) {
			current = position.getValue();
			if (settings.isOnline()) {
				graphics.setColor(colorScheme.getReservedColor());
			}
			if (current == 0) {
				graphics.drawLine(margin, halfStep, innerLeft, halfStep);
				graphics.drawLine(rightRail, halfStep, innerRight, halfStep);
			} else {
				double targetY = halfStep + current * step;
				double halfSlide = slide * 0.5;
				double leftBend = innerLeft - halfSlide;
				double rightBend = innerRight + halfSlide;
				graphics.beginPath();
				graphics.moveTo(margin, halfStep);
				double bendY = halfStep + halfStep;
				graphics.quadTo(leftBend, halfStep, leftBend, bendY);
				double endY = targetY - halfStep;
				graphics.lineTo(leftBend, endY);
				graphics.quadTo(leftBend, targetY, innerLeft, targetY);
				graphics.stroke();
				graphics.beginPath();
				graphics.moveTo(rightRail, halfStep);
				graphics.quadTo(rightBend, halfStep, rightBend, bendY);
				graphics.lineTo(rightBend, endY);
				graphics.quadTo(rightBend, targetY, innerRight, targetY);
				graphics.stroke();
			}
			// Online, a visible target in the info that differs from the position draws two
			// highlight lines at the inner slide ends from the current to the target slot, then
			// restores the track stroke for the fixed tracks.
			if (settings.isOnline()) {
				ShiftTableState target = info.getColor();
				if (!target.isHidden()) {
					int targetId = target.getValue();
					if (targetId != current) {
						graphics.setStroke(Stroke.DEFAULT);
						graphics.setColor(colorScheme.getHighlight());
						double fromY = current * step + halfStep;
						double toY = targetId * step + halfStep;
						graphics.drawLine(leftEnd, fromY, leftEnd, toY);
						graphics.drawLine(rightEnd, fromY, rightEnd, toY);
						graphics.setStroke(trackStroke);
					}
				}
			}
		} else {
			// A hidden position uses −1, which matches no slot, so every fixed track gets the
			// default color.
			current = -1;
		}
		for (StopAssignment track : tracks.getItems()) {
			int index = track.getStep();
			double trackY = index * step + halfStep;
			graphics.setColor(index == current ? activeColor : defaultColor);
			graphics.drawLine(innerLeft, trackY, leftEnd, trackY);
			graphics.drawLine(rightEnd, trackY, innerRight, trackY);
		}
		// The reserved marker is placed half a tile in and at mid-depth, with the rotation removed
		// so it is drawn upright.
		if (options.isReserved()) {
			graphics.translate(halfTile, -halfDepth);
			graphics.rotate(-rotation);
			drawMarker(MarkerStyle.RESERVED);
		}
	}

	/**
	 * Chooses the pending color for a block or signal element, always setting the pending stroke
	 * to the wide one, and returns the block's locomotive, or null for any other element. Edit
	 * mode gives the edit colors and returns at once. For a block, no locomotive gives the default
	 * color, an unlocked one the inactive color, and a locked one with an active train a color by
	 * its lock state; without an active train a zombie sequence gives the unknown color, any other
	 * the default.
	 */
	@Override
	public final Locomotive4 locomotiveOf(TrackElement device) {
		currentStroke = colorScheme.getWideStroke();

		Locomotive4 pull = null;
		Color2 color;
		if (device instanceof BlockState) {
			BlockState block = (BlockState) device;
			pull = block.getBlock();
			if (settings.isEditMode()) {
				currentColor = block.isSelected() ? colorScheme.getEditSelectedColor() : colorScheme.getEditColor();
				return pull;
			}
			if (pull != null) {
				if (!pull.isLocked()) {
					color = colorScheme.getInactiveColor();
				} else {
					TrainSequence main = pull.getSequence();
					if (main.hasActive()) {
						TrainAssignment assignment = pull.getSequence().getActiveTrain();
						Color2 colorHere;
						switch (assignment.getState()) {
							case CONTROL:
							case RELEASING:
								colorHere = colorScheme.getLockedColor();
								break;
							case ROUTE:
								colorHere = colorScheme.getRouteColor();
								break;
							case SHUNT:
								colorHere = colorScheme.getShuntColor();
								break;
							case UNKNOWN:
								colorHere = colorScheme.getUnknownColor();
								break;
							// Any other lock state returns with currentColor left as it was before
							// the call.
							default:
								return pull;
						}
						currentColor = colorHere;
						return pull;
					}
					if (main.isZombie()) {
						color = colorScheme.getUnknownColor();
					} else {
						color = colorScheme.getDefaultColor();
					}
				}
			} else {
				color = colorScheme.getDefaultColor();
			}
		} else {
			if (device instanceof SignalDrawer) {
				SignalDrawer main = (SignalDrawer) device;
				if (settings.isEditMode()) {
					currentColor = main.isSelected() ? colorScheme.getEditSelectedColor()
							: main.hasNoStates() ? colorScheme.getEditAlternateColor() : colorScheme.getEditColor();
					return null;
				}
				// A turnout that passes the filter already has its color from applyAddressColor,
				// so the method returns; otherwise the default color follows.
				Controllable ctrl = main.getTurnout();
				if (ctrl != null && passesFilter(ctrl, main.getStateList())) {
					return null;
				}
			}
			color = colorScheme.getDefaultColor();
		}
		currentColor = color;
		return pull;
	}

	/**
	 * An unlocked device sets the pending color to inactive, a locked one to the foreground;
	 * nothing is drawn.
	 */
	@Override
	public final void drawDevice(RailDevice state) {
		if (!state.isLocked()) {
			currentColor = colorScheme.getInactiveColor();
			return;
		}
		resetColor();
	}

	/**
	 * A stopped route shows a white cross on red, or on yellow while finishing. A running route
	 * shows a play triangle on green.
	 */
	@Override
	public final void drawRouteState(RouteState state) {
		// Badge radius is 0.3 tile (6.3). The cross arms reach ±0.4 of that (±2.52); the play
		// triangle has its flat side at x −1.89 from y −3.78 to 3.78 and its tip at x 3.78.
		double ref = getTileSize() * 0.3;
		graphics.setStroke(Stroke.DEFAULT);
		if (!state.isActive() || state.isFinishing()) {
			double len = 0.4 * ref;
			graphics.setColor(state.isFinishing() ? yellowColor : redColor);
			graphics.fillCircle(0.0, 0.0, ref);
			graphics.setColor(Color2.WHITE);
			graphics.setStroke(wideStroke);
			graphics.drawLine(-len, len, len, -len);
			graphics.drawLine(-len, -len, len, len);
		} else {
			double len = 0.3 * ref;
			double adjust = 2.0 * len;
			graphics.setColor(greenColor);
			graphics.fillCircle(0.0, 0.0, ref);
			graphics.setColor(Color2.WHITE);
			// play triangle
			graphics.beginPath();
			graphics.moveTo(-len, -adjust);
			graphics.lineTo(adjust, 0.0);
			graphics.lineTo(-len, adjust);
			graphics.closePath();
			graphics.fill();
			graphics.endPath();
		}
	}

	@Override
	public void drawLed() {
		// Draws a ring: the outer disc of radius 0.3 tile (6.3) uses whatever color the graphics
		// holds on entry, and the inner disc of 3.15 in the background color cuts the hole. The
		// background color stays set afterwards.
		double size = getTileSize() * 0.5;
		graphics.fillCircle(0.0, 0.0, size * 0.6);
		graphics.setColor(colorScheme.getBackground());
		graphics.fillCircle(0.0, 0.0, size * 0.3);
	}

	@Override
	public final StyleSet getStyles() {
		return colorScheme;
	}

	/**
	 * The order matters: locomotiveOf sets the pending color and stroke, directionOf then moves to
	 * the tile and may draw the selection underlay with the graphics' own selection style, which
	 * leaves the pending values alone, and restoreStyle finally applies them for the track line on
	 * top.
	 */
	@Override
	public final Locomotive4 locomotiveFor(SelectableLayer drawInfo) {
		Locomotive4 ctrl = locomotiveOf(drawInfo.getElement());
		Direction dir = directionOf(drawInfo);
		restoreStyle();
		drawStraight(dir);
		return ctrl;
	}

	public final void fillBackground(double x, double y) {
		graphics.setColor(colorScheme.getBackground());
		graphics.fillRect(0.0, 0.0, x, y);
	}

	/**
	 * Draws a boxed accessory label with the same centering, rotation and drawArea update as
	 * drawText(String, ...), filled by the status color and outlined in currentColor, then the
	 * indicator dots in the same frame. The rotation for vertical text is not taken back.
	 */
	@Override
	public final void drawAccessoryLabel(TimedValue status, CurrentValue value, String text, TextDirection direction,
			Rect drawArea) {
		graphics.setStroke(Stroke.DEFAULT);
		graphics.setFont(colorScheme.getFont());
		final TextBox stringAdjust = graphics.createText(text);

		double padding = paddingFor(stringAdjust);
		double halfHeight = 0.5 * padding;
		final double width = stringAdjust.getWidth() + 2.0 * padding;
		final double height = stringAdjust.getHeight() + padding;

		double centerX = width * -0.5;
		double centerY = -0.5 * height;

		switch (direction) {
			case DOWN:
				graphics.rotate(Direction.EAST.getAngle());
				drawArea.translate(centerY, centerX);
				drawArea.setSize(height, width);
				break;
			case UP:
				graphics.rotate(Direction.WEST.getAngle());
				drawArea.translate(centerY, centerX);
				drawArea.setSize(height, width);
				break;
			default: // HORIZONTAL
				drawArea.translate(centerX, centerY);
				drawArea.setSize(width, height);
				break;
		}

		Color2 fillColor = colorScheme.getAccessoryColor(status);
		Color2 textColor = colorScheme.getTextColorFor(fillColor);

		graphics.setColor(fillColor);
		graphics.fillRect(centerX, centerY, width, height);
		graphics.setColor(currentColor);
		graphics.drawRect(centerX, centerY, width, height);

		graphics.setColor(textColor);
		graphics.drawString(text, padding + centerX, centerY + halfHeight);

		drawIndicatorDots(value);
	}

	/**
	 * The housing is drawn first, the aspect over it, and the selection frame last so it stays
	 * visible on top.
	 */
	@Override
	public final void drawSignalHead(SignalHead model, RouteSegment drawBox, boolean selected) {
		model.drawHousing(graphics, true);
		model.drawAspect(graphics, drawBox);
		if (selected) {
			model.drawFrame(graphics);
		}
	}

	/**
	 * Sets the pending color for a train display: warning on alarm; when the booster is on, the
	 * locomotive locked and its connection not empty, the foreground without a controlled
	 * assignment and the null state color with one; inactive in every other case.
	 */
	@Override
	public final void drawTrainInfo(Locomotive4 loco, TrainAssignment assignment, BoosterState state) {
		final Color2 color;
		if (state.isAlarm()) {
			color = colorScheme.getWarning();
		} else if (state.isOn() && loco.isLocked() && !loco.getConnection().isEmpty()) {
			if (assignment == null || !assignment.isControlled()) {
				useForeground();
				return;
			}
			color = colorScheme.getStateColor(null);
		} else {
			color = colorScheme.getInactiveColor();
		}
		currentColor = color;
	}

	@Override
	public final void useTargetStyle() {
		graphics.setColor(colorScheme.getTargetColor());
		graphics.setStroke(Stroke.DEFAULT);
	}

	/**
	 * Shifts the origin by a quarter tile (5.25) to place a label beside a section; the shift is
	 * not taken back. Straight sections move diagonally, the listed direction pairs sharing a
	 * corner.
	 */
	@Override
	public final void shiftForLabel(Direction rotation, SectionOptions dataID) {
		double delta = getTileSize() * 0.25;
		if (!dataID.isCurved()) {
			switch (rotation) {
				case NORTH:
				case NORTH_EAST:
					graphics.translate(delta, delta);
					return;
				case NORTH_WEST:
				case WEST:
					graphics.translate(delta, -delta);
					return;
				case SOUTH:
				case SOUTH_WEST:
					graphics.translate(-delta, -delta);
					return;
				case SOUTH_EAST:
				case EAST:
					graphics.translate(-delta, delta);
					return;
				default:
					return;
			}
		}
		// Curved sections move −1.28 quarter tiles (−6.72) in x and a quarter tile up or down;
		// directions outside the eight listed do not move.
		double shift = -1.28 * delta;
		switch (rotation) {
			case NORTH:
			case NORTH_WEST:
			case SOUTH:
			case SOUTH_EAST:
				graphics.translate(shift, delta);
				break;
			case WEST:
			case SOUTH_WEST:
			case EAST:
			case NORTH_EAST:
				graphics.translate(shift, -delta);
				break;
			default:
				return;
		}
	}

	/**
	 * Draws from the center to the edge midpoint, half a tile (10.5) along the direction.
	 */
	public final void drawHalfLine(Direction rotation) {
		double half = getTileSize() * 0.5;
		double dx = rotation.getDx() * half;
		double dy = rotation.getDy() * half;
		graphics.drawLine(0.0, 0.0, dx, dy);
	}

	@Override
	public final void useForeground() {
		currentColor = colorScheme.getForeground();
	}

	@Override
	public final Bounds getBackdrop() {
		return backdrop;
	}

	/**
	 * Draws a quadratic curve from the edge midpoint of from to that of through, with the tile
	 * center as control point. A from direction with dx −1, dy 0 and a through direction with dx
	 * 0, dy −1 give a curve from (−10.5, 0) to (0, −10.5). Equal directions draw nothing.
	 */
	@Override
	public final void drawCurve(Direction from, Direction through) {
		if (from == through) {
			return;
		}
		double halfLeft = getTileSize() * 0.5;
		double startX = from.getDx() * halfLeft;
		double startY = from.getDy() * halfLeft;
		double stopX = through.getDx() * halfLeft;
		double stopY = through.getDy() * halfLeft;
		graphics.drawQuadratic(startX, startY, 0.0, 0.0, stopX, stopY);
	}

	@Override
	public final double getScale() {
		return scale;
	}

	/**
	 * The plain painter draws the board itself; a layer drawn over it says so by overriding this.
	 */
	@Override
	public boolean isOverlay() {
		return false;
	}

	/**
	 * Draws only the path set by the turnout's position, in the current style. Cases ending with
	 * break fall to the final curve from the opposite edge to target, which the case has set to
	 * the chosen branch: the branch of a LEFT or RIGHT turnout, the right branch of a THREE_WAY,
	 * the far branch of the curved and FIVE_WAY turnouts, and the A-D diagonal of a double slip. A
	 * position the case does not name draws every path, as drawSection does.
	 */
	@Override
	public final void drawSectionState(Direction rotation, int arcSize, SectionOptions mode, SectionSpec drawInfo) {
		graphics.setStroke(currentStroke);
		graphics.setColor(currentColor);
		Direction back = rotation.opposite();
		Direction target;
		switch (mode) {
			case LEFT:
				target = rotation.turn(arcSize);
				if (drawInfo == SectionSpec.STRAIGHT) {
					drawStraight(rotation);
					return;
				}
				if (drawInfo != SectionSpec.BRANCH && drawInfo != SectionSpec.BRANCH_LEFT) {
					drawCurve(back, target);
					drawStraight(rotation);
					return;
				}
				break;
			case RIGHT:
				target = rotation.turn(-arcSize);
				if (drawInfo == SectionSpec.STRAIGHT) {
					drawStraight(rotation);
					return;
				}
				if (drawInfo != SectionSpec.BRANCH && drawInfo != SectionSpec.BRANCH_RIGHT) {
					drawCurve(back, target);
					drawStraight(rotation);
					return;
				}
				break;
			case THREE_WAY: {
				Direction left = rotation.turn(arcSize);
				target = rotation.turn(-arcSize);
				if (drawInfo == SectionSpec.STRAIGHT) {
					drawStraight(rotation);
					return;
				}
				if (drawInfo == SectionSpec.BRANCH_LEFT) {
					drawCurve(back, left);
					return;
				}
				if (drawInfo == SectionSpec.BRANCH_RIGHT) {
					break;
				}
				drawCurve(back, left);
				drawCurve(back, target);
				drawStraight(rotation);
				return;
			}
			case Y_TYPE: {
				Direction left = rotation.turn(arcSize);
				Direction right = rotation.turn(-arcSize);
				if (drawInfo == SectionSpec.BRANCH_RIGHT) {
					drawCurve(back, right);
					return;
				}
				if (drawInfo == SectionSpec.BRANCH_LEFT) {
					drawCurve(back, left);
					return;
				}
				drawCurve(back, left);
				drawCurve(back, right);
				return;
			}
			case CURVED_LEFT: {
				Direction near = rotation.turn(arcSize);
				target = near.turn(arcSize);
				if (drawInfo == SectionSpec.BRANCH_LEFT) {
					drawCurve(back, near);
					return;
				}
				if (drawInfo == SectionSpec.BRANCH_FAR_LEFT) {
					break;
				}
				drawCurve(back, target);
				drawCurve(back, near);
				return;
			}
			case CURVED_RIGHT: {
				Direction near = rotation.turn(-arcSize);
				target = near.turn(-arcSize);
				if (drawInfo == SectionSpec.BRANCH_RIGHT) {
					drawCurve(back, near);
					return;
				}
				if (drawInfo == SectionSpec.BRANCH_FAR_RIGHT) {
					break;
				}
				drawCurve(back, target);
				drawCurve(back, near);
				return;
			}
			case FIVE_WAY: {
				Direction left = rotation.turn(arcSize);
				Direction right = rotation.turn(-arcSize);
				target = left.turn(arcSize);
				Direction rightRight = right.turn(-arcSize);
				if (drawInfo == SectionSpec.STRAIGHT) {
					drawStraight(rotation);
					return;
				}
				if (drawInfo == SectionSpec.BRANCH_LEFT) {
					drawCurve(back, left);
					return;
				}
				if (drawInfo == SectionSpec.BRANCH_RIGHT) {
					drawCurve(back, right);
					return;
				}
				if (drawInfo == SectionSpec.BRANCH_FAR_LEFT) {
					break;
				}
				if (drawInfo == SectionSpec.BRANCH_FAR_RIGHT) {
					drawCurve(back, rightRight);
					return;
				}
				drawCurve(back, target);
				drawCurve(back, rightRight);
				drawCurve(back, left);
				drawCurve(back, right);
				drawStraight(rotation);
				return;
			}
			case CROSS_FIXED:
				target = rotation.turn(arcSize);
				if (drawInfo == SectionSpec.STRAIGHT_AC) {
					drawStraight(target);
					return;
				}
				if (drawInfo == SectionSpec.STRAIGHT_BD) {
					drawStraight(rotation);
					return;
				}
				drawStraight(rotation);
				drawStraight(target);
				return;
			case DOUBLE_SLIP: {
				target = rotation.turn(arcSize);
				Direction behind = target.opposite();
				if (drawInfo == SectionSpec.STRAIGHT_AC) {
					drawStraight(target);
					return;
				}
				if (drawInfo == SectionSpec.STRAIGHT_BD) {
					drawStraight(rotation);
					return;
				}
				if (drawInfo == SectionSpec.BRANCH_BC) {
					drawCurve(rotation, behind);
					return;
				}
				if (drawInfo == SectionSpec.BRANCH_AD) {
					break;
				}
				drawCurve(back, target);
				drawCurve(rotation, behind);
				drawStraight(rotation);
				drawStraight(target);
				return;
			}
			case SINGLE_SLIP: {
				target = rotation.turn(arcSize);
				Direction behind = target.opposite();
				if (drawInfo == SectionSpec.STRAIGHT_AC) {
					drawStraight(target);
					return;
				}
				if (drawInfo == SectionSpec.STRAIGHT_BD) {
					drawStraight(rotation);
					return;
				}
				if (drawInfo == SectionSpec.BRANCH_BC) {
					drawCurve(rotation, behind);
					return;
				}
				drawCurve(rotation, behind);
				drawStraight(rotation);
				drawStraight(target);
				return;
			}
			default:
				drawStraight(rotation);
				return;
		}
		drawCurve(back, target);
	}

	/**
	 * Applies the pending color and stroke to the graphics and clears them, so each pending value
	 * is used once; a null value leaves that graphics setting as it is. deviceFor and deviceAt
	 * call it twice, once per style.
	 */
	@Override
	public final void restoreStyle() {
		Color2 color = currentColor;
		if (color != null) {
			graphics.setColor(color);
			currentColor = null;
		}
		Stroke stroke = currentStroke;
		if (stroke != null) {
			graphics.setStroke(stroke);
			currentStroke = null;
		}
	}

	@Override
	public final void resetColor() {
		currentColor = colorScheme.getForeground();
	}

	/**
	 * Moves the origin to the element's bounds center, which stays moved, and for an index above 0
	 * draws a straight underlay in the selection style; returns the element's direction.
	 */
	@Override
	public Direction directionOf(Drawable drawInfo) {
		Direction direction = drawInfo.getDirection();
		moveTo(drawInfo.getBounds());
		if (drawInfo.getIndex() > 0) {
			useSelectionStyle();
			drawStraight(direction);
		}
		return direction;
	}

	/**
	 * Routes without a message draw nothing. Warnings get a small triangle sign, offset up and left
	 * by 0.35 tile.
	 */
	@Override
	public final void drawRouteInfo(RouteInfo info) {
		if (info.isEmpty()) {
			return;
		}
		if (info.getLevel().isWarning()) {
			// The sign sits 0.35 tile (7.35) up and left of the center: a triangle with half base
			// 2.205 and apex at −1.76, khaki with a dark outline and a short stroke inside. The
			// offset is not taken back. Levels other than warning draw nothing.
			double legSize = getTileSize() * 0.35;
			double scaleY = 0.3 * legSize;
			graphics.setStroke(thin);
			graphics.translate(-legSize, -legSize);
			graphics.beginPath();
			graphics.moveTo(-scaleY, scaleY);
			graphics.lineTo(scaleY, scaleY);
			graphics.lineTo(0.0, -0.8 * scaleY);
			graphics.closePath();
			graphics.setColor(Color2.KHAKI);
			graphics.fill();
			graphics.setColor(Color2.GRAY_32);
			graphics.stroke();
			graphics.endPath();
			graphics.drawLine(0.0, 0.0, 0.0, scaleY * 0.7);
		}
	}

	/**
	 * Draws a crossing with the area's top-left corner as origin, which stays moved. Bridges show
	 * a deck with edges set in by the smaller of half a tile and a quarter of the length: an 84
	 * long bridge uses 10.5. Level crossings show the body, marks across it at each tile center
	 * along the length (10.5, 31.5 and 52.5 for a length of 63), and two barrier lamps or red
	 * bars.
	 */
	@Override
	public final void drawCrossing(Rect2 bounds, Direction orientation, CrossingType decal, CrossingState state) {
		graphics.translate(bounds.x, bounds.y);
		graphics.setStroke(Stroke.DEFAULT);

		double tileSize = getTileSize();
		double halfTile = tileSize * 0.5;
		double smoothRadius = tileSize * 0.25;

		double width = bounds.getWidth();
		double height = bounds.getHeight();
		final boolean horizontal = orientation == Direction.WEST || orientation == Direction.EAST;

		if (decal == CrossingType.BRIDGE) {
			double edgeSize = Math.min(halfTile, (horizontal ? width : height) * 0.25);

			graphics.setColor(settings.isEditMode() ? fadedBlack : Color2.GRAY);
			graphics.fillRoundRect(0.0, 0.0, width, height, smoothRadius);
			graphics.setColor(Color2.DARK_GRAY);
			graphics.drawRoundRect(0.0, 0.0, width, height, smoothRadius);

			// A reserved or occupied bridge fills the span between the edges in light blue; a
			// bridge that is not closed gets red lines half an edge in from each end.
			if (state.isReserved() || state.isOccupied()) {
				graphics.setColor(lightBlue);
				if (horizontal) {
					graphics.fillRect(edgeSize, 0.0, width - 2.0 * edgeSize, height);
				} else {
					graphics.fillRect(0.0, edgeSize, width, height - 2.0 * edgeSize);
				}
			}

			if (!state.isClosed()) {
				double indent = edgeSize * 0.5;
				graphics.setColor(Color2.RED);
				graphics.setStroke(mediumStroke);
				if (horizontal) {
					graphics.drawLine(indent, 0.0, indent, height);
					graphics.drawLine(width - indent, 0.0, width - indent, height);
				} else {
					graphics.drawLine(indent, indent, width - indent, indent);
					graphics.drawLine(indent, height - indent, width - indent, height - indent);
				}
			}

			graphics.setColor(Color2.DARK_GRAY);
			if (horizontal) {
				graphics.drawLine(edgeSize, 0.0, edgeSize, height);
				graphics.drawLine(width - edgeSize, 0.0, width - edgeSize, height);
			} else {
				graphics.drawLine(0.0, edgeSize, width, edgeSize);
				graphics.drawLine(0.0, height - edgeSize, width, height - edgeSize);
			}
			return;
		}

		graphics.setColor(settings.isEditMode() ? fadedBlack : Color2.GRAY);
		graphics.fillRoundRect(0.0, 0.0, width, height, smoothRadius);
		graphics.setColor(Color2.DARK_GRAY);
		graphics.drawRoundRect(0.0, 0.0, width, height, smoothRadius);

		graphics.setColor(colorScheme.getTrackColor());
		graphics.setStroke(colorScheme.getTrackStroke());

		// While the crossing is free the marks are short stubs of 0.3 tile (6.3) at both sides;
		// reserved or occupied they run fully across. Rail-colored lines follow at the same
		// positions.
		if (!state.isReserved() && !state.isOccupied()) {
			double lineWidth = 0.3 * tileSize;
			if (horizontal) {
				for (double y = halfTile; y < width; y += tileSize) {
					graphics.drawLine(y, 0.0, y, lineWidth);
					graphics.drawLine(y, height - lineWidth, y, height);
				}
			} else {
				for (double y = halfTile; y < height; y += tileSize) {
					graphics.drawLine(0.0, y, lineWidth, y);
					graphics.drawLine(width - lineWidth, y, width, y);
				}
			}
		} else {
			if (horizontal) {
				for (double y = halfTile; y < width; y += tileSize) {
					graphics.drawLine(y, 0.0, y, height);
				}
			} else {
				for (double y = halfTile; y < height; y += tileSize) {
					graphics.drawLine(0.0, y, width, y);
				}
			}
		}

		graphics.setColor(colorScheme.getTrackColor());
		graphics.setStroke(colorScheme.getTrackStroke());

		graphics.setColor(colorScheme.getRailColor());
		graphics.setStroke(colorScheme.getRailStroke());

		if (horizontal) {
			for (double y = halfTile; y < width; y += tileSize) {
				graphics.drawLine(y, 0.0, y, height);
			}
		} else {
			for (double y = halfTile; y < height; y += tileSize) {
				graphics.drawLine(0.0, y, width, y);
			}
		}

		// Closed or occupied crossings draw red bars with dark dots at opposite corners and
		// return; others draw two lamps at those corners, red on warning and white otherwise, with
		// dark rims.
		boolean hot = state.isClosed() || state.isOccupied();

		graphics.setStroke(Stroke.DEFAULT);

		double remarkSize = 0.1 * tileSize;
		double leftOffset = tileSize * 0.2;
		double rightOffset = tileSize * 0.15;

		if (horizontal) {
			double x2 = width - rightOffset;
			double y2 = height - leftOffset;
			if (hot) {
				graphics.setColor(Color2.RED);
				graphics.setStroke(mediumStroke);
				graphics.drawLine(rightOffset, leftOffset, x2, leftOffset);
				graphics.drawLine(rightOffset, y2, x2, y2);
				graphics.setColor(Color2.GRAY_32);
				graphics.setStroke(Stroke.DEFAULT);
				graphics.fillCircle(rightOffset, leftOffset, remarkSize);
				graphics.fillCircle(x2, y2, remarkSize);
				return;
			}
			graphics.setColor(state.isWarning() ? Color2.RED : Color2.WHITE);
			graphics.fillCircle(rightOffset, leftOffset, remarkSize);
			graphics.fillCircle(x2, y2, remarkSize);
			graphics.setColor(Color2.GRAY_32);
			graphics.drawCircle(rightOffset, leftOffset, remarkSize);
			graphics.drawCircle(x2, y2, remarkSize);
		} else {
			double x2 = width - leftOffset;
			double y2 = height - rightOffset;
			if (hot) {
				graphics.setColor(Color2.RED);
				graphics.setStroke(mediumStroke);
				graphics.drawLine(leftOffset, rightOffset, leftOffset, y2);
				graphics.drawLine(x2, rightOffset, x2, y2);
				graphics.setColor(Color2.GRAY_32);
				graphics.setStroke(Stroke.DEFAULT);
				graphics.fillCircle(leftOffset, y2, remarkSize);
				graphics.fillCircle(x2, rightOffset, remarkSize);
				return;
			}
			graphics.setColor(state.isWarning() ? Color2.RED : Color2.WHITE);
			graphics.fillCircle(leftOffset, y2, remarkSize);
			graphics.fillCircle(x2, rightOffset, remarkSize);
			graphics.setColor(Color2.GRAY_32);
			graphics.drawCircle(leftOffset, y2, remarkSize);
			graphics.drawCircle(x2, rightOffset, remarkSize);
		}
	}

	/**
	 * Draws a grid with a 2-unit inset: lines every 5 units from the inner edge while strictly
	 * inside it, then the frame. A 40 wide area leaves 36, so vertical lines fall at 5 to 35,
	 * seven in all.
	 */
	@Override
	public final void drawGrid(Rect2 drawArea) {
		double width = drawArea.getWidth() - 4.0;
		double height = drawArea.getHeight() - 4.0;
		double left = drawArea.x + 2.0;
		double right = left + width;
		double top = drawArea.y + 2.0;
		double bottom = top + height;
		graphics.setStroke(Stroke.DEFAULT);
		Color2 background = colorScheme.getGridFill();
		if (background != null) {
			graphics.setColor(background);
			graphics.fillRect(left, top, width, height);
		}
		graphics.setColor(colorScheme.getGridColor());
		for (double offset = 5.0; offset < width; offset += 5.0) {
			double lineX = left + offset;
			graphics.drawLine(lineX, top, lineX, bottom);
		}
		for (double offset = 5.0; offset < height; offset += 5.0) {
			double lineY = top + offset;
			graphics.drawLine(left, lineY, right, lineY);
		}
		graphics.drawRect(left, top, width, height);
	}

	/**
	 * Rotates to the direction and, while offsetEnabled, moves along the new x axis by progress
	 * tiles: progress 0.5 moves 10.5.
	 */
	@Override
	public void orient(Direction rotation, double progress) {
		graphics.setStroke(Stroke.DEFAULT);
		graphics.rotate(rotation.getAngle());
		if (offsetEnabled && progress != 0.0) {
			graphics.translate(progress * getTileSize(), 0.0);
		}
	}

	/**
	 * Draws one or two chevrons for a toggle, each of two strokes meeting on the axis. Each branch
	 * draws all but the last arm and leaves its start and end y in startY and endY, and the shared
	 * stroke to (cellSize, endY) completes it; cellSize is a quarter tile (5.25), with chevron
	 * points at ±7.875 and arm ends at ±2.625. A side the switch does not handle returns without
	 * drawing.
	 */
	@Override
	public final void drawToggle(Direction rotation, Toggleable data, TrackSide tbd) {
		double cellSize = getTileSize() * 0.25;
		rotateTo(rotation);
		// the last arrow stroke, always ending at (cellSize, endY)
		double startY;
		double endY;
		if (settings.isEditMode()) {
			if (!data.isFixed()) {
				double adjust = cellSize * 0.5;
				double vertical = cellSize + adjust;
				graphics.setColor(colorScheme.getInactiveColor());
				if (data.isBothWays()) {
					graphics.setStroke(colorScheme.getLineStroke());
					graphics.drawLine(0.0, vertical, -cellSize, adjust);
					graphics.drawLine(0.0, vertical, cellSize, adjust);
				} else {
					graphics.setStroke(colorScheme.getSecondaryStroke());
					graphics.drawLine(0.0, vertical, -cellSize, adjust);
					graphics.drawLine(0.0, vertical, cellSize, adjust);
					graphics.setStroke(colorScheme.getLineStroke());
				}
				graphics.setColor(currentColor);
				graphics.drawLine(0.0, -vertical, -cellSize, -adjust);
				startY = -vertical;
				endY = -adjust;
			} else {
				graphics.setStroke(colorScheme.getLineStroke());
				graphics.setColor(currentColor);
				graphics.drawLine(0.0, -cellSize, -cellSize, 0.0);
				startY = -cellSize;
				endY = 0.0;
			}
		} else {
			Color2 color = colorScheme.getInactiveColor();
			// hidden is true when currentColor is the very inactive color object; then the unused
			// chevron is painted in the background color instead of inactive.
			boolean hidden = color == currentColor;
			if (data.isBothWays()) {
				double adjust = cellSize * 0.5;
				double vertical = cellSize + adjust;
				graphics.setStroke(colorScheme.getLineStroke());
				switch (tbd) {
					case NONE:
						graphics.setColor(color);
						graphics.drawLine(0.0, -vertical, -cellSize, -adjust);
						graphics.drawLine(0.0, -vertical, cellSize, -adjust);
						graphics.drawLine(0.0, vertical, -cellSize, adjust);
						startY = vertical;
						endY = adjust;
						break;
					case PREV:
						graphics.setColor(hidden ? colorScheme.getBackground() : color);
						graphics.drawLine(0.0, -vertical, -cellSize, -adjust);
						graphics.drawLine(0.0, -vertical, cellSize, -adjust);
						graphics.setColor(currentColor);
						graphics.drawLine(0.0, vertical, -cellSize, adjust);
						startY = vertical;
						endY = adjust;
						break;
					case NEXT:
						graphics.setColor(hidden ? colorScheme.getBackground() : color);
						graphics.drawLine(0.0, vertical, -cellSize, adjust);
						graphics.drawLine(0.0, vertical, cellSize, adjust);
						graphics.setColor(currentColor);
						graphics.drawLine(0.0, -vertical, -cellSize, -adjust);
						startY = -vertical;
						endY = -adjust;
						break;
					case BOTH:
						graphics.setColor(currentColor);
						graphics.drawLine(0.0, -vertical, -cellSize, -adjust);
						graphics.drawLine(0.0, -vertical, cellSize, -adjust);
						graphics.drawLine(0.0, vertical, -cellSize, adjust);
						startY = vertical;
						endY = adjust;
						break;
					default:
						rotateTo(rotation.reverse());
						return;
				}
			} else {
				graphics.setStroke(colorScheme.getLineStroke());
				switch (tbd) {
					case NONE:
						graphics.setColor(color);
						graphics.drawLine(0.0, -cellSize, -cellSize, 0.0);
						startY = -cellSize;
						endY = 0.0;
						break;
					case PREV: {
						double adjust = cellSize * 0.5;
						double vertical = cellSize + adjust;
						graphics.setColor(hidden ? colorScheme.getBackground() : color);
						graphics.drawLine(0.0, -vertical, -cellSize, -adjust);
						graphics.drawLine(0.0, -vertical, cellSize, -adjust);
						graphics.setColor(currentColor);
						graphics.setStroke(colorScheme.getSecondaryStroke());
						graphics.drawLine(0.0, vertical, -cellSize, adjust);
						startY = vertical;
						endY = adjust;
						break;
					}
					case NEXT:
						graphics.setColor(currentColor);
						graphics.drawLine(0.0, -cellSize, -cellSize, 0.0);
						startY = -cellSize;
						endY = 0.0;
						break;
					case BOTH: {
						double adjust = cellSize * 0.5;
						double vertical = cellSize + adjust;
						graphics.setColor(currentColor);
						graphics.drawLine(0.0, -vertical, -cellSize, -adjust);
						graphics.drawLine(0.0, -vertical, cellSize, -adjust);
						graphics.setStroke(colorScheme.getSecondaryStroke());
						graphics.drawLine(0.0, vertical, -cellSize, adjust);
						startY = vertical;
						endY = adjust;
						break;
					}
					default:
						rotateTo(rotation.reverse());
						return;
				}
			}
		}
		graphics.drawLine(0.0, startY, cellSize, endY);
		// restore rotation for next draw
		rotateTo(rotation.reverse());
	}

	/**
	 * End-piece variant of locomotiveFor: the pending style from locomotiveOf, a selection stub
	 * from inset 0.85 when the index is above 0, and a half line toward the opposite of the
	 * element's direction.
	 */
	@Override
	public final Locomotive4 drawSelectableEnd(SelectableLayer drawInfo) {
		Direction direction = drawInfo.getDirection().opposite();
		Locomotive4 pull = locomotiveOf(drawInfo.getElement());
		moveTo(drawInfo.getBounds());
		if (drawInfo.getIndex() > 0) {
			useSelectionStyle();
			drawEdgeStub(direction, 0.85);
		}
		restoreStyle();
		drawHalfLine(direction);
		return pull;
	}

	/**
	 * A lamp fitting one tile is a disc of 0.3 of the smaller side, split into sectors while its
	 * state is unknown: halves for ON_OFF and LEVEL, thirds for RGB, and quarters for any other
	 * type in every state. Larger areas draw one bar per channel from the area's top-left corner,
	 * which stays moved.
	 */
	@Override
	public final void drawLight(Rect2 drawArea, LightType device, LightColor lightColor, LightState state) {
		int width = drawArea.getWidth();
		int height = drawArea.getHeight();
		int side = Math.min(width, height);
		int tileSize = getTileSize();

		Color2 signalColor = colorScheme.getForeground();

		if (width <= tileSize && height <= tileSize) {
			// single lamp, split into sectors while the state is unknown
			double radius = side * 0.3;
			moveTo(drawArea);
			graphics.setStroke(Stroke.DEFAULT);
			switch (device) {
				case ON_OFF:
					if (state.isUnknown()) {
						graphics.setColor(Color2.GRAY);
						graphics.fillPie(0.0, 0.0, radius, 0.25, 0.5);
						graphics.setColor(lightColor.getDefaultColor());
						graphics.fillPie(0.0, 0.0, radius, 0.75, 0.5);
					} else {
						graphics.setColor(state.isOn() ? lightColor.getDefaultColor() : Color2.GRAY);
						graphics.fillCircle(0.0, 0.0, radius);
					}
					break;
				case LEVEL:
					if (state.isUnknown()) {
						graphics.setColor(Color2.GRAY_32);
						graphics.fillPie(0.0, 0.0, radius, 0.25, 0.5);
						graphics.setColor(lightColor.getDefaultColor());
						graphics.fillPie(0.0, 0.0, radius, 0.75, 0.5);
					} else {
						// LEVEL picks one of 8 shades (the top 3 bits of the level, as 32 to 256 of
						// 255, the top one the full color); OFF always shows near black.
						Color2 levelColor = state == LightState.OFF ? Color2.GRAY_32
								: lightColor.forLevel((device.extractField(state, 3) + 1) << 5);
						graphics.setColor(levelColor);
						graphics.fillCircle(0.0, 0.0, radius);
					}
					break;
				case RGB:
					if (state.isUnknown()) {
						graphics.setColor(Color2.BLUE);
						graphics.fillPie(0.0, 0.0, radius, 0.0, 0.3333333333333333);
						graphics.setColor(Color2.GREEN_192);
						graphics.fillPie(0.0, 0.0, radius, 0.3333333333333333, 0.3333333333333333);
						graphics.setColor(Color2.RED);
						graphics.fillPie(0.0, 0.0, radius, 0.6666666666666666, 0.3333333333333333);
					} else {
						graphics.setColor(device.toColor(state));
						graphics.fillCircle(0.0, 0.0, radius);
					}
					break;
				default:
					graphics.setColor(Color2.WHITE);
					graphics.fillPie(0.0, 0.0, radius, 0.0, 0.25);
					graphics.setColor(Color2.BLUE);
					graphics.fillPie(0.0, 0.0, radius, 0.25, 0.25);
					graphics.setColor(Color2.GREEN_192);
					graphics.fillPie(0.0, 0.0, radius, 0.5, 0.25);
					graphics.setColor(Color2.RED);
					graphics.fillPie(0.0, 0.0, radius, 0.75, 0.25);
					break;
			}
			graphics.setColor(signalColor);
			graphics.drawCircle(0.0, 0.0, radius);
		} else {
			// one bar per channel
			translate(drawArea.getX(), drawArea.getY());

			if (settings.isEditMode()) {
				applyDefaultStyle();
				graphics.drawRect(0.0, 0.0, width, height);
			}

			final int numberOfAspects = device.getChannels();

			// baseBox comes from integer division, so a 64 wide area with 3 channels still uses
			// 21: bars 14 wide with 7 between. Each bar is a signal-colored frame with the
			// channel's level filled from 1 above the bottom, its height value × (height − 2) /
			// max.
			final double baseBox = width / numberOfAspects;
			final double baseMax = baseBox * 2.0 / 3.0;
			final double gap = baseBox - baseMax;

			final int baseLength = device.getMaxValue();

			double altMax = height - 2;
			double halfGap = gap * 0.5;
			double startX = halfGap;
			for (int idx = 0; idx < numberOfAspects; idx++) {
				LightColor color = device.selectMode(idx, lightColor);
				double notchLength = device.getChannelValue(idx, state) * altMax / baseLength;
				graphics.setColor(signalColor);
				graphics.fillRect(startX, 0.0, baseMax, height);
				graphics.setColor(color.getDefaultColor());
				graphics.fillRect(startX + 1.0, height - 1 - notchLength, baseMax - 2.0, notchLength);
				startX += baseBox;
			}

			// With several channels the gaps between bars show the combined color of the whole
			// state.
			if (numberOfAspects > 1) {
				Color2 onColor = device.toColor(state);
				graphics.setColor(onColor);
				double left = halfGap + baseMax;
				for (int idx = 1; idx < numberOfAspects; idx++) {
					graphics.fillRect(left + 1.0, 1.0, gap - 2.0, altMax);
					left += baseBox;
				}
			}
		}
	}

	/**
	 * Null arguments leave the pending color and the font as they are.
	 */
	@Override
	public final void setTextStyle(Color2 trackColor, Font pivotFont) {
		if (trackColor != null) {
			currentColor = trackColor;
		}
		if (pivotFont != null) {
			graphics.setFont(pivotFont);
		}
	}

	/**
	 * Draws a stop area with a 2-unit inset and half-tile corners: a finish gets a bold stop
	 * border, a pass a thin inactive one, other states a thin stop border.
	 */
	@Override
	public final void drawSelection(Rect2 drawArea, StationState track) {
		double side = drawArea.getWidth() - 4;
		double height = drawArea.getHeight() - 4;
		double x1 = drawArea.x + 2;
		double y1 = drawArea.y + 2;
		double corner = getTileSize() * 0.5;

		Color2 background = colorScheme.getStopFill();
		if (background != null) {
			graphics.setColor(background);
			graphics.setStroke(Stroke.DEFAULT);
			graphics.fillRoundRect(x1, y1, side, height, corner);
		}

		switch (track) {
			case FINISH:
				graphics.setColor(colorScheme.getStopBorder());
				graphics.setStroke(boldStroke);
				break;
			case PASS:
				graphics.setColor(colorScheme.getInactiveColor());
				graphics.setStroke(thin);
				break;
			default:
				graphics.setColor(colorScheme.getStopBorder());
				graphics.setStroke(thin);
				break;
		}

		graphics.drawRoundRect(x1, y1, side, height, corner);
	}

	/**
	 * Chooses the pending color and stroke for a lane element, starting from the rail stroke of
	 * defaultStroke, and returns the lane item's priority device, or null for other elements. In
	 * edit mode a selected element switches to the default stroke and edit-selected color. A lane
	 * item with an unlocked device gets the inactive color, a tile whose turnout passes the filter
	 * keeps its address color, and all others get the rail color.
	 */
	@Override
	public final RailDevice applyShapeColor(LaneModel drawInfo) {
		currentStroke = defaultStroke();
		RailDevice state = null;

		Color2 trackColor;

		if (drawInfo instanceof LaneItem) {
			LaneItem lane = (LaneItem) drawInfo;
			state = lane.getPriorityType();
			if (settings.isEditMode()) {
				if (lane.isSelected()) {
					currentStroke = Stroke.DEFAULT;
					trackColor = colorScheme.getEditSelectedColor();
				} else {
					trackColor = colorScheme.getEditColor();
				}
				currentColor = trackColor;
				return state;
			}
			if (state != null && !state.isLocked()) {
				trackColor = colorScheme.getInactiveColor();
			} else {
				trackColor = colorScheme.getRailColor();
			}
		} else {
			if (drawInfo instanceof ImageTileSource) {
				ImageTileSource tile = (ImageTileSource) drawInfo;
				if (settings.isEditMode()) {
					if (tile.isSelected()) {
						currentStroke = Stroke.DEFAULT;
						trackColor = colorScheme.getEditSelectedColor();
					} else {
						trackColor = tile.hasNoStates() ? colorScheme.getEditAlternateColor() : colorScheme.getEditColor();
					}
					currentColor = trackColor;
					return null;
				}
				Controllable ctrl = tile.getTurnout();
				if (ctrl != null && passesFilter(ctrl, tile.getStateList())) {
					return null;
				}
			}
			trackColor = colorScheme.getRailColor();
		}
		currentColor = trackColor;
		return state;
	}

	/**
	 * Pulse ends draw brackets and other ends straight bars; an active end draws both.
	 */
	@Override
	public final void setImpulseMode(ImpulseType drawInfo, DecouplerState location) {
		// Sizes derive from the tile: dx 3.15, dy 7.35 and a bracket bulge of 4.2. The brackets
		// are pairs of quadratic curves bowing out to x ±4.2 at the middle; the bars are straight
		// lines at x ±3.15.
		int side = getTileSize();
		graphics.setStroke(Stroke.DEFAULT);
		double size = side;
		final double dx = 0.15 * size;
		final double dy = 0.35 * size;

		if (drawInfo.isPulse() || location.isActive()) {
			double hi = size * 0.2;
			graphics.drawQuadratic(-dx, -dy, -hi, -hi, -hi, 0.0);
			graphics.drawQuadratic(-hi, 0.0, -hi, hi, -dx, dy);
			graphics.drawQuadratic(dx, -dy, hi, -hi, hi, 0.0);
			graphics.drawQuadratic(hi, 0.0, hi, hi, dx, dy);
		}
		if (!drawInfo.isPulse() || location.isActive()) {
			graphics.drawLine(-dx, -dy, -dx, dy);
			graphics.drawLine(dx, -dy, dx, dy);
		}
	}

	/**
	 * The translation adds to the current transform, so two calls without an undo between them add
	 * up.
	 */
	@Override
	public final void moveTo(Rect2 drawArea) {
		graphics.translate(drawArea.getCenterX(), drawArea.getCenterY());
	}

	/**
	 * Stacks two heads on a shared post from y −right to y +left. The second head is drawn first,
	 * after moving down by right; the origin then moves up by right + left and the first head is
	 * drawn with its housing flag false. The frame ends moved by −left.
	 */
	@Override
	public final void drawSignalPair(SignalHead model, RouteSegment bounds, boolean selected, SignalHead model2,
			RouteSegment bounds2, boolean selected2) {
		double right = model.getHeight() * 0.5;
		double left = model2.getHeight() * 0.5;

		graphics.setColor(SignalHead.colorBlack);
		graphics.drawLine(0.0, -right, 0.0, left);

		graphics.translate(0.0, right);

		model2.drawHousing(graphics, true);
		model2.drawAspect(graphics, bounds2);
		if (selected2) {
			model2.drawFrame(graphics);
		}

		graphics.translate(0.0, -right - left);

		model.drawHousing(graphics, false);
		model.drawAspect(graphics, bounds);
		if (selected) {
			model.drawFrame(graphics);
		}
	}

	/**
	 * Draws a booster panel: the body, a state lamp half a tile from the left edge, and one meter
	 * row per limit set in the space right of the first tile. Online, a known state shows its own
	 * color; otherwise the lamp shows the OFF, ON and ALARM colors as three sectors. Rows are
	 * drawn only when the area is wider than a tile.
	 */
	@Override
	public final void drawBooster(Rect2 drawArea, BoosterState state, BoosterLimits locations, PowerReading sourceIds) {
		final int tile = getTileSize();
		double size = tile;
		double cellSize = 0.3 * size;
		boolean busyBarState = settings.isOnline();
		graphics.setStroke(Stroke.DEFAULT);
		graphics.setColor(colorScheme.getForeground());

		graphics.fillRoundRect(drawArea.x, drawArea.y, drawArea.width, drawArea.height, cellSize);

		double baseX = drawArea.x + size * 0.5;
		double baseY = drawArea.getCenterY();

		if (busyBarState && state.isKnown()) {
			graphics.setColor(colorScheme.getBoosterColor(state));
			graphics.fillCircle(baseX, baseY, cellSize);
		} else {
			graphics.setColor(colorScheme.getBoosterColor(BoosterState.OFF));
			graphics.fillPie(baseX, baseY, cellSize, 0.0, 0.3333333333333333);
			graphics.setColor(colorScheme.getBoosterColor(BoosterState.ON));
			graphics.fillPie(baseX, baseY, cellSize, 0.3333333333333333, 0.3333333333333333);
			graphics.setColor(colorScheme.getBoosterColor(BoosterState.ALARM));
			graphics.fillPie(baseX, baseY, cellSize, 0.6666666666666666, 0.3333333333333333);
		}

		int cellCount = locations.size();
		if (cellCount != 0) {
			int areaWidth = drawArea.width;
			if (areaWidth > tile) {
				final double textArea = areaWidth - tile - 4.0;
				int areaHeight = drawArea.height;
				// Rows share the height less 4, each less a gap of 4: a height of 42 with 2 rows
				// gives 38 / 2 − 4 = 15.
				double cellHeight = (areaHeight - 4.0) / cellCount - 4.0;

				// The small font is used when the height is exactly one tile or the width exactly
				// two tiles (42).
				if (areaHeight != tile && areaWidth != tile << 1) {
					graphics.setFont(colorScheme.getFont());
				} else {
					graphics.setFont(colorScheme.getSmallFont());
				}

				TextBox doNotUse = graphics.createText("X.XXX X");
				double textHeight = doNotUse.getHeight();
				double textCenter = (cellHeight - textHeight) * 0.5;
				double meterWidth;
				double textWidth;
				// The value column is sized from the sample "X.XXX X"; if the text is taller than
				// a row, or less than a tile's width would remain for the meter, the text is
				// dropped and the meter takes the whole width.
				if (!(textHeight > cellHeight)) {
					textWidth = doNotUse.getWidth();
					if (!(textArea < size + textWidth)) {
						meterWidth = textArea - textWidth;
					} else {
						meterWidth = textArea;
						textWidth = 0.0;
					}
				} else {
					meterWidth = textArea;
					textWidth = 0.0;
				}

				graphics.translate(drawArea.x + tile, drawArea.y + 4.0);
				// Each row draws its meter and value from the row's top-left and then moves down
				// by the row height plus 4; these moves are not taken back.
				for (int idx = 0; idx < cellCount; idx++) {
					LimitSet which = locations.get(idx);
					MeasurementType2 measure = which.getType();
					// Online uses the live reading, offline the limit set's stored minimum.
					float currentValue = busyBarState ? sourceIds.valueFor(measure) : which.getMinimum();

					if (meterWidth > 0.0) {
						drawAspectBars(meterWidth, cellHeight, which, currentValue);
					}

					// Values are right-aligned to the end of the text area and colored by the
					// alert level their limit set gives for them.
					if (textWidth > 0.0) {
						String speedLabel = measure.formatValue(currentValue);
						doNotUse.setText(speedLabel);
						double textOffset = textArea - doNotUse.getWidth();

						AlertLevel severity = which.levelFor(currentValue);
						graphics.setColor(severity.getColour());
						graphics.drawString(speedLabel, textOffset, textCenter);
					}
					graphics.translate(0.0, cellHeight + 4.0);
				}
			}
		}
	}

	/**
	 * Draws a lane in three layers at the bounds center: an optional selection underlay, a line in
	 * the track style, then a line in the element's own style on top. Each restoreStyle consumes
	 * the pending values set just before it, so useTrackStyle must come before the first and
	 * applyShapeColor before the second.
	 */
	@Override
	public final RailDevice deviceFor(LaneTarget lane) {
		Direction dir = lane.getDirection();

		moveTo(lane.getBounds()); // center

		if (lane.getIndex() > 0) {
			useSelectionStyle();
			drawStraight(dir);
		}

		useTrackStyle();
		restoreStyle();
		drawStraight(dir);
		RailDevice tsl = applyShapeColor(lane.getElement());
		restoreStyle();
		drawStraight(dir);

		return tsl;
	}

	/**
	 * Fixed tile size in drawing units; every size in this class is derived from 21.
	 */
	@Override
	public final int getTileSize() {
		return 21;
	}

	/**
	 * Draws every path of a turnout with the set path last, so it lies on top: when the position
	 * is known the others are drawn first in the dimmed color and the graphics color switches to
	 * currentColor before the active one. An unknown position draws everything in currentColor.
	 * Cases ending with break draw their active curve to target in the final line.
	 */
	@Override
	public final void drawSectionPosition(Direction rotation, int arcSize, SectionOptions mode, SectionSpec drawInfo) {
		graphics.setStroke(currentStroke);
		// the inactive parts are drawn first, dimmed when the position is known, the active one
		// last in the current color
		graphics.setColor(drawInfo.isKnown() ? colorScheme.getDimmedColor() : currentColor);
		Direction back = rotation.opposite();
		Direction target;
		switch (mode) {
			case LEFT:
				target = rotation.turn(arcSize);
				if (drawInfo == SectionSpec.STRAIGHT) {
					drawCurve(back, target);
					graphics.setColor(currentColor);
					drawStraight(rotation);
					return;
				}
				if (drawInfo != SectionSpec.BRANCH && drawInfo != SectionSpec.BRANCH_LEFT) {
					drawCurve(back, target);
					drawStraight(rotation);
					return;
				}
				drawStraight(rotation);
				graphics.setColor(currentColor);
				break;
			case RIGHT:
				target = rotation.turn(-arcSize);
				if (drawInfo == SectionSpec.STRAIGHT) {
					drawCurve(back, target);
					graphics.setColor(currentColor);
					drawStraight(rotation);
					return;
				}
				if (drawInfo != SectionSpec.BRANCH && drawInfo != SectionSpec.BRANCH_RIGHT) {
					drawCurve(back, target);
					drawStraight(rotation);
					return;
				}
				drawStraight(rotation);
				graphics.setColor(currentColor);
				break;
			case THREE_WAY: {
				Direction left = rotation.turn(arcSize);
				target = rotation.turn(-arcSize);
				if (drawInfo == SectionSpec.STRAIGHT) {
					drawCurve(back, left);
					drawCurve(back, target);
					graphics.setColor(currentColor);
					drawStraight(rotation);
					return;
				}
				if (drawInfo == SectionSpec.BRANCH_LEFT) {
					drawStraight(rotation);
					drawCurve(back, target);
					graphics.setColor(currentColor);
					drawCurve(back, left);
					return;
				}
				if (drawInfo == SectionSpec.BRANCH_RIGHT) {
					drawStraight(rotation);
					drawCurve(back, left);
					graphics.setColor(currentColor);
					break;
				}
				drawCurve(back, left);
				drawCurve(back, target);
				drawStraight(rotation);
				return;
			}
			case Y_TYPE: {
				Direction left = rotation.turn(arcSize);
				Direction right = rotation.turn(-arcSize);
				if (drawInfo == SectionSpec.BRANCH_RIGHT) {
					drawCurve(back, left);
					graphics.setColor(currentColor);
					drawCurve(back, right);
					return;
				}
				if (drawInfo == SectionSpec.BRANCH_LEFT) {
					drawCurve(back, right);
					graphics.setColor(currentColor);
					drawCurve(back, left);
					return;
				}
				drawCurve(back, left);
				drawCurve(back, right);
				return;
			}
			case CURVED_LEFT: {
				Direction near = rotation.turn(arcSize);
				target = near.turn(arcSize);
				if (drawInfo == SectionSpec.BRANCH_LEFT) {
					drawCurve(back, target);
					graphics.setColor(currentColor);
					drawCurve(back, near);
					return;
				}
				if (drawInfo == SectionSpec.BRANCH_FAR_LEFT) {
					drawCurve(back, near);
					graphics.setColor(currentColor);
					break;
				}
				drawCurve(back, near);
				break;
			}
			case CURVED_RIGHT: {
				Direction near = rotation.turn(-arcSize);
				target = near.turn(-arcSize);
				if (drawInfo == SectionSpec.BRANCH_RIGHT) {
					drawCurve(back, target);
					graphics.setColor(currentColor);
					drawCurve(back, near);
					return;
				}
				if (drawInfo == SectionSpec.BRANCH_FAR_RIGHT) {
					drawCurve(back, near);
					graphics.setColor(currentColor);
					break;
				}
				drawCurve(back, near);
				break;
			}
			case FIVE_WAY: {
				Direction left = rotation.turn(arcSize);
				Direction right = rotation.turn(-arcSize);
				target = left.turn(arcSize);
				Direction rightRight = right.turn(-arcSize);
				if (drawInfo == SectionSpec.STRAIGHT) {
					drawCurve(back, target);
					drawCurve(back, left);
					drawCurve(back, right);
					drawCurve(back, rightRight);
					graphics.setColor(currentColor);
					drawStraight(rotation);
					return;
				}
				if (drawInfo == SectionSpec.BRANCH_LEFT) {
					drawCurve(back, target);
					drawStraight(rotation);
					drawCurve(back, right);
					drawCurve(back, rightRight);
					graphics.setColor(currentColor);
					drawCurve(back, left);
					return;
				}
				if (drawInfo == SectionSpec.BRANCH_RIGHT) {
					drawCurve(back, target);
					drawCurve(back, left);
					drawStraight(rotation);
					drawCurve(back, rightRight);
					graphics.setColor(currentColor);
					drawCurve(back, right);
					return;
				}
				if (drawInfo == SectionSpec.BRANCH_FAR_LEFT) {
					drawCurve(back, left);
					drawStraight(rotation);
					drawCurve(back, right);
					drawCurve(back, rightRight);
					graphics.setColor(currentColor);
					break;
				}
				if (drawInfo == SectionSpec.BRANCH_FAR_RIGHT) {
					drawCurve(back, target);
					drawCurve(back, left);
					drawStraight(rotation);
					drawCurve(back, right);
					graphics.setColor(currentColor);
					drawCurve(back, rightRight);
					return;
				}
				drawCurve(back, left);
				drawCurve(back, right);
				drawCurve(back, target);
				drawCurve(back, rightRight);
				drawStraight(rotation);
				return;
			}
			case CROSS_FIXED: {
				Direction cross = rotation.turn(arcSize);
				if (drawInfo == SectionSpec.STRAIGHT_AC) {
					drawStraight(rotation);
					graphics.setColor(currentColor);
					drawStraight(cross);
				} else if (drawInfo == SectionSpec.STRAIGHT_BD) {
					drawStraight(cross);
					graphics.setColor(currentColor);
					drawStraight(rotation);
				} else {
					drawStraight(rotation);
					drawStraight(cross);
				}
				// In edit mode a dot marks a turned direction: turned by 2 when arcSize is 1 and
				// by 1 otherwise.
				if (getMode().isEditMode()) {
					drawArrowHead(rotation.turn(arcSize == 1 ? 2 : 1));
				}
				return;
			}
			case DOUBLE_SLIP: {
				Direction cross = rotation.turn(arcSize);
				Direction behind = cross.opposite();
				if (drawInfo == SectionSpec.STRAIGHT_AC) {
					drawCurve(back, cross);
					drawCurve(rotation, behind);
					drawStraight(rotation);
					graphics.setColor(currentColor);
					drawStraight(cross);
				} else if (drawInfo == SectionSpec.STRAIGHT_BD) {
					drawCurve(back, cross);
					drawCurve(rotation, behind);
					drawStraight(cross);
					graphics.setColor(currentColor);
					drawStraight(rotation);
				} else if (drawInfo == SectionSpec.BRANCH_BC) {
					drawStraight(rotation);
					drawStraight(cross);
					drawCurve(back, cross);
					graphics.setColor(currentColor);
					drawCurve(rotation, behind);
				} else if (drawInfo == SectionSpec.BRANCH_AD) {
					drawStraight(rotation);
					drawStraight(cross);
					drawCurve(rotation, behind);
					graphics.setColor(currentColor);
					drawCurve(back, cross);
				} else {
					drawCurve(back, cross);
					drawCurve(rotation, behind);
					drawStraight(rotation);
					drawStraight(cross);
				}
				if (getMode().isEditMode()) {
					drawArrowHead(rotation.turn(arcSize == 1 ? 2 : 1));
				}
				return;
			}
			case SINGLE_SLIP: {
				Direction cross = rotation.turn(arcSize);
				Direction behind = cross.opposite();
				if (drawInfo == SectionSpec.STRAIGHT_AC) {
					drawCurve(rotation, behind);
					drawStraight(rotation);
					graphics.setColor(currentColor);
					drawStraight(cross);
				} else if (drawInfo == SectionSpec.STRAIGHT_BD) {
					drawCurve(rotation, behind);
					drawStraight(cross);
					graphics.setColor(currentColor);
					drawStraight(rotation);
				} else if (drawInfo == SectionSpec.BRANCH_BC) {
					drawStraight(rotation);
					drawStraight(cross);
					graphics.setColor(currentColor);
					drawCurve(rotation, behind);
				} else {
					drawCurve(rotation, behind);
					drawStraight(rotation);
					drawStraight(cross);
				}
				if (getMode().isEditMode()) {
					drawArrowHead(rotation.turn(arcSize == 1 ? 2 : 1));
				}
				return;
			}
			default:
				drawStraight(rotation);
				return;
		}
		drawCurve(back, target);
	}

	/**
	 * End-piece variant of deviceFor: a selection stub from inset 0.8, then half lines toward the
	 * opposite of the lane direction, first in the track style and then in the element's style.
	 */
	@Override
	public final RailDevice deviceAt(LaneTarget lane) {
		Direction direction = lane.getDirection().opposite();
		moveTo(lane.getBounds());
		if (lane.getIndex() > 0) {
			useSelectionStyle();
			drawEdgeStub(direction, 0.8);
		}
		useTrackStyle();
		restoreStyle();
		drawHalfLine(direction);
		RailDevice device = applyShapeColor(lane.getElement());
		restoreStyle();
		drawHalfLine(direction);
		return device;
	}

	/**
	 * Draws a text label filled with currentColor, framed in the foreground and written in a
	 * contrasting color, centered on the origin; drawArea gets the box as in drawTrain.
	 */
	@Override
	public final void drawText(String text, TextDirection direction, Rect drawArea) {
		graphics.setStroke(Stroke.DEFAULT);
		TextBox measure = graphics.createText(text);
		double padding = paddingFor(measure);
		double width = measure.getWidth() + 2.0 * padding;
		double height = measure.getHeight() + padding;
		double centerX = width * -0.5;
		double centerY = -0.5 * height;
		double halfPadding = 0.5 * padding;
		switch (direction) {
			case DOWN:
				rotateTo(Direction.EAST);
				drawArea.translate(centerY, centerX);
				drawArea.setSize(height, width);
				break;
			case UP:
				rotateTo(Direction.WEST);
				drawArea.translate(centerY, centerX);
				drawArea.setSize(height, width);
				break;
			default:
				drawArea.translate(centerX, centerY);
				drawArea.setSize(width, height);
				break;
		}
		Color2 textColor = colorScheme.getTextColorFor(currentColor);
		graphics.setColor(currentColor);
		graphics.fillRect(centerX, centerY, width, height);
		graphics.setColor(colorScheme.getForeground());
		graphics.drawRect(centerX, centerY, width, height);
		graphics.setColor(textColor);
		graphics.drawString(text, centerX + padding, centerY + halfPadding);
		// After DOWN the frame turns by WEST and after UP by EAST, the opposite of the turns made
		// on entry; horizontal text needs no turn.
		switch (direction) {
			case DOWN:
				rotateTo(Direction.WEST);
				break;
			case UP:
				rotateTo(Direction.EAST);
				break;
			default:
				return;
		}
	}

	/**
	 * The labeled variant turns only by the text direction. The others turn by angle for the
	 * symbol, then by the difference to the text direction for the dots. The final call takes back
	 * the text rotation, so the frame always ends where it began.
	 */
	@Override
	public final double drawFeedback(FeedbackType device, TimedValue state, double angle, CurrentValue track,
			TextDirection direction) {
		// Symbols fill with the status color and outline in currentColor as captured on entry.
		Color2 secondColor = currentColor;
		Color2 fillColor = colorScheme.getAccessoryColor(state);

		int tileSize = getTileSize();

		float textAngle = direction.getAngle();

		graphics.setStroke(Stroke.DEFAULT);
		if (device.hasLabel()) {
			graphics.setFont(colorScheme.getFont());
			String label = state != null ? Integer.toString(state.getValue()) : "##";
			TextBox strAdjust = graphics.createText(label);
			double size = tileSize;
			// The labeled box is 0.2 tile plus the larger of half a tile and the text width: a
			// label 8 wide gives 4.2 + 10.5 = 14.7. A null state shows "##". The box height is
			// returned.
			double otherOffset = 0.2 * size + Math.max(size * 0.5, strAdjust.getWidth());
			double adjustY = strAdjust.getHeight();
			double top = adjustY * -0.5;

			graphics.rotate(textAngle);
			graphics.setColor(fillColor);
			double left = otherOffset * -0.5;
			double corner = size * 0.3;
			graphics.fillRoundRect(left, top, otherOffset, adjustY, corner);
			graphics.setColor(secondColor);
			graphics.drawRoundRect(left, top, otherOffset, adjustY, corner);
			graphics.setColor(Color2.YELLOW);
			graphics.drawString(label, 0.5 * -strAdjust.getWidth(), top);

			drawIndicatorDots(track);
			graphics.rotate(-textAngle);
			return adjustY;
		}

		graphics.rotate(angle);
		graphics.setColor(fillColor);
		double preferredLength;
		// Each symbol returns its long side: 12.6 for OCCUPANCY, REED and LIGHT_BARRIER, which
		// lies across the others, 8.4 for the BUTTON's diameter and 14.7 for the default oval.
		switch (device) {
			case OCCUPANCY: {
				double size = tileSize;
				double otherOffset = size * 0.2;
				preferredLength = size * 0.6;
				double x = otherOffset * -0.5;
				double y = -0.5 * preferredLength;
				graphics.fillRect(x, y, otherOffset, preferredLength);
				graphics.setColor(secondColor);
				graphics.drawRect(x, y, otherOffset, preferredLength);
				break;
			}
			case REED: {
				double size = tileSize;
				double otherOffset = size * 0.2;
				preferredLength = size * 0.6;
				double x = otherOffset * -0.5;
				double y = -0.5 * preferredLength;
				graphics.fillRoundRect(x, y, otherOffset, preferredLength, otherOffset);
				graphics.setColor(secondColor);
				graphics.drawRoundRect(x, y, otherOffset, preferredLength, otherOffset);
				break;
			}
			case LIGHT_BARRIER: {
				double size = tileSize;
				preferredLength = 0.6 * size;
				double otherOffset = size * 0.2;
				double x = preferredLength * -0.5;
				double y = -0.5 * otherOffset;
				graphics.fillRoundRect(x, y, preferredLength, otherOffset, otherOffset);
				graphics.setColor(secondColor);
				graphics.drawRoundRect(x, y, preferredLength, otherOffset, otherOffset);
				break;
			}
			case BUTTON: {
				double radius = tileSize * 0.2;
				graphics.fillCircle(0.0, 0.0, radius);
				graphics.setColor(secondColor);
				graphics.drawCircle(0.0, 0.0, radius);
				preferredLength = radius * 2.0;
				break;
			}
			default: {
				double size = tileSize;
				double otherOffset = 0.26 * size;
				preferredLength = size * 0.7;
				double x = otherOffset * -0.5;
				double y = -0.5 * preferredLength;
				graphics.fillOval(x, y, otherOffset, preferredLength);
				graphics.setColor(secondColor);
				graphics.drawOval(x, y, otherOffset, preferredLength);
				break;
			}
		}
		graphics.rotate(-angle + textAngle);
		drawIndicatorDots(track);
		graphics.rotate(-textAngle);
		return preferredLength;
	}

	@Override
	public final CursorMode getMode() {
		return settings;
	}

	/**
	 * Draws a line half a tile long through the center, along the direction turned by 2.
	 */
	@Override
	public final void drawCrossStroke(Direction rotation) {
		Direction across = rotation.turn(2);
		double quarter = getTileSize() * 0.25;
		double dx = across.getDx() * quarter;
		double dy = across.getDy() * quarter;
		graphics.drawLine(-dx, -dy, dx, dy);
	}

	@Override
	public final void selectStyle() {
		currentColor = colorScheme.getSelectionColor();
		currentStroke = colorScheme.getSelectionStroke();
	}

	@Override
	public final void translate(double x, double y) {
		graphics.translate(x, y);
	}

	/**
	 * Draws a half-tile square (10.5) in the label fill, outlined in currentColor, and returns its
	 * side.
	 */
	@Override
	public final double drawLane(LaneType track) {
		Color2 secondColor = currentColor;
		Color2 fillColor = colorScheme.getLabelFill();

		graphics.setColor(fillColor);
		graphics.setStroke(Stroke.DEFAULT);

		double side = getTileSize() * 0.5;
		double origin = -0.5 * side;
		graphics.fillRect(origin, origin, side, side);

		graphics.setColor(secondColor);
		graphics.drawRect(origin, origin, side, side);

		return side;
	}

	/**
	 * No signal or a blocked one gives the foreground as pending color; any other the inactive
	 * color.
	 */
	@Override
	public final void setSignal(Signal3 element) {
		currentColor = element == null || element.isBlocked() ? colorScheme.getForeground()
				: colorScheme.getInactiveColor();
	}

	/**
	 * Places two dots 0.37 tile (7.77) out with radius 1.26: at the two corners on that side for
	 * the four straight directions and at the two adjacent edge midpoints for diagonals.
	 */
	@Override
	public final void drawDots(Direction rotation) {
		double size = getTileSize();
		double delta = 0.37 * size;
		double smooth = size * 0.06;
		switch (rotation) {
			case NORTH:
				graphics.fillCircle(-delta, -delta, smooth);
				graphics.fillCircle(delta, -delta, smooth);
				break;
			case NORTH_WEST:
				graphics.fillCircle(0.0, -delta, smooth);
				graphics.fillCircle(-delta, 0.0, smooth);
				break;
			case SOUTH:
				graphics.fillCircle(-delta, delta, smooth);
				graphics.fillCircle(delta, delta, smooth);
				break;
			case SOUTH_EAST:
				graphics.fillCircle(0.0, delta, smooth);
				graphics.fillCircle(delta, 0.0, smooth);
				break;
			case WEST:
				graphics.fillCircle(-delta, -delta, smooth);
				graphics.fillCircle(-delta, delta, smooth);
				break;
			case SOUTH_WEST:
				graphics.fillCircle(0.0, delta, smooth);
				graphics.fillCircle(-delta, 0.0, smooth);
				break;
			case EAST:
				graphics.fillCircle(delta, -delta, smooth);
				graphics.fillCircle(delta, delta, smooth);
				break;
			case NORTH_EAST:
				graphics.fillCircle(0.0, -delta, smooth);
				graphics.fillCircle(delta, 0.0, smooth);
				break;
			default:
				break;
		}
	}

	/**
	 * Draws a turntable centered in the bounds and returns its size in tiles, the smaller side
	 * over 21 rounded: 63 gives 3. The pit radius is half the side less 0.5 tile above three tiles
	 * or 0.25 tile otherwise, and from three tiles the track ring lies 3 further in: for 63 the
	 * half side is 31.5, the pit 26.25 and the track ring 23.25. The move to the center stays.
	 */
	@Override
	public final int drawTurntable(Rect2 bounds, TrackSide driving, CellRing elements, TurntablePosition shifted,
			RouteSource allow) {
		Color2 second = currentColor;
		Color2 themeColor = colorScheme.getForeground();

		final int width = bounds.getWidth();
		final int height = bounds.getHeight();
		final int tileSize = getTileSize();

		float adjust = Math.min(bounds.width, bounds.height);
		double halfCircle = adjust * 0.5;
		float tileFloat = tileSize;
		final int cellSize = Math.round(adjust / tileFloat);
		Stroke dashed = cellSize > 1 ? colorScheme.getWideStroke() : Stroke.DEFAULT;

		double size = tileSize;
		final double otherSize = cellSize > 3 ? size * 0.5 : size * 0.25;
		final double fullCircle = halfCircle - otherSize;
		final double trackRadius = fullCircle - (cellSize > 2 ? 3.0 : 0.0);

		double x = bounds.getCenterX();
		double y = bounds.getCenterY();

		if (settings.isEditMode() && (width > tileSize || height > tileSize)) {
			applyDefaultStyle();
			graphics.drawRect(bounds.getX(), bounds.getY(), width, height);
		}

		graphics.translate(x, y);
		graphics.setStroke(Stroke.DEFAULT);
		graphics.setColor(colorScheme.getTableBackground());
		graphics.fillCircle(0.0, 0.0, fullCircle);

		int als = elements.capacity();
		// diagI offsets every index by the route span modulo the track count, so bridge and rim
		// positions share one turned base.
		int diagI = allow.getSpan() % als;

		if (!shifted.isHidden()) {
			int id = shifted.getValue();
			// The bridge turns by (id + diagI) / count turns: id 6 of 24 with no offset gives
			// 0.25. In that frame it is drawn vertically, with a target circle at half the track
			// radius when the wanted position differs, a bar cellSize units each side of the axis,
			// a cab box and direction arrows as in drawTransferTable.
			double entering = (double) (id + diagI) / als;
			double cellMinX = cellSize;

			graphics.setStroke(Stroke.DEFAULT);
			graphics.rotate(entering);
			if (cellSize > 1) {
				Color2 accent = colorScheme.getHighlight();

				TurntablePosition current = allow.getKind();
				if (!current.isHidden() && current.getValue() != id) {
					graphics.setColor(colorScheme.getTargetColor());
					graphics.drawCircle(0.0, 0.0, trackRadius * 0.5);
				}

				graphics.setColor(accent);
				double barLength = cellMinX * 2.0;
				double barX = -cellMinX;
				double barY = -trackRadius;
				double barHeight = 2.0 * trackRadius;
				graphics.fillRect(barX, barY, barLength, barHeight);
				graphics.setColor(themeColor);
				graphics.drawRect(barX, barY, barLength, barHeight);

				graphics.setColor(accent);
				double cabX = -barLength - cellMinX;
				double cabY = -(0.8 * trackRadius);
				double cabHeight = 4.0 * cellMinX;
				graphics.fillRect(cabX, cabY, barLength, cabHeight);
				graphics.setColor(themeColor);
				graphics.drawRect(cabX, cabY, barLength, cabHeight);

				double minX = Math.min(cellMinX, tileSize * 0.25);
				double arrowLength = trackRadius - minX;
				graphics.setStroke(colorScheme.getLineStroke());
				switch (driving) {
					case PREV:
						graphics.setColor(colorScheme.getInactiveColor());
						drawEndCap(minX, arrowLength, Direction.NORTH);
						graphics.setColor(second);
						drawEndCap(minX, arrowLength, Direction.SOUTH);
						break;
					case NEXT:
						graphics.setColor(colorScheme.getInactiveColor());
						drawEndCap(minX, arrowLength, Direction.SOUTH);
						graphics.setColor(second);
						drawEndCap(minX, arrowLength, Direction.NORTH);
						break;
					default:
						graphics.setColor(colorScheme.getInactiveColor());
						drawEndCap(minX, arrowLength, Direction.SOUTH);
						drawEndCap(minX, arrowLength, Direction.NORTH);
						break;
				}
			}

			// restoreStyle applies and clears the pending style before the bridge line, whose
			// stroke is then replaced by the size-dependent one.
			restoreStyle();
			graphics.setStroke(dashed);
			graphics.drawLine(0.0, -trackRadius, 0.0, trackRadius);

			// From three tiles on, allow gets a point a quarter of (side − tile) from the center
			// along the bridge, using the angle in radians for sine and cosine: 63 gives 10.5.
			// Smaller tables reset it.
			if (cellSize > 2) {
				double slot = (adjust - tileFloat) * 0.25;
				double angle = entering * (2.0 * Math.PI);
				allow.setPosition(x + -Math.sin(angle) * slot, y + Math.cos(angle) * slot, entering);
			} else {
				allow.reset();
			}

			if (settings.isOnline() && allow.getKeys().isActive()) {
				double x2 = halfCircle * 0.5;
				graphics.translate(x2, 0.0);
				graphics.rotate(-entering);
				drawMarker(MarkerStyle.RESERVED);
				graphics.rotate(entering);
				graphics.translate(-x2, 0.0);
			}

			graphics.rotate(-entering);
		} else {
			allow.reset();
		}

		ArcRoute availability = allow.getRoute();
		int source = shifted.getValue();
		// The track opposite the bridge position is half the count ahead, wrapped: 24 tracks and
		// position 6 give 18. Both ends get the pending color captured on entry, the other set
		// tracks the default color.
		int target = ((als >> 1) + source) % als;

		int avail = 0;
		for (int steps = 0; steps < als; steps++) {
			// Angle 0 points toward −y and positions advance toward +x.
			double angle = (steps + diagI) * (2.0 * Math.PI) / als;
			double sin = Math.sin(angle);
			double cos = Math.cos(angle);

			if (elements.isSet(steps)) {
				graphics.setStroke(cellSize > 1 ? colorScheme.getWideStroke() : Stroke.DEFAULT);
				graphics.setColor(steps != source && steps != target ? colorScheme.getDefaultColor() : second);

				// Without a route, each set track gets a straight stub to the outer edge. With
				// one, set tracks take the route's segments in order, each a cubic from the board
				// point through a control point half the rim width back along its direction; set
				// tracks past the last segment get no connection.
				if (availability == null) {
					graphics.drawLine(sin * trackRadius, -cos * trackRadius, sin * halfCircle, -cos * halfCircle);
				} else if (avail < availability.getSegmentCount()) {
					// connect the outside track to the rim with a curve
					Point pt = availability.getSegment(avail);
					double halfRim = otherSize * 0.5;
					double rimRadius = fullCircle + halfRim;
					double scale = tileSize;
					double px = pt.getX() * scale;
					double py = pt.getY() * scale;
					double controlX;
					double controlY;
					switch (pt.getDirection()) {
						case NORTH:
							controlX = px;
							controlY = py + halfRim;
							break;
						case NORTH_WEST:
							controlX = px + halfRim;
							controlY = py + halfRim;
							break;
						case SOUTH:
							controlX = px;
							controlY = py - halfRim;
							break;
						case SOUTH_EAST:
							controlX = px - halfRim;
							controlY = py - halfRim;
							break;
						case WEST:
							controlX = px + halfRim;
							controlY = py;
							break;
						case SOUTH_WEST:
							controlX = px + halfRim;
							controlY = py - halfRim;
							break;
						case EAST:
							controlX = px - halfRim;
							controlY = py;
							break;
						case NORTH_EAST:
							controlX = px - halfRim;
							controlY = py + halfRim;
							break;
						default:
							controlX = px;
							controlY = py;
							break;
					}
					graphics.drawCubic(px, py, controlX, controlY, sin * rimRadius, -cos * rimRadius, sin * trackRadius,
							-cos * trackRadius);
					avail++;
				}
			}
			// Every position, set or not, gets a short theme-colored spoke between the track ring
			// and the pit edge.
			graphics.setColor(themeColor);
			graphics.setStroke(Stroke.DEFAULT);
			graphics.drawLine(sin * trackRadius, -cos * trackRadius, sin * fullCircle, -cos * fullCircle);
		}

		graphics.setColor(themeColor);
		graphics.drawCircle(0.0, 0.0, fullCircle);
		graphics.drawCircle(0.0, 0.0, trackRadius);

		return cellSize;
	}

	/**
	 * Draws a sound player centered in the area: a progress line below center in edit mode or
	 * while playing, then one meter per envelope for file sounds in an area that is not exactly
	 * one tile, or the speaker icon sized by the smaller side otherwise. unit is a quarter tile,
	 * 5.25.
	 */
	@Override
	public final void drawSoundPlayer(Rect2 drawArea, SoundType type, SoundState state, float fillRatio,
			SoundSample envelopes) {
		int width = drawArea.getWidth();
		int height = drawArea.getHeight();
		int tileSize = getTileSize();
		double unit = tileSize * 0.25;
		if (settings.isEditMode() && (width > tileSize || height > tileSize)) {
			applyDefaultStyle();
			graphics.drawRect(drawArea.getX(), drawArea.getY(), width, height);
		}
		moveTo(drawArea);
		if (settings.isEditMode() || state.isPlaying()) {
			drawProgressBar(height * 0.5 - unit * 0.5, width - unit, fillRatio, state.getPosition());
		}
		// A sample without envelopes returns after the progress line; with no sample at all, the
		// single empty default envelope still gives one meter.
		if (type.isFile() && (width != tileSize || height != tileSize)) {
			Collection<Envelope> collection;
			if (envelopes != null) {
				collection = envelopes.getEnvelopes();
			} else {
				collection = defaultEnvelopes;
			}
			int size = collection.size();
			if (size == 0) {
				return;
			}
			int position = state.getPosition();
			double margin = unit * 0.5;
			double boxWidth = width * 0.95;
			double boxHeight = height;
			double innerHeight = boxHeight - unit - margin;
			graphics.setStroke(Stroke.DEFAULT);
			graphics.setColor(colorScheme.getForeground());
			graphics.translate(boxWidth * -0.5, boxHeight * -0.5 + margin);
			graphics.fillRoundRect(0.0, 0.0, boxWidth, innerHeight, unit);
			// Wider areas stack horizontal rows filled from the left, taller ones place columns
			// filled from the bottom, each at the envelope's level for the current position. For
			// 84 by 42 with two envelopes the inner height is 34.125 and each row is (34.125 −
			// 2.625) / 2 − 2.625 = 13.125 tall.
			if (width > height) {
				double barHeight = (innerHeight - margin) / size - margin;
				double barY = margin;
				for (Envelope envelope : collection) {
					drawVerticalBar(margin, barY, boxWidth - unit, barHeight, envelope.levelAt(position));
					barY += barHeight + margin;
				}
			} else {
				double barWidth = (boxWidth - margin) / size - margin;
				double barX = margin;
				for (Envelope envelope : collection) {
					drawSegmentBar(barX, margin, barWidth, innerHeight - unit, envelope.levelAt(position));
					barX += barWidth + margin;
				}
			}
		} else {
			drawBufferStop(Math.min(width, height), state);
		}
	}

	/**
	 * Draws through the center from edge to edge, ±10.5 along the direction.
	 */
	@Override
	public final void drawStraight(Direction dir) {
		double d = getTileSize() * 0.5;
		double dx = dir.getDx() * d;
		double dy = dir.getDy() * d;

		graphics.drawLine(-dx, -dy, dx, dy);
	}

	/**
	 * Draws a level badge 2.1 smaller than the area in each direction, with a corner radius of
	 * half its smaller side. A negative completion uses the null state color, zero the false one,
	 * and a positive value the true one with the number on top.
	 */
	@Override
	public void drawLevel(Rect2 drawInfo, int completion) {
		final int width = drawInfo.getWidth();
		final int height = drawInfo.getHeight();
		double adjust = getTileSize() * 0.1;
		final double drawX = width - adjust;
		final double drawY = height - adjust;
		double halfWidth = drawX * 0.5;
		double halfHeight = drawY * 0.5;
		double signalRadius = 0.5 * Math.min(drawX, drawY);

		Boolean local = completion < 0 ? null : Boolean.valueOf(completion > 0);

		Color2 fillColor = colorScheme.getStateColor(local);

		moveTo(drawInfo); // center

		graphics.setStroke(Stroke.DEFAULT);
		graphics.setColor(fillColor);
		graphics.fillRoundRect(-halfWidth, -halfHeight, drawX, drawY, signalRadius);
		graphics.setColor(colorScheme.getForeground());
		graphics.drawRoundRect(-halfWidth, -halfHeight, drawX, drawY, signalRadius);

		if (completion > 0) {
			graphics.setFont(colorScheme.getFont());
			graphics.setColor(colorScheme.getTextColorFor(fillColor));
			String spokenValue = Integer.toString(completion);
			TextBox adjustS = graphics.createText(spokenValue);
			graphics.drawString(spokenValue, adjustS.getWidth() * -0.5, -0.5 * adjustS.getHeight());
		}
	}

	/**
	 * Sets the pending color from the address state and returns whether it did. Reserved comes
	 * first: locked gives the locked color, shunt the shunt color, otherwise the route color.
	 * Releasing gives the locked color and pending the unknown color; any other state returns
	 * false and leaves currentColor as it was.
	 */
	@Override
	public final boolean applyAddressColor(AddressOptions options) {
		Color2 color;
		if (options.isReserved()) {
			if (!options.isLocked()) {
				color = options.isShunt() ? colorScheme.getShuntColor() : colorScheme.getRouteColor();
			} else {
				color = colorScheme.getLockedColor();
			}
		} else if (!options.isReleasing()) {
			if (!options.isPending()) {
				return false;
			}
			color = colorScheme.getUnknownColor();
		} else {
			color = colorScheme.getLockedColor();
		}
		currentColor = color;
		return true;
	}
}
