/*
 * Pairs a path with an image object, using a shared EMPTY when there is neither. of loads the
 * image through ImageCodec within a 360 by 160 size limit. ofImage wraps an image the caller
 * already holds.
 */
package app.layout.model2;

import app.cache.ImageCodec;
import app.cache.SizeLimit;
import app.io.PathName;

public final class ImageFile {

    private static final SizeLimit IMAGE_SIZE = SizeLimit.of(360, 160);
    public static final ImageFile EMPTY = new ImageFile(PathName.EMPTY, null);

    private final PathName file;
    private final Object image;

    private ImageFile(PathName f, Object c) {
        this.file = f;
        this.image = c;
    }

    public static ImageFile of(PathName f) {
        // An empty path skips loading entirely.
        if (f.isEmpty()) {
            return EMPTY;
        }
        Object image = ImageCodec.loadWithLimit(f.getName(), IMAGE_SIZE);
        return new ImageFile(f, image);
    }

    public static ImageFile ofImage(PathName f, Object x) {
        // EMPTY is returned only when both parts are empty. An image with an empty path, or a path
        // with a null image, gets its own instance.
        if (x == null && f.isEmpty()) {
            return EMPTY;
        }
        return new ImageFile(f, x);
    }

    public Object getImage() {
        return image;
    }

    public PathName getFile() {
        return file;
    }

    public boolean isBlank() {
        return file.isEmpty() && image == null;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (ImageFile.class != obj.getClass()) {
            return false;
        }
        ImageFile other = (ImageFile) obj;
        // Images are compared by reference, so two loads of one file are equal only if the same
        // object came back. hashCode uses only the file, which stays consistent with this.
        return file.equals(other.file)
                && image == other.image;
    }

    @Override
    public int hashCode() {
        return file.hashCode();
    }

    @Override
    public String toString() {
        return "Image file: " + file;
    }
}
