package app.board.item;

import app.xml.XmlWriter;

/**
 * The base class for elements that are placed in a grid and have
 * fixed dimensions. The base class only has XML output methods.
 * <p>
 * Thread safety: no constraints imposed
 */
public abstract class BoardItem {

    /**
     * Create a new BoardItem instance
     *
     * @param column the grid column for the item
     * @param row    the grid row for the item
     * @param layer  the layer to display the item on map
     */
    protected BoardItem(int column, int row, int layer) {
        // Column, row and layer are final and feed both equals and hashCode, so an item's position
        // and hash never change after creation.
        this.column = column;
        this.row = row;
        this.layer = layer;
    }

    /**
     * Write the "follow" attribute, if a connector should be drawn
     *
     * @param writeXML the XML writer for output
     * @param prev     the previous item's direction, may match this items direction
     * @param next     the next item's direction, may match this items direction
     */
    protected void writeFollow(XmlWriter writeXML, Direction prev, Direction next) {
        // The base version writes "follow" whenever next is valid. Track and road items override
        // this to also write their own direction and to skip a follow that matches it.
        if (next.isValid()) {
            writeXML.attribute("follow", next.getSymbol());
        }
    }

    /**
     * Write the XML output for this item to the file
     *
     * @param writeXML   the XML writer for output
     * @param prevDirection the previous item's direction, may match this items direction
     * @param nextDirection the next item's direction, may match this items direction
     * @param size        how many grid units this element occupies
     */
    public void write(XmlWriter writeXML, Direction prevDirection, Direction nextDirection, int size) {
        String name = typeName();

        // Attributes must go out between startTag and closeStartTag. writeFollow and writeLayer
        // add only attributes; writeExtras adds child elements after the start tag is closed.
        writeXML.startTag(name);
        // A size of one or less is left out, so only items covering several cells carry "size".
        if (size > 1) {
            writeXML.attributeInt("size", size);
        }
        writeFollow(writeXML, prevDirection, nextDirection);
        writeLayer(writeXML);
        writeXML.closeStartTag();
        writeExtras(writeXML);
        writeXML.endTag(name);
    }

    /**
     * Write the common portion to the file
     *
     * @param writeXML the XML writer for output
     */
    protected void writeLayer(XmlWriter writeXML) {
        // Layer zero and negative layers are both omitted.
        if (layer > 0) {
            writeXML.attributeInt("layer", layer);
        }
    }

    @Override
    public final boolean equals(Object o) {
        boolean same;
        if (this == o) {
            same = true;
        } else if ((o == null) || (getClass() != o.getClass())) {
            same = false;
        } else {
            BoardItem that = (BoardItem) o;
            same = isSameAs(that);
        }
        return (same);
    }

    /**
     * Helper method to write extra elements to the file, the base
     * class writes nothing.
     *
     * @param writeXML the XML writer for output
     * @return true if the extras were written
     */
    protected boolean writeExtras(XmlWriter writeXML) {
        return (false);
    }

    /**
     * Helper method for the equals() method
     *
     * @param that the other item to compare for match
     * @return true if all the attributes match
     */
    protected boolean isSameAs(BoardItem that) {
        // Subclasses must call this and add their own fields. Equal items then always agree on
        // hashCode, which uses only these three values.
        return ((column == that.column) && (row == that.row) && (layer == that.layer));
    }

    /**
     * The layer the item is displayed on, only written when greater than zero
     */
    private final int layer;

    /**
     * Retrieve the element's layer value
     *
     * @return the element's layer value, zero if not set
     */
    public int getLayer() {
        return (layer);
    }

    @Override
    public int hashCode() {
        // For column 2, row 3, layer 0: 31+2 = 33, then 33*31+3 = 1026, then 1026*31+0 = 31806.
        // Items on the same cell and layer share a hash however their other fields differ.
        int hash = 31 + column;
        hash = hash * 31 + row;
        hash = hash * 31 + layer;
        return (hash);
    }

    /**
     * Retrieve the ItemKind that corresponds to this item
     *
     * @return the element's item value
     */
    public ItemKind getKind() {
        return (ItemKind.OTHER);
    }

    /**
     * The grid column this item is placed in on a board
     */
    private final int column;

    /**
     * Retrieve the item's column
     *
     * @return the item's column
     */
    public int getColumn() {
        return (column);
    }

    /**
     * Retrieve the element's type name for XML output
     *
     * @return the element's typename field
     */
    public abstract String typeName();

    /**
     * The grid row this item is placed in on a board
     */
    private final int row;

    /**
     * Retrieve the item's row
     *
     * @return the item's row
     */
    public int getRow() {
        return (row);
    }
}
