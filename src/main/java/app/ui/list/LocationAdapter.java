package app.ui.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import app.layout.model2.ControllerAccessory;
import app.collect.immutable.ImmutableList;

import nl.gallafen.android.application50.R;

/**
 * Adapter over an immutable list. Subclasses must override createHolder(), because the base
 * version throws.
 */
public class LocationAdapter<E extends ControllerAccessory> extends BaseAdapter {
	/**
	 * Starts empty, so getCount() is 0 until setItems() is called.
	 */
	private ImmutableList<E> items = ImmutableList.empty();

	private View createView(final E item, final ViewGroup parent) {
		final View view = LayoutInflater.from(parent.getContext())
			.inflate(R.layout.listview_loc_item, parent, false /*attachToRoot*/);
		final ItemViewHolder holder = createHolder(view);
		// The holder is kept as the view tag, so a recycled view is rebound without new lookups.
		view.setTag(holder);
		return view;
	}

	private void bindView(final View view, final E item) {
		// A view without a holder tag is returned unbound.
		final ItemViewHolder<E> holder = (ItemViewHolder) view.getTag();
		if (holder != null) {
			holder.bind(item);
		}
	}

	public final void clear() {
		this.items = ImmutableList.empty();
		// Makes the list re-query the count and redraw its rows.
		notifyDataSetChanged();
	}

	/** Set of items to display */
	public final void setItems(final ImmutableList<E> values) { this.items = values; notifyDataSetChanged(); }

	/** Subclasses supply the view holder */
	protected ItemViewHolder<E> createHolder(final View view) { throw new NullPointerException(); }

	///////////////////////////
	// Adapter implementation

	/** Total number of items */
	@Override
	public final int getCount() { return items.size(); }

	/**
	 * Retrieve a specific item from {@link #items}.
	 *
	 * @param position the index of the item to return
	 */
	@Override
	public final E getItem(final int position) { return (position < items.size()) ? items.get(position) : null; }

	/** @return The index of the specified item */
	public final int indexOf(final E item) { return items.indexOf(item); }

	/** @return The index of the specified item */
	public final int indexOfRange(final E item, final int start, final int end) { return items.indexOfRange(item, start, end); }

	/**
	 * Return the primary key of an item. Returns the {@code position} of the item.
	 *
	 * @param position the index of the item to return
	 */
	@Override
	public final long getItemId(final int position) { return position; }

	/**
	 * Fill the view for the current object.
	 *
	 * @param position The position of the item within the adapter's data set of the item whose view we want - passed in
	 *                 to method argument
	 * @param convertView The old view used to recycle - passed in to method argument
	 * @param parent The parent that this view will eventually be attached to - passed in to method
	 */
	@Override
	public final View getView(final int position, final View convertView, final ViewGroup parent) {
		// A position past the end gives null, and the view is returned without binding.
		final E item = getItem(position);
		// A recycled view is reused as it is. It must come from createView() for its tag to hold a
		// holder.
		View view = (convertView != null) ? convertView : createView(item, parent);
		if (item != null) {
			bindView(view, item);
		}
		return view;
	}
}
