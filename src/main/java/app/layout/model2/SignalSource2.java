/*
 * Control element that can report an ImpulseType through getSignal.
 */
package app.layout.model2;

public interface SignalSource2 extends ControlElement {

    ImpulseType getSignal();
}
