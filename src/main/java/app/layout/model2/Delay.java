/*
 * Immutable on/off time pair, printed in milliseconds. The factory hands back shared instances for
 * the two special pairs (0,0) and (-1,-1) and builds new ones for everything else. Equality
 * compares both times.
 */
package app.layout.model2;

public final class Delay {
    public static final Delay NO_DELAY = new Delay(0, 0);
    /**
     * Assigned in the static block at the end of the class, which runs before any caller can use
     * of().
     */
    public static final Delay MISSING_DELAY;
    private final int on;
    private final int off;

    private Delay(int on, int off) {
        this.on = on;
        this.off = off;
    }

    /**
     * (-1,-1) returns MISSING_DELAY and (0,0) returns NO_DELAY. Mixed pairs such as (-1,5) or
     * (0,3) fall through and get a fresh instance.
     */
    public static Delay of(int on, int off) {
        Delay result;
        if (on == -1) {
            if (off == -1) {
                result = MISSING_DELAY;
                return result;
            }
        } else if (on == 0 && off == 0) {
            result = NO_DELAY;
            return result;
        }

        result = new Delay(on, off);
        return result;
    }

    public int getOff() {
        return this.off;
    }

    public int getOn() {
        return this.on;
    }

    /**
     * Picks the on time for true and the off time for false.
     */
    public int get(boolean on) {
        return on ? this.on : this.off;
    }

    @Override
    public boolean equals(Object o) {
        boolean result;
        check: {
            if (this != o) {
                if (o != null && Delay.class == o.getClass()) {
                    Delay other = (Delay)o;
                    if (this.on == other.on && this.off == other.off) {
                        break check;
                    }
                }

                result = false;
                return result;
            }
        }

        result = true;
        return result;
    }

    @Override
    public int hashCode() {
        // XOR of both times keeps hashCode consistent with equals. Swapped pairs collide: (3,5)
        // and (5,3) both hash to 6.
        return this.on ^ this.off;
    }

    @Override
    public String toString() {
        return "Delay on=" + this.on + ", off=" + this.off + " ms";
    }

    static {
        MISSING_DELAY = new Delay(-1, -1);
    }
}
