/*
 * Declares an empty public class with no state or behaviour.
 */
package app.station;

public class PlaceholderType {
}
