/*
 * Concrete feedback with no behaviour of its own beyond AbstractFeedback.
 */
package app.signal;

import app.layout.model2.FeedbackType;

public final class SimpleTrack extends AbstractFeedback {

	public SimpleTrack(String id, String name, FeedbackType type) {
		super(id, name, type);
	}
}
