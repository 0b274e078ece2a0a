/*
 * Value entry for a route listing: a status, an Address3 key, a name, a description and a rank.
 * Equality uses status, key and rank; ordering uses status and then name; the hash uses key and
 * status. The name and description never affect equality.
 */
package app.layout.model2;

public final class RouteEntry implements Comparable<RouteEntry> {

    /**
     * Placeholder with UNKNOWN status, an empty key, empty strings and rank 0.
     */
    public static final RouteEntry EMPTY = new RouteEntry(ObjectType2.UNKNOWN, 
            Address3.EMPTY, "", "");

    private final ObjectType2         status;

    private final Address3              key;

    private final String                    name;

    private final String                    description;

    private final int                       rank;

    public RouteEntry(ObjectType2 mStatus, Address3 key, String name, String mTitle) {
        this(mStatus, key, 0, name, mTitle);
    }

    public RouteEntry(ObjectType2 status, Address3 key, int rank, String name, String mTitle) {
        this.status = status;
        this.key = key;
        this.rank = rank;
        this.name = name;
        this.description = mTitle;
    }

    public int getRank() {
        return rank;
    }

    public ObjectType2 getStatus() {
        return status;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Address3 getKey() {
        return key;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        else if (obj == null || RouteEntry.class != obj.getClass()) {
            return false;
        } else {
            RouteEntry other = (RouteEntry) obj;
            return status == other.status && key.isSame(other.key) && rank == other.rank;
        }
    }

    @Override
    public int hashCode() {
        return key.hashCode() ^ status.hashCode();
    }

    @Override
    public int compareTo(RouteEntry o) {
        // Status order comes first, and entries with equal status fall back to name order; rank
        // never breaks a tie, so two entries that compare as 0 may still be unequal.
        int result = status.compareTo(o.status);

        if (result == 0) {
            result = name.compareTo(o.name);
        }

        return result;
    }

    @Override
    public String toString() {
        return name + " / " + description + " (" + rank + ")";
    }

}
