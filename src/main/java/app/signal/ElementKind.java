package app.signal;

/**
 * SIDE answers false to both followsReservation and keepsDirection.
 */
public enum ElementKind {

    SIDE,SIGNAL,ROUTE;

    public boolean followsReservation() {
        return this == ROUTE;
    }

    public boolean keepsDirection() {
        return this == SIGNAL;
    }

}
