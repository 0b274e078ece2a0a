/*
 * Leaf group node bound to a track section with a fixed side and route choice. It ends every
 * search by handing itself to the resolver, and it counts as valid only while attached. It sorts
 * by route choice and breaks ties by how deep it sits below its topmost ancestor. Equality in the
 * concrete subclasses builds on sameGroup, which compares the holder, side identity and choice
 * identity.
 */
package c.a.n.e.table;

import app.layout.model2.RouteChoice;
import app.layout.model2.TrackSection;
import app.layout.model2.TrackSide;

public abstract class ChoiceGroup<G extends TrackSection> extends BoundNode<G> implements GroupNode {

    private final TrackSide side;
    private final RouteChoice choice;

    protected ChoiceGroup(final G model, final TrackSide side, final RouteChoice choice) {
        super(model);
        this.side = side;
        this.choice = choice;
    }

    /**
     * Counts this node and every ancestor: a group with no parent has depth 1, and one inside a
     * parentless sequence has depth 2.
     */
    private static int depth(final TrackNode node) {
        final TrackNode parent = node.getParent();
        return (parent != null) ? (1 + depth(parent)) : 1;
    }

    @Override
    public final TrackSide getSide() {
        return side;
    }

    @Override
    public int compareTo(final GroupNode o) {
        final int dif = choice.compareTo(o.getChoice());
        // With equal choices the shallower node sorts first; for example, depth 1 minus depth 2
        // gives -1.
        return (dif == 0) ? (depth(this) - depth(o)) : dif;
    }

    @Override
    public final int hashCode() {
        return super.hashCode() ^ side.hashCode();
    }

    @Override
    public boolean isValid() {
        return !isDetached();
    }

    @Override
    public final RouteChoice getChoice() {
        return choice;
    }

    @Override
    public final GroupNode asGroup() {
        return this;
    }

    @Override
    public final G getElement() {
        return getElement2();
    }

    @Override
    public String toString() {
        return "Group '" + getElementName() + "', side=" + side + ", choice=" + choice;
    }

    protected final boolean sameGroup(final ChoiceGroup<?> other) {
        return (sameElement(other) && side == other.side && choice == other.choice);
    }

    @Override
    public final GroupNode findFirst(final Resolver<GroupNode> result) {
        return result.resolve(this);
    }

    @Override
    public final boolean isTerminal() {
        return getElement() != null && getParent() == null;
    }

    @Override
    public final GroupNode findLast(final Resolver<GroupNode> result) {
        return result.resolve(this);
    }

}
