/*
 * Declares a message sink that loads, saves and clears a project file, exposing the current model,
 * release info, capabilities loader and layout editor.
 */
package app.layout.model2;

import app.archive.ProjectFile;
import app.archive.ReleaseInfo;
import app.board.item.Model;
import app.capability.CapabilitiesFileLoader;

public interface Workspace extends MessageSink {
	
	boolean load (ProjectFile file);
	
	Model getModel ();
	
	void clear();
	
	ProjectFile getSelection ();
	
	boolean saveAs (ProjectFile file);
	
	ReleaseInfo getView ();
	
	
	boolean save ();
	
	CapabilitiesFileLoader getEditor ();
	
	LayoutEditor getTool ();

}
