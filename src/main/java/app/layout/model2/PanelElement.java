package app.layout.model2;

/**
 * An abstract base class for track elements on a point, of the block category.
 */
public abstract class PanelElement<T extends ModeHolder> extends TrackElement<T, Locomotive4> {

	protected PanelElement(final T panel, final Locomotive4 position, final Permission side, final int id) {
		super(panel, position, side, id);
	}

	@Override
	public final boolean equals(Object obj) {
		// Equality requires the same concrete class, and matches then decides. The method is
		// final, so subclasses cannot change this.
		return this == obj || obj != null && getClass() == obj.getClass() && matches((PanelElement<?>) obj);
	}

	@Override
	public final VehicleKind getCategory() {
		return VehicleKind.BLOCK;
	}

}
