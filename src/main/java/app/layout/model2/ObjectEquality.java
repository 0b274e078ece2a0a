/*
 * Compares two object types by reference, so distinct instances never count as the same.
 */
package app.layout.model2;

public final class ObjectEquality {
    public static boolean isSame(ObjectType first, ObjectType second) {
        return first == second;
    }
}
