/*
 * An addressable item that also carries a fixed index, set once in the constructor; its text form
 * comes from describe with the label "Extension".
 */
package app.protocol.fcc;

import app.station.AddressableItem;

public class ExtensionItem extends AddressableItem<ExtensionItem> {
    private final int index;


    public ExtensionItem(int number, int address, int index) {
        super(number, address);
        this.index = index;
    }


    public int getIndex() {
        return index;
    }


    @Override
    public String toString() {
        return describe("Extension");
    }
}
