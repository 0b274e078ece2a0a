package app.signal;

import app.layout.model2.LayoutEditor;

/**
 * Gives access to the client session, the info server and the layout editor.
 */
public interface ComponentProvider 
{
	public ClientSession getClientSession();
	public InfoServer getInfoServer();
	public LayoutEditor getAuxiliary();
}
