/*
 * Holds an immutable pair of a parent folder and a name, built only through static factories. An
 * empty name maps to the shared EMPTY instance, or to the folder's own path text when a folder is
 * given. Equality, hashing, ordering and toString all use the name alone, so two instances with
 * different parents but the same name are equal.
 */
package app.io;

import java.io.File;

public final class PathName implements Comparable<PathName> {
    public static final PathName EMPTY;
    static {
        EMPTY = new PathName(FilePath.ROOT, "");
    }

    private final FilePath parent;
    private final String name;

    private PathName(FilePath parent, String name) {
        this.parent = parent;
        this.name = name;
    }

    public static PathName fromName(String name) {
        if (name.isEmpty()) {
            return EMPTY;
        }

        return new PathName(FilePath.ROOT, name);
    }

    public static PathName fromFolder(FilePath folder) {
        if (folder == null) {
            return EMPTY;
        }

        // A folder on its own is named by its own path text.
        return new PathName(folder, folder.toPath());
    }

    public static PathName ofFolderAndName(FilePath folder, String name) {
        if (name.isEmpty()) {
            // An empty name falls back to the same result fromFolder gives.
            return folder == null ? EMPTY : new PathName(folder, folder.toPath());
        } else {
            return new PathName(folder, name);
        }
    }

    public FilePath getParent() {
        return parent;
    }

    public String getName() {
        return name;
    }

    public boolean isEmpty() {
        return name.isEmpty();
    }

    /**
     * When a parent folder is present, resolution goes to it and the name is not used; otherwise
     * the name is read as a plain file path.
     */
    public File resolve(File parent) {
        FilePath folder = this.parent;
        return folder != null ? folder.toFile(parent) : new File(name);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj != null && PathName.class == obj.getClass()) {
            PathName test = (PathName) obj;
            return name.equals(test.name);
        }

        return false;
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public int compareTo(PathName other) {
        return name.compareTo(other.name);
    }

    @Override
    public String toString() {
        return name;
    }
}
