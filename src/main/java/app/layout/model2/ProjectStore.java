/*
 * Declares a project store that reads and writes byte content keyed by FilePath and tracks the
 * current file, key and path set. It resolves paths to files and fires reset, loaded and
 * value-changed notifications to ProjectListener listeners.
 */
package app.layout.model2;

import app.collect.immutable.ImmutableList;
import app.event.listener.ProjectListener;
import app.io.FileEntry;
import app.io.FilePath;
import app.io.PathSet;

import java.io.File;

public interface ProjectStore extends SettingsBase<ProjectListener> {

	public boolean writeData(FilePath name, byte[] content);
	
	public void setFile(File file);
	
	public void setKey(FilePath name);
	
	public File getFile();
	
	public void setPathSet(String name, PathSet folder);
	
	public FilePath getKey();

	/**
	 * Returns the file for the given path.
	 */
	public File resolveFile(FilePath path);

	public void fireReset(FilePath name);

	public void updateSelection(FilePath path);
	
	public void restoreSelection(FilePath closed);
	
	public byte[] readData(FilePath name);

	public void fireLoaded(FilePath path, ImmutableList<FileEntry> files);

	public void fireValueChanged(FilePath name, Object key);
	
	public PathSet getPathSet();
}
