package app.layout.model2;

/**
 * The state of an unoccupied block.
 */
public final class EmptyBlockState extends VehicleState {

	/**
	 * The private constructor prevents further instances, so this is the one to use.
	 */
	public static EmptyBlockState INSTANCE = new EmptyBlockState();

	private EmptyBlockState() {
		// can only be created locally
	}

	@Override
	public String toString() {
		return "Empty";
	}

	@Override
	public Kind getKind() {
		return VehicleState.Kind.NONE;
	}

}
