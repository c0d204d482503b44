/*
 * Wraps obtainStyledAttributes lookups against the context's theme and always recycles the
 * TypedArray after reading its index 0. resolveColor and the primary and secondary helpers share
 * getColor and differ only in the attribute and the fallback colour. getThemedContext gives the
 * wrapped context that the two text colour helpers expect.
 */
package com.mivorio.prayer.of.the.muslims;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and theme references from a context's theme.
 */
class ThemeUtils {

    /** The colour that the theme gives the attribute, or black when it gives none. */
    static int resolveColor(Context c, int attrRes) {
        return getColor(c, attrRes, Color.BLACK);
    }

    /** The style or theme that the attribute refers to; 0 when the theme has none. */
    static int getThemeResId(Context c, int attrRes) {
        TypedArray a = c.obtainStyledAttributes(new int[] { attrRes });
        // getResourceId gives the default 0 when the attribute is missing or its value is not a
        // reference.
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    static Context getThemedContext(Context c, int themeRes) {
        // Each call makes a new wrapper; pass it to getPrimaryColor and getSecondaryColor to read
        // that theme's colours.
        return new ContextThemeWrapper(c, themeRes);
    }

    /** The theme's primary text colour, the one drawn on its background. */
    static int getPrimaryColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /** The theme's secondary (dimmer) text colour; the primary colour when it has none. */
    static int getSecondaryColor(Context themed, int primaryColor) {
        return getColor(themed, android.R.attr.textColorSecondary, primaryColor);
    }

    private static int getColor(Context c, int attrRes, int defaultColor) {
        TypedArray a = c.obtainStyledAttributes(new int[] { attrRes });
        // A colour state list gives its default colour.
        int color = a.getColor(0, defaultColor);
        // After recycle the array goes back to the pool and must not be read, so the colour is
        // copied out first.
        a.recycle();
        return color;
    }
}
