package app.layout.xml;

/**
 * This enumeration describes the layout load mode.
 */
public enum LoadMode {

	/**
	 * No special load mode.
	 */
	NONE,

	/**
	 * The import mode.
	 */
	IMPORT,

	/**
	 * The preview mode.
	 */
	PREVIEW;

	/**
	 * Tells if this is the preview mode.
	 *
	 * @return {@code true} if this is the preview mode; {@code false} if some
	 *         other mode has been set
	 */
	public boolean isPreview() {
		// Identity comparison is enough because enum constants are singletons.
		return this == PREVIEW;
	}

}
