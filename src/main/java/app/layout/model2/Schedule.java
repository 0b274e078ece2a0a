package app.layout.model2;

import app.collect.immutable.ImmutableList;

import java.util.Collection;

/**
 * The train routes a train may run, and the one selected (-1 for none). An empty list accepts any
 * route. Immutable.
 */
public final class Schedule implements Collectable<Locomotive> {

    public static final Schedule EMPTY = new Schedule(-1, ImmutableList.empty());

    private final int selected;

    private final ImmutableList<Locomotive> routes;

    private Schedule(int selected, ImmutableList<Locomotive> routes) {
        this.selected = selected;
        this.routes = routes;
    }

    /**
     * The routes with the one at the index selected; an index outside the list selects none.
     */
    public static Schedule of(int selected, ImmutableList<Locomotive> routes) {
        if (routes.isEmpty()) {
            return EMPTY;
        }
        return new Schedule(selected >= 0 && selected < routes.size() ? selected : -1, routes);
    }

    /**
     * Only the given route, selected; EMPTY for null.
     */
    public static Schedule of(Locomotive route) {
        return route == null ? EMPTY : new Schedule(0, ImmutableList.ofSingle(route));
    }

    public ImmutableList<Locomotive> getRoutes() {
        return routes;
    }

    /**
     * The selected route, null for none.
     */
    public Locomotive getLocomotive() {
        return selected >= 0 ? routes.get(selected) : null;
    }

    /**
     * Whether the route may be selected: it is listed, or the list is empty.
     */
    public boolean accepts(Locomotive route) {
        return routes.isEmpty() || routes.contains(route);
    }

    /**
     * The same routes with the given one selected (null selects none); a route not listed is
     * added.
     */
    public Schedule withLocomotive(Locomotive route) {
        if (route == null) {
            return selected < 0 ? this : new Schedule(-1, routes);
        }
        int index = routes.indexOf(route);
        if (index < 0) {
            return new Schedule(routes.size(), routes.withAppended(route));
        }
        return index == selected ? this : new Schedule(index, routes);
    }

    /**
     * The routes without the given one; the selection moves with the routes after it and is
     * cleared when the selected route is removed. This schedule if the route is not listed.
     */
    public Schedule without(Locomotive route) {
        int index = routes.indexOf(route);
        if (index < 0) {
            return this;
        }
        int newSelected = index == selected ? -1 : index < selected ? selected - 1 : selected;
        return of(newSelected, routes.removeAt(index));
    }

    /**
     * Adds the routes to the given collection.
     */
    @Override
    public void collectInto(Collection<? super Locomotive> elements) {
        routes.forEach(elements::add);
    }

    @Override
    public int count() {
        return routes.size();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Schedule && ((Schedule) o).selected == selected
                && ((Schedule) o).routes.equals(routes);
    }

    @Override
    public int hashCode() {
        return routes.hashCode() * 31 + selected;
    }

    @Override
    public String toString() {
        return "routes=" + routes + ", selected=" + selected;
    }
}
