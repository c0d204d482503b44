/*
 * Runs every user-level job once for each screen class listed in screens(), through the
 * parameterized Robolectric runner. open() starts the app from its launcher intent, taps the
 * screen's row and builds the screen from the intent that tap started. The helpers then drive the
 * controls, the toolbar menu and the row context menus. The tests check the effects on the
 * AudioService player, the shared cache map, the play-mode prefs, toasts, dialogs and started
 * intents. setUp registers the media info provider, which records every DataSource opened into
 * sources, and tearDown ends the activity and both services and clears the static cache maps so no
 * state reaches the next run. Only tests that need the remote or stream rows start the stub
 * server.
 */
package com.mivorio.prayer.of.the.muslims;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.net.BindException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import shoutcast.ShoutcastServer;

/**
 * The jobs of every audio screen, done as a user does them: the screen is opened from the
 * launcher, then its controls, options menu and row menus are used. It relies only on what the
 * screens share: views, menus, strings, the row menu's groups, the dialog ids and the prefs.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenTest {

    /**
     * Each array in the list becomes the single constructor argument, and "{0}" names each run
     * after its class, so every test below runs five times, once per screen.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each class listed here needs its own resources prefixed with its simple name
        // (activity_title, track_titles, track_types, track_files), because resource() builds
        // every lookup from that prefix.
        return Arrays.asList(new Object[][] {
                {Audio360945.class},
                {Audio360946.class},
                {Audio360952.class},
                {Audio360956.class},
                {Audio360963.class},
        });
    }

    /**
     * Prefix for the intent actions, extra keys and prefs file name the screens use, so the tests
     * can compare against the full strings.
     */
    private static final String P = "com.mivorio.prayer.of.the.muslims.";
    // the row menu's groups
    private static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3, SHARE = 4, TRACK_INFO = 6;
    /**
     * Playback and cache groups of the row menu; groups() and pick() match items only by these
     * group ids, never by item ids.
     */
    private static final int DOWNLOAD_AND_PLAY = 11, DOWNLOAD = 12, CANCEL = 13, PLAY_CURRENT = 14, PLAY = 15,
            PAUSE = 16, STOP = 17, PLAY_FROM_START = 18, DELETE = 19;
    // the dialogs
    private static final int TRACK_INFO_DIALOG = 2, GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Set once by the runner through the constructor; resource() and tearDown both key on its
     * simple name.
     */
    private final Class<? extends Activity> screen;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the media info provider in call order, so the last element is the source the
     * player opened most recently.
     */
    private final List<DataSource> sources = new ArrayList<>();
    /**
     * Built fresh in setUp; each helper calls its run method with a number of milliseconds after
     * an action, before checking the effect.
     */
    private AndroidHost host;
    /**
     * Stays null in tests that never open a screen, which is why tearDown checks it first.
     */
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    /**
     * Assigned only after start succeeds, so tearDown never stops a server that failed to bind.
     */
    private ShoutcastServer server;

    public AudioScreenTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() {
        // every track lasts ten minutes
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            // Duration 600000 ms and preparation delay 0, so prepare completes at once; 600000 ms
            // shows as "10:00" in time_total.
            return new ShadowMediaPlayer.MediaInfo(600000, 0);
        });
        // Lets the screens take their external-storage paths, which the ringtone test relies on to
        // find a copied file in the public alarms directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new AndroidHost();
    }

    @After
    public void tearDown() {
        // the broadcast manager and the cache maps are static and outlive the test
        if (controller != null) {
            // Takes the activity through pause, stop and destroy in the order Android uses when a
            // screen leaves.
            controller.pause().stop().destroy();
        }
        // Both services are torn down after every test, whether or not the test used them.
        host.service(AudioService.class).onDestroy();
        host.service(AudioCacheService.class).onDestroy();
        // Putting null clears an entry, for example "audio_cache.dat" and then
        // "Audio360945_cache.dat" for that screen.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService.putCacheMap(screen.getSimpleName() + "_cache.dat", null);
        // Drops the file descriptor transform the track info tests install, so later tests see
        // their real sources again.
        DataSource.reset();
        if (server != null) {
            server.stop();
        }
    }

    // Helpers: the screen and its data

    /** Starts the app from its launcher intent and taps the screen's row, as a user does. */
    private void open() throws Exception {
        // The launcher activity is found from the package manager, loaded by its class name and
        // cast to ListActivity, so it must be a ListActivity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ListActivity launcher = (ListActivity) Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        ListView list = launcher.getListView();
        String title = app.getString(resource("activity_title", "string"));
        // The loop has no upper bound; the screen's activity_title must appear among the
        // launcher's items.
        int row = 0;
        while (!title.equals(list.getItemAtPosition(row).toString())) {
            row++;
        }
        // The row index serves as both the position and the id; the view is null because the click
        // never touches it.
        list.performItemClick(null, row, row);
        // Checks that the launcher started this exact screen, which ties the title resource to the
        // class under test.
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Built from the captured intent so any extras the launcher added reach the screen; setup
        // runs create, start and resume.
        controller = Robolectric.buildActivity(screen, intent).setup();
        activity = controller.get();
        // the playlist comes from the playlist manager's worker thread
        RecyclerView rows = (RecyclerView) activity.findViewById(R.id.recycler);
        // Waits until the adapter exists and holds at least one row, because rows come from
        // another thread after setup returns.
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0);
    }

    private int resource(String name, String type) {
        // For example, ("track_titles", "array") on Audio360945 looks up
        // "Audio360945_track_titles"; getIdentifier gives 0 when that name is missing.
        return app.getResources().getIdentifier(screen.getSimpleName() + "_" + name, type, app.getPackageName());
    }

    private String[] array(String name) {
        return app.getResources().getStringArray(resource(name, "array"));
    }

    /** The first row of the type: asset, remote or stream. */
    private int row(String type) {
        // indexOf gives the first match, or -1 when the screen has no track of that type; rowView
        // would then fail.
        return Arrays.asList(array("track_types")).indexOf(type);
    }

    private String title(int row) {
        return array("track_titles")[row];
    }

    private void startServer() throws Exception {
        ShoutcastServer stub = new ShoutcastServer(new File("stubs/files"));
        // other tests may hold the port for a while
        for (long end = System.currentTimeMillis() + 60000; ; Thread.sleep(500)) {
            try {
                stub.start(8765);
                server = stub;
                return;
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
        }
    }

    /** Opens the screen with the stream server up; gives the remote track's uri. */
    private String openWithTheServer() throws Exception {
        startServer();
        open();
        // The cache map is keyed by this string, so the download tests pass it to isCached and
        // getLocalPath.
        return array("track_files")[row("remote")];
    }

    private void waitFor(BooleanSupplier condition) throws Exception {
        // At most 300 rounds of 100 ms, or 30000 ms of host time, and it stops early once the
        // condition holds.
        for (int n = 0; n < 300 && !condition.getAsBoolean(); n++) {
            host.run(100);
        }
        // Checks the condition once more, so a wait that runs out fails the test here instead of
        // later.
        assertTrue(condition.getAsBoolean());
    }

    private AudioService player() {
        return host.service(AudioService.class);
    }

    private static AudioCacheMap cache() {
        // The same map for every screen; tearDown clears it after each test.
        return AudioCacheService.getCacheMap("audio_cache.dat");
    }

    // Helpers: what a user does and sees

    private View rowView(int row) throws Exception {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // RecyclerView binds holders only for rows on screen, so an unbound row is scrolled to and
        // given 100 ms to bind.
        if (list.findViewHolderForAdapterPosition(row) == null) {
            list.scrollToPosition(row);
            host.run(100);
        }
        // If the row is still unbound after scrolling, this line throws instead of returning a
        // view.
        return list.findViewHolderForAdapterPosition(row).itemView;
    }

    private void tap(int row) throws Exception {
        rowView(row).performClick();
        // Gives the click's playback or UI work 500 ms before the caller checks anything.
        host.run(500);
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        host.run(500);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private Menu options() {
        // The screens keep their options menu on the toolbar, so items are found there rather than
        // in the activity's own menu.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /** Picks an item of the options menu or of its submenus. */
    private void option(int id) throws Exception {
        // findItem also searches submenus, so the shuffle and repeat items inside submenus can be
        // reached by id.
        assertNotNull(options().findItem(id));
        options().performIdentifierAction(id, 0);
        host.run(500);
    }

    /** The row's context menu, built as a long press builds it. */
    private ContextMenu rowMenu(int row) throws Exception {
        // The menu class is hidden, so it is built by reflection with the activity as context, as
        // a long press would build it.
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(activity);
        // createContextMenu also passes the menu up the parent chain, so items added by a listener
        // on the list reach the menu too.
        rowView(row).createContextMenu(menu);
        return menu;
    }

    private Set<Integer> groups(int row) throws Exception {
        Set<Integer> groups = new HashSet<>();
        ContextMenu menu = rowMenu(row);
        for (int i = 0; i < menu.size(); i++) {
            // A set keeps each group once, even where a group holds several items.
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    private void pick(int row, int group) throws Exception {
        ContextMenu menu = rowMenu(row);
        MenuItem item = null;
        for (int i = 0; i < menu.size(); i++) {
            // Without a break, the last item in the group is the one picked.
            if (menu.getItem(i).getGroupId() == group) {
                item = menu.getItem(i);
            }
        }
        assertNotNull("row " + row + " offers group " + group, item);
        // The screen must report the item as handled; a false return fails here.
        assertTrue(activity.onContextItemSelected(item));
    }

    /** The text of the ACTION_SEND intent the screen started, directly or in a chooser. */
    private String sharedText() {
        // This consumes the started intent, so a second call would see the next one.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
            // Unwraps the ACTION_SEND intent when the screen wrapped it in a chooser.
            intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private SharedPreferences modes() {
        // All screens share one prefs file named after AudioActivity, holding PLAYLIST_MODE and
        // REPEAT_MODE as enum names.
        return app.getSharedPreferences(P + "AudioActivity", Context.MODE_PRIVATE);
    }

    // The jobs

    @Test
    public void startedFromTheLauncherShowsItsPlaylistAndControls() throws Exception {
        open();

        String[] titles = array("track_titles");
        // The adapter holds exactly one row per title in track_titles, in the same order.
        assertEquals(titles.length, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) rowView(i).findViewById(R.id.title)).getText().toString());
        }
        for (int id : new int[] {R.id.play, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat, R.id.seekbar}) {
            assertTrue(activity.findViewById(id).isShown());
        }
        // Before anything plays, the track title shows the no_track string.
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
        // the toolbar's up arrow leads back to the launcher
        AppCompatActivity screen = (AppCompatActivity) activity;
        // Tests just the home-as-up bit of the display options.
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // The up target is Activity000, the class the launcher intent resolves to here.
        assertEquals(Activity000.class.getName(), screen.getSupportParentActivityIntent().getComponent().getClassName());
    }

    @Test
    public void tappingARowPlaysIt() throws Exception {
        open();
        int row = row("asset");

        tap(row);
        // After 2000 ms of play the position has moved past 0, so time_current no longer reads
        // "0:00" and the seek bar is above 0.
        host.run(2000);

        assertTrue(player().isPlaying());
        assertEquals(title(row), text(R.id.track_title));
        assertEquals("10:00", text(R.id.time_total));
        assertNotEquals("0:00", text(R.id.time_current));
        assertTrue(((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() > 0);
        assertTrue(activity.findViewById(R.id.pause).isShown());
        assertFalse(activity.findViewById(R.id.play).isShown());
        // the player's notification opens this screen
        Intent fromNotification = shadowOf(shadowOf(player()).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(screen.getName(), fromNotification.getComponent().getClassName());
    }

    @Test
    public void aTrackAskedForAtTheStartPlaysOnceNotAgainAfterARotation() throws Exception {
        int row = row("asset");
        // The AutoPlayTrack extra names the row to play once setup finishes.
        controller = Robolectric.buildActivity(screen, new Intent(app, screen).putExtra("AutoPlayTrack", row)).setup();
        activity = controller.get();
        waitFor(() -> player().isPlaying());
        assertEquals(title(row), text(R.id.track_title));
        option(R.id.stop);

        // recreate keeps the same intent with its AutoPlayTrack extra, so a still-stopped player
        // shows the extra was not acted on a second time.
        controller.recreate();
        activity = controller.get();
        host.run(1000);

        assertTrue(player().isStopped());
    }

    @Test
    public void playPauseResumeAndStopFromTheControlsAndTheMenu() throws Exception {
        open();
        // with no row chosen, play starts the first track
        int row = 0;
        click(R.id.play);
        assertTrue(player().isPlaying());
        assertEquals(title(row), text(R.id.track_title));

        click(R.id.pause);
        assertTrue(player().isPaused());
        assertTrue(activity.findViewById(R.id.play).isShown());

        click(R.id.play);
        assertTrue(player().isPlaying());
        assertEquals(title(row), text(R.id.track_title));

        option(R.id.stop);
        assertTrue(player().isStopped());
        // After stop, the title no longer shows the track and the seek bar goes back to 0.
        assertNotEquals(title(row), text(R.id.track_title));
        assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
        assertTrue(activity.findViewById(R.id.play).isShown());
    }

    @Test
    public void nextAndPreviousFromTheControls() throws Exception {
        open();
        int row = row("asset");
        tap(row);

        // Assumes the asset row is not the last row, so row + 1 exists.
        click(R.id.next);
        assertEquals(title(row + 1), text(R.id.track_title));
        assertTrue(player().isPlaying());

        click(R.id.prev);
        assertEquals(title(row), text(R.id.track_title));
        assertTrue(player().isPlaying());
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        open();
        tap(row("asset"));
        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);

        // Reports a user drag to 30000 ms, which shows as "0:30".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        host.run(100);

        // At least 30000 ms, because playback keeps moving during the 100 ms run.
        assertTrue(player().getCurrentPosition() >= 30000);
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromTheIndicators() throws Exception {
        open();
        tap(row("asset"));

        // Each tap on the shuffle indicator flips the mode, shows a toast and stores the new mode
        // name in the prefs.
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.PlaylistMode.SHUFFLE, player().getPlaylistMode());
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));

        // Each tap on the repeat indicator moves one step through ONE_TRACK, ALL_TRACKS and OFF,
        // so these arrays must stay in that order.
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        Playlist.RepeatMode[] repeats = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < repeats.length; i++) {
            click(R.id.indicator_repeat);
            assertEquals(app.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(repeats[i].name(), modes().getString("REPEAT_MODE", null));
            assertEquals(repeats[i], player().getRepeatMode());
        }
    }

    @Test
    public void shuffleAndRepeatFromTheOptionsMenu() throws Exception {
        open();
        tap(row("asset"));

        // The shuffle and repeat items set a mode directly, so the order matters only because each
        // step checks its own result.
        option(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.PlaylistMode.SHUFFLE, player().getPlaylistMode());
        option(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));

        int[] items = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        Playlist.RepeatMode[] repeats = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < repeats.length; i++) {
            option(items[i]);
            assertEquals(repeats[i].name(), modes().getString("REPEAT_MODE", null));
            assertEquals(repeats[i], player().getRepeatMode());
        }
    }

    @Test
    public void refreshExpandsThePlaylistAgain() throws Exception {
        open();

        // Called without option() so the spinner action view can be checked before any host time
        // passes.
        options().performIdentifierAction(R.id.refresh, 0);
        // The refresh item starts the screen's playlist service with the EXPAND action, built as P
        // + class name + ".PlaylistManager.action.EXPAND".
        assertEquals(P + screen.getSimpleName() + ".PlaylistManager.action.EXPAND",
                shadowOf(app).peekNextStartedService().getAction());
        assertNotNull(options().findItem(R.id.refresh).getActionView());
        host.run(1000);

        // Once the expansion finishes, the action view is gone and row 0 still shows the first
        // title.
        assertNull(options().findItem(R.id.refresh).getActionView());
        assertEquals(title(0), ((TextView) rowView(0).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void goToCurrentTrackAndShareWhatPlaysFromTheOptionsMenu() throws Exception {
        open();
        int row = row("asset");
        tap(row);

        option(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        option(R.id.share);
        // The shared text contains the playing row's title.
        assertTrue(sharedText().contains(title(row)));
    }

    @Test
    public void rowMenuSharesTheTrack() throws Exception {
        open();
        int row = row("remote");

        // Sharing needs no server; the remote row's title alone goes into the text.
        pick(row, SHARE);

        assertTrue(sharedText().contains(title(row)));
    }

    @Test
    public void trackInfoOfAnAssetTrack() throws Exception {
        // the host's part: the tags of the asset tracks
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ARTIST, "sox");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_YEAR, "2024");
        open();

        pick(row("asset"), TRACK_INFO);
        // The progress dialog is already showing right after the pick, before the tags have been
        // read.
        assertTrue(shadowOf(activity).getDialogById(GETTING_TRACK_INFO_DIALOG).isShowing());
        waitFor(() -> shadowOf(activity).getDialogById(TRACK_INFO_DIALOG) != null);

        Dialog info = shadowOf(activity).getDialogById(TRACK_INFO_DIALOG);
        assertTrue(info.isShowing());
        // the title tag, or the row's title on a screen that keeps it
        assertTrue(Arrays.asList("Tone", title(row("asset"))).contains(text(info, R.id.title_text)));
        assertEquals("Tones", text(info, R.id.album_text));
        assertEquals("sox", text(info, R.id.artist_text));
        assertEquals("2024", text(info, R.id.year_text));
        Dialog progress = shadowOf(activity).getDialogById(GETTING_TRACK_INFO_DIALOG);
        // Once the info dialog is up, the progress dialog is either gone or hidden.
        assertTrue(progress == null || !progress.isShowing());
    }

    @Test
    public void trackInfoComesAfterARotationWhileItIsRead() throws Exception {
        open();

        pick(row("asset"), TRACK_INFO);
        // turned as a device turns it: Android saves the progress dialog, which Robolectric keeps apart
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        Bundle dialogs = new Bundle();
        dialogs.putIntArray("android:savedDialogIds", new int[] {GETTING_TRACK_INFO_DIALOG});
        dialogs.putBundle("android:dialog_" + GETTING_TRACK_INFO_DIALOG, new Bundle());
        state.putBundle("android:savedDialogs", dialogs);
        controller.pause().stop().destroy();
        // The new activity gets the same intent and the saved state, as after a real turn, and
        // must still deliver the info dialog.
        controller = Robolectric.buildActivity(screen, controller.getIntent()).setup(state);
        activity = controller.get();

        waitFor(() -> shadowOf(activity).getDialogById(TRACK_INFO_DIALOG) != null);
        assertTrue(shadowOf(activity).getDialogById(TRACK_INFO_DIALOG).isShowing());
    }

    @Test
    public void trackInfoOfAnAssetWhoseTagsCannotBeRead() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // Reading this source's tags throws IllegalArgumentException.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("asset"), new IllegalArgumentException());
        open();

        pick(row("asset"), TRACK_INFO);
        // Waits for the read to end, which shows as the progress dialog gone or hidden.
        waitFor(() -> {
            Dialog progress = shadowOf(activity).getDialogById(GETTING_TRACK_INFO_DIALOG);
            return progress == null || !progress.isShowing();
        });

        Dialog info = shadowOf(activity).getDialogById(TRACK_INFO_DIALOG);
        // Audio360952 reports the failure with a toast and no info dialog; the other screens show
        // the dialog with the row's title.
        if (screen == Audio360952.class) {
            // this screen has a failure branch
            assertNull(info);
            assertEquals(app.getString(R.string.error_getting_stream_info), ShadowToast.getTextOfLatestToast());
        } else {
            assertTrue(info.isShowing());
            assertEquals(title(row("asset")), text(info, R.id.title_text));
        }
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheServersFigures() throws Exception {
        startServer();
        // Set before open so the server reports this title when the stream row is read.
        server.setSongTitle("Dawn");
        open();

        pick(row("stream"), TRACK_INFO);
        waitFor(() -> shadowOf(activity).getDialogById(TRACK_INFO_DIALOG) != null);

        Dialog info = shadowOf(activity).getDialogById(TRACK_INFO_DIALOG);
        assertTrue(info.isShowing());
        assertTrue(text(info, R.id.title_text).contains("Dawn"));
        String figures = text(info, R.id.shoutcast_text);
        // The figures text is also the assertion message, so a failure prints what the dialog
        // showed.
        assertTrue(figures, figures.contains(app.getString(R.string.metadata_max_listeners, 32)));
    }

    @Test
    public void setAsRingtoneNotificationAndAlarmSound() throws Exception {
        // the media provider as SetRingtoneServiceTest has it; the permissions are given
        ShadowContentResolver.registerProviderInternal("media", null);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The server is needed for the remote row later in this test.
        openWithTheServer();
        int row = row("asset");
        int[] groups = {RINGTONE, NOTIFICATION, ALARM};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};

        for (int i = 0; i < groups.length; i++) {
            final int type = types[i];
            pick(row, groups[i]);
            // peekNextStartedService does not remove the intent; the next pick's intent is checked
            // on the next pass.
            Intent set = shadowOf(app).peekNextStartedService();
            assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
            // The type travels in the RINGTONE_TYPE extra; 0 is the default when the extra is
            // missing, which fails the check.
            assertEquals(type, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
            // The test moves on only after the system default for that type has been set.
            waitFor(() -> RingtoneManager.getActualDefaultRingtoneUri(app, type) != null);
        }

        // the remote track, not downloaded, comes from the server
        Uri asset = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        pick(row("remote"), ALARM);
        waitFor(() -> !asset.equals(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM)));
        File alarm = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "remote.ogg");
        // The copied alarm file must match the server's file byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/files/remote.ogg").toPath()), Files.readAllBytes(alarm.toPath()));
    }

    @Test
    public void setAsSoundAsksForTheSettingsAndStoragePermissions() throws Exception {
        ShadowContentResolver.registerProviderInternal("media", null);
        ShadowAppOpsManager appOps = shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE));
        // With the write-settings op denied, setting a sound first asks to open the system
        // settings.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        open();

        pick(row("asset"), NOTIFICATION);
        // The screen first shows a confirm dialog, and its positive button leads on to the
        // settings screen.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run(100);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The settings intent targets this package through a "package:" uri.
        assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());

        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // The op is allowed before the result is delivered, so the screen moves on to the storage
        // permission.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
        // No service has started yet, because storage permission is still missing.
        assertNull(shadowOf(app).peekNextStartedService());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant result is delivered by hand, so the screen's own callback starts the ringtone
        // work.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        waitFor(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null);
    }

    @Test
    public void rowMenuOffersPlaybackToEveryRowAndTheCacheToTheRemoteTrack() throws Exception {
        open();
        int current = row("asset");
        tap(current);

        Set<Integer> groups = groups(current);
        // The playing row offers controls for the current track, but not PLAY.
        assertTrue(groups.containsAll(Arrays.asList(PLAY_CURRENT, PAUSE, STOP, PLAY_FROM_START)));
        assertFalse(groups.contains(PLAY));
        groups = groups(row("remote"));
        // The remote row offers PLAY and every cache action, but no current-track control.
        assertTrue(groups.containsAll(Arrays.asList(PLAY, DOWNLOAD_AND_PLAY, DOWNLOAD, CANCEL, DELETE)));
        assertFalse(groups.contains(PLAY_CURRENT) || groups.contains(PAUSE));
        groups = groups(row("stream"));
        assertTrue(groups.contains(PLAY));
        // The stream row offers PLAY but none of the cache actions.
        assertFalse(groups.contains(DOWNLOAD_AND_PLAY) || groups.contains(DOWNLOAD) || groups.contains(CANCEL) || groups.contains(DELETE));
    }

    @Test
    public void rowMenuPausesPlaysStopsAndStartsAgain() throws Exception {
        open();
        int row = row("asset");
        tap(row);

        pick(row, PAUSE);
        host.run(500);
        assertTrue(player().isPaused());
        pick(row, PLAY_CURRENT);
        host.run(2000);
        assertTrue(player().isPlaying());
        // After 2000 ms of play since resuming, the position is at least 2000 ms.
        assertTrue(player().getCurrentPosition() >= 2000);
        pick(row, PLAY_FROM_START);
        host.run(100);
        // Playing from the start puts the position back below 2000 ms within 100 ms.
        assertTrue(player().getCurrentPosition() < 2000);
        pick(row, STOP);
        host.run(500);
        assertTrue(player().isStopped());

        // PLAY on a different row switches the player to that row.
        pick(row + 1, PLAY);
        host.run(500);
        assertTrue(player().isPlaying());
        assertEquals(title(row + 1), text(R.id.track_title));
    }

    @Test
    public void downloadThenDeleteFromTheRowMenu() throws Exception {
        String uri = openWithTheServer();
        int row = row("remote");

        pick(row, DOWNLOAD);
        // The download runs on another thread, so the test waits until the map marks the uri
        // cached.
        waitFor(() -> cache().isCached(uri));
        File file = new File(cache().getLocalPath(uri));
        assertTrue(file.exists());

        pick(row, DELETE);
        waitFor(() -> !cache().isCached(uri));
        // Deleting removes the map entry and the file on disk.
        assertFalse(file.exists());
    }

    @Test
    public void downloadAndPlayPlaysFromTheCache() throws Exception {
        String uri = openWithTheServer();
        int row = row("remote");

        pick(row, DOWNLOAD_AND_PLAY);
        waitFor(() -> player().isPlaying());

        assertTrue(cache().isCached(uri));
        // The last source the player opened is the cached local path, not the remote uri.
        assertEquals(DataSource.toDataSource(cache().getLocalPath(uri)), sources.get(sources.size() - 1));
        assertEquals(title(row), text(R.id.track_title));
    }

    @Test
    public void comingBackToTheScreenReconcilesTheCacheWithItsFiles() throws Exception {
        String uri = openWithTheServer();
        int row = row("remote");
        pick(row, DOWNLOAD);
        waitFor(() -> cache().isCached(uri));

        // the file goes while the user is away
        controller.pause().stop();
        // The file is removed while the screen is stopped, so only the restart can notice it.
        assertTrue(new File(cache().getLocalPath(uri)).delete());
        controller.restart().resume();

        // After restart and resume, the map drops the entry whose file has gone.
        waitFor(() -> !cache().isCached(uri));
    }

    @Test
    public void cancelStopsADownload() throws Exception {
        String uri = openWithTheServer();
        int row = row("remote");

        pick(row, DOWNLOAD);
        // Cancel comes straight after the download request, while the item may still be queued.
        pick(row, CANCEL);
        // getItem must keep returning an entry for the uri throughout; the wait ends once its
        // state is neither QUEUED nor DOWNLOADING.
        waitFor(() -> cache().getItem(uri).state != CacheItem.CacheState.QUEUED
                && cache().getItem(uri).state != CacheItem.CacheState.DOWNLOADING);

        assertFalse(cache().isCached(uri));
        // A cancelled download leaves the uri uncached and no file at its local path.
        assertFalse(new File(cache().getLocalPath(uri)).exists());
    }
}
