/*
 * Enum-type property keys that report whether they are the identity key or the name key.
 */
package app.layout.model2;

public interface PropertyKeyFilter extends EnumType {
    boolean isIdentity();

    boolean isName();
}
