/*
 * Fixes ChainNode to Signal3 values; copyWith lets the base class build new nodes of this concrete
 * type.
 */
package app.layout.model2;

public final class ChainNode2 extends ChainNode<Signal3, ChainNode2>  {

    public ChainNode2(Signal3 value, ChainNode2 next) {
        super(value, next);
    }

    @Override
    protected ChainNode2 copyWith(Signal3 value, ChainNode2 next) {
        return new ChainNode2(value, next);
    }
}
