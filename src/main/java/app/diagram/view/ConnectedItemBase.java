/*
 * Extends the single-item widget so it also observes a second block through the same listener. A
 * detach of either block clears only the slot that holds it. Closing unregisters the second block
 * before the base class releases the first.
 */
package app.diagram.view;

import app.layout.model2.Block;
import app.layout.model2.PropertyStore;

/**
 * Widget that also observes a second item besides the main one.
 */
public abstract class ConnectedItemBase<G extends Prioritized, A extends Block> extends Widget<G, A> {
	private A item2;

	protected ConnectedItemBase() {
	}

	@Override
	public void close() {
		PropertyStore item = this.item2;
		if (item != null) {
			item.removeListener(listener);
			this.item2 = null;
		}
		super.close();
	}
	
	@Override
	protected final void onItemDetached(Block that) {
		if (getItem() == that) {
			replaceItem(null);
		} else if (getItem2() == that) {
			setItem2(null);
		}
	}

	public final A getItem2() {
		return item2;
	}

	protected final void setItem2(A item) {
		PropertyStore old = this.item2;
		// An identity comparison means setting the same block again neither re-registers the
		// listener nor calls onItemSet.
		if (old != item) {
			if (old != null) {
				old.removeListener(listener);
			}
			this.item2 = item;
			if (item != null) {
				item.addListener(listener);
			}
			onItemSet();
		}
	}
}
