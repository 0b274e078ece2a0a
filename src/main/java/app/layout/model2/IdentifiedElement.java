package app.layout.model2;

/**
 * An element identified by a numeric id.
 */
public abstract class IdentifiedElement {

	private final int id;

	protected IdentifiedElement(int id) {
		this.id = id;
	}

	public final int getId() {
		return id;
	}

	protected boolean sameId(IdentifiedElement that) {
		return this.id == that.id;
	}

	public abstract ActionType createState();

	@Override
	public int hashCode() {
		// The id is the hash code, so subclasses' equal elements must share the same id.
		return id;
	}

	/**
	 * Indicates whether the element is open.
	 * 
	 * @return <code>true</code> if this is the case
	 */
	public boolean isOpen() {
		return false;
	}

}
