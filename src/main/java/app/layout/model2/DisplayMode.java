package app.layout.model2;

import java.util.Objects;

/**
 * How a signal drives its number displays: what they show (the content) and the aspect
 * accessories (markers) that show the primary and the secondary value. With no primary marker the
 * display is driven directly: only the secondary marker gets a value. Immutable.
 */
public final class DisplayMode {

    public static final DisplayMode DEFAULT = new DisplayMode(ContentState.OFF, null, null);

    private final ContentState content;

    private final ItemMarker primary;

    private final ItemMarker secondary;

    private DisplayMode(ContentState content, ItemMarker primary, ItemMarker secondary) {
        this.content = content;
        this.primary = primary;
        this.secondary = secondary;
    }

    public static DisplayMode of(ContentState content, ItemMarker primary, ItemMarker secondary) {
        return new DisplayMode(content, primary, secondary);
    }

    public ContentState getContent() {
        return content;
    }

    /**
     * The marker of the primary value, null when there is none.
     */
    public ItemMarker getPrimary() {
        return primary;
    }

    /**
     * The marker of the secondary value, null when there is none.
     */
    public ItemMarker getSecondary() {
        return secondary;
    }

    public boolean isDirect() {
        return primary == null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DisplayMode)) {
            return false;
        }
        DisplayMode d = (DisplayMode) o;
        return content.equals(d.content) && primary == d.primary && secondary == d.secondary;
    }

    @Override
    public int hashCode() {
        return Objects.hash(content, primary, secondary);
    }

    @Override
    public String toString() {
        return "content=" + content + ", primary=" + primary + ", secondary=" + secondary;
    }
}
