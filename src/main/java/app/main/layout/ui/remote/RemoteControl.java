/*
 * Input device that drives one RemoteSink, takes key events, sets a level and closes.
 */
package app.main.layout.ui.remote;

import android.view.KeyEvent;

import app.map.fragment.RemoteSink;

public interface RemoteControl {

    void setHandler(RemoteSink remote);

    boolean onKeyEvent(KeyEvent event);

    void close();

    void setLevel(float level);

}
