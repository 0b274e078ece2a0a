package app.board.item;

import app.collect.immutable.ClearableHolder;
import app.layout.model2.Block;
import app.layout.model2.ItemMarker;
import app.layout.xml.ControlXmlWriter;
import app.xml.XmlWriter;

/**
 * The grid element that references an aspect in the model.
 * <p>
 * This is a "no type" element
 * <p>
 * Thread safety: written as each item, read as the board is drawn
 */
public final class AspectItem extends GridItem {

    /**
     * The aspect referenced by this item, empty if not set
     */
    private volatile ClearableHolder<Block> aspect;

    {
        // This runs before the constructor body, so the field holds the empty holder before any
        // setter is called.
        aspect = ClearableHolder.empty();
    }

    /**
     * Creates a new AspectItem instance
     * @param column the column to place the item
     * @param row the row to place the item
     * @param gridWidth the number of grid units to cover across
     * @param gridHeight the number of grid units to cover down
     */
    public AspectItem(int column, int row, int gridWidth, int gridHeight) {
        super(column, row, gridWidth, gridHeight);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean writeExtras(XmlWriter writeXML) {
        return ControlXmlWriter.writeNamedBlock(writeXML, "aspect", getAspect());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isSameAs(BoardItem item) {
        AspectItem that = (AspectItem) item;
        // Aspects compare by reference. super.isSameAs covers position, layer, direction and
        // source.
        return (super.isSameAs(item) && (getAspect() == that.getAspect()));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String typeName() {
        return "aspect-item";
    }

    /**
     * Retrieve the element's aspect value
     * @return the element's aspect value
     */
    public ItemMarker getAspect () {
        // The field is typed by Block, but setAspect only ever stores an ItemMarker's holder. This
        // cast relies on that.
        return (ItemMarker) aspect.get();
    }

    /**
     * Set the element's aspect value
     * @param itemMarker the new aspect value
     */
    public void setAspect(ItemMarker itemMarker) {
        // A null marker clears the reference with the empty holder. The whole holder is swapped,
        // so readers never see a partial update.
        aspect = ((itemMarker == null) ? ClearableHolder.<Block>empty() : itemMarker.getElements());
    }
}
