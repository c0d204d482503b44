/*
 * Both calls return at once and touch neither the activity nor the container, so they may be
 * called any number of times.
 */
package com.mivorio.prayer.of.the.muslims;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which cannot be had here: it loads no ads, so the ad container
 * stays empty, and lets the screens run as they would without a fill.
 */
class AdManager {

    static void loadContentAd(Activity activity, LinearLayout container) {
    }

    static void refresh() {
    }
}
