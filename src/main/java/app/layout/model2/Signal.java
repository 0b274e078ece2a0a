/*
 * A block that also shows a light. It has an AccessoryState3 colour that defaults to RED, a light
 * mode, head and tail light states, and a light type.
 */
package app.layout.model2;

public interface Signal extends Block {

    public static final AccessoryState3 DEFAULT_COLOR = AccessoryState3.RED;

    public LightColor getMode();

    public void setColor(AccessoryState3 s);

    public LightState getHead();

    public LightState getTail();

    public AccessoryState3 getColor();

    public void setMode(LightColor s);

    public LightType getStyle();

}
