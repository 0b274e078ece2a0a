/*
 * Declares an abstract subtype of AbstractColoredSignal that adds no members.
 */
package app.signal.aspect;

public abstract class SignalBaseExtension extends AbstractColoredSignal {
}
