/*
 * Abstract SymbolBase subclass that declares no members of its own.
 */
package app.signal.aspect;

public abstract class BaseLayerShape extends SymbolBase {
}
