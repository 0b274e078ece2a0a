package app.layout.model2;

/**
 * An item that sits at decoder addresses of one interface: the interface it is attached to and
 * its chain of addresses (an item-per-address index keeps it under each address of the chain).
 */
public interface AddressedItem extends InterfaceDevice {

    /**
     * The addresses the item occupies, null for none.
     */
    AddressChain getAddressChain();
}
