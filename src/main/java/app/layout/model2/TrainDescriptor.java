/*
 * Immutable triple of a train type, a waiting chance and a change direction. A null type marks the
 * fallback descriptor.
 */
package app.layout.model2;

public final class TrainDescriptor {
    private final TrainType type;
    private final WaitingChance track;
    private final ChangeDirection extra;

    private TrainDescriptor(TrainType type, WaitingChance track, ChangeDirection extra) {
        this.type = type;
        this.track = track;
        this.extra = extra;
    }

    public static TrainDescriptor of(TrainType type, WaitingChance track, ChangeDirection extra) {
        return new TrainDescriptor(type, track, extra);
    }

    public ChangeDirection getExtra() {
        return extra;
    }

    public TrainType getType() {
        return type;
    }

    public WaitingChance getTrack() {
        return track;
    }

    public boolean hasNoType() {
        return type == null;
    }

    @Override
    public boolean equals(Object o) {
        boolean result;
        check: {
            if (this != o) {
                if (o != null && TrainDescriptor.class == o.getClass()) {
                    TrainDescriptor other = (TrainDescriptor)o;
                    // Type is compared by reference, track and extra with equals, so equals
                    // dereferences both and they need to be non-null.
                    if (this.type == other.type && this.track.equals(other.track) && this.extra.equals(other.extra)) {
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
        // Only the type feeds the hash: descriptors differing in track or extra collide, which
        // stays consistent with equals.
        return 31 + (this.type == null ? 0 : this.type.hashCode());
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(32);
        builder.append("Train ");
        // Output reads like "Train  type='X', track, extra", with two spaces, or "Train type=none,
        // ..." for the fallback.
        if (this.type != null) {
            builder.append(" type='");
            builder.append(this.type.getName());
            builder.append('\'');
        } else {
            builder.append("type=none");
        }

        return builder.append(", ").append(this.track).append(", ").append(this.extra).toString();
    }
}
