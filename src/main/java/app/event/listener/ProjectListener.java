/*
 * Callbacks a ProjectStore sends to its listeners: a path loaded, a reset at a path, a key or
 * value changed at a path, and a new project name.
 */
package app.event.listener;

import app.collect.immutable.ImmutableList;
import app.io.FileEntry;
import app.io.FilePath;
import app.layout.model2.ProjectStore;

/**
 * Listener of the project store: loading, reset, keys, values and name.
 */
public interface ProjectListener extends BaseListener {
  void onKeyChanged(ProjectStore source, FilePath path);

  /**
   * The listing holds the file entries that come with the loaded path.
   */
  void onLoaded(ProjectStore source, FilePath path, ImmutableList<FileEntry> listing);

  void onNameChanged(ProjectStore source, String name);

  void onReset(ProjectStore source, FilePath path);

  void onValueChanged(ProjectStore source, FilePath path, Object value);
}
