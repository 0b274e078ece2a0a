package app.layout.model2;

/**
 * Something addressed through an address chain.
 */
public interface ChainSource {

    /**
     * The address chain, null when none is set.
     */
    AddressChain getChain();
}
