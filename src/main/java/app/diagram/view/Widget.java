/*
 * Base widget that binds one Block and listens to it through a single shared listener. replaceItem
 * moves the listener from the old block to the new one and calls onItemSet, and close removes it.
 * Listener callbacks route to overridable hooks, most of which just call notifyChanged. A release
 * is deferred and then clears the item only if that block is still bound. Type or entity property
 * events re-run onItemUpdated later, while other events repaint only when acceptsEvent allows.
 */
package app.diagram.view;

import app.board.item.Direction;
import app.collect.immutable.Messages;
import app.event.listener.EngineListenerBase;
import app.event.listener.OptionListener;
import app.layout.model2.AddressOptions;
import app.layout.model2.Block;
import app.layout.model2.DecoderProperty;
import app.layout.model2.PropertyStore;

/**
 * Base element bound to one observed item; it refreshes when the item changes.
 */
public abstract class Widget<G extends Prioritized, A extends Block> extends ElementWidget<G>
implements InputHandler {
	private static final String TITLE_KEY = Messages.translate("accessory.state");
	private A item;

	/**
	 * Protected, so subclasses such as ConnectedItemBase can register the same listener on further
	 * blocks.
	 */
	protected final EngineListenerBase listener = new OptionListener() {

		private void detachItem(Block that) {
			Widget.this.onItemDetached(that);
		}

		@Override
		public void onTargetChanged(Block item) {
			Widget.this.onItemAdded(item);
		}

		@Override
		public void onOptionsChanged(Block item, AddressOptions options) {
			Widget.this.onStateChanged();
		}

		@Override
		public void propertyChanged(Block item, DecoderProperty event, Object value) {
			Widget.this.onEvent(item, event);
		}

		@Override
		public void released(Block item) {
			// Detaching is deferred rather than run inside the release callback.
			Widget.this.defer(() -> detachItem(item));
		}

		@Override
		public void onStateChanged(Block item) {
			Widget.this.onItemRemoved(item);
		}
	};

	protected Widget() {
	}

	protected Widget(Direction direction) {
		super(direction);
	}

	private void onItemChanged(Block item) {
		onItemUpdated(item);
	}

	public final A getItem() {
		return item;
	}

	/**
	 * Refuses every property by default, so events that are not type or entity events cause no
	 * repaint unless a subclass opts in.
	 */
	protected boolean acceptsEvent(DecoderProperty event) {
		return false;
	}

	protected void onItemSet() {
		notifyChanged();
	}

	protected void onEvent(Block that, DecoderProperty event) {
		// Type or entity events are deferred and reach onItemUpdated; PathItem, for example, then
		// rereads the speed limit.
		if (event.isTypeOrEntity()) {
			defer(() -> onItemChanged(that));
		} else if (acceptsEvent(event)) {
			notifyChanged();
		}
	}

	@Override
	public void close() {
		PropertyStore item = this.item;
		if (item != null) {
			item.removeListener(listener);
			this.item = null;
		}
		super.close();
	}

	protected void onStateChanged() {
		notifyChanged();
	}

	protected void onItemAdded(Block item) {
		notifyChanged();
	}

	protected void onItemRemoved(Block item) {
		notifyChanged();
	}

	protected void onItemDetached(Block item) {
		// The identity check means a late release for a block that is no longer bound is ignored.
		if (this.item == item) {
			replaceItem(null);
		}
	}

	protected final void replaceItem(A item) {
		PropertyStore old = this.item;
		// Setting the same block again does nothing: the listener is not re-registered and
		// onItemSet is not called.
		if (old != item) {
			if (old != null) {
				old.removeListener(listener);
			}
			this.item = item;
			if (item != null) {
				item.addListener(listener);
			}
			
			onItemSet();
		}
	}

	protected void onItemUpdated(Block item) {
		notifyChanged();
	}

	public final AddressOptions getKeys() {
		Block currentItem = getItem();
		// With no item bound, the DEFAULT options are returned.
		return currentItem != null ? currentItem.getDirection() : AddressOptions.DEFAULT;
	}
}
