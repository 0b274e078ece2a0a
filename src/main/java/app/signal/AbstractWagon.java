/*
 * Base for wagons. It keeps its configuration as keyed properties, all given defaults in the
 * constructor. Direction and decoder step live in atomic fields, and every change reaches
 * listeners as an event queued through queueListenerEvent. The setters for direction, decoder step
 * and functions share one pattern: with no controller they apply the change locally, and with a
 * controller attached they forward the request to it, leaving the controller to apply it. Changes
 * to the ADDRESS and INTERFACE properties are reported to the controller with their previous value
 * before the base class handles them. Speed is fixed at zero.
 */
package app.signal;

import app.station.Accessory;
import app.layout.model2.ActionSet;
import app.layout.model2.AddressChain;
import app.layout.model2.Configuration2;
import app.layout.model2.Direction;
import app.layout.model2.ElementId;
import app.layout.model2.FeedbackOffsets;
import app.layout.model2.FunctionSet;
import app.layout.model2.ImageFile;
import app.layout.model2.ItemProperty;
import app.layout.model2.LayoutPresenter;
import app.layout.model2.NamedPinTable;
import app.layout.model2.RollingStock;
import app.layout.model2.RollingStockType;
import app.layout.model2.RouteLink;
import app.layout.model2.SpeedLimit;
import app.layout.model2.ValueEnum;
import app.layout.model2.VehicleEvent;
import app.layout.model2.VehicleKind;
import app.layout.model2.VehicleSide;
import app.layout.model2.WagonType;
import loco.protocol.DecoderType;
import app.event.listener.ElementHandlerListener;
import app.model.Category;
import app.collect.immutable.BitEnumSet;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractWagon 
		extends AbstractVehicle2<RouteLink, ItemProperty, ElementHandlerListener, TrainRouteHandler>
		implements RouteLink
{
	/**
	 * Used only to log decoder step changes at FINER level.
	 */
	private static final Logger log = Logger.getLogger(AbstractWagon.class.getName());

	/**
	 * Passed to the base constructor as its AddressInfo, so its number() and bits() seed the
	 * initial limits. It is also the initial DECODER property.
	 */
	private static final DecoderType NO_DECODER = DecoderType.NONE;

	/**
	 * Starts FORWARD. Written only by changeDirection, which reports the previous value.
	 */
	private final AtomicReference<Direction> direction;
	/**
	 * Starts at 0, and changeDecoderStep never stores a negative value here.
	 */
	private final AtomicInteger decoderStep;

	public AbstractWagon(String id, String serial, boolean active)
	{
		// Every property read later by a getter gets a default here, so getValue2 finds an entry
		// for each key seeded below.
		super(id, serial, NO_DECODER, ItemProperty.PRIMARY_KEYS);
		storeValue(ItemProperty.OPTIONS, RouteLink.REGISTRY);
		storeValue(ItemProperty.DECODER, NO_DECODER);
		storeValue(ItemProperty.DECODER_ID, ElementId.ZERO);
		storeValue(ItemProperty.CONFIGURATION, Configuration2.EMPTY);
		storeValue(ItemProperty.ADDRESS, AddressChain.EMPTY);
		storeValue(ItemProperty.TYPE, WagonType.UNKNOWN);
		storeValue(ItemProperty.GAUGE, Category.N);
		storeValue(ItemProperty.CABIN, VehicleSide.NONE);

		// The constructor's flag is stored under ACTIVE, which isLocked and setLocked read and
		// write.
		storeBoolean(ItemProperty.ACTIVE, active);
		storeValue(ItemProperty.LENGTH, AbstractTrackItem.ZERO_VALUE);
		storeValue(ItemProperty.SPEED_LIMIT, SpeedLimit.UNLIMITED);

		storeValue(ItemProperty.FUNCTIONS_INFO, NamedPinTable.EMPTY);
		storeValue(ItemProperty.PERMISSIONS, ActionSet.EMPTY_INCLUSIVE);
		storeValue(ItemProperty.FEEDBACK_OFFSETS, FeedbackOffsets.EMPTY);

		storeValue(ItemProperty.IMAGE, ImageFile.EMPTY);

		direction = new AtomicReference<Direction>(Direction.FORWARD);
		decoderStep = new AtomicInteger(0);
	}

	/**
	 * These helpers adapt each listener callback to the lambda form that queueListenerEvent takes.
	 */
	private void notifyLimits(int speedLimit, int loadLimit, ElementHandlerListener listener) {
		listener.limitsReported(this, speedLimit, loadLimit);
	}

	private void notifyChanged(ElementHandlerListener listener) {
		listener.limitsChanged(this);
	}

	private void notifyFunction(int previousStep, ElementHandlerListener listener) {
		listener.decoderStepChanged(this, previousStep);
	}

	private void notifyDirection(Direction previousDirection, ElementHandlerListener listener) {
		listener.directionChanged(this, previousDirection);
	}

	private void notifyFunctionChanged(int function, ElementHandlerListener listener) {
		listener.functionChanged(this, function);
	}

	@Override
	public final VehicleSide getReservation() {
		return getValue2(ItemProperty.CABIN, VehicleSide.class);
	}

	@Override
	public final NamedPinTable getPinTable() {
		return getValue2(ItemProperty.FUNCTIONS_INFO, NamedPinTable.class);
	}

	@Override
	public final ElementId getElementId() {
		return getValue2(ItemProperty.DECODER_ID, ElementId.class);
	}

	@Override
	public final Category getGraph() {
		return getValue2(ItemProperty.GAUGE, Category.class);
	}

	@Override
	public final void setFunctions(FunctionSet flags) {
		// without a controller the change is applied directly
		LayoutPresenter presenter = getController();
		if(presenter == null) {
			setFunctionState(flags);
		} else if(!getFunctions().equals(flags)) {
			presenter.setFunctions(this, flags);
		}
	}

	@Override
	public final void refreshDirection() {
		// Goes through setDirection rather than changeDirection, so the controller rule applies
		// here too; FORWARD becomes FORWARD.reverse().
		setDirection(getDirection().reverse());
	}

	@Override
	public final void setLimitsFromLayout(final int speedLimit, final int loadLimit) {
		// Leaves the stored limits untouched; it only queues a limitsReported event carrying the
		// two values.
		queueListenerEvent((listener) ->
				notifyLimits(speedLimit, loadLimit, listener));
	}

	@Override
	public final void setAddress(AddressChain address) {
		putValue(ItemProperty.ADDRESS,  address);
	}

	@Override
	public final void setElementId(ElementId vehicleId) {
		putValue(ItemProperty.DECODER_ID, vehicleId);
	}

	@Override
	public final FeedbackOffsets getFeedbackOffsets() {
		return getValue2(ItemProperty.FEEDBACK_OFFSETS, FeedbackOffsets.class);
	}

	@Override
	public final void setSpeedStep(int step) {
		// Same path as setDecoderStep, including forwarding to the controller.
		setDecoderStep(step);
	}

	@Override
	protected final void onLimitsChanged() {
		// The event carries no values; listeners read the new limits back from the wagon.
		queueListenerEvent((listener) -> notifyChanged(listener));
	}

	@Override
	protected final void onFunctionChanged(int function) {
		// function is -1 when the base class replaced the whole set.
		queueListenerEvent((listener) ->
				notifyFunctionChanged(function, listener));
	}

	@Override
	public final ImageFile getImage() {
		return getValue2(ItemProperty.IMAGE, ImageFile.class);
	}

	@Override
	public void setSpeedLimit(SpeedLimit speedLimit) {
		putValue(ItemProperty.SPEED_LIMIT, speedLimit);
	}

	@Override
	public final void setTrain(RollingStock train) {
		putValue(ItemProperty.TRAIN, train);
	}

	@Override
	public final void setImage(ImageFile image) {
		putValue(ItemProperty.IMAGE, image);
	}

	@Override
	public final void setDirection(Direction direction) {
		LayoutPresenter presenter = getController();
		if(presenter == null) {
			changeDirection(direction);
		} else if(this.getDirection() != direction) {
			presenter.setDirection(this, direction);
		}
	}

	@Override
	public final RollingStockType getState() {
		return RollingStockType.WAGON;
	}

	@Override
	public final boolean changeDirection(Direction direction) {
		boolean result;
		Direction currentDirection = this.direction.getAndSet(direction);
		// The assignment inside the condition keeps the result; listeners receive the previous
		// direction.
		if(result = currentDirection != direction) {
			notifyDirectionChange(currentDirection);
		}
		return result;
	}

	protected final void notifyDecoderStep(int previousStep) {
		queueListenerEvent((listener) -> 
				notifyFunction(previousStep, listener));
	}

	@Override
	protected void onValueChanged(ItemProperty key, Object oldValue) {
		// The controller gets the old address chain or old accessory together with this wagon, so
		// it can update its own mappings.
		if(key == ItemProperty.ADDRESS) {
			LayoutPresenter controller = getController();
			if(controller != null) {
				controller.updateAddresses((AddressChain) oldValue, this);
			}
		} else if(key == ItemProperty.INTERFACE) {
			LayoutPresenter controller = getController();
			if(controller != null) {
				controller.assignInterface((Accessory) oldValue, this);
			}
		}
		// Base handling runs after the controller has been told.
		super.onValueChanged2(key, oldValue);
	}

	@Override
	public final void setDecoderStep(int step) {
		LayoutPresenter presenter = getController();
		if(presenter == null) {
			changeDecoderStep(step);
		} else {
			// Unlike direction and functions, the step is forwarded even when it equals the
			// current one.
			presenter.setDecoderStep(this, step);
		}
	}

	protected final void notifyDirectionChange(Direction prevDir) {
		queueListenerEvent((listener) -> notifyDirection(prevDir, listener));
	}

	@Override
	public final void setPinTable(NamedPinTable tracks) {
		putValue(ItemProperty.FUNCTIONS_INFO, tracks);
	}

	@Override
	public final void connectTo(WagonType category) {
		putValue(ItemProperty.TYPE, category);
	}

	@Override
	public boolean hasFlag(ValueEnum item) {
		return TrainChecks.canAccess(this, item);
	}

	@Override
	public final void setControl(Configuration2 config) {
		putValue(ItemProperty.CONFIGURATION, config);
	}

	@Override
	public final void applyRule(DecoderType rule) {
		putValue(ItemProperty.DECODER, rule);
	}

	@Override
	public final int getSpeedStep() {
		return decoderStep.get();
	}

	@Override
	public final boolean isSelectable() {
		// A wagon is selectable only while its decoder rule is not the none rule; the
		// constructor's default rule is NO_DECODER.
		return !getRule().isNone();
	}

	@Override
	public final RollingStock getTrain() {
		return getValue2(ItemProperty.TRAIN, RollingStock.class);
	}

	@Override
	public final void setFunction2(int function, boolean state) {
		LayoutPresenter presenter = getController();
		if(presenter == null) {
			setFunction(function, state);
		} else if(getFunctions().get(function) != state) {
			presenter.setFunction(this, function, state);
		}
	}

	@Override
	public final Configuration2 getControl() {
		return getValue2(ItemProperty.CONFIGURATION, Configuration2.class);
	}

	@Override
	public final Direction getDirection() {
		return direction.get();
	}

	@Override
	public final void halt() {
		// halt and stop both request step 0 through the same controller-aware path.
		setDecoderStep(0);
	}

	@Override
	public final boolean changeDecoderStep(int step) {
		boolean result;
		// A negative step is stored as 0; for example, -3 leaves decoderStep at 0.
		int previousStep = decoderStep.getAndSet(step < 0 ? 0 : step);
		if(result = previousStep != step) {
			// The level check avoids building the message string when FINER logging is off.
			if(log.isLoggable(Level.FINER)) {
				log.finer("Decoder step change: " + getName() + " " + 
						previousStep + "->" + step);
			}
			notifyDecoderStep(previousStep);
		}
		return result;
	}

	@Override
	public void register(TrainRouteHandler presenter) {
		// The handler becomes the controller that every controller-aware setter consults; until
		// then, those changes are applied locally.
		super.setController(presenter);
	}

	@Override
	public final DecoderType getRule() {
		return getValue2(ItemProperty.DECODER, DecoderType.class);
	}

	@Override
	public final void stop() {
		setDecoderStep(0);
	}

	@Override
	public final float getLength() {
		return getFloat(ItemProperty.LENGTH);
	}

	/**
	 * A wagon has no drive of its own: its speed is always 0, and a speed request is ignored.
	 */
	@Override
	public final float getSpeed() {
		return 0f;
	}

	@Override
	public final void setSpeed(float speed) {
	}

	@Override
	public final void setFeedbackOffsets(FeedbackOffsets crossingOffsets) {
		putValue(ItemProperty.FEEDBACK_OFFSETS, crossingOffsets);
	}

	@Override
	public final ActionSet getLayout() {
		return getValue2(ItemProperty.PERMISSIONS, ActionSet.class);
	}

	@Override
	public final void setLength(float length) {
		putFloat(ItemProperty.LENGTH, length);
	}

	@Override
	public final SpeedLimit getSpeedLimit() {
		return getValue2(ItemProperty.SPEED_LIMIT, SpeedLimit.class);
	}

	@Override
	public final WagonType getTarget() {
		return getValue2(ItemProperty.TYPE, WagonType.class);
	}

	@Override
	public final void setGraph(Category gauge) {
		putValue(ItemProperty.GAUGE,  gauge);
	}

	@Override
	public final AddressChain getChain() {
		return getValue2(ItemProperty.ADDRESS, AddressChain.class);
	}

	@Override
	public final BitEnumSet<VehicleEvent> getItems() {
		return getValue2(ItemProperty.OPTIONS, BitEnumSet.class);
	}

	@Override
	public final boolean isDecoderActive() {
		return getRule().isDecodable();
	}

	@Override
	public final VehicleKind getKind() {
		return VehicleKind.WAGON;
	}

	@Override
	public final void setLayout(ActionSet config) {
		putValue(ItemProperty.PERMISSIONS, config);
	}

	@Override
	public final boolean isLocked() {
		return getBoolean(ItemProperty.ACTIVE);
	}

	@Override
	public final void setLocked(boolean active) {
		putBoolean(ItemProperty.ACTIVE, active);
	}

	@Override
	public final boolean isEnabled() {
		return getRule().isSupported();
	}

	@Override
	public final void setOptions(BitEnumSet<VehicleEvent> behavior) {
		putValue(ItemProperty.OPTIONS, behavior);
	}

	@Override
	public final void setReservation(VehicleSide vehicleSide) {
		putValue(ItemProperty.CABIN, vehicleSide);
	}
}
