/*
 * Declares protocol checks that both ProtocolType and SelectableProtocol implement.
 */
package loco.protocol;

public interface ProtocolCapabilities {

    boolean isBrarevan();

    boolean isMfx();

    boolean isDcc();

    boolean isMotorola();

}
