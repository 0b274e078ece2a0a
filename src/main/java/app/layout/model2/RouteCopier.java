/*
 * Singleton mapper that casts its argument to Marker, runs Route.prepare on it and returns the
 * same object.
 */
package app.layout.model2;

import app.function.ValueMapper;

public final class RouteCopier implements ValueMapper {

    public static final RouteCopier INSTANCE = new RouteCopier();

    private RouteCopier() {
    }

    @Override
    public final Object map(Object o) {
        Marker marker = (Marker) o;
        Route.prepare(marker);
        return marker;
    }
}
