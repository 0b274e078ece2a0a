/*
 * Maps Font values to Android Typefaces, memoizing each result per Font and keeping one base
 * Typeface per family name so that other style combinations of a family are derived from it.
 */
package app.render;

import android.graphics.Typeface;

import app.collect.immutable.MapFactory;
import app.draw.Font;

import java.util.Map;

public final class TypefaceCache {
    private final Map<Font, Typeface> fontTypefaces = MapFactory.newHashMap();
    private final Map<String, Typeface> nameTypefaces = MapFactory.newHashMap();

    private static int styleFlags(Font font) {
        int styles = 0;
        if (font.isBold())   styles |= Typeface.BOLD;
        if (font.isItalic()) styles |= Typeface.ITALIC;
        return styles;
    }

    public Typeface getTypeface(Font font) {
        Typeface typeface = fontTypefaces.get(font);
        if (typeface != null) return typeface;

        String family = font.getName();
        int styles = styleFlags(font);
        Typeface alias = nameTypefaces.get(family);
        if (alias == null) {
            typeface = Typeface.create(family, styles);
            nameTypefaces.put(family, typeface);
        } else {
            // The family's base keeps the style of the first Font seen; for example bold first,
            // then italic, derives an italic typeface from the bold base.
            typeface = alias.getStyle() == styles
                ? alias
                : Typeface.create(alias, styles);
        }

        fontTypefaces.put(font, typeface);
        return typeface;
    }
}
