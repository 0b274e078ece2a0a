/*
 * Builds a tree of TrackNode objects from nested track elements under an element whose name is
 * given by the subclass. Block and lane elements become leaves made by createLeaf. Turnout, relay,
 * crossing, turntable, transfer-table and shift-table elements become group nodes that refer to an
 * accessory looked up by name. Two stacks follow the nesting: typeStack records the kind of every
 * open child element, and groupStack holds, for each open group, its head node followed by its
 * children. When a group closes, its children are attached to the head, which then joins the
 * enclosing group or becomes the root.
 */
package app.layout.xml;

import app.layout.model2.Block;
import app.layout.model2.Controllable;
import app.layout.model2.Junction2;
import app.layout.model2.Layout;
import app.layout.model2.RouteElement;
import app.layout.model2.ShiftTableControl;
import app.layout.model2.SignalSource;
import app.layout.model2.TrackSide;
import c.a.n.e.table.BoundNode;
import c.a.n.e.table.Crossing;
import c.a.n.e.table.GroupNode;
import c.a.n.e.table.HashNode;
import c.a.n.e.table.KeyedNode;
import c.a.n.e.table.NodeSequence;
import c.a.n.e.table.ShiftTable;
import c.a.n.e.table.TrackNode;
import c.a.n.e.table.TransferTable;
import c.a.n.e.table.Turnout;
import c.a.n.e.table.Turntable;
import app.collect.immutable.ImmutableList;
import app.collect.immutable.ListDeque;
import app.xml.XmlErrors;
import app.xml.XmlUtil;

import java.util.logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public abstract class TrackElementParser extends BaseElementParser<TrackNode> {
    private static final Logger logger = Logger.getLogger(TrackElementParser.class.getName());

    private enum ElementType {
        NONE, TURNOUT, RELAY, CROSSING, TURNTABLE, TRANSFER_TABLE, SHIFT_TABLE, LEAF
    }

    private final String name;
    /**
     * Holds one entry per open child element, pushed in startChildElement and popped in
     * endElement; currentType reports NONE when it is empty.
     */
    private final ListDeque<ElementType> typeStack = ListDeque.withCapacity(4);
    /**
     * Each inner deque has the group's node at its head and the nodes of its finished children
     * after it.
     */
    private final ListDeque<ListDeque<TrackNode>> groupStack = ListDeque.empty();
    private TrackNode root;
    private TrackSide defaultSide;

    public TrackElementParser(String name, ParseContext context) {
        super(context);
        this.name = name;
    }

    private ElementType currentType() {
        return typeStack.isEmpty() ? ElementType.NONE : typeStack.lastElement();
    }

    /**
     * A missing name attribute yields null, so the node is built without a reference. A name that
     * is unknown, or that refers to an object of another type, is logged and rejected.
     */
    private final <T extends Block> T resolveReference(Class<T> cls, String tagName, Attributes attributes) throws SAXException {
        final var markerName = attributes.getValue("name");
        if (markerName == null) {
            return null;
        }
        final var markedObj = findAccessory(markerName);
        if (markedObj == null || !cls.isInstance(markedObj)) {
            logger.severe(cls.getSimpleName() + " '" + markerName + "' does not exist.");
            throw XmlErrors.invalidAttributeValue(tagName, "name", markerName);
        }
        return cls.cast(markedObj);
    }

    private int readOffset(String tagName, Attributes attributes) throws SAXException {
        return XmlUtil.intAttribute(tagName, attributes, "offset", 0);
    }

    private TrackSide readSide(String tagName, Attributes attributes) {
        // Elements without a side attribute take the default side given to setUp.
        return XmlUtil.enumAttributeOrDefault(tagName, attributes, "side", defaultSide);
    }

    // Pops the innermost group and attaches the collected children to its head node.
    private void closeGroup() {
        if (groupStack.isEmpty()) {
            return;
        }
        ListDeque<TrackNode> groupElements = groupStack.removeTail();
        // For example, a group holding [head, A, B] closes with children A and B. A NodeSequence
        // head receives both as sub-nodes, a KeyedNode head keeps only A as its root, and any
        // other head is kept unchanged.
        TrackNode groupElement = groupElements.removeHead();
        if (!groupElements.isEmpty()) {
            if (groupElement instanceof NodeSequence nodeSequence) {
                groupElement = nodeSequence.withSubNodes(ImmutableList.copyOfIndexed(groupElements));
            } else if (groupElement instanceof KeyedNode keyedNode) {
                groupElement = keyedNode.withRoot(groupElements.firstElement());
            }
        }
        // An outermost group replaces root, so when several top-level elements appear, the last
        // one closed becomes the root.
        if (groupStack.isEmpty()) {
            root = groupElement;
        } else {
            groupStack.lastElement().add(groupElement);
        }
    }

    private void addElement(TrackNode element) {
        if (groupStack.isEmpty()) {
            root = element;
        } else {
            groupStack.lastElement().add(element);
        }
    }

    private void pushGroup(TrackNode groupElement) {
        ListDeque<TrackNode> group = ListDeque.withCapacity(5);
        group.add(groupElement);
        groupStack.add(group);
    }

    /**
     * Sets the starting root and default side after clearing; a top-level element parsed later
     * replaces this root.
     */
    public void setUp(Attributes attributes, TrackNode root, TrackSide defaultSide) {
        clear();
        this.root = root;
        this.defaultSide = defaultSide;
    }

    @Override
    public final void startChildElement(String localName, Attributes attributes) throws SAXException {
        // Leaves open no group, so only their kind is pushed and the node goes straight into the
        // current group.
        if ("block".equals(localName) || "lane".equals(localName)) {
            typeStack.add(ElementType.LEAF);
            addElement(createLeaf(localName, attributes));
            return;
        }
        final BoundNode<?> parent;
        if ("turnout".equals(localName)) {
            typeStack.add(ElementType.TURNOUT);
            final Controllable turnoutRef = resolveReference(Controllable.class, localName, attributes);
            final int offset = readOffset(localName, attributes);
            parent = new Turnout(turnoutRef, offset);
        } else if ("relay".equals(localName)) {
            typeStack.add(ElementType.RELAY);
            final SignalSource relayRef = resolveReference(SignalSource.class, localName, attributes);
            final var state = parseAccessoryStateValue(localName, attributes);
            parent = new HashNode(relayRef, state);
        } else if ("crossing".equals(localName)) {
            typeStack.add(ElementType.CROSSING);
            final Junction2 crossingRef = resolveReference(Junction2.class, localName, attributes);
            final var state = parseCrossingState(localName, attributes);
            parent = new Crossing(crossingRef, state);
        } else if ("turntable".equals(localName)) {
            typeStack.add(ElementType.TURNTABLE);
            final RouteElement turntableRef = resolveReference(RouteElement.class, localName, attributes);
            final TrackSide side = readSide(localName, attributes);
            final int offset = readOffset(localName, attributes);
            parent = new Turntable(turntableRef, side, offset);
        } else if ("transfer-table".equals(localName)) {
            typeStack.add(ElementType.TRANSFER_TABLE);
            final Layout tableRef = resolveReference(Layout.class, localName, attributes);
            final TrackSide side = readSide(localName, attributes);
            final int offset = readOffset(localName, attributes);
            parent = new TransferTable(tableRef, side, offset);
        } else if ("shift-table".equals(localName)) {
            typeStack.add(ElementType.SHIFT_TABLE);
            final ShiftTableControl tableRef = resolveReference(ShiftTableControl.class, localName, attributes);
            final int offset = readOffset(localName, attributes);
            parent = new ShiftTable(tableRef, offset);
        } else {
            unexpectedChild(localName);
            return;
        }
        // Every non-leaf branch ends here, so each of them opens a group that endElement later
        // closes.
        pushGroup(parent);
    }

    public abstract GroupNode createLeaf(String localName, Attributes attributes);

    @Override
    public final void clear() {
        root = null;
        typeStack.clear();
        groupStack.clear();
        // Resetting to NONE means that before setUp, a missing side attribute yields
        // TrackSide.NONE.
        defaultSide = TrackSide.NONE;
    }

    @Override
    public void endElement(String localName, CharSequence content) throws SAXException {
        final ElementType type = currentType();
        // NONE means no child element is open, so the end tag may be this parser's own. Group
        // kinds also close their group, while leaves only pop their kind.
        switch (type) {
            case NONE -> closeIfMatches(localName);
            default -> {
                closeGroup();
                typeStack.removeTail();
            }
            case LEAF -> typeStack.removeTail();
        }
    }

    @Override
    public final String tagName() {
        return name;
    }

    public final TrackNode getRoot() {
        return root;
    }

    @Override
    public final TrackNode result() {
        return getRoot();
    }
}
