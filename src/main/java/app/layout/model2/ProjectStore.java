package app.layout.model2;

import app.collect.immutable.ImmutableList;
import app.event.listener.ProjectListener;
import app.io.FileEntry;
import app.io.FilePath;
import app.io.PathSet;

import java.io.File;

/**
 * Files are addressed by FilePath; getFile maps a path to a java.io.File.
 */
public interface ProjectStore extends SettingsBase<ProjectListener> {

	/**
	 * write reports success as a boolean; read returns the raw bytes for the same path.
	 */
	public boolean write(FilePath name, byte[] content);
	
	public void load(File file);
	
	public void add(FilePath name);
	
	public File getFolder();
	
	public void register(String name, PathSet folder);
	
	public FilePath getCurrent();

	/**
	 * Returns the file for the given path.
	 */
	public File getFile(FilePath path);

	public void remove(FilePath name);

	public void update(FilePath path);
	
	public void close(FilePath closed);
	
	public byte[] read(FilePath name);

	public void setEntries(FilePath path, ImmutableList<FileEntry> files);

	public void mount(FilePath name, Object key);
	
	public PathSet getPaths();

	PathSet getPathSet();

	void setFile(File newFile);
}
