/*
 * Reorders a list of route blocks so that blocks sharing an end point appear cheapest first by
 * track length from a given connection, leaving every other block in its slot. Each block is
 * wrapped in a Candidate. For each unscored candidate, later candidates with the same end point
 * are chained through their next indices, and each member is scored by walking its first-child
 * chain. The sorted group is then written back into the chained slots. One positions deque serves
 * as scratch for every path search.
 */
package app.pathing;

import app.collect.immutable.ListDeque;
import app.layout.model2.BlockPosition;
import app.layout.model2.Locomotive4;
import app.layout.model2.TrackConnection;
import app.layout.model2.TrackRoute;

public final class PathAligner {
    static final class Candidate implements Comparable<Candidate> {
        private final RouteBlock item;
        private final Locomotive4 startNode;
        /**
         * NaN marks a candidate not yet scored; alignSharedLegs skips scored ones, so each shared
         * group is handled once, from its earliest member.
         */
        private float cost = Float.NaN;
        /**
         * Index of the next slot in the same group, or -1 for the last member.
         */
        private int next = -1;

        public Candidate(RouteBlock link) {
            item = link;
            startNode = link.getEndPoint();
        }

        public Locomotive4 getStartNode() {
            return startNode;
        }

        public boolean hasCost() {
            return !Float.isNaN(cost);
        }

        public void setNext(int i) {
            next = i;
        }

        /**
         * cost of the path from the given connection to this candidate's segment, following
         * its children up to the start node; Float.MAX_VALUE if a step has no path
         */
        public void computeCost(TrackConnection from, ListDeque<BlockPosition> positions) {
            RouteBlock link = item;
            TrackConnection to = link.getSegment();
            // The cost starts with the path into this block's segment, then each step adds the
            // length of the current sensor state plus the path to the first child's segment, until
            // the start node is reached; e.g. paths of 10 and 5 with a length of 3 between them
            // give 18.
            if (RouteFinder.findPath(from.getSensorState(), from.getSensor(), to.getSensorState(), to.getSensor(), positions) != null) {
                cost = TrackRoute.sumLengths(positions);
                while (to.getSensorState() != startNode) {
                    cost += to.getSensorState().getLength();
                    link = link.getChildren().getFirst();
                    from = to;
                    to = link.getSegment();
                    if (RouteFinder.findPath(from.getSensorState(), from.getSensor(), to.getSensorState(), to.getSensor(), positions) != null) {
                        cost += TrackRoute.sumLengths(positions);
                    } else {
                        cost = Float.MAX_VALUE;
                        return;
                    }
                }
                return;
            }
            cost = Float.MAX_VALUE;
        }

        @Override
        public int compareTo(Candidate o) {
            // Unreachable candidates score Float.MAX_VALUE, so they sort after every reachable
            // one.
            return Float.compare(cost, o.cost);
        }

        @Override
        public String toString() {
            String id = startNode.getName();
            return Float.isNaN(cost) ? id : id + "* " + cost;
        }

        public int getNext() {
            return next;
        }

        public RouteBlock getItem() {
            return item;
        }
    }

    /**
     * reorder links that share an end point so that they follow the cost of the path
     * from the given connection, cheapest first
     */
    public static void alignSharedLegs(TrackConnection from, ListDeque<RouteBlock> links) {
        int count = links.size();
        if (count < 2) {
            return;
        }
        Candidate[] matches = new Candidate[count];
        int i = 0;
        for (RouteBlock link : links) {
            matches[i++] = new Candidate(link);
        }
        ListDeque<Candidate> group = null;
        ListDeque<BlockPosition> positions = null;
        for (i = 0; i < count; i++) {
            Candidate first = matches[i];
            if (first.hasCost()) {
                continue;
            }
            Locomotive4 endPoint = first.getStartNode();
            Candidate prev = first;
            for (int k = i + 1; k < count; k++) {
                Candidate other = matches[k];
                // Identity test: only candidates with the very same end point object join the
                // group.
                if (other.getStartNode() == endPoint) {
                    if (group == null) {
                        group = ListDeque.withCapacity(4);
                        positions = ListDeque.empty();
                    }
                    other.computeCost(from, positions);
                    group.add(other);
                    // Links the slots in ascending order, so the chain starts at i and ends at the
                    // last matching slot.
                    prev.setNext(k);
                    prev = other;
                }
            }
            // A candidate whose end point no later candidate shares keeps its slot and stays
            // unscored.
            if (group == null || group.isEmpty()) {
                continue;
            }
            first.computeCost(from, positions);
            group.add(first);
            group.sortNatural();
            // write the sorted group back into the slots chained by getNext()
            int k = i;
            for (Candidate candidate : group) {
                links.set(k, candidate.getItem());
                // Slots are visited as i, then each next index; the chain has as many slots as the
                // group has members, so -1 is read only after the final write.
                k = matches[k].getNext();
            }
            // Needed because the empty check above would otherwise see the previous group's
            // members and write them back again.
            group.clear();
        }
    }
}
