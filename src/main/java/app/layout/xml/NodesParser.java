/*
 * Collects node entries from a nodes element into an immutable NodeList. Each node's type and
 * ports come from its attributes, while its id, description and comment come from the text of
 * child elements, read on their end tags. The per-node fields are held between the start and end
 * of the node and are turned into a RouteEntry when it closes. getNode, also returned by result,
 * builds the list from whatever has been added so far.
 */
package app.layout.xml;

import app.layout.model.NodeList;
import app.layout.model2.Address3;
import app.layout.model2.ObjectType2;
import app.layout.model2.RouteEntry;
import app.collect.immutable.ArrayBuilder;
import app.xml.XmlUtil;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public final class NodesParser extends BaseElementParser<NodeList> {
    private enum NodeState {
        NONE, NODE, ID, DESCRIPTION, COMMENT
    }

    private ObjectType2 type;
    private Address3 id;
    private String description;
    private String comment;
    private int ports;
    private NodeState state;
    private final ArrayBuilder<RouteEntry> nodes;

    public NodesParser(ParseContext context) {
        super(context);
        nodes = ArrayBuilder.create();
        ports = 0;
        state = NodeState.NONE;
    }

    @Override
    public void startChildElement(String localName, Attributes attributes) throws SAXException {
        switch (state) {
            case NONE:
                if ("node".equals(localName)) {
                    state = NodeState.NODE;
                    // A node without a valid type attribute fails here; ports falls back to 0 when
                    // absent.
                    type = XmlUtil.requiredEnumAttribute(ObjectType2.class, localName, attributes, "type");
                    ports = XmlUtil.intAttribute(localName, attributes, "ports", 0);
                    id = Address3.EMPTY;
                    description = "";
                    comment = "";
                    return;
                }
                break;
            case NODE:
                final NodeState newState;
                if ("id".equals(localName)) {
                    newState = NodeState.ID;
                } else if ("description".equals(localName)) {
                    newState = NodeState.DESCRIPTION;
                } else if ("comment".equals(localName)) {
                    newState = NodeState.COMMENT;
                } else {
                    // Any other child name leaves the switch and is reported as unexpected, as are
                    // children nested inside id, description or comment.
                    break;
                }
                state = newState;
                return;
            default:
        }
        unexpectedChild(localName);
    }

    @Override
    public void clear() {
        nodes.clear();
        resetNode();
    }

    @Override
    public void endElement(String localName, CharSequence content) throws SAXException {
        switch (state) {
            case NONE:
                closeIfMatches(localName);
                return;
            case NODE:
                // A node whose id was never set, for example one without an id child, is skipped
                // without an error.
                if (id.isSet()) {
                    nodes.add(new RouteEntry(type, id, ports, description, comment));
                }
                state = NodeState.NONE;
                return;
            case ID:
                id = XmlUtil.parseIdentifier(localName, content);
                break;
            case DESCRIPTION:
                description = XmlUtil.textOf(localName, content);
                break;
            case COMMENT:
                comment = XmlUtil.textOf(localName, content);
                break;
            default:
                return;
        }
        // After a text child ends, parsing returns to the enclosing node, so further id,
        // description or comment children are accepted.
        state = NodeState.NODE;
    }

    @Override
    public String tagName() {
        return "nodes";
    }

    @Override
    public void begin(Attributes attributes) throws SAXException {
        // The count attribute defaults to 0 and is passed to the builder's reset before any node
        // is read.
        int count = XmlUtil.intAttribute(tagName(), attributes, "count", 0);
        nodes.reset(count);
        resetNode();
        state = NodeState.NONE;
    }

    public void resetNode() {
        type = ObjectType2.UNKNOWN;
        ports = 0;
        id = Address3.EMPTY;
        description = "";
        comment = "";
    }

    public NodeList getNode() {
        return NodeList.create(nodes.build());
    }

    @Override
    public NodeList result() {
        return getNode();
    }
}
