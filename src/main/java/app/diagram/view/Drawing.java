/*
 * Holds the view-side form of a Board: its title, size in grid cells, an item layer from the
 * LayerFactory, the drawables ControlFactory builds into a LayerList, and key mappings made from
 * the board's markers. draw paints a grid in edit mode, then each drawable touching the clip in
 * list order. Iteration, hit testing and closing all go to the same LayerList, and listeners hear
 * of the drawing through onDrawing when notifyListeners runs.
 */
package app.diagram.view;

import app.board.item.Board;
import app.collect.immutable.ConcurrentSnapshotSet;
import app.draw.Bounds;
import app.draw.Color2;
import app.draw.Graphics;
import app.draw.Point;
import app.draw.Stroke;
import app.layout.model2.KeyMappings;

import java.util.Iterator;
import java.util.function.Consumer;

public final class Drawing implements Iterable<Drawable> {

    public static final Stroke defaultZoom = Stroke.solid(2.0);
    public static final Color2 gridColor = Color2.red(240);
    public static final Color2 backgroundColor = Color2.rgb(0xC0, 0x80, 0x80);
    public static final Color2 selectionColor = Color2.rgb(0xB5, 0xD5, 0xFF);

    private final ConcurrentSnapshotSet<ItemListener> listeners = ConcurrentSnapshotSet.create();
    private String name;
    /**
     * Measured in grid cells; draw multiplies them by the view's tile size to get pixel extents.
     */
    private int width, height;
    private final ItemLayer itemLayer;
    private final LayerList layers;
    private final KeyMappings gridMetrics;

    public Drawing(Board model, LayerFactory view) {
        this.name = model.getTitle();
        this.width = model.getWidth();
        this.height = model.getHeight();
        // The item layer is created before the drawables are built and receives this Drawing while
        // layers and gridMetrics are still unset.
        this.itemLayer = view.create(this);
        this.layers = ControlFactory.buildDrawables(itemLayer, model.getItems());
        this.gridMetrics = new KeyMappings(model.getMarkers());
    }

    private void notifyListener(ItemListener l) {
        l.onDrawing(this);
    }

    public int getWidth() {
        return width;
    }

    public final void notifyListeners() {
        listeners.forEach2(t -> notifyListener(t));
    }

    /** De-registers a listener */
    public final void removeListener(ItemListener l) {
        listeners.remove(l);
    }

    public final void addListener(ItemListener l) {
        listeners.add(l);
    }

    @Override
    public void forEach(Consumer<? super Drawable> action) {
        layers.forEach(action);
    }

    /**
     * Closes every drawable first, then the item layer that was created before them.
     */
    public void close() {
        layers.closeAll();
        itemLayer.close();
    }

    public void draw(ControlVisitor view) {
        int cellX = view.getTileSize();
        int cellY = cellX;
        int maxX = getWidth() * cellX;
        int maxY = getHeight() * cellY;

        Bounds clipRect = view.getBackdrop();
        Graphics gr = view.getGraphics();
        double startX, startY, beforeX, beforeY;
        // first the grid
        if (view.getMode().isEditMode()) {
            startX = clipRect.getX(); // grid start
            // Rounds the clip start up to the next cell line, e.g. clip x 25 with 20-pixel cells
            // gives floor(44 / 20) * 20 = 40; a start exactly on a line keeps it.
            startX = Math.floor((startX + cellX - 1) / cellX) * cellX;
            startY = clipRect.getY();
            startY = Math.floor((startY + cellY - 1) / cellY) * cellY;
            // Grid lines end at the smaller of the clip edge and the drawing's pixel size, so no
            // grid is drawn past the board.
            beforeX = Math.min(clipRect.getMaxX(), maxX); // grid end
            beforeY = Math.min(clipRect.getMaxY(), maxY);
            view.applyDefaultStyle();
            for (; startX <= beforeX; startX += cellX) gr.drawLine(startX, clipRect.getMinY(), startX, beforeY);
            for (; startY <= beforeY; startY += cellY) gr.drawLine(clipRect.getMinX(), startY, beforeX, startY);
        }
        // then model items
        layers.forEach(t -> {
            // Only drawables touching the clip are drawn. save and restore bracket each
            // drawable.
            if (t.accepts(clipRect)) {
                gr.save();
                t.draw(view);
                gr.restore();
            }
        });
    }

    @Override
    public Iterator<Drawable> iterator() {
        return layers.iterator();
    }

    public int getHeight() {
        return this.height;
    }

    public KeyMappings getGridMetrics() {
        return gridMetrics;
    }

    /**
     * Returns the topmost drawable that is an InputHandler containing the point, or null.
     */
    public InputHandler findToolAt(Point p) {
        return layers.findToolAt(p);
    }

}
