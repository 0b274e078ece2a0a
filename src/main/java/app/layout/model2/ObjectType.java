/*
 * Contract for typed state values: category, numeric value, name, visibility, activity and
 * matching.
 */
package app.layout.model2;

public interface ObjectType {
    boolean isHidden();

    DeviceType getCategory();

    int getValue();

    boolean isActive();

    String name();

    boolean matches(ObjectType q);
}
