/*
 * Direction widget bound to at most one Turnout. It listens so any property change calls
 * notifyChanged, and a release is deferred and then unbinds that turnout if it is still selected.
 * A press sets the turnout's position from modifiers and button; drawing shows that position only
 * in control mode, otherwise UNKNOWN. Its SELECTION draw order type is what LayerList sorts and
 * merges it by.
 */
package app.diagram.view;

import app.event.listener.TurnoutAdapter;
import app.event.listener.TurnoutListener;
import app.layout.model2.IntersectionState;
import app.layout.model2.PropertyStore;
import app.layout.model2.Turnout;
import app.layout.model2.VehicleProperty;

/** Widget that displays the selected object. */
public final class SelectionTool extends DirectionBase implements InputHandler {

    private Turnout selection;

    private final TurnoutListener listener =
            new TurnoutAdapter() {
                private void onRemoved(Turnout b) {
                    SelectionTool.this.onSelectionRemoved(b);
                }

                @Override
                public void released(final Turnout i) {
                    SelectionTool.this.defer(() -> onRemoved(i));
                }

                @Override
                public void propertyChanged(final Turnout i, final VehicleProperty key, final Object oldValue) {
                    SelectionTool.this.notifyChanged();
                }
            };


    @Override
    public boolean handleInput(InputEvent event) {
        if (!event.isPressed()) {
            return false;
        }
        Turnout selection = getSelection();
        if (selection != null) {
            // Shift sets BLOCKED first, and a following Control or button 2 overwrites it; Shift
            // on button 1 without Control leaves BLOCKED.
            if (event.isShiftDown()) {
                selection.setPosition(IntersectionState.BLOCKED);
            }
            IntersectionState next;
            // Control wins over button 2: Control gives MANUAL on any button, button 2 alone gives
            // AUTO, anything else changes nothing more.
            if (event.isControlDown()) {
                next = IntersectionState.MANUAL;
            } else if (event.getButton() == 2) {
                next = IntersectionState.AUTO;
            } else {
                return true;
            }
            selection.setPosition(next);
        }
        return true;
    }

    public Turnout getSelection() {
        return selection;
    }

    void onSelectionRemoved(Turnout b) {
        // Identity check, so a deferred release of an already replaced turnout leaves the current
        // selection alone.
        if (selection == b) {
            setSelection(null);
        }
    }

    /**
     * No-op for the same turnout; otherwise the listener moves to the new one and a change is
     * signalled.
     */
    public void setSelection(Turnout selection) {
        PropertyStore selDomain = this.selection;
        if (selDomain != selection) {
            if (selDomain != null) {
                selDomain.removeListener(listener);
            }
            this.selection = selection;
            if (selection != null) {
                selection.addListener(listener);
            }
            notifyChanged();
        }
    }

    @Override
    public void close() {
        // Detaches without notifyChanged before the base class closes.
        PropertyStore store = this.selection;
        if (store != null) {
            store.removeListener(listener);
            this.selection = null;
        }
        super.close();
    }

    @Override
    public DrawOrder getType() {
        return DrawOrder.SELECTION;
    }

    @Override
    public void draw(ControlVisitor view) {
        Rect2 bounds = getBounds();
        Turnout selection;
        IntersectionState selState;
        if (view.getMode().isOnline()
                && (selection = getSelection()) != null) {
            selState = selection.getPosition();
        } else {
            selState = IntersectionState.UNKNOWN;
        }
        view.drawIntersection(bounds, selState);
    }

}
