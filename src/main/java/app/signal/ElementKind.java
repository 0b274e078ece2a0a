package app.signal;

/**
 * SIDE answers false to both isRoute and isSignal.
 */
public enum ElementKind {

    SIDE,SIGNAL,ROUTE;

    public boolean isRoute() {
        return this == ROUTE;
    }

    public boolean isSignal() {
        return this == SIGNAL;
    }

}
