/*
 * Forwards file open and save actions to the server through the client session's dispatcher as
 * OPEN or SAVE events; without a client session both calls do nothing.
 */
package app.signal;

import app.io.FilePath;
import app.io2.EventType;

public final class OpenSaveHandler
extends TrackStore {

   public OpenSaveHandler(ComponentProvider provider) {
	super(provider);
}

   @Override
   public void restoreSelection(FilePath f) {
	   ClientSession ci = getClientSession();
	   if (ci != null) {
		   ci.getDispatcher().sendFileAction(f, EventType.OPEN);
	   }
   }

   @Override
   public void updateSelection(FilePath f) {
	   ClientSession ci = getClientSession();
	   if (ci != null) {
		   ci.getDispatcher().sendFileAction(f, EventType.SAVE);
	   }
   }
}
