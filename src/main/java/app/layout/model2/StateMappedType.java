package app.layout.model2;

/**
 * A kind of accessory with its device type and the default mapping of its states to outputs.
 */
public interface StateMappedType {

    DeviceType getType();

    StateMapping getKind();
}
