/*
 * Keeps the image, name and description views of one inflated list row, so bind can fill the row
 * without searching the view tree again.
 */
package app.ui.list;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.layout.model2.ControllerAccessory;

import nl.gallafen.android.application50.R;

public class ItemViewHolder<E extends ControllerAccessory> {
	protected final ImageView imageView;
	protected final TextView nameView;
	protected final TextView descriptionView;

	public ItemViewHolder(final View view) {
		this.imageView = (ImageView) view.findViewById(R.id.image);
		this.nameView = (TextView) view.findViewById(R.id.name);
		this.descriptionView = (TextView) view.findViewById(R.id.description);
	}

	/**
	 * The image view is not set here; subclasses such as ProgressViewHolder fill it.
	 */
	public void bind(final E item) {
		this.nameView.setText(item.getName());
		this.descriptionView.setText(item.getDescription());
	}
}
