package app.diagram.view;

import app.layout.model2.AddressOptions;

/**
 * provides address options
 *
 */
public interface KeySource {
	/**
	 * Supplies the address options this source exposes to its callers.
	 */
	AddressOptions getKeys();
}
