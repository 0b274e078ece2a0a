/*
 * Declares no members of its own, only extending Lockable.
 */
package app.layout.model2;

public interface Marker extends Lockable {

}
