/*
 * Base activity for the app's screens. onCreate sets the layout through the setContentView() hook,
 * makes the toolbar the action bar when isToolbarEnabled() is true and shows the up arrow when
 * isParentReachable() is true. The up target comes from getParentClassNamesArray() through
 * getParentClass(), which both getSupportParentActivityIntent() and ParentChecker use. While the
 * screen is resumed, a handler calls onDelayedAdLoad() one second later, and onPause cancels it.
 * Static helpers fill a list row's context menu, where the group id names the action and the item
 * id is the row position.
 */
package com.mivorio.prayer.of.the.muslims;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the subclass's layout, installs its toolbar as the action bar,
 * offers up-navigation to the parent screen and calls the subclass's hooks. Analytics are only the
 * hooks: nothing is sent anywhere.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    private static final long AD_LOAD_DELAY_MILLISECS = 1000;

    /**
     * Built along with the activity, so it posts to the main thread's looper.
     */
    private final Handler handler = new Handler();

    private final Runnable delayedAdLoader = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Tells whether an activity's parent screen, as its getParentClassNamesArray() names it, can be opened. */
    public static class ParentChecker {

        boolean isReachable(Activity activity, String flavour) {
            // True only for a MivorioActivity with at least one parent class name that loads.
            return (activity instanceof MivorioActivity) && getParentClass((MivorioActivity) activity) != null;
        }
    }

    static Class<?> getParentClass(MivorioActivity activity) {
        String[] classNames = activity.getParentClassNamesArray();
        // The first name that loads wins, so {"a.Missing", "a.Main"} gives a.Main when a.Missing
        // cannot be loaded; an empty array or names that all fail give null.
        for (String className : classNames) {
            try {
                return Class.forName(className);
            } catch (ClassNotFoundException e) {
                // Try the next one.
            }
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Comes before findViewById so that the toolbar in the subclass's layout can be found.
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The arrow follows isParentReachable() alone, while the target comes from
            // getParentClass(); these are separate hooks.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // No palette here: -1 keeps the theme's colours.
        onToolbarSwatchReady(-1, -1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume posts a fresh one-second delay, and onPause removes it, so onDelayedAdLoad()
        // runs only on a screen that stayed resumed for that second.
        handler.postDelayed(delayedAdLoader, AD_LOAD_DELAY_MILLISECS);
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(delayedAdLoader);
        super.onPause();
    }

    @Override
    public Intent getSupportParentActivityIntent() {
        Class<?> parentClass = getParentClass(this);
        // Null when no parent class loads.
        return (parentClass == null) ? null : new Intent(this, parentClass);
    }

    protected void setToolbarTitle(int stringRes) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(stringRes);
        } else {
            // Without an action bar the activity's own title is set.
            setTitle(stringRes);
        }
    }

    /** The row menu's cache entries (groups 11 to 13 and 19), only for tracks that can be downloaded. */
    static void addCacheMenuItems(ContextMenu menu, int position, AudioItem item) {
        // A null item, an item that cannot be downloaded or a live stream gets no cache entries.
        if (item != null && item.isDownloadable() && !item.trackType.isLiveStream()) {
            // Each group id stands for one action and the item id carries the row, so both can be
            // read back from the chosen MenuItem.
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
    }

    /** The row menu's play entry; the current row can also be paused, stopped or started over (groups 14 to 18). */
    static void addPlaybackMenuItems(ContextMenu menu, int position, boolean current) {
        // Play uses group 14 on the current row and group 15 on other rows, so the same label
        // leads to two different actions.
        if (current) {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            menu.add(18, position, 0, R.string.audio_context_menu_play_from_start);
        } else {
            menu.add(15, position, 0, R.string.audio_context_menu_play);
        }
    }

    /** The subclass has inflated its menu; the base adds nothing of its own. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems) {
        // Passes the menu to AppCompat's onCreateOptionsMenu and returns its answer.
        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad() {
    }

    protected void setContentView() {
    }

    /**
     * Hook; the base calls it from onPostCreate with -1 for both colours.
     */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    /**
     * No names by default, so getParentClass() gives null and no up intent is made.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected String getActivityTypeForAnalytics() {
        return null;
    }

    protected String getActivityTitleForAnalytics() {
        return null;
    }
}
