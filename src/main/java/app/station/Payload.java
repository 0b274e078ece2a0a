package app.station;

/**
 * Marker interface for payload objects.
 */
public
interface Payload {

}
