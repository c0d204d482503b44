/*
 * Gives a resource id for the share text's fallback name and turns such an id into its string; the
 * two methods are used as a pair.
 */
package com.mivorio.prayer.of.the.muslims;

import android.content.Context;

/**
 * The name that a share text falls back on when nothing is playing: "Listening to <name>".
 */
class AccentUtils {

    /** The default is the app's own label, as the manifest names it. */
    static int getDefaultAccent(Context c) {
        return c.getApplicationInfo().labelRes;
    }

    static String getAccentName(Context c, int accent) {
        return c.getString(accent);
    }
}
