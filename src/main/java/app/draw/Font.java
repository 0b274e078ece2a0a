/*
 * Immutable font value made of a name, a point size and a set of bold and italic styles. The style
 * set is private and no method returns or changes it, so instances can share one set. Equality
 * compares all three parts, and the hash is computed on first use and cached.
 */
package app.draw;

import java.util.EnumSet;

/**
 * An immutable font specification.
 *
 */
public final class Font {
    
    public static enum FontStyle {BOLD, ITALIC}
    
    private final String name;
    private final int size;
    private final EnumSet<FontStyle> styles;
    /**
     * Zero means not yet computed. A font whose hash really is 0 recomputes it on each call and
     * gets the same result.
     */
    private int cachedHash;

    private Font(String name, int size, EnumSet<FontStyle> styles) {
        super();
        this.name = name;
        this.size = size;
        this.styles = styles;
    }
    
    public static Font create(String name, int size) {
        return new Font(name, size, EnumSet.noneOf(FontStyle.class));
    }
    
    public static Font createWithStyles(String name, int size, EnumSet<FontStyle> styles) {
        // Clones the caller's set, so later changes to that set do not alter this font.
        return new Font(name, size, styles.clone());
    }
    
    public Font withSize(int size) {
        if (this.size == size) {
            return this;
        }
        // Shares the existing style set, which no Font method modifies.
        return new Font(name, size, styles);
    }
    
    public static boolean sameFont(Font a, Font b) {
        return (a == b) || ((a != null) && (b != null) && a.matches(b));
    }
    
    /**
     * Expects a non-null argument with a non-null name; sameFont also accepts null fonts.
     */
    public boolean matches(Font other) {
        return this.size == other.size
                && this.name.equals(other.name)
                && this.styles.equals(other.styles);
    }
    
    @Override
    public boolean equals(Object obj) {
        return (this == obj) || ((obj != null) && (obj.getClass() == Font.class) && matches((Font)obj));
    }
    
    public String getName() {
        return name;
    }
    
    public int getSize() {
        return size;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return "Font" + " " + "name=" + name + ", size=" + size + ", styles=" + styles;
    }
    
    @Override
    public int hashCode() {
        if (cachedHash == 0) {
            cachedHash = computeHash();
        }
        return cachedHash;
    }
    
    private int computeHash() {
        return ((31 + name.hashCode()) * 31 + size) * 31 + styles.hashCode();
    }
    
    public boolean isBold() {
        return styles.contains(FontStyle.BOLD);
    }
    
    public boolean isItalic() {
        return styles.contains(FontStyle.ITALIC);
    }
}
