/*
 * Abstract subclass of SignalBaseExtension that declares no members of its own.
 */
package app.signal.aspect;

public abstract class EmptySignalBase extends SignalBaseExtension {
}
