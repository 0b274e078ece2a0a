/*
 * Wraps an immutable list of route entries. create returns the shared EMPTY instance for an empty
 * list, so every empty NodeList built through create is the same object. Equality compares list
 * contents, and getNode looks up an entry by its key.
 */
package app.layout.model;

import app.collect.immutable.ImmutableList;
import app.layout.model2.Address3;
import app.layout.model2.RouteEntry;

import java.util.Iterator;
import java.util.function.Consumer;

/**
 * A loaded route table.
 */
public final class NodeList implements Iterable<RouteEntry> {

    public static final NodeList EMPTY = new NodeList(ImmutableList.empty());

    private final ImmutableList<RouteEntry> nodes;

    private NodeList(ImmutableList<RouteEntry> nodes) {

        this.nodes = nodes;
    }

    public static final NodeList create(ImmutableList<RouteEntry> nodes) {

        // Reusing EMPTY avoids a new instance for each empty table.
        if (nodes.isEmpty())
            return EMPTY;

        return new NodeList(nodes);
    }

    @Override
    public boolean equals(Object o) {

        if (this == o)
            return true;

        if (o != null && NodeList.class == o.getClass()) {
            NodeList that = (NodeList) o;
            // contentEquals compares the entries rather than the list objects.
            return this.nodes.contentEquals(that.nodes);
        }

        return false;
    }

    @Override
    public void forEach(Consumer<? super RouteEntry> action) {

        nodes.forEach(action);
    }

    public RouteEntry getNode(Address3 address) {

        // Finds the entry whose getKey equals the address.
        return nodes.findBy(RouteEntry::getKey, address);
    }

    @Override
    public int hashCode() {

        return nodes.hashCode();
    }

    public boolean isEmpty() {

        return nodes.isEmpty();
    }

    @Override
    public Iterator<RouteEntry> iterator() {

        return nodes.iterator();
    }

    public int size() {

        return nodes.size();
    }

    @Override
    public String toString() {

        return "Nodes: " + nodes;
    }
}
