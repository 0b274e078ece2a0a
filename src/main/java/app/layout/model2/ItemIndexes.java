package app.layout.model2;

public final class ItemIndexes {

	/**
	 * Returns the address of the chain of the given source.
	 * <p>If no chain is set, 0 is returned.
	 */
	public static int addressOf(ChainSource source) {
		// A null chain yields 0, the same result as a chain at address 0.
		AddressChain c = source.getChain();
		
		return c != null ? c.getAddress() : 0;
	}

}
