/*
 * Combines child ActionSource conditions under a LogicalOperator. createAction builds an
 * Evaluator, which creates one handler per child with itself as the listener. Child changes
 * therefore arrive in onChange and reach the caller's StateListener only when the combined
 * condition holds, and accepts answers the same question on demand. Empty AND and OR compositions
 * are shared instances, and a composition counts as enabled only when it has items.
 */
package app.layout.model2;

import app.collect.immutable.ClearableHolder;
import app.collect.immutable.ImmutableList;

public final class CompositeCondition extends ActionSource {

    private static final ImmutableList<ActionSource> EMPTY_CONDITIONS = ImmutableList.empty();
    /**
     * Shared empty instances returned by of, so every empty AND or OR built through of is the same
     * object.
     */
    public final static CompositeCondition OR = new CompositeCondition(LogicalOperator.OR, EMPTY_CONDITIONS);
    public final static CompositeCondition AND = new CompositeCondition(LogicalOperator.AND, EMPTY_CONDITIONS);

    private final LogicalOperator operator;
    private final ImmutableList<ActionSource> items;

    private CompositeCondition(LogicalOperator operator, ImmutableList<ActionSource> items) {
        this.operator = operator;
        this.items = items;
    }

    public static CompositeCondition of(LogicalOperator operator) {
        if (operator.isAnd()) {
            return AND;
        }
        if (operator.isOr()) {
            return OR;
        }
        // Operators other than AND and OR get a fresh empty instance on each call.
        return new CompositeCondition(operator, EMPTY_CONDITIONS);
    }

    public static CompositeCondition of(LogicalOperator operator, ImmutableList<ActionSource> items) {
        // An empty list collapses to the operator-only form, so the list passed in is not kept.
        return items.isEmpty() ? of(operator) : new CompositeCondition(operator, items);
    }

    @Override
    public MovementHandler createAction(StateListener callback) {
        return new Evaluator(callback);
    }

    @Override
    public ComponentType getKind() {
        return ComponentType.OPERATOR;
    }

    @Override
    public boolean isEnabled() {
        return !items.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        return (this == o) ||
                ((o != null) && (CompositeCondition.class == o.getClass()) && sameAs((CompositeCondition) o));
    }

    public boolean sameAs(CompositeCondition other) {
        // Operator by identity, items by content; other must not be null.
        return (this.operator == other.operator) && this.items.contentEquals(other.items);
    }

    public ImmutableList<ActionSource> getItems() {
        return items;
    }

    public LogicalOperator getOperator() {
        return operator;
    }

    @Override
    public int hashCode() {
        return ((super.hashCode() * 31) + operator.hashCode()) * 31 + items.hashCode();
    }

    public CompositeCondition withItems(ImmutableList<ActionSource> items) {
        // Returns this when the contents are equal, so callers can detect "no change" by identity.
        // Unlike of, an empty list here yields a new instance rather than a shared one.
        return this.items.contentEquals(items)
                ? this
                : new CompositeCondition(this.operator, items);
    }

    @Override
    public String toString() {
        return operator.getLabel() + items;
    }

    final class Evaluator implements MovementHandler, StateListener {

        private final StateListener callback;
        private final MovementHandler[] evaluators;
        /**
         * Value last reported by the first child, held through the holder from getElements. It is
         * volatile so that a write from one thread is seen by reads on others.
         */
        private volatile ClearableHolder<? extends SortableObject> cached;

        public Evaluator(StateListener callback) {
            this.callback = callback;
            ImmutableList<ActionSource> items = CompositeCondition.this.getItems();
            int size = items.size();
            MovementHandler[] array = new MovementHandler[size];
            for (int i = 0; i < size; i++) {
                // Each child handler reports to this evaluator. Handlers follow item order, so
                // evaluators[0] belongs to the first item.
                array[i] = items.get(i).createAction(this);
            }
            this.evaluators = array;
        }

        private SortableObject getCached() {
            ClearableHolder<? extends SortableObject> cached = this.cached;
            return cached != null ? cached.get() : null;
        }

        @Override
        public void onChange(MovementHandler source, SortableObject newValue) {
            // OR forwards any child change at once with that child's own value. Every other
            // operator only forwards when all the other children accept.
            if (!CompositeCondition.this.getOperator().isOr()) {
                int size;
                // Example: AND of A, B and C where A reports X. X is cached, and the change is
                // forwarded only if B and C both accept X. A null value clears the cache.
                if (this.evaluators[0] == source) {
                    this.cached = newValue != null ? newValue.getElements() : null;
                    size = this.evaluators.length;
                    for (int i = 1; i < size; i++) {
                        if (!this.evaluators[i].accepts(newValue)) {
                            return;
                        }
                    }
                } else {
                    // A change from a later child is checked against, and forwarded with, the
                    // first child's cached value rather than the source's own. Every handler
                    // except the source must accept it.
                    newValue = getCached();
                    MovementHandler[] array = this.evaluators;
                    size = array.length;
                    for (int i = 0; i < size; i++) {
                        MovementHandler action = array[i];
                        if ((action != source) && !action.accepts(newValue)) {
                            return;
                        }
                    }
                }
            }
            this.callback.onChange(this, newValue);
        }

        @Override
        public boolean accepts(SortableObject value) {
            int size = this.evaluators.length;
            // A composition without children never accepts, whatever its operator.
            if (size == 0) {
                return false;
            }
            // AND asks the first child before the rest. When the first child refuses, the cached
            // value is also dropped, so a later onChange from another child works with null.
            if (CompositeCondition.this.getOperator().isAnd()) {
                if (this.evaluators[0].accepts(value)) {
                    for (int i = 1; i < size; i++) {
                        if (!this.evaluators[i].accepts(value)) {
                            return false;
                        }
                    }
                } else {
                    this.cached = null;
                    return false;
                }
            } else {
                // Every operator other than AND is evaluated here as any-of.
                for (int i = 0; i < size; i++) {
                    if (this.evaluators[i].accepts(value)) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }

        @Override
        public void close() {
            for (MovementHandler action : this.evaluators) {
                action.close();
            }
        }

        @Override
        public void activate() {
            for (MovementHandler action : this.evaluators) {
                action.activate();
            }
        }
    }
}
