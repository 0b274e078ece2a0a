/*
 * Widget over a shift table control that turns presses on its tile into table actions and draws
 * the table's state. Control with Shift resets the table; any other press selects the slot under
 * the pointer, but only while current and next states are equal. Edit mode draws the table ACTIVE
 * with its connections; otherwise it shows its current state, or DEFAULT and NONE without a table.
 * A change of its connections property is handled as a new item.
 */
package app.diagram.view;

import app.board.item.Direction;
import app.collect.immutable.Messages;
import app.draw.Point;
import app.layout.model2.Block;
import app.layout.model2.ConnectionSet;
import app.layout.model2.DecoderProperty;
import app.layout.model2.ShiftTableControl;
import app.layout.model2.ShiftTableState;

/** Implements a way for the user to interface with shift table. */
public final class TableConnectionTool extends Widget<TrackElement, ShiftTableControl> implements PositionListener, ColorSource {

    private static final String stepLabel = Messages.translate("transfer.table.connection.step");

    public TableConnectionTool() {
        this(0);
    }

    public TableConnectionTool(int i) {
    }

    @Override
    public boolean handleInput(InputEvent event) {
        if (!event.isPressed()) {
            return false;
        }
        ShiftTableControl table = getTable();
        if (table != null) {
            if (event.isControlDown() && event.isShiftDown()) {
                table.reset();
            }
            else {
                // Only when current and next states match is a new index chosen; otherwise the
                // press is consumed with no effect.
                if (table.getCurrentState().equals(table.getNextState())) {
                    int index = indexAt(event.getPoint());
                    if (index >= 0) {
                        table.setIndex(index);
                    }
                }
            }
        }
        return true;
    }

    @Override
    protected void onEvent(Block block, DecoderProperty type) {
        if (type == DecoderProperty.SHIFT_TABLE_CONNECTIONS) {
            // Connection changes reuse the item-set handling; other properties go to the base
            // widget.
            onItemSet();
        } else {
            super.onEvent(block, type);
        }
    }

    @Override
    public ShiftTableState getColor() {
        ShiftTableControl ct = getTable();
        // Reports the next state rather than the current one, NONE without a table.
        return ct == null ? ShiftTableState.NONE : ct.getNextState();
    }

    public ConnectionSet getTableStyle() {
        ShiftTableControl ct = getTable();
        return ct == null ? ConnectionSet.DEFAULT : ct.getConnections();
    }

    public ShiftTableControl getTable() {
        return getItem();
    }

    /**
     * Maps a point to a slot counted in 21-unit steps along the tile's direction, but only within
     * 21 units of the two edges parallel to it; the middle band and other directions give -1.
     * Example: EAST, height 105, py 10 and px 50 give 50 / 21 = 2, while py 50 gives -1.
     */
    int indexAt(final Point p0) {
        Direction dir = getDirection();
        int index;
        int mSize = getWidth();
        int hSize = getHeight();
        double px = p0.getX() - getX();
        double py = p0.getY() - getY();

        switch (dir) {
            case EAST:
                if (py <= 21 || py >= hSize - 21) {
                    index = (int) (px / 21);
                }
                else {
                    index = -1;
                }
                break;
            case NORTH:
                if (px <= 21 || px >= mSize - 21) {
                    // NORTH counts upward from the bottom edge.
                    index = (int) ((hSize - py) / 21);
                }
                else {
                    index = -1;
                }
                break;
            case SOUTH:
                if (px <= 21 || px >= mSize - 21) {
                    index = (int) (py / 21);
                }
                else {
                    index = -1;
                }
                break;
            case WEST:
                if (py <= 21 || py >= hSize - 21) {
                    // WEST counts leftward from the right edge.
                    index = (int) ((mSize - px) / 21);
                }
                else {
                    index = -1;
                }
                break;
            default:
                index = -1;
                break;
        }
        return index;
    }

    public void setTable(final ShiftTableControl table) {
        replaceItem(table);
    }

    @Override
    public final DrawOrder getType() {
        return DrawOrder.TABLE;
    }

    @Override
    public void draw(ControlVisitor view) {
        ShiftTableControl table = getTable();
        ConnectionSet stb;
        ShiftTableState stt;
        // in edit mode the table is always shown as active
        if (view.getMode().isEditMode()) {
            stb = getTableStyle();
            stt = ShiftTableState.ACTIVE;
        }
        else if (table == null) {
            stb = ConnectionSet.DEFAULT;
            stt = ShiftTableState.NONE;
        }
        else {
            stb = table.getConnections();
            stt = table.getCurrentState();
        }
        view.drawShiftTable(getBounds(), getDirection(), stb, stt, this);
    }

}
