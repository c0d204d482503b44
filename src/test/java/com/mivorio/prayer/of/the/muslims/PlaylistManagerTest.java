/*
 * Sends each of the seven playlist managers the intents its screen sends, and checks the
 * broadcasts, the playlist slot and the saved file. Each manager is run by calling onHandleIntent
 * on the test thread. Then the main looper is idled so its local broadcasts arrive. The collected
 * broadcasts are returned and cleared per call. One pass per manager covers a missing file,
 * expanding from resource arrays and saving, an explicit save, reload and round-trip equality, a
 * stale timestamp, an age limit of 0, and a corrupt file. A subclass whose resources send CANCEL
 * during an expansion checks that a cancelled expansion leaves the shell empty and saves nothing.
 */
package com.mivorio.prayer.of.the.muslims;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** The seven playlist managers, sent the intents their screens send. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String P = "com.mivorio.prayer.of.the.muslims.";
    /**
     * Prefix of the extra keys shared by all managers, such as FILENAME and STATUS.
     */
    private static final String EXTRA = P + "PlaylistManager.extra.";
    /**
     * One day in milliseconds, used as the age limit for loading.
     */
    private static final long ONE_DAY = 86400000L;

    /** A manager, its playlist slot and the arrays its screen passes on EXPAND. */
    private static class Manager {
        /**
         * Numeric suffix that forms the manager's action prefix and its file name.
         */
        final String number;
        final Class<? extends IntentService> type;
        /**
         * The managers keep their playlist in static slots with differing accessor names. These
         * references reach the slot whatever it is called.
         */
        final Supplier<Playlist> playlist;
        final Consumer<Playlist> setPlaylist;
        /**
         * In the order files, titles, descriptions, types, matching the keys put on EXPAND.
         */
        final int[] arrays;

        Manager(String number, Class<? extends IntentService> type, Supplier<Playlist> playlist,
                Consumer<Playlist> setPlaylist, int files, int titles, int descriptions, int types) {
            this.number = number;
            this.type = type;
            this.playlist = playlist;
            this.setPlaylist = setPlaylist;
            this.arrays = new int[] { files, titles, descriptions, types };
        }

        String prefix() {
            return P + "Audio" + number + ".PlaylistManager.";
        }

        /**
         * Name of the JSON file the manager saves in the app's files directory.
         */
        String filename() {
            return "Audio" + number + "_playlist.json";
        }
    }

    // Audio360950 and Audio360959 have no screen here; any screen's arrays serve them.
    private static final Manager[] MANAGERS = {
        new Manager("360945", Audio360945_PlaylistManager.class, Audio360945_PlaylistManager::getCurrentPlaylist, Audio360945_PlaylistManager::setCurrentPlaylist,
                R.array.Audio360945_track_files, R.array.Audio360945_track_titles, R.array.Audio360945_track_descriptions, R.array.Audio360945_track_types),
        new Manager("360946", Audio360946_PlaylistManager.class, Audio360946_PlaylistManager::getLoadedPlaylist, Audio360946_PlaylistManager::setLoadedPlaylist,
                R.array.Audio360946_track_files, R.array.Audio360946_track_titles, R.array.Audio360946_track_descriptions, R.array.Audio360946_track_types),
        new Manager("360950", Audio360950_PlaylistManager.class, Audio360950_PlaylistManager::getPlaylist, Audio360950_PlaylistManager::setPlaylist,
                R.array.Audio360945_track_files, R.array.Audio360945_track_titles, R.array.Audio360945_track_descriptions, R.array.Audio360945_track_types),
        new Manager("360952", Audio360952_PlaylistManager.class, Audio360952_PlaylistManager::getCurrentPlaylist, Audio360952_PlaylistManager::setCurrentPlaylist,
                R.array.Audio360952_track_files, R.array.Audio360952_track_titles, R.array.Audio360952_track_descriptions, R.array.Audio360952_track_types),
        new Manager("360956", Audio360956_PlaylistManager.class, Audio360956_PlaylistManager::getLoadedPlaylist, Audio360956_PlaylistManager::setLoadedPlaylist,
                R.array.Audio360956_track_files, R.array.Audio360956_track_titles, R.array.Audio360956_track_descriptions, R.array.Audio360956_track_types),
        new Manager("360959", Audio360959_PlaylistManager.class, Audio360959_PlaylistManager::getCurrentPlaylist, Audio360959_PlaylistManager::setCurrentPlaylist,
                R.array.Audio360952_track_files, R.array.Audio360952_track_titles, R.array.Audio360952_track_descriptions, R.array.Audio360952_track_types),
        new Manager("360963", Audio360963_PlaylistManager.class, Audio360963_PlaylistManager::getCurrentPlaylist, Audio360963_PlaylistManager::setCurrentPlaylist,
                R.array.Audio360963_track_files, R.array.Audio360963_track_titles, R.array.Audio360963_track_descriptions, R.array.Audio360963_track_types),
    };

    private Application app;
    /** Each broadcast as "ACTION STATUS". */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // A single receiver listens for every manager's five broadcasts.
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (Manager m : MANAGERS) {
            for (String b : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
                filter.addAction(m.prefix() + "broadcast." + b);
            }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Records the last part of the action and the STATUS extra. A broadcast without
                // STATUS reads as "null", for example "PLAYLIST_SAVED null".
                broadcasts.add(action.substring(action.lastIndexOf('.') + 1) + " " + intent.getStringExtra(EXTRA + "STATUS"));
            }
        }, filter);
    }

    /** Starts the manager with the intent and runs it; returns the broadcasts it sent. */
    private List<String> send(IntentService service, Intent intent) throws Exception {
        // onHandleIntent is protected on IntentService. Calling it by reflection runs the work on
        // the test thread, not a worker thread.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
        shadowOf(Looper.getMainLooper()).idle();
        // Copying and then clearing gives each call only the broadcasts it caused.
        List<String> sent = new ArrayList<>(broadcasts);
        broadcasts.clear();
        return sent;
    }

    private List<String> send(Manager m, Intent intent) throws Exception {
        // A new service instance is built for every intent.
        return send(Robolectric.buildIntentService(m.type, intent).create().get(), intent);
    }

    private Intent load(Manager m, long maxAge) {
        Intent intent = new Intent(m.prefix() + "action.LOAD", null, app, m.type);
        intent.putExtra(EXTRA + "FILENAME", m.filename());
        // An age of 0 turns the age check off.
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    /** As the screens' expandPlaylist: an empty shell with the id and modes, then EXPAND and save. */
    private Intent expand(Manager m) {
        // An empty shell with only the id, mode and owner is installed in the slot before EXPAND
        // fills it.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = "Audio" + m.number + "/playlist";
        builder.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        builder.ownerClassName = "Audio" + m.number;
        m.setPlaylist.accept(builder.build());
        Intent intent = new Intent(m.prefix() + "action.EXPAND", null, app, m.type);
        String[] keys = { "FILES_RES_ID", "TITLES_RES_ID", "DESCRIPTIONS_RES_ID", "TRACK_TYPES_RES_ID" };
        for (int i = 0; i < 4; i++) {
            intent.putExtra(EXTRA + keys[i], m.arrays[i]);
        }
        intent.putExtra(EXTRA + "FILENAME", m.filename());
        // Makes the manager save once the expansion ends, which adds a PLAYLIST_SAVED broadcast.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    @Test
    public void eachManagerExpandsSavesAndReloadsThePlaylist() throws Exception {
        Resources res = app.getResources();
        // Created without a start intent. It only holds a playlist so the swap on expansion can be
        // checked.
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        for (Manager m : MANAGERS) {
            // The manager has not saved yet, so its file does not exist.
            assertEquals(m.number, "[PLAYLIST_NOT_LOADED NOT_FOUND]", send(m, load(m, ONE_DAY)).toString());

            // An idle player that holds the old playlist takes the expanded one.
            Intent expand = expand(m);
            // The player holds the shell, and after EXPAND it must hold the playlist now in the
            // slot.
            player.setPlaylist(m.playlist.get());
            assertEquals(m.number, "[PLAYLIST_EXPANDED null, PLAYLIST_SAVED null]", send(m, expand).toString());
            Playlist expanded = m.playlist.get();
            // Same object, not merely equal.
            assertTrue(m.number, player.getPlaylist() == expanded);
            String[] files = res.getStringArray(m.arrays[0]);
            String[] titles = res.getStringArray(m.arrays[1]);
            String[] types = res.getStringArray(m.arrays[3]);
            assertEquals(files.length, expanded.size());
            for (int i = 0; i < files.length; i++) {
                assertEquals(files[i], expanded.getItem(i).uri);
                assertEquals(titles[i], expanded.getItem(i).title);
                // Each item's uri, title and type come from the same index of the resource arrays.
                assertEquals(AudioItem.TrackType.parse(types[i]), expanded.getItem(i).trackType);
            }

            // As the screens' receivers and onStop: the stored modes are applied, then SAVE.
            expanded.playlistMode = Playlist.PlaylistMode.SHUFFLE;
            // Non-default modes and index, so the save and load are seen to carry them.
            expanded.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            expanded.setCurrentIndex(1);
            m.setPlaylist.accept(expanded);
            Intent save = new Intent(m.prefix() + "action.SAVE", null, app, m.type);
            save.putExtra(EXTRA + "FILENAME", m.filename());
            assertEquals(m.number, "[PLAYLIST_SAVED null]", send(m, save).toString());

            // Clearing the slot makes the load read the file rather than keep the saved object.
            m.setPlaylist.accept(null);
            assertEquals(m.number, "[PLAYLIST_LOADED null]", send(m, load(m, ONE_DAY)).toString());
            Playlist loaded = m.playlist.get();
            // Equal track for track, and the modes and current index survive as well.
            assertTrue(m.number, loaded.isEqualTo(expanded));
            for (int i = 0; i < files.length; i++) {
                assertEquals(expanded.getItem(i).trackType, loaded.getItem(i).trackType);
            }
            assertEquals(Playlist.PlaylistMode.SHUFFLE, loaded.playlistMode);
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
            assertEquals(1, loaded.getCurrentIndex());

            // Saved two days ago: stale for a one-day limit, and loaded when the limit is off.
            File file = new File(app.getFilesDir(), m.filename());
            // Moves the saved timestamp back two days. Its age is then about 2 × 86400000 ms, more
            // than the 86400000 ms limit, so the load reports STALE.
            JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
            json.put("timestamp", json.getLong("timestamp") - 2 * ONE_DAY);
            Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
            assertEquals(m.number, "[PLAYLIST_NOT_LOADED STALE]", send(m, load(m, ONE_DAY)).toString());
            assertEquals(m.number, "[PLAYLIST_LOADED null]", send(m, load(m, 0L)).toString());

            // Truncated JSON. The load reports ERROR_LOADING.
            Files.write(file.toPath(), "{\"tracks\"".getBytes("UTF-8"));
            assertEquals(m.number, "[PLAYLIST_NOT_LOADED ERROR_LOADING]", send(m, load(m, ONE_DAY)).toString());
        }
        // Destroys the player created at the start.
        player.onDestroy();
    }

    /** Its screen's CANCEL arrives while the manager reads the arrays of an expansion. */
    public static class CancelledManager extends Audio360945_PlaylistManager {
        @Override
        public Resources getResources() {
            final Resources base = super.getResources();
            // A Resources over the same assets, metrics and configuration as the real one, so only
            // getStringArray changes.
            return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    // The CANCEL is delivered through onStartCommand with start id 2 before the
                    // real array is returned.
                    onStartCommand(new Intent(P + "Audio360945.PlaylistManager.action.CANCEL", null, CancelledManager.this, Audio360945_PlaylistManager.class), 0, 2);
                    return base.getStringArray(id);
                }
            };
        }
    }

    @Test
    public void cancelStopsARunningExpansion() throws Exception {
        Manager m = MANAGERS[0];
        Intent expand = expand(m);
        Playlist shell = m.playlist.get();
        // Run as CancelledManager, so the expansion is cancelled at its first array read.
        IntentService service = Robolectric.buildIntentService(CancelledManager.class, expand).create().get();
        assertEquals("[ERROR CANCELLED_EXPANDING]", send(service, expand).toString());
        // The cancelled status is also stored where getStatus can read it.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio360945_PlaylistManager.getStatus(app));
        // The shell stays in the slot, still empty.
        assertTrue(m.playlist.get() == shell);
        assertEquals(0, shell.size());
        // No file is written, even though EXPAND asked for a save.
        assertFalse(new File(app.getFilesDir(), m.filename()).exists());
    }
}
