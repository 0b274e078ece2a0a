/*
 * Immutable color packed into one int, with alpha, red, green and blue bytes from high to low.
 * Factories that take separate components mask each one to its low 8 bits, and most of them set
 * alpha to 255. The getters shift and mask the same int back out, and average, withAlpha and
 * lightness are computed from those components. Equality and hashing read only the packed value,
 * so separate instances with the same bits are equal.
 */
package app.draw;

/**
 * An immutable color value.
 * 
 */
public final class Color2 {
    
    /**
     * Masking keeps out-of-range inputs inside their own byte, so r = 256 becomes 0 and r = -1
     * becomes 255, instead of spilling into the neighbouring components.
     */
    public static Color2 fromArgb(final int a, final int r, final int g, final int b) {
        return new Color2((a & 0xFF) << 24 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | (b & 0xFF) << 0);
    }
    
    /**
     * Static fields initialize in textual order, so DEFAULT_GREEN and DEFAULT_RED take their
     * values only because GREEN_192 and RED are declared above them.
     */
    public static final Color2 WHITE = Color2.gray(255);
    public static final Color2 GRAY_224 = Color2.gray(224);
    public static final Color2 LIGHT_GRAY = Color2.gray(192);
    public static final Color2 GRAY = Color2.gray(128);
    public static final Color2 DARK_GRAY = Color2.gray(64);
    public static final Color2 GRAY_32 = Color2.gray(32);
    public static final Color2 BLACK = Color2.gray(0);
    public static final Color2 RED = Color2.red(255);
    public static final Color2 PINK = Color2.rgb(0xFF, 0xAF, 0xAF);
    public static final Color2 GOLD = Color2.rgb(0xFF, 0xC8, 0);
    public static final Color2 YELLOW = Color2.rgb(0xFF, 0xFF, 0);;
    public static final Color2 GREEN = Color2.green(255);
    public static final Color2 GREEN_192 = Color2.green(192);
    public static final Color2 MAGENTA = Color2.rgb(255, 0, 255);
    public static final Color2 CYAN = Color2.rgb(0, 255, 255);
    public static final Color2 BLUE = Color2.blue(255);
    public static final Color2 RED_240 = Color2.red(240);
    public static final Color2 KHAKI = Color2.rgb(240, 224, 64);
    public static final Color2 DEFAULT_GREEN = GREEN_192;
    public static final Color2 SKY_BLUE = Color2.rgb(0, 128, 255);
    public static final Color2 ORANGE = Color2.rgb(0xFF, 0x80, 0);
    public static final Color2 DEFAULT_RED = RED;
    
    private final int argb;
    
    private Color2(final int argb) {
        this.argb = argb;
    }
    
    /**
     * This only ORs in a full alpha byte and takes the low 24 bits as given, so 0x336699 becomes
     * 0xFF336699.
     */
    public static Color2 opaqueRgb(final int rgb) {
        return new Color2(rgb | (0xFF << 24));
    }
    
    /**
     * Returns this when the packed values match. Otherwise each channel is the mean of the two,
     * rounded down, so red 255 and red 0 give 127.
     */
    public Color2 average(Color2 other) {
        if (this.argb == other.argb) {
            return this;
        }
        return fromArgb((getAlpha() + other.getAlpha()) >> 1, (getRed() + other.getRed()) >> 1,
                (getGreen() + other.getGreen()) >> 1, (getBlue() + other.getBlue()) >> 1);
    }
    
    /**
     * Writes the same masked byte into red, green and blue with full alpha, so 128 gives
     * 0xFF808080.
     */
    public static Color2 gray(int intensity) {
        int i = intensity & 0xFF;
        return new Color2((i << 16) | (i << 8) | (i << 0) | (0xFF << 24));
    }

    /**
     * Short-cut for Color.rgb(0, intensity, 0).
     * 
     * @param intensity The intensity from 0-255.
     * 
     * @return A new <code>Color</code> instance.
     */
    public static Color2 green(int intensity) {
        return new Color2(0xFF << 24 | (intensity & 0xFF) << 8);
    }

    /**
     * Short-cut for Color.rgb(intensity, 0, 0).
     * 
     * @param intensity The intensity from 0-255.
     * 
     * @return A new <code>Color</code> instance.
     */
    public static Color2 red(int intensity) {
        return new Color2(0xFF << 24 | (intensity & 0xFF) << 16);
    }

    /**
     * Short-cut for Color.rgb(0, 0, intensity).
     * 
     * @param intensity The intensity from 0-255.
     * 
     * @return A new <code>Color</code> instance.
     */
    public static Color2 blue(int intensity) {
        return new Color2(0xFF << 24 | (intensity & 0xFF) << 0);
    }
    
    public static Color2 fromRaw(int argb) {
        return new Color2(argb);
    }
    
    /**
     * Returns a Color instance composed of the given intensities for each color component.
     *
     * @param r The red component ranging from 0-255.
     * @param g The green component ranging from 0-255.
     * @param b The blue component ranging from 0-255.
     *
     * @return A new {@code Color} instance.
     */
    public static Color2 rgb(int r, int g, int b) {
        return new Color2(0xFF << 24 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | (b & 0xFF) << 0);
    }
    
    /**
     * Keeps the RGB bits and replaces the top byte with alpha shifted left by 24. Returns this
     * when the alpha is already equal.
     */
    public Color2 withAlpha(int alpha) {
        if (getAlpha() == alpha) {
            return this;
        }
        return new Color2((alpha << 24) | (argb & 0xFFFFFF));
    }
    
    public int getAlpha() {
        return (argb >> 24) & 0xFF;
    }
    
    /**
     * Null-aware equality: two nulls are equal, and a null never equals a color.
     */
    public static boolean areEqual(Color2 a, Color2 b) {
        return (a == b) || ((a != null) && (b != null) && a.matches(b));
    }
    
    public boolean matches(Color2 other) {
        return this.argb == other.argb;
    }
    
    @Override
    public boolean equals(Object obj) {
        return (this == obj) || ((obj != null) && (obj.getClass() == Color2.class) && matches((Color2)obj));
    }
    
    public int getRgb() {
        return argb & 0xFFFFFF;
    }
    
    public int getArgb() {
        return argb;
    }
    
    /**
     * True whenever the alpha byte is below 255, including fully transparent colors.
     */
    public boolean isTranslucent() {
        return (argb & 0xFF000000) != 0xFF000000;
    }
    
    public int getBlue() {
        return (argb >> 0) & 0xFF;
    }
    
    public int getGreen() {
        return (argb >> 8) & 0xFF;
    }
    
    public int getRed() {
        return (argb >> 16) & 0xFF;
    }
    
    /**
     * Computes (max + min) / 2 over the three channels, rounded down. The swaps leave the largest
     * channel in g and the smallest in b. For example, (200, 100, 50) swaps r and g to give r =
     * 100 and g = 200, and b stays 50 because it is below r, so the result is (200 + 50) >> 1 =
     * 125.
     */
    public int getLightness() {
        int r = getRed();
        int g = getGreen();
        int b = getBlue();
        // Order min and max
        if (g < r) {
            int t = g;
            g = r;
            r = t;
        } else {
            if (g <= r) {
                g = r;
            }
        }
        if (b >= r) {
            if (b > g) {
                g = b;
            }
            b = r;
        }
        return (g + b) >> 1; 
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return "Color" + "[" + "r=" + getRed() + ",g=" + getGreen() + ",b=" + getBlue() + "]";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Agrees with equals, since both read only argb.
        return argb ^ (argb >>> 8);
    }
}
