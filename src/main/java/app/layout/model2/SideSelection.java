/*
 * Sides or areas that an action can apply to; only FRONT and REAR have test helpers.
 */
package app.layout.model2;

public enum SideSelection {
    NONE, ALL, BOTH, BOTH_INSIDE, FRONT, REAR, HEAD, TAIL, PLATFORM, LEFT, RIGHT;

    public boolean isFront() {
        return this==FRONT;
    }
    
    public boolean isRear() {
        return this == REAR;
    }

}
