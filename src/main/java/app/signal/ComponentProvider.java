package app.signal;

import app.layout.model2.LayoutEditor;

/**
 * Gives access to the route session, the location server and the layout editor.
 */
public interface ComponentProvider 
{
	public ClientSession getRouteInfo();
	public InfoServer getLocationInfo();
	public LayoutEditor getAuxiliary();
}
