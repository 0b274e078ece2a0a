/*
 * Holds an immutable sequence of TrainAssignment with one active entry. A single train lives only
 * in activeTrain, with an empty list, while two or more live in trains. FREE and ZOMBIE stand for
 * no train and differ only by identity. Every operation returns this when nothing changes,
 * otherwise a new sequence, mostly through ofList or ofActive so the single and empty forms stay
 * normalized. Trains are matched by RollingStock identity.
 */
package app.layout.model2;

import app.collect.immutable.Checks;
import app.collect.immutable.ImmutableList;
import app.signal.LocoUtils;

import java.util.Collection;
import java.util.function.Consumer;
import java.util.function.Predicate;

public final class TrainSequence implements Collectable<RollingStock> {

    private static final ImmutableList<TrainAssignment> EMPTY_TRAINS = ImmutableList.empty();

    /**
     * Returned by ofList for an empty list with a negative active index, and by detachTrain when
     * the last train leaves.
     */
    public static final TrainSequence FREE = new TrainSequence(null, EMPTY_TRAINS);

    /**
     * Holds the same empty fields as FREE, so isZombie, getActiveIndex and toString tell them
     * apart with ==. ofList returns it for an empty list with an index of zero or more.
     */
    public static final TrainSequence ZOMBIE = new TrainSequence(null, EMPTY_TRAINS);

    /**
     * Null only in FREE and ZOMBIE; with two or more trains it is always one of the elements of
     * trains.
     */
    private final TrainAssignment activeTrain;

    /**
     * Never holds a single element, because ofList and detachTrain turn one remaining train into
     * the single form. With two or more trains it holds all of them, the active one included.
     */
    private final ImmutableList<TrainAssignment> trains;

    private TrainSequence(TrainAssignment activeTrain, ImmutableList<TrainAssignment> trains) {
        this.activeTrain = activeTrain;
        this.trains = trains;
    }

    /**
     * An activeIndex outside 0..1 falls back to 0, so ofTwo(-1, a, b) makes a active.
     */
    public static TrainSequence ofTwo(int activeIndex, TrainAssignment train1, TrainAssignment train2) {
        Checks.requireNonNull(train1, "train1");
        Checks.requireNonNull(train2, "train2");
        final ImmutableList<TrainAssignment> trains = ImmutableList.of2(train1, train2);
        final int i = activeIndex < 0 || activeIndex > 1 ? 0 : activeIndex;
        final TrainAssignment activeTrain = trains.get(i);
        return new TrainSequence(activeTrain, trains);
    }

    /**
     * An empty list gives FREE or ZOMBIE by the sign of the index, and one element gives the
     * single form whatever the index. An out-of-range index picks the first train. Callers append
     * and pass the old size, e.g. 3 trains grow to 4 with index 3, making the new last train
     * active.
     */
    public static TrainSequence ofList(int activeIndex, ImmutableList<TrainAssignment> trains) {
        final int size = trains.size();
        if (size == 0) {
            return activeIndex < 0 ? FREE : ZOMBIE;
        }
        if (size == 1) {
            return ofActive(trains.getFirst());
        }
        final int i = activeIndex < 0 || activeIndex >= size ? 0 : activeIndex;
        final TrainAssignment activeTrain = trains.get(i);
        return new TrainSequence(activeTrain, trains);
    }

    public static TrainSequence ofActive(TrainAssignment train) {
        Checks.requireNonNull(train, "activeTrain");
        return new TrainSequence(train, EMPTY_TRAINS);
    }

    /**
     * True with two or more trains, or with a single active train that is not controlling; FREE
     * and ZOMBIE give false.
     */
    public boolean isMoving() {
        return activeTrain != null && (!trains.isEmpty() || !activeTrain.isControlling());
    }

    public boolean isActiveRunning() {
        return activeTrain != null && activeTrain.isControlling();
    }

    public boolean isZombie() {
        return this == ZOMBIE;
    }

    /**
     * Nothing changes when there is no active train or it already faces side. Otherwise a copy
     * with the new speed replaces the active train at its position and stays active. If indexOf
     * cannot find it in the list, this is returned.
     */
    public TrainSequence advance(TrackSide side, float speed) {
        if (activeTrain == null || activeTrain.getDirection() == side) {
            return this;
        }
        final TrainAssignment activeTrain = this.activeTrain.withSpeed(speed);
        if (trains.isEmpty()) {
            return ofActive(activeTrain);
        }
        final int index = trains.indexOf(this.activeTrain);
        return index < 0 ? this : ofList(index, trains.set2(index, activeTrain));
    }

    /**
     * Moves the active mark to the train's existing assignment without changing the list. In the
     * single form any other train returns this, because indexOfTrain matches only the active one.
     */
    public TrainSequence activate(RollingStock train) {
        if (activeTrain != null && activeTrain.getTrain() == train) {
            return this;
        }
        final int i = indexOfTrain(train);
        if (i < 0) {
            return this;
        }
        return new TrainSequence(trains.get(i), trains);
    }

    /**
     * Adds or updates train at one end and makes it active. In the single form, the same train
     * gets the new control, and another train forms a pair: first for a prev side, second
     * otherwise. In the list form, a next side checks the first element and any other side the
     * last. The train is updated in place when it matches, otherwise prepended or appended.
     */
    public TrainSequence extend(RollingStock train, TrackSide side, double distance, Signal3 feedback) {
        if (activeTrain == null) {
            return new TrainSequence(TrainAssignment.ofControl(train, side, distance, feedback), EMPTY_TRAINS);
        }
        if (trains.isEmpty()) {
            if (activeTrain.getTrain() == train) {
                return ofActive(activeTrain.withControl(side, distance, feedback));
            }
            final TrainAssignment trainNode = TrainAssignment.ofControl(train, side, distance, feedback);
            return side.isPrev()
                    ? ofTwo(0, trainNode, activeTrain)
                    : ofTwo(1, activeTrain, trainNode);
        }
        if (side.isNext()) {
            final TrainAssignment train1 = trains.getFirst();
            if (train1.getTrain() == train) {
                return ofList(0, trains.set2(0, train1.withControl(side, distance, feedback)));
            }
            final ImmutableList<TrainAssignment> trains = this.trains.prepend(TrainAssignment.ofControl(train, side, distance, feedback));
            return ofList(0, trains);
        }
        final int size = trains.size();
        final TrainAssignment train1 = trains.getLast();
        if (train1.getTrain() == train) {
            return ofList(size - 1, trains.set2(size - 1, train1.withControl(side, distance, feedback)));
        }
        return ofList(size, trains.append(TrainAssignment.ofControl(train, side, distance, feedback)));
    }

    /**
     * Train should exist within the collection.
     */
    public TrainSequence step(RollingStock train, double distance, Signal3 feedback) {
        // A train that is not found returns this. In the list form the active index is read before
        // the entry is replaced, so the active train stays active. An unchanged assignment
        // instance also returns this.
        final int i = indexOfTrain(train);
        if (i < 0) {
            return this;
        }
        if (trains.isEmpty()) {
            final TrainAssignment stepped = activeTrain.withDistanceFeedback(distance, feedback);
            if (activeTrain == stepped) {
                return this;
            }
            return ofActive(stepped);
        }
        final RollingStock activeId = activeTrain.getTrain();
        final int activeIndex = activeId == train ? i : indexOfTrain(activeId);
        final TrainAssignment trainNode = trains.get(i);
        final TrainAssignment stepped = trainNode.withDistanceFeedback(distance, feedback);
        return trainNode == stepped ? this : ofList(activeIndex, trains.set2(i, stepped));
    }

    /**
     * Does not take the train out: its assignment is replaced by releasing(). In the list form its
     * index goes to ofList, so the released train becomes active. A missing train, or releasing()
     * returning the same instance, leaves this.
     */
    public TrainSequence removeTrain(RollingStock train) {
        if (activeTrain == null) {
            return this;
        }
        if (trains.isEmpty() && activeTrain.getTrain() == train) {
            final TrainAssignment train1 = activeTrain.releasing();
            return train1 == activeTrain ? this : ofActive(train1);
        }
        final int i = trains.indexWhere(e -> e.getTrain() == train);
        if (i < 0) {
            return this;
        }
        final TrainAssignment trainNode = trains.get(i);
        final TrainAssignment train1 = trainNode.releasing();
        return trainNode == train1 ? this : ofList(i, trains.set2(i, train1));
    }

    /**
     * Replaces the entry with the same RollingStock and makes it active; a train that is not
     * present returns this.
     */
    public TrainSequence setBlockTrain(TrainAssignment train) {
        Checks.requireNonNull(train, "blockTrain");
        final int i = indexOfTrain(train.getTrain());
        if (i < 0) {
            return this;
        }
        if (trains.isEmpty()) {
            return new TrainSequence(train, EMPTY_TRAINS);
        }
        return new TrainSequence(train, trains.set2(i, train));
    }

    /**
     * The new assignment's own direction chooses the end: next goes to the front, any other to the
     * back. The index passed to ofTwo or ofList makes the new train active. With no active train
     * it becomes the single train.
     */
    private TrainSequence insertTrainAt(TrainAssignment train) {
        if (activeTrain == null) {
            return ofActive(train);
        }
        final int size = trains.size();
        if (train.getDirection().isNext()) {
            if (size == 0) {
                return ofTwo(0, train, activeTrain);
            }
            return ofList(0, trains.prepend(train));
        }
        if (size == 0) {
            return ofTwo(1, activeTrain, train);
        }
        return ofList(size, trains.append(train));
    }

    /**
     * The four enter methods differ only in the TrainAssignment factory, and each returns this
     * when the train is already present.
     */
    public TrainSequence enterNext(RollingStock train, TrackSide side) {
        return hasTrainOn(train) ? this : insertTrainAt(TrainAssignment.ofRoute(train, side));
    }

    public TrainSequence enterNextWithLink(RollingStock train, TrackSide side, TrackRoute items) {
        return hasTrainOn(train) ? this : insertTrainAt(TrainAssignment.ofRouteItems(train, side, items));
    }

    public TrainSequence enterPrevious(RollingStock train, TrackSide side) {
        return hasTrainOn(train) ? this : insertTrainAt(TrainAssignment.ofShunt(train, side));
    }

    public TrainSequence enterPreviousWithLink(RollingStock train, TrackSide side, TrackRoute items) {
        return hasTrainOn(train) ? this : insertTrainAt(TrainAssignment.ofShuntItems(train, side, items));
    }

    /**
     * Here the side argument chooses the end, not the assignment's direction: prev goes to the
     * front, any other side to the back. The new assignment becomes active.
     */
    public TrainSequence enterReleasing(RollingStock train, TrackSide side) {
        if (hasTrainOn(train)) {
            return this;
        }
        final TrainAssignment assignment = TrainAssignment.ofReleasing(train, side);
        if (activeTrain == null) {
            return ofActive(assignment);
        }
        if (side.isPrev()) {
            if (trains.isEmpty()) {
                return ofTwo(0, assignment, activeTrain);
            }
            return ofList(0, trains.prepend(assignment));
        }
        final int size = trains.size();
        if (size == 0) {
            return ofTwo(1, activeTrain, assignment);
        }
        return ofList(size, trains.append(assignment));
    }

    /**
     * Follows step: withItems replaces the entry, the current active index is kept, and this is
     * returned when the instance is unchanged.
     */
    public TrainSequence setTrainItems(RollingStock train, TrackRoute items) {
        final int i = indexOfTrain(train);
        if (i < 0) {
            return this;
        }
        if (trains.isEmpty()) {
            final TrainAssignment train1 = activeTrain.withItems(items);
            if (activeTrain == train1) {
                return this;
            }
            return ofActive(train1);
        }
        final RollingStock activeId = activeTrain.getTrain();
        final int activeIndex = activeId == train ? i : indexOfTrain(activeId);
        final TrainAssignment train1 = trains.get(i);
        final TrainAssignment updated = train1.withItems(items);
        return train1 == updated ? this : ofList(activeIndex, trains.set2(i, updated));
    }

    /**
     * Always builds a new sequence, even if withState returns the same assignment. In the single
     * form, a match from indexOfTrain means activeTrain is this train.
     */
    public TrainSequence withLockState(RollingStock train, LockState state, float speed) {
        final int i = indexOfTrain(train);
        if (i < 0) {
            return this;
        }
        if (trains.isEmpty()) {
            return ofActive(activeTrain.withState(state, speed));
        }
        final RollingStock activeId = activeTrain.getTrain();
        final int activeIndex = activeId == train ? i : indexOfTrain(activeId);
        final TrainAssignment trainNode = this.trains.get(i).withState(state, speed);
        return ofList(activeIndex, trains.set2(i, trainNode));
    }

    /**
     * Removes the train. The single form becomes FREE, and two trains shrink to the single form.
     * Otherwise the active mark moves to the new first train when index 0 was removed, and to the
     * new last train in every other case. Removing index 2 of 4 makes the third remaining train
     * active.
     */
    public TrainSequence detachTrain(RollingStock train) {
        final int i = indexOfTrain(train);
        if (i < 0) {
            return this;
        }
        if (trains.isEmpty()) {
            return FREE;
        }
        final ImmutableList<TrainAssignment> trains = this.trains.removeAt(i);
        final int size = trains.size();
        if (size == 0) {
            return FREE;
        }
        if (size == 1) {
            return new TrainSequence(trains.getFirst(), EMPTY_TRAINS);
        }
        return new TrainSequence(i == 0 ? trains.getFirst() : trains.getLast(), trains);
    }

    /**
     * Clears feedback, matched by identity, from every assignment holding it. The active index is
     * read before any change, and copying into the array starts at the first match. With no match,
     * this is returned.
     */
    public TrainSequence withoutFeedback(Signal3 feedback) {
        if (trains.isEmpty()) {
            return activeTrain != null && activeTrain.getFeedback() == feedback
                    ? new TrainSequence(activeTrain.withFeedback(null), EMPTY_TRAINS)
                    : this;
        }
        TrainAssignment train;
        for (int i = 0, l = trains.size(); i < l; i++) {
            if ((train = trains.get(i)).getFeedback() == feedback) {
                final int active = getActiveIndex();
                final TrainAssignment[] trains = new TrainAssignment[l];
                int j = 0;
                // recopy previous links
                while (j < i) {
                    trains[j] = this.trains.get(j++);
                }
                train = train.withFeedback(null);
                trains[i++] = train;
                while (i < l) {
                    if ((train = this.trains.get(i)).getFeedback() == feedback) {
                        train = train.withFeedback(null);
                    }
                    trains[i++] = train;
                }
                return ofList(active, ImmutableList.copyOfArray(trains));
            }
        }
        return this;
    }

    public boolean hasTrainOn(RollingStock train) {
        if (trains.isEmpty()) {
            return activeTrain != null && activeTrain.getTrain() == train;
        }
        return trains.anyMatch(e -> e.getTrain() == train);
    }

    /**
     * Compares train identities position by position, so order matters. Empty and single forms
     * compare active ids, which makes FREE and ZOMBIE match each other.
     */
    public boolean hasSameTrains(TrainSequence other) {
        final int size = trains.size();
        if (size != other.trains.size()) {
            return false;
        }
        if (size == 0) {
            return getActiveId() == other.getActiveId();
        }
        for (int i = 0; i < size; i++) {
            if (trains.get(i).getTrain() != other.trains.get(i).getTrain()) {
                return false;
            }
        }
        return true;
    }

    /**
     * A sequence without an active train equals only itself, so FREE and ZOMBIE never equal each
     * other. hashCode uses just the active train, which equal sequences share.
     */
    @Override public boolean equals(Object o) {
        return this == o || o != null && TrainSequence.class == o.getClass()
                && activeTrain != null && activeTrain.equals(((TrainSequence) o).activeTrain)
                && trains.contentEquals(((TrainSequence) o).trains);
    }

    /**
     * Reports either the list or the single active train, never both, so the active train is not
     * added twice.
     */
    @Override public void collectInto(Collection<? super RollingStock> output) {
        if (!trains.isEmpty()) {
            trains.forEach(train -> output.add(train.getTrain()));
        }
        else if (activeTrain != null) {
            output.add(activeTrain.getTrain());
        }
    }

    @Override public int count() {
        return size();
    }

    public void forEach(Consumer<TrainAssignment> output) {
        if (!trains.isEmpty()) {
            trains.forEach(output);
        }
        else if (activeTrain != null) {
            output.accept(activeTrain);
        }
    }

    @Override public int hashCode() {
        return activeTrain != null ? activeTrain.hashCode() : 0;
    }

    /**
     * The single form ignores i and returns the active train, which is null for FREE and ZOMBIE.
     */
    public TrainAssignment trainAt(int i) {
        return trains.isEmpty() ? activeTrain :  trains.get(i);
    }

    /**
     * The single form returns the active train for any side. In the list form, PREV gives the
     * first element, NEXT the last, and any other side null.
     */
    public TrainAssignment getAdjacent(TrackSide side) {
        if (trains.isEmpty()) {
            return activeTrain;
        }
        return switch (side) {
            case PREV -> trains.getFirst();
            case NEXT -> trains.getLast();
            default   -> null;
        };
    }

    public TrainAssignment findTrain(RollingStock id) {
        if (activeTrain == null) {
            return null;
        }
        if (activeTrain.getTrain() == id) {
            return activeTrain;
        }
        return trains.findAnyMatch(e -> e.getTrain() == id);
    }

    public TrainAssignment getActiveTrain() {
        return activeTrain;
    }

    public TrackSide getDirection() {
        return activeTrain != null ? activeTrain.getDirection() : TrackSide.NONE;
    }

    /**
     * FREE gives -1 and ZOMBIE 0; otherwise the active train's position, which is 0 in the single
     * form.
     */
    public int getActiveIndex() {
        if (activeTrain == null) {
            return isZombie() ? 0 : -1;
        }
        return indexOfTrain(activeTrain.getTrain());
    }

    public RollingStock getActiveId() {
        return activeTrain != null ? activeTrain.getTrain() : null;
    }

    public int size() {
        if (activeTrain == null) {
            return 0;
        }
        return trains.isEmpty() ? 1 : trains.size();
    }

    /**
     * Steps away from the train in its own direction. Next looks one past the first match, and any
     * other direction one before the last match. With [A, B, C], B facing next gives C and facing
     * prev gives A. A train not in the list becomes 0 or -2 after the step and gives null.
     */
    public TrainAssignment getNeighbour(TrainAssignment train) {
        if (trains.isEmpty()) {
            return null;
        }
        final RollingStock id = train.getTrain();
        final TrackSide side = train.getDirection();
        final Predicate<TrainAssignment> condition = e -> e.getTrain() == id;
        final int i;
        if (side.isNext()) {
            i = trains.indexWhere(condition) + 1;
            if (i == 0 || i == trains.size()) {
                return null;
            }
        }
        else {
            i = trains.lastIndexWhere(condition) - 1;
            if (i < 0) {
                return null;
            }
        }
        return trains.get(i);
    }

    public boolean hasTrains() {
        return !trains.isEmpty();
    }

    public boolean hasActive() {
        return activeTrain != null;
    }

    @Override public String toString() {
        final int count = size();
        if (count == 0) {
            return isZombie() ? "Zombie train" : "Free: No trains";
        }
        return "#" + count + ", Active=" + activeTrain;
    }

    /**
     * @param train  Train to look for.
     * @return       Index number within collection, or -1 if absent.
     */
    public int indexOfTrain(RollingStock train) {
        if (trains.isEmpty()) {
            return activeTrain != null && activeTrain.getTrain() == train ? 0 : -1;
        }
        return trains.indexWhere(e -> e.getTrain() == train);
    }

    public boolean isActiveOn(RollingStock train) {
        return activeTrain != null && activeTrain.getTrain() == train;
    }

    public boolean isActiveLocked() {
        return activeTrain != null && LocoUtils.isFrozen(activeTrain.getTrain());
    }

    public boolean hasLockedTrain() {
        if (trains.isEmpty()) {
            return activeTrain != null && LocoUtils.hasBlockedBlock(activeTrain.getTrain());
        }
        return trains.anyMatch(e -> LocoUtils.hasBlockedBlock(e.getTrain()));
    }

    public boolean isInactive() {
        return activeTrain == null;
    }

    public boolean isFree() {
        return this == FREE;
    }
}
