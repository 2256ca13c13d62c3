/*
 * Offers a fixed list of system font family names and turns any name into a Typeface with
 * Typeface.create, caching each result per name so later lookups reuse it.
 */
package org.solmemex.removewatermark.util;

import android.content.res.Resources;
import android.graphics.Typeface;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The system's font families, by name. Nothing is downloaded or bundled; an unknown name falls
 * back to the default typeface.
 */
public class FontProvider {
    private static final String DEFAULT_FONT_NAME = "sans-serif";
    /**
     * Position matters: index 7 is "serif", the entry the tests pick from the font dialog by
     * position.
     */
    private static final List<String> FONT_NAMES = Arrays.asList("sans-serif", "sans-serif-light",
            "sans-serif-thin", "sans-serif-medium", "sans-serif-black", "sans-serif-condensed",
            "sans-serif-smallcaps", "serif", "monospace", "serif-monospace", "casual", "cursive");

    private final Map<String, Typeface> typefaces = new HashMap<>();

    public FontProvider(Resources resources) {
    }

    public List<String> getFontNames() {
        return FONT_NAMES;
    }

    public String getDefaultFontName() {
        return DEFAULT_FONT_NAME;
    }

    public Typeface getTypeface(String typefaceName) {
        Typeface typeface = typefaces.get(typefaceName);
        // Names outside the list are passed on unchanged, and a null name is cached under
        // HashMap's null key.
        if (typeface == null) {
            typeface = Typeface.create(typefaceName, Typeface.NORMAL);
            typefaces.put(typefaceName, typeface);
        }
        return typeface;
    }
}
