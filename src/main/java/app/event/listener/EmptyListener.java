/*
 * Implements the four ItemChangeListener callbacks with empty bodies, for callers that need a
 * listener which reacts to nothing.
 */
package app.event.listener;

import app.layout.model2.LayoutEditor;

public class EmptyListener implements ItemChangeListener {
    @Override
    public void onAdded(LayoutEditor source) {

    }

    @Override
    public void onRemoved(LayoutEditor source) {

    }

    @Override
    public void onMoved(LayoutEditor source) {

    }

    @Override
    public void onUpdated(LayoutEditor source) {

    }
}
