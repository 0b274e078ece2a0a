/*
 * An Indicator that also exposes its state mapping through getKind.
 */
package app.layout.model2;

public interface Device extends Indicator {

    public StateMapping getKind();
}
