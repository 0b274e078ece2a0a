package app.layout.model2;

/**
 * An action that switches a function of a vehicle (train, locomotive, wagon or car): the vehicle
 * (null for the current one), the function step to apply and the action's id.
 *
 * @param <T> the vehicle type
 */
public abstract class FunctionCommand<T extends SortableObject> extends ObjectRef<T> {

    private final TrackStep step;

    protected FunctionCommand(T owner, TrackStep step, int id) {
        super(owner, id);
        this.step = step;
    }

    public final TrackStep getStep() {
        return step;
    }

    /**
     * The vehicle, null when the action applies to the current one.
     */
    public final T getOwner() {
        return getTarget();
    }

    public final ActionType getFunctionType() {
        return createState();
    }

    /**
     * The same vehicle, id and step.
     */
    protected final boolean sameItem(FunctionCommand<?> other) {
        return isSameRef(other) && step.equals(other.step);
    }

    @Override
    public int hashCode() {
        return super.hashCode() * 31 + step.hashCode();
    }
}
