package app.diagram.view;

import app.board.item.Direction;
import app.cache.ImageCodec;
import app.io.PathName;

/**
 * ImageTool.
 */
public final class ImageWidget extends DirectionBase implements Displayable {

	/**
	 * iconFor.
	 * @param f PathName
	 * @return Object
	 */
	public static Object iconFor(PathName f) {
		// An empty path loads the bundled logo, so a new widget shows the logo until a source is
		// set.
		String path = (f.isEmpty())
			? "!/images/application/logo.png"
			: f.getName();
		return ImageCodec.load(path);
	}

	/**
	 * ImageTool.
	 */
	public ImageWidget() {
		super(Direction.NORTH);
		this.source = PathName.EMPTY;
		// The source must be set before the icon, because the icon is derived from it.
		this.icon = iconFor(source);
	}

	@Override
	public DrawOrder getType() {
		return DrawOrder.IMAGE;
	}

	/**
	 * Set source.
	 * @param f PathName
	 */
	public void setSource(PathName f) {
		// The icon is reloaded only when the path actually changes.
		if(!source.equals(f)) {
			this.source = f;
			icon = iconFor(f);
		}
	}

	/**
	 * Set keepAspectRatio.
	 * @param keepAspectRatio boolean
	 */
	public void setKeepAspectRatio(boolean keepAspectRatio) {
		// keepAspectRatio is passed to drawImage on each draw; it defaults to true.
		this.keepAspectRatio = keepAspectRatio;
	}

	/**
	 * draw.
	 * @param gc ControlVisitor
	 */
	@Override
	public void draw(ControlVisitor gc) {
		gc.drawImage(getBounds(), getDirection(), icon, keepAspectRatio);
	}


	/**
	 * icon.
	 */
	private Object icon;

	/**
	 * source.
	 */
	private PathName source;

	/**
	 * keepAspectRatio.
	 */
	private boolean keepAspectRatio = true;
}
