package app.cache;

import app.collect.immutable.PlatformInfo;
import app.io.BinaryReader;
import app.io.BinaryWriter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.logging.Logger;

/**
 * Base for image decoders. Each instance owns a cache that uses the codec itself as its loader.
 */
public abstract class ImageCodec<T> implements CacheLoader<T> {

	static final Logger LOG = Logger.getLogger(ImageCodec.class.getName());

	/**
	 * An empty shim implementation.
	 */
	private static volatile ImageCodec<?> instance = new ImageCodec<Object>(1) {

		@Override
		public Object load(String key, SizeLimit sizeLimit) {
			// The default instance loads nothing, so the static load methods return null until
			// setInstance replaces it.
			return null;
		}

		@Override
		protected Object decode(InputStream is) throws IOException {
			throw new IOException("Cannot read image");
		}

		@Override
		public String encode(OutputStream out, Object value) {
			return null;
		}
	};

	/* Path search for finding image resources */
	private volatile File directory = PlatformInfo.getUserHomeDir();

	private final ImageCache<T> cache;

	protected ImageCodec() {
		this(128);
	}

	protected ImageCodec(int capacity) {
		// The cache only stores this reference here; load is not called until the first get.
		cache = ImageCache.of(this, capacity);
	}

	public static Object load(String uri) {
		// Goes through the current instance's cache with no size limit.
		return instance.get(uri, SizeLimit.NO_LIMIT);
	}

	public static Object loadWithLimit(String uri, SizeLimit size) {
		return instance.get(uri, size);
	}

	public static ImageCodec<?> getInstance() {
		return instance;
	}

	protected static URL getResource(String path) {
		return ImageCodec.class.getResource(path);
	}

	/**
	 * The field is volatile, so other threads see the replaced instance.
	 */
	protected static final void setInstance(ImageCodec<?> imageLoader) {
		if (instance != imageLoader) {
			instance = imageLoader;
		}
	}

	/**
	 * Resolves the given file path based on the current path
	 * configuration.
	 *
	 * @param path The relative or absolute path
	 * @return The image file, or null if the path is empty
	 */
	protected final File resolveFile(String path) {
		// An empty path resolves to null.
		if (path.isEmpty()) {
			return null;
		}
		final char first = path.charAt(0);
		// A leading '~' resolves the rest under the user home directory, with backslashes turned
		// into the platform separator.
		if (first == '~') {
			// Home directory
			path = path.substring(1).replace('\\', File.separatorChar);
			return new File(PlatformInfo.getUserHomeDir(), path);
		}
		// Absolute path?
		if (first != File.separatorChar
				&& (!Character.isUpperCase(first) || path.indexOf(':') != 1)) {
			// A path is relative unless it starts with the separator or has a drive prefix like
			// "C:". Relative paths resolve against the configured directory.
			return new File(directory, path);
		}
		return new File(path);
	}

	/**
	 * Returns the image object given the discriminated path. Implements
	 * caching.
	 */
	public final T get(String path, SizeLimit size) {
		return cache.getOrLoad(path, size);
	}

	/**
	 * Subclasses must implement this method to return an instance of the
	 * resulting data from the given input stream.
	 */
	protected abstract T decode(InputStream is) throws IOException;

	/**
	 * Decodes and returns an object from the given input stream and key. Returns the decoded object.
	 */
	public final T decodeStream(InputStream is, String key) throws IOException {
		// Only non-null results with a key are cached. Such entries are strong and never become
		// stale.
		final T value = decode(is);
		if (key != null && value != null) {
			cache.put(key, value);
		}
		return value;
	}

	/**
	 * Decodes an image from the reader's next section and caches it under the key.
	 */
	public final T decodeBufferAndCache(String key, BinaryReader in) throws IOException {
		final T value = decodeBuffer(in);
		if (key != null && value != null) {
			cache.put(key, value);
		}
		return value;
	}

	/**
	 * Decodes an image from the reader's next section; returns null for an empty section.
	 */
	protected T decodeBuffer(BinaryReader in) throws IOException {
		// Once the section has data, the stream is closed on every path. A decode IOException is
		// logged and yields null.
		final InputStream is = in.readSection();
		// Result can be null
		if (is.available() == 0) {
			return null;
		}
		T value = null;
		try {
			value = decode(is);
		} catch (IOException e) {
			LOG.warning("While reading an image from a buffer: " + e);
		} finally {
			is.close();
		}
		return value;
	}

	/**
	 * Configures directory cached image resources.
	 */
	public final void setDirectory(File dir) {
		// Changing the directory clears the cache, since cached files were resolved against the
		// old one. An equal directory keeps the cache.
		if (!directory.equals(dir)) {
			directory = dir;
			// Clear stale file images in cache
			cache.clear();
		}
	}

	/**
	 * Subclasses must implement this method to encode the given image into
	 * the specified output stream. Returns the path of the encoded object.
	 */
	public abstract String encode(OutputStream out, Object value);

	/** Writes an image section to the buffer. */
	public final void write(BinaryWriter out, Object value) {
		// A null value, an IOException, or a null path from encode ends with writeByteArray(null).
		String path = null;
		if (value != null) {
			OutputStream os = out.openLengthStream();
			try {
				path = encode(os, value);
				os.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (path == null) {
			out.writeByteArray(null);
		}
	}
}
