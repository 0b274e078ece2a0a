/*
 * Block holder paired with an ObjectType. The type's category goes to the superclass, and the full
 * type also feeds equality and the hash.
 */
package app.layout.model2;

public final class TypedElement extends BlockHolder<Block> {

    private final ObjectType type2;

    public TypedElement(Block block, ObjectType type, int delay) {
        // The superclass receives only the type's category; the full type is kept here for
        // equality and for getType3.
        super(block, type.getCategory(), delay);
        this.type2 = type;
    }

    @Override
    public final ActionType createState() {
        return ActionType.fromValue(getType());
    }

    public boolean sameAs(TypedElement pTriage) {
        return isSameRef(pTriage) && type2.equals(pTriage.type2);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj != null && TypedElement.class == obj.getClass()) {
            return sameAs((TypedElement) obj);
        } else {
            return false;
        }
    }
    
    public final ObjectType getType3() {
        return type2;
    }

    @Override
    public int hashCode() {
        return super.hashCode() * 31 + type2.hashCode();
    }

}
