/*
 * A registry of extension items backed by a new array of the requested length, printed through the
 * registry's debug text under the "Extension" label.
 */
package app.protocol.fcc;

import app.station.ItemRegistry;

public final class ExtensionList extends ItemRegistry<ExtensionItem> {
    public ExtensionList(int size) {
        super(new ExtensionItem[size]);
    }


    @Override
    public String toString() {
        return toDebugString("Extension");
    }
}
