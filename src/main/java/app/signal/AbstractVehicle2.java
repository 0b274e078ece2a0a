/*
 * Abstract base for vehicles. It holds two integer limits and a set of function bits in atomic
 * holders. It calls the subclass hooks onLimitsChanged and onFunctionChanged only when a stored
 * value really changes. The limits start from the AddressInfo given to the constructor.
 * refreshLimits recomputes them, either from the current interface's decoder controller or, with
 * no interface attached, from getAddressInfo. onEvent and onRelease both run that refresh.
 * dispatchToParent and notifyListener hand over or release accessory commands by installing
 * observers on accessories that are still active.
 */
package app.signal;

import app.station.Accessory;
import app.station.ChangeDetector;
import app.station.ConfigVariable;
import app.station.DecoderController;
import app.loco.command.HandOverCommand;
import app.loco.command.ReleaseCommand;
import app.layout.model2.Address3;
import app.layout.model2.ControlType;
import app.layout.model2.EventListener;
import app.layout.model2.FunctionSet;
import app.layout.model2.Provider;
import app.layout.model2.ItemIndexes;
import app.layout.model2.PropertyDefinition;
import app.layout.model2.PropertyStore;
import app.layout.model2.RouteUtil2;
import app.layout.model2.RouteView;
import loco.protocol.AddressInfo;
import loco.protocol.ProtocolType;
import app.event.listener.PropertyListener;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public abstract class AbstractVehicle2<T extends PropertyStore<T, G, L>, G extends Provider,
                                      L extends PropertyListener<T, G>, IC extends EventListener<T, G, ?>>
    extends BasePanelDevice<T, G, L, IC> implements RouteView
{
  /**
   * Speed steps returned by getSpeedSteps, seeded from the number() of the constructor's
   * AddressInfo.
   */
  private final AtomicInteger speedLimit;
  /**
   * Load limit returned by getLoadLimit, seeded from the bits() of the same AddressInfo.
   */
  private final AtomicInteger loadLimit;

  /**
   * Starts as FunctionSet.EMPTY and is replaced as a whole, so readers always see one complete
   * set.
   */
  private final AtomicReference<FunctionSet> functionState;

  protected AbstractVehicle2(String id, String name, AddressInfo info, PropertyDefinition<G> definition) {
    super(id, name, definition);
    speedLimit = new AtomicInteger(info.number());
    loadLimit = new AtomicInteger(info.bits());
    functionState = new AtomicReference<FunctionSet>(FunctionSet.EMPTY);
  }

  @Override
  public final boolean setFunctionState(FunctionSet functionBits) {
    // getAndSet hands back the previous set, so the swap and the comparison use one consistent old
    // value. An equal set is stored without firing the hook.
    boolean result = !functionState.getAndSet(functionBits).equals(functionBits);
    if(result) {
      // -1 is passed instead of a function number because the whole set was replaced, not a single
      // function.
      onFunctionChanged(-1);
    }
    return result;
  }

  @Override
  public final ControlType getCategory() {
    return ControlType.VEHICLES;
  }

  @Override
  public final boolean setFunction(int function, boolean enabled) {
    FunctionSet oldFlags, newFlags;
    // retry until no concurrent change slipped in between read and swap
    do {
      oldFlags = functionState.get();
      newFlags = oldFlags.set(function, enabled);
    } while(!functionState.compareAndSet(oldFlags, newFlags));

    // The comparison comes after the swap. If the function already had the requested state, set()
    // yields an equal set: turning on function 3 while it is already on returns false and fires no
    // hook.
    boolean result = !oldFlags.equals(newFlags);

    if(result) {
      onFunctionChanged(function);
    }

    return result;
  }

  protected abstract void onLimitsChanged();
  protected abstract void onFunctionChanged(int function);

  /**
   * If the current interface accessory is active, a HandOverCommand carrying the conflicting
   * command and parent address becomes its observer. Otherwise, including when there is no
   * interface, the conflicting command is released at once through notifyListener.
   */
  protected final void dispatchToParent(final Accessory conflictingCommand, final Address3 parentAddress) {
    Accessory currentCommand = getInterface();
    if(currentCommand != null && currentCommand.isActive()) {
      currentCommand.setObserver(new HandOverCommand<>(this, conflictingCommand, parentAddress));
    } else if(conflictingCommand != null) {
      notifyListener(conflictingCommand, parentAddress);
    }
  }

  /**
   * Does nothing for a null or inactive command; only an active one gets a ReleaseCommand observer
   * for the zone.
   */
  protected final void notifyListener(final Accessory releasedCommand, final Address3 zone) {
    if(releasedCommand != null && releasedCommand.isActive()) {
      releasedCommand.setObserver(new ReleaseCommand<>(this, zone));
    }
  }

  protected final void refreshLimits() {
    AddressInfo currentRule = getAddressInfo();
    Accessory currentCommand = getInterface();
    int vehicleSpeed, decoderSpeed;
    // With an interface, its decoder controller derives both values. Without one, the raw number()
    // and bits() of the address info are used, just as in the constructor.
    if(currentCommand != null) {
      DecoderController decoderController = currentCommand.getBehavior();
      vehicleSpeed = decoderController.getSupportedSteps(currentRule);
      decoderSpeed = decoderController.getVehicleSpeed(this);
    } else {
      vehicleSpeed = currentRule.number();
      decoderSpeed = currentRule.bits();
    }
    applyLimits(vehicleSpeed, decoderSpeed);
  }

  /**
   * Overridable step between refreshLimits and setLimits, so subclasses can adjust the values
   * before they are stored.
   */
  protected void applyLimits(int speedLimit, int loadLimit) {
    setLimits(speedLimit, loadLimit);
  }

  @Override
  public final boolean setLimits(int speedLimit, int loadLimit) {
    int oldSpeedLimit = this.speedLimit.getAndSet(speedLimit);
    int oldLoadLimit = this.loadLimit.getAndSet(loadLimit);
    // True if either value differs. For example, going from (28, 14) to (28, 16) returns true and
    // calls onLimitsChanged once.
    boolean result = oldSpeedLimit != speedLimit || oldLoadLimit != loadLimit;
    if(result) {
      onLimitsChanged();
    }
    return result;
  }

  @Override
  public final int getSpeedSteps() {
    return speedLimit.get();
  }

  @Override
  public final int getLoadLimit() {
    return loadLimit.get();
  }

  @Override
  public int getCount() {
    return ItemIndexes.addressOf(this);
  }

  @Override
  public final FunctionSet getFunctions() {
    return functionState.get();
  }

  @Override
  public final void onEvent(ChangeDetector changeInfo) {
    // Only a change to NEW_FUNCTIONS triggers a refresh; other configuration changes are ignored
    // here.
    if(changeInfo.isChanged(ConfigVariable.NEW_FUNCTIONS)) {
      refreshLimits();
    }
  }

  @Override
  public final void onRelease() {
    refreshLimits();
  }

  @Override
  public ProtocolType getProtocolType() {
    return RouteUtil2.getCurrentPoint(this);
  }
}
