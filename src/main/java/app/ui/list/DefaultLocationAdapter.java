package app.ui.list;

import android.view.View;

import app.layout.model2.Train;

/** Adapter implementation to display location list. */
public final class DefaultLocationAdapter extends LocationAdapter<Train> {
	/**
	 * Train rows use ProgressViewHolder, which adds a progress bar and info text.
	 */
	@Override
	protected ProgressViewHolder createHolder(final View view) { return new ProgressViewHolder(view); }
}
