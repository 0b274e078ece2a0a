/*
 * Keeps the registry of boosters and links each registered booster as a listener of the panel item
 * list for its accessory. Add, remove, replace-all and definition changes go first to the
 * registered BoosterListeners and then, when the info server has connections, to its responder.
 * Requests to control a booster or set its diagnostics go through the client session's dispatcher
 * when one exists. Otherwise they are applied locally: through the accessory for control requests
 * that it supports, or straight on the booster. Registry changes take the manager's lock; listener
 * events, releases and refreshes run after the lock is released.
 */
package app.signal;

import app.collect.immutable.Builders;
import app.collect.immutable.ImmutableList;
import app.event.listener.BoosterListener;
import app.io2.Category;
import app.io2.EventType;
import app.layout.model2.AddressChain;
import app.layout.model2.Booster;
import app.layout.model2.BoosterProperty;
import app.layout.model2.BoosterState;
import app.layout.model2.ControlType;
import app.layout.model2.PowerReading;
import app.loco.command.BoosterCommand;
import app.station.Accessory;

import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

/**
 * Manages resources related to {@link Booster}s.
 */
public class BoosterManager
		extends AbstractItemRegistry<Booster, BoosterProperty, BoosterListener>
		implements LocomotiveHandler {

	private static final Logger logger = Logger.getLogger(BoosterManager.class.getName());

	/**
	 * Creates one PanelItemList per accessory for the BOOSTERS control type on first request;
	 * addIfAbsent and remove reach it through findState to hook or unhook a booster, and clearAll2
	 * and refresh empty it.
	 */
	private final AbstractItemHandler<Booster,PanelItemList> boosterStates =
		new AbstractItemHandler<Booster,PanelItemList>(ControlType.BOOSTERS, this) {
			@Override
			protected PanelItemList createItem(Accessory t) {
				return new PanelItemList(t);
			}
		};

	protected BoosterManager(ComponentProvider provider) {
		super(provider, 0x10);
	}

	@Override
	public Booster createItem(String name, String address) {
		return new RelayedSignal(name, address);
	}

	@Override
	public final ImmutableList<Booster> addAll(Collection<Booster> elements) {
		ImmutableList<Booster> removed;
		List<Booster> retained;
		synchronized (this) {
			removed = getSnapshot();
			clearAll2();
			retained = null;
			for (Booster booster : elements) {
				if (!addIfAbsent(booster)) {
					// The builder is created only at the first rejection, so a call where every
					// element is accepted allocates nothing for it.
					if (retained == null)
						retained = Builders.createBuilder();
					retained.add(booster);
				}
			}
			removed = filterRegistered(removed);
		}
		if (retained != null)
			releaseAll(retained);
		releaseAll(removed);
		// One changed event covers the whole replacement; no per-booster added or removed events
		// are fired here.
		fireChanged();
		return ImmutableList.copyOf(retained);
	}

	@Override
	public final boolean remove(Booster booster) {
		Booster granted;
		synchronized (this) {
			granted = removeByName(booster.getName());
			if (granted != null) {
				PanelItemList state = findState(granted);
				if (state != null)
					state.removeListener(granted);
			}
		}
		if (granted != null) {
			granted.refresh();
			fireRemoved(booster);
		}
		return granted == booster;
	}

	@Override
	public final boolean add(Booster booster) {
		boolean success = addIfAbsent(booster);
		if (success)
			fireAdded(booster);
		else
			fireRemoved(booster);
		return success;
	}

	/**
	 * The booster is attached to this manager and made a listener of its accessory's list only
	 * when addInternal accepted it; a rejected booster is left untouched.
	 */
	private synchronized boolean addIfAbsent(Booster booster) {
		boolean success = addInternal(booster);
		if (success) {
			booster.attach(this);
			PanelItemList state = findState(booster);
			if (state != null)
				state.addListener(booster);
		}
		return success;
	}

	@Override
	public final void attach(Booster booster, BoosterState state) {
		if (booster.updateState(state)) {
			InfoServer host = getInfoServer();
			if (host != null && host.hasConnections())
				host.getResponder().sendValue(getItemType(), booster.getName(), EventType.BOOSTER_STATE_CHANGED, state);
		}
	}

	@Override
	public final void applyState(Booster booster, PowerReading state) {
		ClientSession client = getClientSession();
		if (client != null)
			client.getDispatcher().sendBoosterValue(booster, EventType.SET_BOOSTER_DIAGNOSTICS, state);
		else
			detach(booster, state);
	}

	@Override
	public final void detach(Booster booster, PowerReading state) {
		if (booster.updatePowerReading(state)) {
			InfoServer host = getInfoServer();
			if (host != null && host.hasConnections())
				host.getResponder().sendBoosterValue(booster, EventType.BOOSTER_DIAGNOSTICS_CHANGED, state);
		}
	}

	private void notifyAdded(Booster addedBooster, BoosterListener l) {
		l.onAdded(this, addedBooster);
	}

	private void notifyRemoved(Booster removedBooster, BoosterListener l) {
		l.onRemoved(this, removedBooster);
	}

	private void notifyChanged(BoosterListener l) {
		l.onChanged(this);
	}

	private void notifyDefinitionChanged(Booster b, BoosterProperty k, Object from, BoosterListener l) {
		l.onDefinitionChanged(this, b, k, from);
	}

	@Override
	protected final Category getItemType() {
		return Category.BOOSTER;
	}

	/**
	 * Returns the shared list for the accessory, creating it on first request.
	 */
	@Override
	public final PanelItemList createView(Accessory accessory) {
		return boosterStates.getOrCreate(accessory);
	}

	@Override
	public final void clear() {
		ImmutableList<Booster> removed = getSnapshot();
		clearAll2();
		releaseAll(removed);
		fireChanged();
	}

	@Override
	public void refresh() {
		super.refresh();
		boosterStates.clearItems();
	}

	@Override
	public final void applyControl(Booster booster, BoosterState state) {
		ClientSession client = getClientSession();
		if (client != null)
			client.getDispatcher().sendValue(getItemType(), booster.getName(), EventType.SET_BOOSTER_STATE, state);
		else {
			Accessory accessory = booster.getInterface();
			if (accessory != null && accessory.isSupported(ControlType.BOOSTERS))
				accessory.setObserver(new BoosterCommand(booster, state));
			else
				attach(booster, state);
		}
	}

	/**
	 * Each fire method notifies listeners, logs, and then informs a connected info server. Adds
	 * send the full booster, removes send only its name, and changes send the whole registry.
	 */
	protected final void fireAdded(Booster added) {
		notifyListeners(l -> notifyAdded(added, l));
		logger.finer("Booster added.");
		InfoServer host = getInfoServer();
		if (host != null && host.hasConnections())
			host.getResponder().sendItem(getItemType(), added.getName(), EventType.ADD, added);
	}

	protected final void fireRemoved(Booster removed) {
		notifyListeners(l -> notifyRemoved(removed, l));
		logger.finer("Booster removed.");
		InfoServer host = getInfoServer();
		if (host != null && host.hasConnections())
			host.getResponder().sendNameOnly(getItemType(), removed.getName(), EventType.REMOVE);
	}

	protected final void fireChanged() {
		notifyListeners(l -> notifyChanged(l));
		logger.finer("Boosters changed.");
		InfoServer host = getInfoServer();
		if (host != null && host.hasConnections())
			host.getResponder().sendSetAll(getItemType(), this);
	}

	@Override
	protected final void onDefinitionChanged(Booster item, BoosterProperty property, Object from) {
		notifyListeners(l -> notifyDefinitionChanged(item, property, from, l));
		logger.finer("Booster definition changed.");
	}

	/**
	 * Clears the registry and the per-accessory lists together; addAll and clear both use it.
	 */
	private void clearAll2() {
		clearAll();
		boosterStates.clearItems();
	}

	private PanelItemList findState(Booster booster) {
		return boosterStates.findHandler(booster);
	}

	@Override
	public final String toString() {
		return "Boosters";
	}

	@Override
	public final void applyBinding(AddressChain chain, Booster item) {
		boosterStates.handleUpdate(chain, item.getAddressChain(), item);
	}

	@Override
	public final void applyLocation(Accessory accessory, Booster item) {
		boosterStates.updateOwnership(accessory, item);
	}

}
