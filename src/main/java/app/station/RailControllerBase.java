/*
 * Acts on behalf of one accessory and its host owner, reaching every layout store through the
 * layout editor taken from that accessory when the object is built. Each store getter is paired
 * with helpers that narrow results to the owner's items, either by filtering a full snapshot or by
 * asking the store for the owner's address index. Vehicle commands check the runtime type of their
 * target and send it to the loc, car or wagon store, and they act only while the VEHICLES feature
 * is enabled. The lookup methods match an incoming name, address and id against stored locs and
 * wagons, and they write a missing address or id onto the match they return. The remaining methods
 * pass status, data and errors on to the accessory.
 */
package app.station;

import java.util.function.Function;
import app.layout.model.DeviceState;
import app.layout.model.Zone;
import app.layout.model.Accessory;
import app.layout.model.NodeList;
import app.layout.model2.Address;
import app.layout.model2.Address4;
import app.layout.model2.AddressChain;
import app.layout.model2.Block;
import app.layout.model2.SignalFactory;
import app.layout.model2.ObjectType;
import app.layout.model2.AccessoryOutputType;
import app.layout.model2.RouteList;
import app.layout.model2.RouteOutputSet;
import app.layout.model2.StateMapping;
import app.layout.model2.RouteOutput;
import app.layout.model2.TimedValue;
import app.layout.model2.RouteStore;
import app.layout.model2.DeviceList;
import app.layout.model2.ElementId;
import app.layout.model2.ControlElement;
import app.layout.model2.ChainNode;
import app.layout.model2.Locomotive3;
import loco.protocol.SelectableProtocol;
import loco.protocol.AddressInfo;
import loco.protocol.ProtocolType;
import app.layout.model2.RouteView;
import app.layout.model2.LocomotiveListener;
import app.signal.FeedbackModuleManager;
import app.signal.PanelItemList;
import app.signal.ItemAddressControl;
import app.signal.IndexedPool;
import app.signal.BoundedQueue;
import app.signal.AccessoryManager2;
import app.signal.PointList;
import app.layout.model2.RouteSlot;
import app.layout.model2.AddressOptions;
import app.layout.model2.Address3;
import app.layout.model2.Booster;
import app.layout.model2.AccessoryState3;
import app.layout.model2.Signal3;
import app.layout.model2.InterfaceDevice;
import app.layout.model2.ItemRepository;
import app.layout.model2.Workspace;
import app.layout.model2.FeedbackRepository;
import app.layout.model2.SortableObject;
import app.layout.model2.CurrentValue;
import app.layout.model2.ControlType;
import app.layout.model2.Locomotive4;
import app.layout.model2.BoosterState;
import app.layout.model2.Train;
import app.layout.model2.ElementCollection;
import app.layout.model2.VehicleState;
import app.layout.model2.EntryFactory;
import app.layout.model2.Direction;
import app.layout.model2.TrainBlockManager;
import app.layout.model2.ChainNode2;
import app.layout.model2.InterfaceFlags;
import app.layout.model2.TaskScheduler;
import app.layout.model2.ItemSource;
import app.layout.model2.FunctionSet;
import app.layout.model2.PointListener;
import app.layout.model2.TrackPiece2;
import app.layout.model2.AccessoryState6;
import app.layout.model2.LayoutEditor;
import app.layout.model2.TrackFactory;
import app.layout.model2.SignalFactory2;
import app.layout.model2.RouteLink;
import app.collect.immutable.ImmutableList;
import app.collect.immutable.ImmutableSet;
import app.collect.immutable.BitEnumSet;
import app.collect.immutable.Sleeper;
import app.collect.immutable.ResponseStatus;
import app.collect.immutable.Status;

import java.io.IOException;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Subclasses inherit final helpers. Only connectAdjacentEntities and registerListener are left
 * open to overriding.
 */
public abstract class RailControllerBase implements AccessoryHandler {

   /** Logger for this class */
   private static final Logger LOG = Logger.getLogger(RailControllerBase.class.getName());

   /**
    * Read once from the accessory's settings in the constructor. Every store getter below goes
    * through this reference, so all of them see the same layout editor.
    */
   private final LayoutEditor gameState;

   /** Accessory this controller works for */
   private final BaseAccessory context;

   /** Features enabled for the owner of this controller */
   private final BitEnumSet<ControlType> enabledFeatures;

   public RailControllerBase(BaseAccessory context) {
      this.gameState = context.getSettings();
      this.context = context;
      // The host's feature set is fetched once here. The has* checks read this captured reference,
      // while isFeatureEnabled asks the accessory again on each call.
      this.enabledFeatures = context.getHost().getControlTypes();
   }

   // * * * * Station methods * * * *

   protected final LayoutEditor getGameState() {
      return gameState;
   }

   public final BaseAccessory getContext() {
      return context;
   }

   /**
    * @return owner of this accessory
    */
   public final app.station.Accessory getPlayer() {
      return context.getHost();
   }

   /**
    * @param construction
    * @return true if the object belongs to the owner of this accessory
    */
   public final boolean isOwnedByPlayer(InterfaceDevice construction) {
      // Compares by identity with the host accessory, not by equals. Every owner filter in this
      // class (getLocList, getWagonList, getAttachmentList and the others) uses this method
      // through a method reference.
      return construction.getInterface() == getPlayer();
   }

   protected final void initializeWith(InterfaceDevice object) {
      // Gives the object the host accessory as its panel before it is used.
      object.setPanel(context.getHost());
   }

   protected final boolean isFeatureEnabled(ControlType feature) {
      // Unlike hasAccessories and the similar checks, the answer comes from the accessory at call
      // time, not from the feature set captured in the constructor.
      return context.isSupported(feature);
   }

   protected final boolean hasAccessories() {
      return enabledFeatures.contains(ControlType.ACCESSORIES);
   }

   protected final boolean hasBoosters() {
      return enabledFeatures.contains(ControlType.BOOSTERS);
   }

   protected final boolean hasFeedbacks() {
      return enabledFeatures.contains(ControlType.FEEDBACKS);
   }

   protected final boolean hasVehicles() {
      return enabledFeatures.contains(ControlType.VEHICLES);
   }

   protected final boolean hasVehiclesOrAccessories() {
      // True when either feature is in the captured set. Neither feature is required on its own.
      return hasVehicles() || hasAccessories();
   }

   public final boolean isPlayerAllowed(InterfaceFlags flags) {
      return getPlayer().hasFlag(flags);
   }

   /**
    * @return store with configuration
    */
   protected final Workspace getStationStore() {
      return gameState.getConfig();
   }

   /**
    * @return listener of changes of control states
    */
   protected final PointListener getTracker() {
      return gameState.getTracker();
   }

   /**
    * @return signal store
    */
   protected final SignalFactory2 getSignalStore() {
      return gameState.getLayout();
   }

   /**
    * Sets callback.
    *
    * @param callback callback
    */
   public final void registerCallback(Status callback) {
      gameState.setGradient(callback);
   }

   // * * * * Loc methods * * * *

   /**
    * @return store with locs
    */
   protected final EntryFactory getLocStore() {
      return gameState.getRegistry();
   }

   protected final BoundedQueue<Train> getOwnedLocs() {
      // Returns the store's per-owner index, which can be asked for the locs at an address.
      // getEntitiesAt uses the same forOwner call through a method reference.
      return getLocStore().forOwner(getPlayer());
   }

   /**
    * @return locs of the owner of this accessory
    */
   protected final ImmutableList<Train> getLocList() {
      // Filters a snapshot of all owners' locs, so the cost grows with the whole store, but the
      // result holds only this owner's locs.
      return getLocStore().getSnapshot().filter(this::isOwnedByPlayer);
   }

   /**
    * Finds loc with given name.
    *
    * @param locName loc name
    * @return loc
    */
   protected final Train findLocByName(String locName) {
      // Linear scan over the owner's locs that returns the first name match. Objects.equals lets a
      // null name match a loc whose name is null. Returns null when nothing matches.
      for (Train loc : getLocList()) {
         if (Objects.equals(loc.getName(), locName)) {
            return loc;
         }
      }
      return null;
   }

   // * * * * Schedule methods * * * *

   protected final ItemRepository getScheduleStore() {
      return gameState.getMonitor();
   }

   public final ImmutableList<Booster> getOwnedSchedules() {
      return getScheduleStore().getSnapshot().filter(this::isOwnedByPlayer);
   }

   protected final PanelItemList getSchedulesForPlayer() {
      return getScheduleStore().createView(getPlayer());
   }

   protected final ImmutableSet<Booster> getSchedulesAt(int address) {
      ItemAddressControl<Booster> index = getSchedulesForPlayer();
      // A missing index, meaning the owner has no schedule view, gives an empty set instead of
      // null, so callers can iterate the result without a null check.
      return index == null ? ImmutableSet.empty() : index.getItemsAt(address);
   }

   protected final void addToSchedule(Booster possession, BoosterState afterRealizing) {
      getScheduleStore().attach(possession, afterRealizing);
   }

   // * * * * Vehicle methods * * * *

   /**
    * @return vehicle store
    */
   protected final TrackFactory getVehicleStore() {
      return gameState.getStatus();
   }

   /**
    * The per-owner car index, built the same way as the loc and wagon indexes.
    */
   protected final BoundedQueue<TrackPiece2> getVehiclesForPlayer() {
      return getVehicleStore().forOwner(getPlayer());
   }

   protected final ImmutableList<TrackPiece2> getOwnedVehicleList() {
      return getVehicleStore().getSnapshot().filter(this::isOwnedByPlayer);
   }

   protected final void setEntityValue(TrackPiece2 possession, int control) {
      getVehicleStore().applyDecoderStep(possession, control);
   }

   protected final void applyVehicleEffect(TrackPiece2 possession, FunctionSet functionsInfo) {
      getVehicleStore().applyFunctions(possession, functionsInfo);
   }

   // * * * * Wagon methods * * * *

   /**
    * @return wagon store
    */
   protected final RouteStore getWagonStore() {
      return gameState.getSettings();
   }

   protected final BoundedQueue<RouteLink> getWagonsForPlayer() {
      // The per-owner wagon index. findWagonByKey and findWagonByNameOrAddress reach the same
      // index through getEntitiesAt.
      return getWagonStore().forOwner(getPlayer());
   }

   protected final ImmutableList<RouteLink> getWagonList() {
      return getWagonStore().getSnapshot().filter(this::isOwnedByPlayer);
   }

   protected final RouteLink findWagonByName(String wagonName) {
      for (RouteLink wagon : getWagonList()) {
         if (Objects.equals(wagon.getName(), wagonName)) {
            return wagon;
         }
      }
      return null;
   }

   /**
    * Adds a vehicle created from the station's data to its store (loco, wagon or car), which
    * announces it.
    */
   protected final void notifyVehicleAdded(RouteView vehicle) {
      // The first matching type wins, so an object implementing more than one of these types goes
      // only to the loc store. Anything that is none of the three types is silently dropped.
      if (vehicle instanceof Train loc) {
         getLocStore().add(loc);
      } else if (vehicle instanceof RouteLink wagon) {
         getWagonStore().add(wagon);
      } else if (vehicle instanceof TrackPiece2 car) {
         getVehicleStore().add(car);
      }
   }

   // * * * * Train block methods * * * *

   protected final TrainBlockManager getTrainBlockStore() {
      return gameState.getFilterSet();
   }

   protected final PointList getTrainBlocksForPlayer() {
      return getTrainBlockStore().getState(getPlayer());
   }

   public final ImmutableList<Locomotive4> getTrainBlockList() {
      return getTrainBlockStore().getSnapshot().filter(this::isOwnedByPlayer);
   }

   protected final ImmutableSet<Locomotive4> getTrainBlocksAt(int address) {
      ItemAddressControl<Locomotive4> index = getTrainBlocksForPlayer();
      return index == null ? ImmutableSet.empty() : index.getItemsAt(address);
   }

   // * * * * Entity lookup * * * *

   /**
    * @param store entity store
    * @param owner owner of the entities
    * @param address entity address
    * @return all entities of the owner at given address
    */
   protected final <V extends RouteView> ImmutableSet<V> getEntitiesAt(
         Function<app.station.Accessory, ? extends ItemAddressControl<V>> store, app.station.Accessory owner,
         int address) {
      // The store function turns the owner into an address index, or null when the owner has none.
      // A null index is reported as an empty set, so there is no entity at the address.
      ItemAddressControl<V> index = store.apply(owner);
      if (index == null) {
         return ImmutableSet.empty();
      }
      return index.getItemsAt(address);
   }

   /**
    * Returns locs, wagons and vehicles of the owner at given address.
    *
    * @return entities at the address
    */
   protected final ImmutableSet<? extends RouteView> getAllEntitiesAt(int addressOfSensor) {
      // Queries the three per-owner indexes separately, in the order locs, wagons, cars.
      app.station.Accessory player = getPlayer();
      ImmutableSet<Train> locs = getEntitiesAt(getLocStore()::forOwner, player, addressOfSensor);
      ImmutableSet<RouteLink> wagons = getEntitiesAt(getWagonStore()::forOwner, player, addressOfSensor);
      ImmutableSet<TrackPiece2> runingObjects = getEntitiesAt(getVehicleStore()::forOwner, player, addressOfSensor);
      // When at most one of the three sets is non-empty, that set is returned as is and nothing is
      // copied. For example, locs {A} with no wagons and no cars returns the locs set itself. When
      // all three are empty, the empty locs set is returned.
      if (runingObjects.isEmpty()) {
         if (wagons.isEmpty()) {
            return locs;
         }
         if (locs.isEmpty()) {
            return wagons;
         }
      } else if (locs.isEmpty() && wagons.isEmpty())
         return runingObjects;

      // Reached only when at least two sets are non-empty. The array is sized to the sum of the
      // three and filled in loc, wagon, car order. It goes to ofUnique without any duplicate check
      // here.
      RouteView[] result = new RouteView[locs.size() + wagons.size() + runingObjects.size()];
      int index = 0;
      for (Train loc : locs) {
         result[index++] = loc;
      }
      for (RouteLink wagon : wagons) {
         result[index++] = wagon;
      }
      for (TrackPiece2 runingObject : runingObjects) {
         result[index++] = runingObject;
      }
      return ImmutableSet.ofUnique(result);
   }

   /**
    * Stops at the first non-empty store, checking locs, then wagons, then cars, so no merged set
    * is built just to test for presence.
    */
   protected final boolean hasEntitiesAt(int address) {
      app.station.Accessory owner = getPlayer();
      if (!getEntitiesAt(getLocStore()::forOwner, owner, address).isEmpty()) {
         return true;
      }
      if (!getEntitiesAt(getWagonStore()::forOwner, owner, address).isEmpty()) {
         return true;
      }
      return !getEntitiesAt(getVehicleStore()::forOwner, owner, address).isEmpty();
   }

   /**
    * Scans the whole store snapshot, including every owner's items, and returns the first item
    * whose id has the same value. Returns null when none matches. It is the last step of
    * findLocByKey and findWagonByKey.
    */
   private final <V extends RouteView> V findEntityMatching(RouteSlot<V, ?> store, ElementId id) {
      for (V wagon : store.getSnapshot()) {
         if (wagon.getElementId().sameValue(id)) {
            return wagon;
         }
      }
      return null;
   }

   // * * * * Constructions * * * *

   /**
    * @return store with constructions
    */
   protected final SignalFactory getAttachmentStore() {
      return gameState.getBuffer();
   }

   /**
    * Holds only the owner's constructions. The name lookup just below is not narrowed to the
    * owner.
    */
   protected final ImmutableList<Block> getAttachmentList() {
      return getAttachmentStore().getSnapshot().filter(this::isOwnedByPlayer);
   }

   public final Block findAttachmentByName(String constructionName) {
      // Asks the whole store by name, so a construction belonging to another owner can be
      // returned.
      return getAttachmentStore().findByName(constructionName);
   }

   protected final AccessoryManager2 getMarkerList() {
      return getAttachmentStore().getLink(getPlayer());
   }

   public final void setAttachmentOptions(Block construction, AddressOptions options) {
      getAttachmentStore().compareAndSetDirection(construction, options, null);
   }

   public final void applyAttachment(Block construction, ObjectType state) {
      // Sets the state at the construction's own index.
      getAttachmentStore().setStateAt(construction, state, construction.getIndex());
   }

   public final void removeAttachment(Block construction, ObjectType expectedCurrent) {
      // The state argument is passed as the expected current state of the construction.
      getAttachmentStore().setState(construction, expectedCurrent);
   }

   public final void replaceAttachment(Block construction, ObjectType replacement) {
      getAttachmentStore().resetState(construction, replacement);
   }

   /**
    * Returns the protocol of the construction, or the owner's default protocol if the construction uses the default.
    */
   public final SelectableProtocol getEffectiveTrack(Block construction) {
      SelectableProtocol protocol = construction.getListener();
      // Constructions marked as using the default get the owner's accessory protocol.
      // connectAdjacentEntities compares these resolved protocols by identity.
      return protocol.isDefault() ? getPlayer().getAccessoryProtocol() : protocol;
   }

   /**
    * Returns the mode of the construction; -1 stands for the owner's default.
    */
   public final int getEffectiveMode(Block construction) {
      int mode = construction.getLength();
      // Only -1 stands for the default. Any other value, 0 included, is returned unchanged as the
      // construction's own mode.
      return mode == -1 ? getPlayer().getSwitchTime() : mode;
   }

   /**
    * Passes the new state to the other constructions of the owner at the same address and with the same protocol.
    *
    * @param construction construction whose state changed
    * @param source address of the construction
    * @param asynchronous true if constructions which can enter the state are to be cleared instead of set
    */
   protected void connectAdjacentEntities(Block construction, Address4 source, boolean asynchronous) {
      // Walks the linked list of constructions at the source address. The list is null when the
      // owner has no marker list or nothing sits at that address, and then the loop does not run.
      RouteList next = findAttachmentFor(source);
      SelectableProtocol protocol = null;
      while (next != null) {
         Block nextConstruction = next.getItem();
         // Skips the construction that triggered the change, so a construction never feeds its own
         // state back into itself.
         if (nextConstruction != construction) {
            if (protocol == null) {
               // The changed construction's protocol is resolved lazily, at most once, and only
               // when another construction exists at the address.
               protocol = getEffectiveTrack(construction);
            }
            if (getEffectiveTrack(nextConstruction) == protocol) {
               // Each other construction works out its own state from the source number and
               // direction. A result of NO means it has no state for this source and is left
               // untouched.
               ObjectType propagationState = nextConstruction.createNode(
                     source.getNumber(), source.getDirection(), true);
               if (propagationState != AccessoryState6.NO) {
                  // In asynchronous mode, a construction that can enter the state is passed it as
                  // its expected current state through removeAttachment. Every other case sets the
                  // state with applyAttachment.
                  if (asynchronous && nextConstruction.canEnter(propagationState)) {
                     removeAttachment(nextConstruction, propagationState);
                  } else {
                     applyAttachment(nextConstruction, propagationState);
                  }
               }
            }
         }
         next = next.getNext();
      }
   }

   /**
    * Distributes change of construction state directly to the other constructions of the same owner, obstacle and
    * position.
    *
    * @param construction
    * @param state
    */
   protected final void propagateToLinked(Block construction, ObjectType state) {
      // Constructions without a switch address take no part in propagation, so nothing happens for
      // them.
      Address address = construction.getSwitchState();
      if (address == null) {
         return;
      }

      app.station.Accessory layout = getPlayer();
      AccessoryOutputType obstacle = construction.getStateObject();
      Address4 myAddress = address.getHead();

      ImmutableList<RouteOutput> outputs;
      // Only a ControlElement source brings output lists, taken from the mapping entry for the new
      // state. Any other source leaves the list empty, which selects the matching by state below.
      if (construction instanceof ControlElement) {
         outputs = ((ControlElement)construction).getStateMapping().findByState(state).getOutputs();
      } else {
         outputs = ImmutableList.empty();
      }

      // Iterates the whole attachment store. A candidate must be a different object with the same
      // owner and the same state object, both compared by identity, and a position equal to the
      // source's head address.
      for (Block candidate : getAttachmentStore()) {
         if ((candidate != construction)
               && (candidate.getInterface() == layout)
               && (candidate.getStateObject() == obstacle)
               && candidate.getPosition().equals(myAddress)) {
            if (candidate instanceof ControlElement) {
               StateMapping mapping = ((ControlElement)candidate).getStateMapping();
               // When the source has outputs, a ControlElement candidate takes its own state whose
               // output list has the same content, and only the first such state. If none matches,
               // the candidate is left unchanged.
               if (!outputs.isEmpty()) {
                  // other entity is in routing mode. So we must find right outputs
                  for (RouteOutputSet output : mapping.getStates()) {
                     if (output.getOutputs().contentEquals(outputs)) {
                        applyAttachment(candidate, output.getSource());
                        break;
                     }
                  }
                  // Skips the shared applyAttachment call below, so in this mode the candidate
                  // never receives the source's raw state.
                  continue;
               }
               RouteOutputSet mappingState = mapping.findByState(state);
               // Without outputs, a ControlElement candidate takes the same state only if its
               // mapping has an entry for it and that entry is positive.
               if ((mappingState == null) || !mappingState.isPositive()) {
                  continue;
               }
            } else if (!candidate.getNodeType().isAssignableFrom(state.getClass())) {
               continue;
            }
            applyAttachment(candidate, state);
         }
      }
   }

   /**
    * Returns the constructions at given address, creating a default construction if there is none.
    */
   protected final RouteList findOrCreateAttachment(int address, AccessoryState3 direction) {
      // Returns null when the owner has no marker list, the same as findAttachment.
      AccessoryManager2 markers = getMarkerList();
      if (markers == null) {
         return null;
      }
      RouteList attachments = markers.getElement(address, direction);
      if (attachments == null) {
         // When nothing exists at the address, a construction is built with the DEFAULT output
         // type and the marker list's panel. It is wrapped in a one-element RouteList with no next
         // node.
         Block construction = markers.createElement(Address4.of(address, direction), AccessoryOutputType.DEFAULT, markers.getPanel());
         attachments = new RouteList(construction, null);
      }
      return attachments;
   }

   protected final RouteList findAttachment(int address, AccessoryState3 direction) {
      AccessoryManager2 markers = getMarkerList();
      if (markers == null) {
         return null;
      }
      return markers.getElement(address, direction);
   }

   protected final RouteList findAttachmentFor(Address4 address) {
      if (getMarkerList() == null) {
         return null;
      }
      // Splits the combined address into its number and direction for the lookup.
      return findAttachment(address.getNumber(), address.getDirection());
   }

   // * * * * Switches and signals * * * *

   protected final FeedbackRepository getSwitchStore() {
      return gameState.getResources();
   }

   protected final FeedbackModuleManager getSlotsForPlayer() {
      return getSwitchStore().getFeedbackModule(getPlayer());
   }

   protected final ItemSource getModuleAt(int index) {
      IndexedPool modules = getSlotsForPlayer();
      // Returns null both when the owner has no module pool and when the pool has no item at the
      // index. The item is cast to ItemSource.
      return modules != null ? (ItemSource) modules.getItem(index) : null;
   }

   protected final int getCapacity() {
      IndexedPool modules = getSlotsForPlayer();
      // Reports 0 when the owner has no module pool.
      return modules != null ? modules.getCount() : 0;
   }

   /**
    * Sets the short circuit flag of all signals at given address where it differs.
    *
    * @param address address of the signals
    * @param shortCircuit new flag
    */
   protected final void setOutputsState(int address, boolean shortCircuit) {
      FeedbackModuleManager modules = getSlotsForPlayer();
      if (modules == null) {
         return;
      }
      // Follows the chain of feedback nodes registered at the address and casts each item to
      // Signal3 and each next node to ChainNode2.
      for (ChainNode node = modules.getFeedbackAt(address); node != null;
            node = (ChainNode2) node.getNext()) {
         Signal3 signal = (Signal3) node.getItem();
         CurrentValue output = signal.getOutput();
         // A new output is built and passed to setMode only when the flag actually differs, so
         // signals already in the requested state get no call.
         if (output.isShortCircuit() != shortCircuit) {
            signal.setMode(output.withShortCircuit(shortCircuit));
         }
      }
   }

   /**
    * Changes the current of all signals at given address.
    *
    * @param addressOfSensor address of the signals
    * @param intensity new current
    */
   protected final void setMultiplierAt(int addressOfSensor, float intensity) {
      FeedbackModuleManager modules = getSlotsForPlayer();
      if (modules == null) {
         return;
      }
      // Unlike setOutputsState, every signal at the address gets setMode, even when its current is
      // already the requested value.
      for (ChainNode node = modules.getFeedbackAt(addressOfSensor); node != null;
            node = (ChainNode2) node.getNext()) {
         Signal3 signal = (Signal3) node.getItem();
         signal.setMode(signal.getOutput().withCurrent(intensity));
      }
   }

   protected final void setSwitchConfig(Signal3 signalOutput, VehicleState itemToSwitch) {
      getSwitchStore().setFeedbackInfo(signalOutput, itemToSwitch);
   }

   protected final void setLocationConfig(Signal3 firstVolt, TimedValue signalReference) {
      getSwitchStore().setFeedbackState(firstVolt, signalReference, true);
   }

   protected final void setAddressDefault(int address, int value) {
      // Delegates to setAddressRange with a fixed limit of 65535.
      setAddressRange(address, value, 65535);
   }

   protected final void setAddressRange(int address, int value, int limit) {
      getSwitchStore().findUnit(getPlayer(), address, value, limit);
   }

   protected final void setRouteActive(int address, boolean active) {
      getSwitchStore().findUnitAt(getPlayer(), address, active);
   }

   // * * * * Entity state * * * *

   public final void scaleEntity(Locomotive3 possession, float percent) {
      // Does nothing while the VEHICLES feature is off. Only locs and cars are handled; wagons and
      // other types are ignored.
      if (hasVehicles()) {
         if (possession instanceof Train) {
            getLocStore().setDesiredSpeed((Train)possession, percent);
         } else if (possession instanceof TrackPiece2) {
            getVehicleStore().setDesiredSpeed((TrackPiece2)possession, percent);
         } else {
            return;
         }
      }
   }

   public final void setEntityAttribute(RouteView possession, int control) {
      // Sends the decoder step to the loc, car or wagon store, chosen by the runtime type of the
      // target. Other types are ignored, and nothing happens while the VEHICLES feature is off.
      // The setters below follow the same dispatch.
      if (hasVehicles()) {
         if (possession instanceof Train) {
            getLocStore().applyDecoderStep((Train)possession, control);
         } else if (possession instanceof TrackPiece2) {
            getVehicleStore().applyDecoderStep((TrackPiece2)possession, control);
         } else if (possession instanceof RouteLink) {
            getWagonStore().applyDecoderStep((RouteLink)possession, control);
         } else {
            return;
         }
      }
   }

   public final void setVehicleAttribute(RouteView possession, int feature, Direction direction) {
      // Same gating and type dispatch as setEntityAttribute, passing the step number and the
      // direction.
      if (hasVehicles()) {
         if (possession instanceof Train) {
            getLocStore().applyStepDirection((Train)possession, feature, direction);
         } else if (possession instanceof TrackPiece2) {
            getVehicleStore().applyStepDirection((TrackPiece2)possession, feature, direction);
         } else if (possession instanceof RouteLink) {
            getWagonStore().applyStepDirection((RouteLink)possession, feature, direction);
         } else {
            return;
         }
      }
   }

   public final void applyEntityEffect(RouteView possession, FunctionSet functionsInfo) {
      // Applies a whole function table. applyPendingUpdate calls this for negative steps.
      if (hasVehicles()) {
         if (possession instanceof Train) {
            getLocStore().applyFunctions((Train)possession, functionsInfo);
         } else if (possession instanceof TrackPiece2) {
            getVehicleStore().applyFunctions((TrackPiece2)possession, functionsInfo);
         } else if (possession instanceof RouteLink) {
            getWagonStore().applyFunctions((RouteLink)possession, functionsInfo);
         } else {
            return;
         }
      }
   }

   public final void setEntityStatus(RouteView possession, Direction direction) {
      // Same type dispatch, changing only the direction.
      if (hasVehicles()) {
         if (possession instanceof Train) {
            getLocStore().applyDirection((Train)possession, direction);
         } else if (possession instanceof TrackPiece2) {
            getVehicleStore().applyDirection((TrackPiece2)possession, direction);
         } else if (possession instanceof RouteLink) {
            getWagonStore().applyDirection((RouteLink)possession, direction);
         } else {
            return;
         }
      }
   }

   public final void setEntityFlag(RouteView possession, int feature, boolean value) {
      // Sets a single function flag. applyPendingUpdate calls this for steps of zero or more.
      if (hasVehicles()) {
         if (possession instanceof Train) {
            getLocStore().applyFunction((Train)possession, feature, value);
         } else if (possession instanceof TrackPiece2) {
            getVehicleStore().applyFunction((TrackPiece2)possession, feature, value);
         } else if (possession instanceof RouteLink) {
            getWagonStore().applyFunction((RouteLink)possession, feature, value);
         } else {
            return;
         }
      }
   }

   protected final void refreshEntity(RouteView possession) {
      // Passes the entity to its store's handle method, with the same VEHICLES gating and type
      // dispatch.
      if (hasVehicles()) {
         if (possession instanceof Train) {
            getLocStore().handle((Train)possession);
         } else if (possession instanceof TrackPiece2) {
            getVehicleStore().handle((TrackPiece2)possession);
         } else if (possession instanceof RouteLink) {
            getWagonStore().handle((RouteLink)possession);
         } else {
            return;
         }
      }
   }

   /**
    * A negative step applies the functions, otherwise the flag of the step is set.
    */
   public final void applyPendingUpdate(SpeedSteps vehicleQueueState) {
      // Both branches go through methods gated by the VEHICLES feature. For example, step 3 calls
      // setEntityFlag(loc, 3, isStepValid(3)), while step -1 applies the whole function table.
      RouteView possession = vehicleQueueState.getLoc();
      int feature = vehicleQueueState.getStep();
      if (feature < 0) {
         applyEntityEffect(possession, vehicleQueueState.getTable());
      } else {
         setEntityFlag(possession, feature, vehicleQueueState.isStepValid(feature));
      }
   }

   // * * * * Lookup by name, address and id * * * *

   protected final Train findOrCreateLoc(String name, int address, ProtocolType protocolHint) {
      // Never creates a loc; it returns null when nothing matches. A name match wins first. A
      // stored address of 0 counts as unassigned and takes the requested address. A different
      // non-zero address discards the name match and falls through to the address search.
      Train possession = findLocByName(name);
      if (possession != null) {
         int oldAddress = possession.getAddress();
         if (oldAddress == 0) {
            if (LOG.isLoggable(Level.FINE)) {
               LOG.fine("Loc found by name '" + name + "', but without address, so give it address "
                     + address);
            }
            possession.setAddress(AddressChain.ofCached(address));
            return possession;
         } else if (oldAddress == address) {
            if (LOG.isLoggable(Level.FINE)) {
               LOG.fine("Loc found by name '" + name + "' and address " + address);
            }
            return possession;
         } else {
            if (LOG.isLoggable(Level.FINE)) {
               LOG.fine("Loc found by name '" + name + "', but address is different " + oldAddress
                     + " instead of " + address);
            }
         }
      }

      // For example, a loc named by the caller is stored at address 3, but the caller asks for 5.
      // The owner's locs at 5 are searched instead, and the loc at 3 is left unchanged.
      ImmutableSet<Train> locs = getEntitiesAt(getLocStore()::forOwner, getPlayer(), address);
      if (locs.isEmpty()) {
         // here we have not found anything
         return null;
      }
      if (protocolHint == null) {
         // Without a protocol hint, the set's first loc is taken. With a hint, any loc whose level
         // protocol matches is taken, and the result is null when none does.
         possession = locs.first();
      } else {
         possession = locs.findAnyMatch(item -> item.getLevel().protocol() == protocolHint);
      }
      if (possession != null) {
         if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("Loc found by address " + address + ", but name is different '"
                  + possession.getName() + "' instead of '" + name + "'");
         }
      }
      return possession;
   }

   protected final Train findLocByKey(ElementId locId, String locName, int locAddress, ProtocolType protocolHint) {
      // A missing id reduces the lookup to name and address. Otherwise the order is name, then the
      // owner's locs at the address, then every loc in the store by id. Each successful step
      // writes the missing address or id onto the loc it returns.
      if (!locId.isSet()) {
         // if no Id, then search by name
         return findOrCreateLoc(locName, locAddress, protocolHint);
      }

      // find loc by name
      Train loc = findLocByName(locName);
      if (loc != null) {
         ElementId former = loc.getElementId();
         if (former.isSet()) {
            // A name match whose id is set and matches is returned after its address is
            // overwritten with the requested one. A name match with a different id falls through
            // to the address search.
            if (former.sameValue(locId)) {
               // found by name with the same Id, so we use it
               loc.setAddress(AddressChain.ofCached(locAddress));
               return loc;
            }
         } else {
            // loc has no Id set, so it can take this one
            int oldAddress = loc.getAddress();
            // A name match without an id takes the requested id when its address is unassigned (0)
            // or already equal. In the unassigned case it also takes the address.
            if (oldAddress == 0) {
               if (LOG.isLoggable(Level.FINE)) {
                  LOG.fine("Loc found by name '" + locName + "', but without address, so give it address "
                        + locAddress);
               }
               loc.setAddress(AddressChain.ofCached(locAddress));
               loc.setElementId(locId);
               return loc;
            } else if (oldAddress == locAddress) {
               if (LOG.isLoggable(Level.FINE)) {
                  LOG.fine("Loc found by name '" + locName + "' and address " + locAddress);
               }
               loc.setElementId(locId);
               return loc;
            } else {
               if (LOG.isLoggable(Level.FINE)) {
                  LOG.fine("Loc found by name '" + locName + "', but address is different " + oldAddress
                        + " instead of " + locAddress);
               }
            }
         }
      }

      // continue searching locs at the address
      for (Train entity : getEntitiesAt(getLocStore()::forOwner, getPlayer(), locAddress)) {
         // The protocol filter applies only when a hint is given. A loc whose id matches is
         // returned; a loc with another id is skipped. The first loc at the address without an id
         // claims the requested id.
         if ((protocolHint != null) && (entity.getLevel().protocol() != protocolHint)) {
            // wrong protocol
            continue;
         }
         ElementId entityId = entity.getElementId();
         if (entityId.isSet()) {
            if (entityId.sameValue(locId)) {
               return entity;
            }
            continue;
         }
         if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("Loc found by address " + locAddress + ", but name is different '"
                  + entity.getName() + "' instead of '" + locName + "'");
         }
         // loc found by address and its Id is free. So we use it.
         entity.setElementId(locId);
         return entity;
      }

      // last try: search by Id only
      loc = findEntityMatching(getLocStore(), locId);
      if (loc != null) {
         loc.setAddress(AddressChain.ofCached(locAddress));
      }
      return loc;
   }

   protected final String makeUniqueLocName(String nameHint) {
      String candidate = nameHint;
      // Tries the hint first, then suffixes starting at 2, because the counter starts at 1 and is
      // incremented before use. For example, with "Tender" taken and "Tender-2" free, the result
      // is "Tender-2". The loop has no upper bound.
      int counter = 1;
      while (true) {
         // The store-wide name lookup is used, so names must be unique across all owners, not just
         // this one.
         Train possession = getLocStore().findByName(candidate);
         if (possession == null) {
            break;
         } else {
            candidate = nameHint + "-" + ++counter;
            continue;
         }
      }
      return candidate;
   }

   protected final String makeUniqueWagonName(String nameHint) {
      String candidate = nameHint;
      // Same suffix scheme as makeUniqueLocName, checked against the wagon store.
      int counter = 1;
      while (true) {
         RouteLink possession = getWagonStore().findByName(candidate);
         if (possession == null) {
            break;
         } else {
            candidate = nameHint + "-" + ++counter;
            continue;
         }
      }
      return candidate;
   }

   protected final RouteLink findWagonByKey(ElementId wagonId, String wagonName, int wagonAddress,
         ProtocolType protocolHint) {
      // Mirrors findLocByKey, but protocols are read with getProtocolType, and a missing id
      // delegates to findWagonByNameOrAddress.
      if (!wagonId.isSet()) {
         // if no Id, then search by name
         return findWagonByNameOrAddress(wagonName, wagonAddress, protocolHint);
      }

      // find wagon by name
      RouteLink vehicle = findWagonByName(wagonName);
      if (vehicle != null) {
         ElementId former = vehicle.getElementId();
         if (former.isSet()) {
            if (former.sameValue(wagonId)) {
               // found by name with the same Id, so we use it
               vehicle.setAddress(AddressChain.ofCached(wagonAddress));
               return vehicle;
            }
         } else {
            // vehicle has no Id set, so it can take this one
            int oldAddress = vehicle.getAddress();
            if (oldAddress == 0) {
               if (LOG.isLoggable(Level.FINE)) {
                  LOG.fine("Wagon found by name '" + wagonName + "', but without address, so give it address "
                        + wagonAddress);
               }
               vehicle.setAddress(AddressChain.ofCached(wagonAddress));
               vehicle.setElementId(wagonId);
               return vehicle;
            } else if (oldAddress == wagonAddress) {
               if (LOG.isLoggable(Level.FINE)) {
                  LOG.fine("Loc found by name '" + wagonName + "' and address " + wagonAddress);
               }
               vehicle.setElementId(wagonId);
               return vehicle;
            } else {
               if (LOG.isLoggable(Level.FINE)) {
                  LOG.fine("Loc found by name '" + wagonName + "', but address is different " + oldAddress
                        + " instead of " + wagonAddress);
               }
            }
         }
      }

      // continue searching wagons at the address
      ImmutableSet<RouteLink> wagons = getEntitiesAt(getWagonStore()::forOwner, getPlayer(), wagonAddress);
      for (RouteLink entity : wagons) {
         // Same rules as the loc address search. An id match returns, another id is skipped, and
         // the first wagon without an id claims the requested id.
         if ((protocolHint != null) && (entity.getProtocolType() != protocolHint)) {
            // wrong protocol
            continue;
         }
         ElementId entityId = entity.getElementId();
         if (entityId.isSet()) {
            if (entityId.sameValue(wagonId)) {
               return entity;
            }
            continue;
         }
         if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("Wagon found by address " + wagonAddress + ", but name is different '"
                  + entity.getName() + "' instead of '" + wagonName + "'");
         }
         // vehicle found by address and its Id is free. So we use it.
         entity.setElementId(wagonId);
         return entity;
      }

      // last try: search by Id only
      vehicle = findEntityMatching(getWagonStore(), wagonId);
      if (vehicle == null) {
         return null;
      }
      vehicle.setAddress(AddressChain.ofCached(wagonAddress));
      return vehicle;
   }

   protected final RouteLink findWagonByNameOrAddress(String wagonName, int wagonAddress,
         ProtocolType protocolHint) {
      // find wagon by name
      RouteLink vehicle = findWagonByName(wagonName);
      if (vehicle != null) {
         int oldAddress = vehicle.getAddress();
         if (oldAddress == 0) {
            if (LOG.isLoggable(Level.FINE)) {
               LOG.fine("Wagon found by name '" + wagonName + "', but without address, so give it address "
                     + wagonAddress);
            }
            vehicle.setAddress(AddressChain.ofCached(wagonAddress));
            return vehicle;
         } else if (oldAddress == wagonAddress) {
            if (LOG.isLoggable(Level.FINE)) {
               LOG.fine("Wagon found by name '" + wagonName + "' and address " + wagonAddress);
            }
            return vehicle;
         } else {
            if (LOG.isLoggable(Level.FINE)) {
               LOG.fine("Wagon found by name '" + wagonName + "', but address is different " + oldAddress
                     + " instead of " + wagonAddress);
            }
         }
      }
      // here we have not found by name or name does not match. So we search vehicles at address.
      ImmutableSet<RouteLink> wagons = getEntitiesAt(getWagonStore()::forOwner, getPlayer(), wagonAddress);
      if (wagons.isEmpty()) {
         return null;
      }
      if (protocolHint == null) {
         vehicle = wagons.first();
      } else {
         // With a hint, any wagon whose protocol type matches is taken, and the result is null
         // when none matches.
         vehicle = wagons.findAnyMatch(item -> item.getProtocolType() == protocolHint);
      }
      if (vehicle != null) {
         if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("Wagon found by address " + wagonAddress + ", but name is different '"
                  + vehicle.getName() + "' instead of '" + wagonName + "'");
         }
      }
      return vehicle;
   }

   // * * * * Context helpers * * * *

   protected final Accessory getLookupRenderer(Address3 address) {
      Zone moduleData = getPlayer().getDeviceData();
      // Returns null when the host has no device data.
      return moduleData != null ? moduleData.getAccessory(address) : null;
   }

   protected final int getLevelFor(AddressInfo addressingLevel, int address) {
      return context.getLimit(addressingLevel, address);
   }

   protected final int getLevelOf(AddressInfo addressingLevel) {
      return context.getDefaultLimit(addressingLevel);
   }

   protected final int getEntityLevel(RouteView possession) {
      return context.getVehicleSpeed(possession);
   }

   protected final void reportError(int duration) {
      // Only blocks the calling thread for the given number of milliseconds; nothing is sent to
      // the accessory.
      Sleeper.sleepMillis(duration);
   }

   //
   // Executors
   //

   public final void runOnUiThread(Runnable action) {
      // Posts to the display's scheduler when there is one. Otherwise the action runs at once on
      // the calling thread, so callers cannot rely on deferred execution.
      TaskScheduler scheduler = getGameState().getDisplay().getSettings();
      if (scheduler != null) {
         scheduler.post(action);
      } else {
         action.run();
      }
   }

   public final void setProgress(int eventId) {
      // Wraps the id in a ResponseStatus and sends it through dispatchEvent to the accessory's
      // notifyPosition.
      dispatchEvent(ResponseStatus.of(eventId));
   }

   public final void dispatchEvent(ResponseStatus event) {
      context.notifyPosition(event);
   }

   public final void setTitle(String message) {
      context.notifyName(message);
   }

   public final void sendDeviceData(String moduleData) {
      // The text becomes the description of a Zone without devices.
      sendDeviceData(Zone.create(moduleData));
   }

   public final void sendDeviceData(Zone moduleData) {
      context.notifyProperty(AccessoryProperty.DEVICE_DATA, moduleData);
   }

   public final void setMeasurementDevice(DeviceList measurementAddresses) {
      context.notifyProperty(AccessoryProperty.MEASUREMENT_DEVICES, measurementAddresses);
   }

   public final void setMarkers(ImmutableList<DeviceState> connections) {
      context.notifyConnections(connections);
   }

   public final void addNode(NodeList computerNode) {
      context.notifyProperty(AccessoryProperty.NODES, computerNode);
   }

   public final void reportIoError(IOException e) {
      // The exception goes to the accessory's callback, not to this class's logger.
      context.getCallback().onError(e);
   }

   public void registerListener(TrackState listener) {
      // Left open to overriding. By default the listener is passed to the accessory's
      // notifyOption.
      context.notifyOption(listener);
   }
}
