/*
 * Control element that holds a replaceable ElementSet through a getter and a setter.
 */
package app.layout.model2;

public interface ItemSetHolder extends ControlElement {

	ElementSet getItemSet();

	void setItemSet(ElementSet value);
}
