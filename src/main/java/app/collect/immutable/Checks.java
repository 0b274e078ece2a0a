/*
 * Checks an argument: returns it unchanged, or throws IllegalArgumentException naming the
 * parameter when it is null.
 */
package app.collect.immutable;

public class Checks {
    public static <T> T requireNonNull(T obj, String name) {
        if (obj == null) {
            throw new IllegalArgumentException("Parameter '" + name + "' may not be null");
        }
        return obj;
    }
}
