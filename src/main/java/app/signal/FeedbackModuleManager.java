/*
 * Maps the feedbacks of one accessory onto FeedbackModule pages created on demand by the
 * IndexedPool base, whose page size getPageSize sets at 16. Any method that may create pages
 * records the pool count under the lock. After releasing the lock, it activates the pages added
 * since, which tells FeedbackModuleListener listeners that a module was added. Bit updates come in
 * through findUnitAt and findUnitByIndex, placement changes through addListener, removeListener,
 * addAll and setFeedbackPosition. onBatch registers module observers on the accessory when the
 * owning manager is not active.
 */
package app.signal;

import app.event.listener.FeedbackModuleListener;
import app.layout.model2.AddressChain;
import app.layout.model2.ChainNode2;
import app.layout.model2.ControlType;
import app.layout.model2.ItemSource;
import app.layout.model2.SortableObject;
import app.layout.model2.Signal3;
import app.layout.model2.TimedValue;
import app.loco.command.FeedbackCommand;
import app.station.Accessory;

import java.util.List;
import java.util.logging.Logger;

/**
 * Manages the feedback modules of one accessory and updates the feedback
 * information when triggered.
 * 
 */
public final class FeedbackModuleManager
		extends IndexedPool<Signal3, FeedbackModule, FeedbackModuleListener> {

	private static final Logger LOG = Logger.getLogger(FeedbackModuleManager.class.getName());

	/**
	 * The owning registry: createItem hands it to each module, setFeedbackPosition uses it to
	 * check the feedback is still registered, and onBatch checks whether it is active.
	 */
	private final SignalListener manager;

	/**
	 * Creates a new feedback modules manager.
	 * 
	 * @param manager   the feedback manager
	 * @param accessory the accessory
	 */

	public FeedbackModuleManager(SignalListener manager, Accessory accessory) {
		super(accessory);
		this.manager = manager;
	}

	@Override
	protected int getPageSize() {
		return 16;
	}

	private void notifyModuleAdded(FeedbackModule module, FeedbackModuleListener listener) {
		listener.moduleAdded(this, module);
	}

	private void notifyModuleRemoved(FeedbackModule module, FeedbackModuleListener listener) {
		listener.moduleRemoved(this, module);
	}

	/**
	 * Here address goes to getOrCreate as the page index itself, unlike findUnitByIndex, which
	 * derives the page with pageOf. New pages are activated with the owner's state before the bits
	 * are set, and the module is returned only if setMaskedBits reports a change.
	 */
	FeedbackModule findUnitAt(int address, int selectedOutput, int runLength) {
		FeedbackModule m;
		List<FeedbackModule> tail;
		synchronized (this) {
			// Count taken before creation, so getItemsAfter(size) yields only the pages made by
			// this call, which is empty when the page already existed.
			int size = getCount();
			m = getOrCreate(address);
			tail = getItemsAfter(size);
		}
		if (m != null) {
			activateAll(tail, isOwnerActive());
			if (m.setMaskedBits(selectedOutput, runLength))
				return m;
		}
		return null;
	}

	@Override
	public void removeListener(Signal3 feedback) {
		AddressChain chain = feedback.getAddressChain();
		if (chain == null)
			return;
		FeedbackModule m = getItem(pageOf(chain.getAddress()));
		if (m != null)
			m.detachChain(chain, feedback, isOwnerActive());
	}

	/**
	 * offset is the address minus the page's start index, so the flag is set relative to its
	 * module; new pages are always activated with false here, whatever the owner's state.
	 */
	FeedbackModule findUnitByIndex(int address, boolean value) {
		int subAddress = pageOf(address);
		FeedbackModule module;
		List<FeedbackModule> tail;
		synchronized (this) {
			int size = getCount();
			module = getOrCreate(subAddress);
			tail = getItemsAfter(size);
		}
		if (module != null) {
			int offset = address - startIndexOfPage(subAddress);
			activateAll(tail, false);
			if (module.setFlag(offset, value))
				return module;
		}
		return null;
	}

	/**
	 * Used for a blocked feedback; does nothing when the feedback has no address chain or getItem
	 * finds no page for it.
	 */
	void removeFeedbackFrom(Signal3 feedback) {
		AddressChain chain = feedback.getAddressChain();
		if (chain == null)
			return;
		int id = chain.getAddress();
		int subAddress = pageOf(id);
		FeedbackModule module = getItem(subAddress);
		if (module != null)
			module.updateBit(feedback);
	}

	/**
	 * Rebuilds all pages: it drains the old ones and attaches each feedback of this accessory that
	 * has an address chain to its page, skipping the rest. After the lock, listeners get removal
	 * events for the drained pages and addition events for the rebuilt ones, even when the same
	 * addresses come back.
	 */
	@Override
	public void addAll(Iterable<Signal3> feedbacks) {
		Accessory accessory = getPanel();
		boolean withBlockOwner = isOwnerActive();
		List<FeedbackModule> oldSensors;
		List<FeedbackModule> newSensors;
		synchronized (this) {
			oldSensors = drainItems();
			for (Signal3 feedback : feedbacks) {
				if (feedback.getAccessory() == accessory) {
					AddressChain path = feedback.getAddressChain();
					if (path != null) {
						FeedbackModule module = getOrCreate(pageOf(path.getAddress()));
						if (module != null)
							module.attach(feedback, withBlockOwner);
					}
				}
			}
			newSensors = getItemsAfter(0);
		}
		deactivateAll(oldSensors);
		activateAll(newSensors, withBlockOwner);
	}

	/**
	 * Does nothing when the owning manager is active, the list is empty, or the accessory is
	 * missing or lacks FEEDBACKS support; otherwise each module's type becomes a FeedbackCommand
	 * passed to setObserver.
	 */
	@Override
	protected void onBatch(List<FeedbackModule> sensorModules) {
		if (manager.isActive())
			return;
		if (!sensorModules.isEmpty()) {
			Accessory accessory = getPanel();
			if (accessory != null && accessory.isSupported(ControlType.FEEDBACKS)) {
				for (ItemSource m : sensorModules) {
					int index = m.getModuleType();
					accessory.setObserver(new FeedbackCommand(index));
				}
			}
		}
	}

	/**
	 * A feedback without an address chain is ignored; page creation happens under the lock, and
	 * attaching and activation happen outside it.
	 */
	@Override
	public void addListener(Signal3 feedback) {
		AddressChain path = feedback.getAddressChain();
		if (path == null)
			return;
		FeedbackModule module;
		List<FeedbackModule> newSensors;
		synchronized (this) {
			int old = getCount();
			module = getOrCreate(pageOf(path.getAddress()));
			newSensors = getItemsAfter(old);
		}
		boolean withBlockOwner = isOwnerActive();
		if (module != null)
			module.attach(feedback, withBlockOwner);
		activateAll(newSensors, withBlockOwner);
	}

	/**
	 * Does nothing when the registry holds a different object, or none, under this name; otherwise
	 * it detaches the feedback from the old page, activates any new page, and then attaches it to
	 * the new page.
	 */
	public void setFeedbackPosition(AddressChain path, Signal3 feedback) {
		FeedbackModule oldModule;
		FeedbackModule module;
		List<FeedbackModule> newSensors;
		synchronized (this) {
			SortableObject old = manager.findByName(feedback.getName());
			if (old != feedback) {
				module = oldModule = null;
				newSensors = null;
			} else {
				int size = getCount();
				// the previous chain locates the old module, the current one the new module
				oldModule = path != null ? getItem(pageOf(path.getAddress())) : null;
				AddressChain oldPath = feedback.getAddressChain();
				module = oldPath != null ? getOrCreate(pageOf(oldPath.getAddress())) : null;
				newSensors = getItemsAfter(size);
			}
		}
		boolean withBlockOwner = isOwnerActive();
		if (oldModule != null)
			oldModule.detachChain(path, feedback, withBlockOwner);
		activateAll(newSensors, withBlockOwner);
		if (module != null)
			module.attach(feedback, withBlockOwner);
	}

	@Override
	protected FeedbackModule createItem(int address, int size) {
		return new FeedbackModule(manager, address, size, 16);
	}

	@Override
	protected void activate(FeedbackModule unit) {
		forEachListener(l -> notifyModuleAdded(unit, l));
		LOG.finer("Feedback module added.");
	}

	@Override
	protected void deactivate(FeedbackModule unit) {
		forEachListener(l -> notifyModuleRemoved(unit, l));
		LOG.finer("Feedback module removed.");
	}

	/**
	 * An address of zero or less gives null, as does an offset outside the module's slot range.
	 */
	public final ChainNode2 getFeedbackAt(int address) {
		if (address <= 0)
			return null;
		int subindex = pageOf(address);
		synchronized (this) {
			ItemSource module = getItem(subindex);
			if (module != null) {
				int offset = address - module.getOffset();
				if (offset >= 0 && offset < module.getSlotCount())
					return module.getEntry(offset);
			}
		}
		return null;
	}

	/**
	 * Unlike getFeedbackAt, it reads without taking this lock and accepts any address; null means
	 * there is no page or the offset is out of range.
	 */
	public TimedValue getFeedbackById(int feedbackId) {
		FeedbackModule module = getItem(pageOf(feedbackId));
		if (module != null) {
			int offset = feedbackId - module.getOffset();
			if (offset >= 0 && offset < module.getSlotCount())
				return TimedValue.ofBoolean(module.isBitSet(offset));
		}
		return null;
	}

}
