/*
 * Base for a project store that keeps a directory, a path set and a current key in atomic
 * references. Each setter tells the registered `ProjectListener`s about the change. Paths are
 * resolved against the current directory before being read or written. Read failures give null and
 * write failures give false, with the stack trace printed. The defaults are the user home
 * directory, a path set named after the application, and the root key.
 */
package app.signal;

import app.archive.AppVersion;
import app.collect.immutable.ImmutableList;
import app.collect.immutable.PlatformInfo;
import app.event.listener.ProjectListener;
import app.io.FileEntry;
import app.io.FilePath;
import app.io.FileUtils;
import app.io.PathSet;
import app.layout.model2.ProjectStore;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

public abstract class TrackStore
	extends ObservableItem<ProjectListener>
	implements ProjectStore
{
	private final AtomicReference<File> file;
	private final AtomicReference<PathSet> tableRef;
	private final AtomicReference<FilePath> keyRef;

	protected TrackStore(ComponentProvider provider)
	{
		super(provider);

		String baseName = AppVersion.getInstance().getName();
		File defaultFile = PlatformInfo.getUserHomeDir();
		PathSet init = PathSet.forBase(baseName);
		file = new AtomicReference<File>(defaultFile);
		tableRef = new AtomicReference<PathSet>(init);
		keyRef = new AtomicReference<FilePath>(FilePath.ROOT);
	}

	private void dispatchLoaded(FilePath path, ImmutableList<FileEntry> treeListing, ProjectListener observer)
	{
		observer.onLoaded(this, path, treeListing);
	}

	private void dispatchKey(FilePath path, ProjectListener observer)
	{
		observer.onKeyChanged(this, path);
	}

	private void dispatchName(String s, ProjectListener observer)
	{
		observer.onNameChanged(this, s);
	}

	private void dispatchValue(FilePath path, Object data, ProjectListener observer)
	{
		observer.onValueChanged(this, path, data);
	}

	private void dispatchReset(FilePath meta, ProjectListener observer)
	{
		observer.onReset(this, meta);
	}

	/**
	 * Returns null for a missing file or one that cannot be read.
	 */
	private byte[] readBytes(File file)
	{
		if(file.exists())
		{
			try
			{
				return FileUtils.readBytes(file);
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		return null;
	}

	@Override
	public final void fireReset(FilePath meta)
	{
		notifyListeners((listener) -> dispatchReset(meta, listener));
	}

	@Override
	public final void fireValueChanged(FilePath filePath, Object data)
	{
		notifyListeners((listener) -> dispatchValue(filePath, data, listener));
	}

	@Override
	public final byte[] readData(FilePath path)
	{
		if(path == null)
			return null;

		// Resolves against whatever directory is current at call time, so a later `setFile`
		// changes where reads go.
		return readBytes(resolveFile(path));
	}

	@Override
	public final FilePath getKey()
	{
		return keyRef.get();
	}

	// ======================================================
	// Loading
	// ======================================================

	@Override
	public void setKey(FilePath path)
	{
		keyRef.set(path);
		notifyListeners((listener) -> dispatchKey(path, listener));
	}

	@Override
	public final void fireLoaded(FilePath filePath, ImmutableList<FileEntry> treeListing)
	{
		notifyListeners((listener) -> dispatchLoaded(filePath, treeListing, listener));
	}

	@Override
	public final File resolveFile(FilePath filePath)
	{
		File dir = getFile();
		// A null path stands for the directory itself.
		return (filePath != null) ? filePath.toFile(dir) : dir;
	}

	@Override
	public final boolean writeData(FilePath filePath, byte[] data)
	{
		if(filePath == null)
			return false;

		File file = resolveFile(filePath);
		try
		{
			FileUtils.writeBytes(file, data);
			return true;
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public final File getFile()
	{
		return file.get();
	}

	protected void onFileRenamed(File oldFile, File newFile)
	{
		// Keeps the current path set but re-announces the name, so listeners see the new file
		// path.
		setPathSet(newFile.getPath(), getPathSet());	// notify with the new file name
	}

	public final void updateKey(FilePath location)
	{
		// `getAndSet` stores the key before the comparison, so `setKey` stores it again and
		// notifies listeners only when it differed from the old one.
		if(!FilePath.equalsNullable(keyRef.getAndSet(location), location))
			setKey(location);
	}

	// ------------------------------------------------------
	// Sync chain
	// ------------------------------------------------------

	@Override
	public final void setPathSet(String name, PathSet table)
	{
		tableRef.set(table);
		notifyListeners((listener) -> dispatchName(name, listener));
	}

	@Override
	public final PathSet getPathSet()
	{
		return tableRef.get();
	}

	@Override
	public final void setFile(File newFile)
	{
		File oldFile = file.getAndSet(newFile);
		// Compares by reference, so an equal but distinct `File` object still counts as a rename.
		if(oldFile != newFile)
			onFileRenamed(oldFile, newFile);
	}
}
