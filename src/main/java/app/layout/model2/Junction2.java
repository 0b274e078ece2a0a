/*
 * An item-set holder that collects LengthModel entries, reports their count and a crossing
 * handler, and takes an index.
 */
package app.layout.model2;

public interface Junction2 extends ItemSetHolder {
    void addEntry(LengthModel entry);

    CrossingType getHandler();

    int getEntryCount();

    LengthModel getEntry();

    void setIndex(int index);
}
