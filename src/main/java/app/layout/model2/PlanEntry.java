package app.layout.model2;

import app.collect.immutable.ClearableHolder;
import app.collect.immutable.Comparisons;

/**
 * Entry reference with a track section and side.
 *
 * @param <T> the ref member
 * @param <G> the section member
 */
public abstract class PlanEntry<T extends SortableObject, G extends TrackSection> 
        extends ObjectRef<T>{
    
    private final ClearableHolder<G> section;
    private final TrackSide side;
    
    
    /**
     * Creates a new plan entry.
     * 
     * @param ref    the element reference
     * @param prev   the section for location
     * @param side   the entry side for location
     * @param active the value passed to the reference
     */
    protected PlanEntry(T ref, G prev, TrackSide side, int active) {
        super(ref, active);
        
        // Keeps the section's holder rather than the section, so getSection returns null once the
        // holder is cleared.
        this.section = (prev != null) ? (ClearableHolder<G>) prev.getElements() : null;
        this.side = side;
    }
    
    
    @Override
    public boolean isOpen() {
        // Open while either the reference dangles or the section holder has been cleared.
        return isRefDangling() || isSectionUnknown();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int ret = super.hashCode();
        ret *= prime;
        // An entry without a section contributes 0 here.
        ret += ((section != null) ? section.hashCode() : 0);
        ret *= prime;
        ret += side.hashCode();
        
        return ret;
    }
    
    
    protected final boolean isSameEntry(PlanEntry<?, ?> obj) {
        return isSameRef(obj) &&
                Comparisons.equalObjects(section, obj.section) &&
                this.side == obj.side;
    }
    
    /**
     * Provides track section for the entry.
     * 
     * @return section
     */
    public final G getSection() {
        return (section != null) ? section.get() : null;
    }
    
    /**
     * Provides track side for the entry.
     * 
     * @return side
     */
    public final TrackSide getSide() {
        return side;
    }

    /**
     * Tells if the target section is unknown here.
     * 
     * @return {@code true} if for unknown
     */
    public final boolean isSectionUnknown() {
        // An entry created without a section is not unknown; only a cleared holder counts.
        return (section != null) && (section.get() == null);
    }
}
