/*
 * Empty interface with no methods, so implementing it only tags a type.
 */
package app.signal;

public interface Marker {

}
