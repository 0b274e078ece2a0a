/*
 * Keeps Signal3 feedbacks in an immutable, insertion-ordered list. add and remove return a new
 * set, or this when nothing changes. The constructor is private, and of, add and remove send every
 * empty result to EMPTY, so no other empty instance exists. Iteration, forEach and collectInto all
 * walk the backing list in order.
 */
package app.layout.model2;

import app.collect.immutable.ImmutableList;

import java.util.Collection;
import java.util.Iterator;
import java.util.function.Consumer;

public final class FeedbackSet implements Iterable<Signal3>, Collectable<Signal3> {

    public static final FeedbackSet EMPTY = new FeedbackSet(ImmutableList.empty());

    private final ImmutableList<Signal3> feedbacks;

    public static final FeedbackSet of(ImmutableList<Signal3> feedbacks) {
        return feedbacks.isEmpty() ? EMPTY : new FeedbackSet(feedbacks);
    }

    private FeedbackSet(ImmutableList<Signal3> feedbacks) {
        this.feedbacks = feedbacks;
    }

    public boolean contains(Signal3 feedback) {
        return feedbacks.contains(feedback);
    }

    /**
     * True as soon as any feedback reports isLocked; an empty set gives false.
     */
    public boolean hasOccupied() {
        for (Signal3 feedback : feedbacks) {
            if (feedback.isLocked()) {
                return true;
            }
        }
        return false;
    }

    public FeedbackSet add(Signal3 feedback) {
        // Checks contains first, so adding a feedback that is already present returns this and no
        // second copy is appended.
        return contains(feedback) ? this : new FeedbackSet(feedbacks.withAppended(feedback));
    }

    public FeedbackSet remove(Signal3 feedback) {
        final ImmutableList<Signal3> addresses = feedbacks.removeElement(feedback);
        // Removing the last feedback yields EMPTY. If removeElement returns the same list because
        // the feedback was absent, this is returned.
        return addresses.isEmpty() ? EMPTY : addresses == feedbacks ? this : new FeedbackSet(addresses);
    }

    @Override public boolean equals(Object o) {
        return this == o || o != null && FeedbackSet.class == o.getClass() && feedbacks.contentEquals(((FeedbackSet) o).feedbacks);
    }

    @Override public void collectInto(Collection<? super Signal3> output) {
        for (Signal3 feedback : feedbacks) {
            output.add(feedback);
        }
    }

    @Override public void forEach(Consumer<? super Signal3> consumer) {
        feedbacks.forEach(consumer);
    }

    @Override public int count() {
        return feedbacks.size();
    }

    @Override public int hashCode() {
        return feedbacks.hashCode();
    }

    public boolean isEmpty() {
        return feedbacks.isEmpty();
    }

    @Override public Iterator<Signal3> iterator() {
        return feedbacks.iterator();
    }

    public ImmutableList<Signal3> getItems() {
        return feedbacks;
    }

    public int size() {
        return feedbacks.size();
    }

    @Override public String toString() {
        return "Feedbacks: " + feedbacks;
    }
}
