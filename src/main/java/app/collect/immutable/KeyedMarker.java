package app.collect.immutable;

/**
 * Marker interface. Object is connected to key of type K.
 */
public interface KeyedMarker<K> {

}
