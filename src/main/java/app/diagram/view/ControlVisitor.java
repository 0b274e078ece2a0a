/*
 * Gives controls one object for both drawing and model lookups. Controls call it from their draw
 * methods to resolve their device, locomotive or direction, to set styles, transforms and impulse
 * modes, and to paint each kind of layout part. Some draw calls return a size, which TrackControl
 * uses for its hit area. Several lookup results, such as those of deviceFor in SimpleControl and
 * locomotiveFor in TrainStateControl, are ignored by their callers.
 */
package app.diagram.view;

import app.board.item.Direction;
import app.draw.Bounds;
import app.draw.Color2;
import app.draw.Font;
import app.draw.Graphics;
import app.layout.model2.AccessoryState;
import app.layout.model2.AccessoryState2;
import app.layout.model2.DecouplerState;
import app.layout.model2.AddressOptions;
import app.layout.model2.BoosterLimits;
import app.layout.model2.BoosterState;
import app.layout.model2.Capability;
import app.layout.model2.CellRing;
import app.layout.model2.ConnectionSet;
import app.layout.model2.ConnectionSet2;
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
import app.layout.model2.Locomotive4;
import app.layout.model2.PowerReading;
import app.layout.model2.RelayType;
import app.layout.model2.RouteSegment;
import app.layout.model2.SectionOptions;
import app.layout.model2.SectionSpec;
import app.layout.model2.ShiftTableState;
import app.layout.model2.Signal3;
import app.layout.model2.StationState;
import app.layout.model2.SoundState;
import app.layout.model2.SoundType;
import app.layout.model2.TimedValue;
import app.layout.model2.TrackRouteState;
import app.layout.model2.TrackSide;
import app.layout.model2.TrackSignalSet;
import app.layout.model2.TrainAssignment;
import app.layout.model2.TrainSequence;
import app.layout.model2.TransferTable;
import app.layout.model2.TurntablePosition;
import app.layout.model2.Toggleable;
import app.layout.model2.RailDevice;
import app.pathing.RouteInfo;
import app.pathing.RouteState;
import app.signal.CarList;
import app.signal.aspect.SignalHead;
import app.sound.SoundSample;
import app.text.TextAlignment;
import app.text.TextDirection;

/**
 * Drawing and lookup callback passed to each control's draw. Controls fix the call order
 * themselves, e.g. restoreStyle before sizing a hit area, and before drawDots after a toggle.
 */
public interface ControlVisitor {

	boolean applyAddressColor(AddressOptions address);

	void moveTo(Rect2 bounds);

	/**
	 * ConditionalControl passes itself here instead of calling locomotiveFor when its primary
	 * Signal3 reports a button status.
	 */
	void drawBlockedArea(Rect2 bounds);

	void drawGrid(Rect2 bounds);

	void drawLed();

	/**
	 * Dashed dark gray, as used for grid lines and edit outlines.
	 */
	void applyDefaultStyle();

	void drawCars(CarList list, TrackSignalSet set, TextDirection textDirection, Rect bounds);

	void shiftForLabel(Direction side, SectionOptions constraints);

	StyleSet getStyles();

	/**
	 * CarGroupControl calls this only in edit mode, before its selection draws.
	 */
	void drawStraight(Direction direction);

	void drawCrossStroke(Direction direction);

	/**
	 * TrainStateControl passes ON_OFF and ALL when it has no source or the mode is not online.
	 */
	void setImpulseMode(ImpulseType signal, DecouplerState activation);

	int drawTransferTable(Rect2 bounds, Direction d, TrackSide side, ConnectionSet2 connection, TransferTable table, TrackPartInfo param);

	void drawLight(Rect2 bounds, LightType type, LightColor color, LightState state);

	void drawAccessory(Rect2 bounds, AccessoryState2 state);

	void drawRelay(Rect2 bounds, RelayType type, AccessoryState state);

	void drawSelection(Rect2 bounds, StationState state);

	/**
	 * ProtectionControl passes its BlockDirection as the Toggleable, and falls back to SINGLE and
	 * NEXT when no locomotive is found.
	 */
	void drawToggle(Direction d, Toggleable toggleable, TrackSide side);

	void drawDevice(RailDevice d);

	void reset();

	void resetColor();

	void useTrackStyle();

	/**
	 * TrackControl calls this only when the sequence has an active train, after drawTrainInfo, and
	 * passes its own hit area as bounds.
	 */
	void drawTrain(TrainSequence sequence, EmptyAwareSet consist,
			TextDirection textDirection, Rect bounds);

	RailDevice applyShapeColor(LaneModel shape);

	/**
	 * The returned device is what CarGroupControl hands to its selection controller for drawing.
	 */
	RailDevice deviceFor(LaneTarget object);

	int drawTurntable(Rect2 bounds, TrackSide dir, CellRing ring,
			TurntablePosition position, RouteSource source);

	void drawSection(Direction side, int distance, SectionOptions constraints);

	void drawImage(Rect2 bounds, Direction side, Object item, boolean keepAspectRatio);

	void setSignal(Signal3 signal);

	void drawSignalPair(SignalHead direct, RouteSegment directSegment,
			boolean directIssue, SignalHead crossing,
			RouteSegment crossingSegment, boolean crossingIssue);

	void drawClock(Rect2 bounds, int hours, int minutes, int seconds,
			boolean paused);

	void drawShiftTable(Rect2 bounds, Direction side, ConnectionSet set,
			ShiftTableState access, ColorSource source);

	void drawCounter(int width);

	void drawCurve(Direction side, Direction direction);

	void translate(double left, double top);

	void orient(Direction d, double scale);

	void drawIntersection(Rect2 bounds, IntersectionState state);

	/**
	 * TrackControl draws locomotive names in edit mode only when this is at least 1.25.
	 */
	double getScale();

	void drawBooster(Rect2 bounds, BoosterState state, BoosterLimits limits, PowerReading sample);

	boolean isOverlay();

	void drawText(Rect2 area, TextDirection verticalDirection,
			TextAlignment horizontalAlignment,
			TextAlignment verticalAlignment, String... label);

	/**
	 * A null result means no locomotive, and ProtectionControl then draws with default direction
	 * values.
	 */
	Locomotive4 locomotiveOf(TrackElement item);

	/**
	 * Controls branch on the mode's isOnline and isEditMode.
	 */
	CursorMode getMode();

	void drawSectionPosition(Direction side, int type, SectionOptions constraints, SectionSpec spec);

	void drawText(String text, TextDirection direction, Rect bounds);

	void drawAccessoryLabel(TimedValue value, CurrentValue current, String secondary, TextDirection direction, Rect bounds);

	/**
	 * TrackControl sets this right before the String overload of drawText, so the label uses this
	 * colour and font.
	 */
	void setTextStyle(Color2 fg, Font base);

	void drawMarker(Rect2 area, AccessoryState2 type);

	void restoreStyle();

	/**
	 * Receives the status held by TrackControl's reservation helper rather than the locomotive's
	 * own status, and a null assignment when no train is active.
	 */
	void drawTrainInfo(Locomotive4 block, TrainAssignment sub, BoosterState state);

	void useTargetStyle();

	/**
	 * TrainStateControl rotates before it sets the impulse mode and draws its marker.
	 */
	void rotateTo(Direction d);

	void drawSignalHead(SignalHead head, RouteSegment segment, boolean enabled);

	void drawCrossing(Rect2 bounds, Direction position,
			CrossingType type, CrossingState state);

	void drawSoundPlayer(Rect2 bounds, SoundType type, SoundState state,
			float value, SoundSample sample);

	Graphics getGraphics();

	void useForeground();

	/**
	 * SignalControl passes -1 when it is offline or has no locked section, and the section's size
	 * otherwise.
	 */
	void drawLevel(Rect2 bounds, int level);

	void drawSectionState(Direction side, int units, SectionOptions constraints,
			SectionSpec spec);

	void drawRouteState(RouteState state);

	void drawDots(Direction d);

	void selectStyle();

	/**
	 * Called by TrainStateControl only with RESERVED, and only when the source's direction is
	 * active.
	 */
	void drawMarker(MarkerStyle style);

	Locomotive4 drawSelectableEnd(SelectableLayer l);

	Bounds getBackdrop();

	int getTileSize();

	RailDevice deviceAt(LaneTarget object);

	void drawRouteInfo(RouteInfo item);

	Locomotive4 locomotiveFor(SelectableLayer layer);

	/**
	 * ProtectionControl uses the one result for both drawToggle and drawDots.
	 */
	Direction directionOf(Drawable d);

	void drawRouteState(TrackRouteState state);

	/**
	 * Draws the capability's symbol turned by angle; the size returned is used for a square hit
	 * area. Capability.NONE is passed when no locomotive is present.
	 */
	double drawCapability(Capability capability, double angle);

	double drawFeedback(FeedbackType type, TimedValue value, double angle,
			CurrentValue threshold, TextDirection direction);

	double drawLane(LaneType type);

}
