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

	/**
	 * Returns the address of the block's chain, 0 when no chain is set.
	 */
	public static int typeCodeOf(Locomotive4 block) {
		return addressOf(block.getAddressChain());
	}

	/**
	 * Returns the address of the booster's chain, 0 when no chain is set.
	 */
	public static int countOf(Booster booster) {
		return addressOf(booster.getAddressChain());
	}

	/**
	 * Returns the address of the feedback's chain, 0 when no chain is set.
	 */
	public static int indexOf(Signal3 feedback) {
		return addressOf(feedback.getAddressChain());
	}

	private static int addressOf(AddressChain c) {
		return c != null ? c.getAddress() : 0;
	}

}
