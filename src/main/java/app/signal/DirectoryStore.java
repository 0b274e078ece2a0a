/*
 * Loads and saves editor workspace files that live under a root directory, and rebuilds that
 * directory's folder tree when the root is renamed. Selections are FilePath values relative to the
 * root; resolveFile turns them into files, and updateKey records the new key only after a load
 * succeeds (or the selection is null) or a save-as succeeds. onFileRenamed builds a PathSet for
 * the new root, creates the root and its subfolders, points the ImageCodec at the new directory,
 * then records the path set. When an InfoServer exists, key changes and the new root's
 * configuration are pushed to it.
 */
package app.signal;

import app.archive.ProjectFile;
import app.cache.ImageCodec;
import app.collect.immutable.ImmutableList;
import app.io.FileEntry;
import app.io.FilePath;
import app.io.FileUtils;
import app.io.PathSet;
import app.io.TypedPath;
import app.layout.model2.Workspace;
import app.io2.EventType;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class DirectoryStore extends TrackStore {
    protected static final Logger LOGGER = Logger.getLogger(DirectoryStore.class.getName());
    /**
     * Compared case-insensitively with the renamed root's name in onFileRenamed to pick the
     * PathSet base.
     */
    private final String defaultName;

    public DirectoryStore(ComponentProvider context, String name) {
        super(context);
        this.defaultName = name;
    }

    /**
     * Ensures that the root directory and its sub directories exist.
     */
    private void ensureRootFolder(File directory, PathSet images) {
        // Subfolders are created only when the root already is a directory or was just created; a
        // plain file at the root path gets a warning and no subfolders.
        if (directory.exists()) {
            if (directory.isDirectory()) {
                images.forEach(this::ensureFolder);
            } else if (LOGGER.isLoggable(Level.WARNING)) {
                LOGGER.warning(directory.getPath() + " already available as file");
            }
        } else if (directory.mkdirs()) {
            if (LOGGER.isLoggable(Level.CONFIG)) {
                LOGGER.config("Directory " + directory.getPath() + " created.");
            }
            images.forEach(this::ensureFolder);
        } else if (LOGGER.isLoggable(Level.WARNING)) {
            LOGGER.warning("Could not create root directory " + directory.getPath());
        }
    }

    /**
     * Returns the relative path for the inquiry path.
     */
    private FilePath toRelativePath(String currentPath) {
        final String rootPath = getFile().getPath();
        // Plain string prefix test: root "/data/store" with current "/data/store/a/b.xml" parses
        // "/a/b.xml"; a path outside the root maps to FilePath.ROOT.
        return currentPath.startsWith(rootPath) ?
                FilePath.parse(currentPath.substring(rootPath.length())) : FilePath.ROOT;
    }

    /**
     * Ensure that the directory path exists.
     *
     * @param folder the folder to be ensured.
     */
    private void ensureFolder(final TypedPath folder) {
        final File directory = resolveFile(folder.getPath());

        if (directory.exists()) {
            if (!directory.isDirectory() && LOGGER.isLoggable(Level.WARNING)) {
                LOGGER.warning(directory.getPath() + " already available as file");
            }
        } else if (directory.mkdir()) {
            if (LOGGER.isLoggable(Level.CONFIG)) {
                LOGGER.config("Directory " + directory.getPath() + " created.");
            }
        } else if (LOGGER.isLoggable(Level.WARNING)) {
            LOGGER.warning("Could not create directory " + directory.getPath());
        }
    }

    public static ImmutableList<FileEntry> scanFolder(final File directory) {
        return FileUtils.list(directory);
    }

    @Override
    public void restoreSelection(FilePath selected) {
        // A null selection clears the workspace and still goes on to updateKey(null).
        final Workspace workspace = getEditor().getConfig();

        if (selected == null) {
            workspace.clear();
        } else {
            final File file = resolveFile(selected);
            // A file that fails to load leaves the selection unchanged. If the workspace
            // then selects another path, that path, taken relative to the root, replaces the
            // requested one.
            if (workspace.load(ProjectFile.forFile(file).toExpanded())) {
                final String currentPath = workspace.getSelection().getPath();
                if (!file.getPath().equals(currentPath)) {
                    FilePath currentName = toRelativePath(currentPath);
                    if (currentName != null) {
                        selected = currentName;
                    }
                }
            } else {
                return;
            }
        }
        // Reached for a null selection or after a successful load; a failed load has already
        // returned.
        updateKey(selected);
    }

    @Override
    public void setKey(FilePath folderPath) {
        // The key is stored through the superclass before the InfoServer is told about it.
        super.setKey(folderPath);
        InfoServer responder = getInfoServer();
        if (responder != null) {
            responder.getResponder().sendFileAction(folderPath, EventType.SET);
        }
    }

    @Override
    public void updateSelection(FilePath selected) {
        final Workspace workspace = getEditor().getConfig();
        // A null selection or the current key saves in place; any other path uses saveAs, and the
        // key moves only if saveAs reports success.
        if (selected == null || selected.sameAs(getKey())) {
            workspace.save();
        } else {
            final File file = resolveFile(selected);
            if (workspace.saveAs(ProjectFile.forFile(file).toExpanded())) {
                updateKey(selected);
            }
        }
    }

    @Override
    protected void onFileRenamed(File oldFile, File newFile) {
        String name = newFile.getName();
        String newName = newFile.getPath();
        // With defaultName "images", a root renamed to "Images" uses base "", while a root renamed
        // to "project" uses base "images".
        PathSet images = PathSet.forBase(name.equalsIgnoreCase(defaultName) ? "" : defaultName);
        ensureRootFolder(newFile, images);
        ImageCodec.getInstance().setDirectory(newFile);
        setPathSet(newName, images);
        InfoServer responder = getInfoServer();
        if (responder != null) {
            responder.getResponder().sendConfigFiles(newName, images);
        }
    }
}
