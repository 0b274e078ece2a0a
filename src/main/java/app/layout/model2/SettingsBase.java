package app.layout.model2;

import app.event.listener.BaseListener;

/**
 * An interface for handling the notifications for editable objects.
 *
 * @param <L> The listener object type parameter
 */
public interface SettingsBase<L extends BaseListener> {
    /**
     * Returns the scheduler object for this instance.
     *
     * @return The scheduler object
     */
    TaskScheduler getScheduler();

    /**
     * Starts this instance. Implementations attach what they track in {@link #open()}.
     */
    void start();

    void open();

    void close();

    void refresh();

    /**
     * Returns the layout editor object for this instance.
     *
     * @return The layout editor object
     */
    LayoutEditor getEditor();

    /**
     * Adds a listener to this instance.
     *
     * @param listener The listener instance
     */
    void addListener(L listener);

    /**
     * Removes a listener from this instance.
     *
     * @param pcl The listener instance
     */
    void removeListener(L pcl);
}
