package app.station;

/**
 * A simple index table.
 */
public final class IndexTable
{
    /** The breakpoints in the table. */
    private final int[] breakpoints;

    /**
     * Constructor.
     *
     * @param breakpoints   The breakpoints to store.
     */
    public IndexTable(int... breakpoints)
    {
        // The array is kept as given, not copied. findIndex needs it sorted ascending.
        this.breakpoints = breakpoints;
    }

    /**
     * Get the index that belongs to a value.
     *
     * @param value The value to search for.
     * @return      The index of the largest breakpoint that is smaller than, or equal to, the given value;
     *              {@code -1} if there is none.
     */
    public int findIndex(int value)
    {
        int lo = 0;
        int hi = breakpoints.length - 1;

        while (lo <= hi)
        {
            // + binds tighter than >>>, so this is (lo + hi) >>> 1. The unsigned shift keeps the
            // midpoint correct even if the sum overflows.
            int m = lo + hi >>> 1;
            int c = breakpoints[m];

            if (c < value)
                lo = m + 1;
            else
            if (c <= value)
                return m;
            else
                hi = m - 1;
        }

        // No exact match, so lo is the first breakpoint above value. With {10, 20, 30}, value 25
        // gives 1, value 5 gives -1, and value 35 gives 2.
        return lo - 1;
    }

    /**
     * Get the index of the last breakpoint.
     *
     * @return  The index of the last breakpoint.
     */
    public int lastIndex()
    {
        return breakpoints.length - 1;
    }

    /**
     * Get the value at the specified index.
     *
     * @param index The index to use.
     * @return      The value at the index.
     */
    public int valueAt(int index)
    {
        return breakpoints[index];
    }

    @Override
    public String toString()
    {
        int          last    = lastIndex();
        // Rough capacity of four characters per breakpoint.
        StringBuilder builder = new StringBuilder(last * 4);
        builder.append("Table (")
               .append(last)
               .append(')');

        for (int breakpoint : breakpoints)
            builder.append(' ')
                   .append(breakpoint);

        return builder.toString();
    }
}
