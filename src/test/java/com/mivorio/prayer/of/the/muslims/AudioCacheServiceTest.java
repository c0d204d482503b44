/*
 * Drives AudioCacheService under Robolectric against a local ShoutcastServer that serves the stub
 * files, covering download, cancel, delete, saving and loading the index, merging indexes and
 * failed downloads. Every test starts bound to INDEX. The cache service hands its work to helper
 * IntentServices by starting them; the test delivers each started intent to one controller per
 * helper class and idles that helper's looper, so replies come back through the main looper.
 * Broadcasts are collected into a list and looked up by action. tearDown destroys the services,
 * unregisters the receiver, stops the server and clears the static index maps, so each test starts
 * empty.
 */
package com.mivorio.prayer.of.the.muslims;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import shoutcast.ShoutcastServer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String EXTRA = "com.mivorio.prayer.of.the.muslims.extra.";
    private static final String ACTION = "com.mivorio.prayer.of.the.muslims.AudioCache.action.";
    private static final String BROADCAST = "com.mivorio.prayer.of.the.muslims.AudioCache.broadcast.";
    /**
     * Index file names: the current one, a per-screen one that prefetch merges in, and another
     * that one test switches to partway through a download.
     */
    private static final String INDEX = "audio_cache.dat";
    private static final String SCREEN_INDEX = "Audio360956_cache.dat";
    private static final String OTHER_INDEX = "other_cache.dat";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The local server serves this folder; remote.ogg in it is also the reference a download's
     * bytes are compared with.
     */
    private final File files = new File("stubs/files");
    private final List<Intent> broadcasts = new ArrayList<>();
    // the helper services the cache service started, one instance per class as the system keeps them
    private final Map<String, ServiceController<? extends IntentService>> helpers = new HashMap<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private ShoutcastServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;
    private String remote;

    @Before
    public void setUp() throws IOException {
        server = new ShoutcastServer(files);
        // Port 0 lets the system pick a free port; url reads it back.
        server.start(0);
        remote = url("/files/remote.ogg");
        // file deletions run at once; their results still come through the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED"}) {
            filter.addAction(BROADCAST + action);
        }
        // Without this category the filter would not match broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

        bind(INDEX);
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager and the registry are static and outlive the test
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceController<? extends IntentService> helper : helpers.values()) {
            helper.destroy();
        }
        server.stop();
        forgetMaps();
    }

    private static void forgetMaps() {
        // Drops the map held for each index name the tests use, as a new process would start with
        // none.
        for (String index : new String[] {INDEX, SCREEN_INDEX, OTHER_INDEX}) {
            AudioCacheService.putCacheMap(index, null);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getPort() + path;
    }

    // Binds a new cache service as a screen does and chooses its index file.
    private void bind(String index) {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // onBind is called directly instead of through a connection; the binder's weak reference
        // still resolves because the controller holds the service strongly.
        ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(new Intent(app, AudioCacheService.class));
        cache = (AudioCacheService) binder.serviceRef.get();
        cache.setCurrentFile(index);
        // Whatever services choosing the index starts are run to the end, and their broadcasts
        // cleared, so each test sees only its own.
        runStartedServices();
        broadcasts.clear();
    }

    // The service ends, and a screen binds a new one later; the maps it kept are gone with the process.
    private void rebind(String index) {
        // Any service the destroyed instance started stays queued and is run, in start order,
        // inside bind.
        controller.destroy();
        forgetMaps();
        bind(index);
    }

    private void start(String action, String fromUri) {
        Intent intent = new Intent(ACTION + action, null, app, AudioCacheService.class);
        intent.putExtra(EXTRA + "FROM_URI", fromUri);
        controller.withIntent(intent).startCommand(0, 1);
    }

    // Hands a started helper service its intent through onStartCommand; it works on its own thread.
    private IntentService deliver(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends IntentService> helper = helpers.get(name);
        // One controller per class, as the system keeps one instance of a started service; a later
        // intent for the same class goes to the same instance.
        if (helper == null) {
            try {
                helper = Robolectric.buildService(Class.forName(name).asSubclass(IntentService.class)).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            helpers.put(name, helper);
        }
        helper.withIntent(intent).startCommand(0, 1);
        return helper.get();
    }

    private Intent nextStartedService() {
        // Idling first lets replies on the main looper start their follow-up services before the
        // queue is read; null means none are left.
        shadowOf(getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    // Runs the started helper services to the end, and the replies they start, until none is left.
    private void runStartedServices() {
        for (Intent intent; (intent = nextStartedService()) != null; ) {
            // mServiceLooper is IntentService's private worker looper; idling it lets the helper
            // finish its queued intents before the loop looks for the next started service.
            Looper looper = ReflectionHelpers.getField(deliver(intent), "mServiceLooper");
            shadowOf(looper).idle();
        }
    }

    private Intent broadcast(String action) {
        // Returns the first match, so tests clear the list before a step whose broadcast must not
        // be mixed up with an earlier one.
        for (Intent intent : broadcasts) {
            if ((BROADCAST + action).equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    // for a helper that works on its own thread: its replies come through the main looper
    private void waitFor(String fromUri, CacheItem.CacheState state) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about 5 seconds, after which the assert reports the state
        // actually reached.
        for (int n = 0; n < 500 && cache.getItem(fromUri).state != state; n++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertEquals(state, cache.getItem(fromUri).state);
    }

    private void download(String fromUri) {
        start("DOWNLOAD", fromUri);
        runStartedServices();
    }

    @Test
    public void downloadFetchesTheFileAndStartsTheAutoplayIntent() throws IOException {
        Intent download = new Intent(ACTION + "DOWNLOAD", null, app, AudioCacheService.class);
        download.putExtra(EXTRA + "FROM_URI", remote);
        download.putExtra(EXTRA + "AUTOPLAY", true);
        // A broadcast PendingIntent with a test action, so the autoplay shows up among the app's
        // sent broadcasts.
        download.putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), 0));
        controller.withIntent(download).startCommand(0, 1);
        runStartedServices();

        Intent downloaded = broadcast("DOWNLOADED");
        assertEquals(remote, downloaded.getStringExtra(EXTRA + "FROM_URI"));
        String path = downloaded.getStringExtra(EXTRA + "TO_PATH");
        // The cached copy must match the served file byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(files, "remote.ogg").toPath()), Files.readAllBytes(new File(path).toPath()));
        assertTrue(cache.isCached(remote));
        assertEquals(path, cache.getLocalPath(remote));
        // The autoplay PendingIntent was sent as the app's first global broadcast.
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // The service leaves the foreground once the download has ended.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void secondDownloadIsAnsweredFromTheCache() {
        download(remote);
        // Clearing between the two downloads means any DOWNLOADED found afterwards would have come
        // from the second one.
        broadcasts.clear();

        download(remote);

        assertEquals(cache.getLocalPath(remote), broadcast("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(CacheItem.CacheState.READY, cache.getItem(remote).state);
        assertNull(broadcast("DOWNLOADED"));
        // nothing downloads, so no "downloading" notification stays
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelStopsADownload() throws InterruptedException {
        String stream = url("/stream"); // it never ends
        start("DOWNLOAD", stream);
        // The first started intent is only delivered, not run to the end, because the stream never
        // finishes; waitFor polls the main looper for the state the service records.
        deliver(nextStartedService());
        waitFor(stream, CacheItem.CacheState.DOWNLOADING);

        cache.cancel(stream);
        // cancel starts another service intent, delivered the same way.
        deliver(nextStartedService());
        waitFor(stream, CacheItem.CacheState.CANCELLED);

        assertFalse(new File(cache.getLocalPath(stream)).exists());
        // Neither the final file nor its .part file may remain.
        assertFalse(new File(cache.getLocalPath(stream) + ".part").exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFile() {
        download(remote);
        String path = cache.getLocalPath(remote);

        start("DELETE", remote);
        // Only the main looper is idled: the deletion runs at once on the executor set in setUp,
        // and its result is posted to the main looper.
        shadowOf(getMainLooper()).idle();

        assertEquals(path, broadcast("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(remote));
    }

    @Test
    public void indexSurvivesASaveAndALoad() {
        download(remote);
        String path = cache.getLocalPath(remote);

        // rebind drops the in-memory maps, so the entry can only come from the index file.
        rebind(INDEX);

        assertTrue(cache.isCached(remote));
        assertEquals(path, cache.getLocalPath(remote));
    }

    @Test
    public void entriesRecordedBeforeAnIndexIsChosenAreKept() {
        controller.destroy();
        forgetMaps();
        controller = Robolectric.buildService(AudioCacheService.class).create();
        cache = controller.get();
        // The service has neither been bound nor given an index; a state set now must survive the
        // index load that setCurrentFile starts.
        cache.setStatus(remote, CacheItem.CacheState.STOPPED);

        cache.setCurrentFile(INDEX);
        runStartedServices();

        assertEquals(CacheItem.CacheState.STOPPED, cache.getItem(remote).state);
    }

    @Test
    public void aChangeMadeWhileASaveIsAnsweredIsSavedLater() throws IOException {
        download(remote);
        start("SAVE_CACHE", null);
        // the saver has written the index; its answer waits on the main looper
        Looper saver = ReflectionHelpers.getField(deliver(nextStartedService()), "mServiceLooper");
        shadowOf(saver).idle();
        // Moves the clock on, so the change made next is later than the save just written.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        cache.setStatus(remote, CacheItem.CacheState.STOPPED);
        shadowOf(getMainLooper()).idle();

        // Destroying the service must start a save that includes STOPPED; the index file is then
        // read directly with AudioCacheMap.load.
        controller.destroy();
        runStartedServices();

        assertEquals(CacheItem.CacheState.STOPPED, AudioCacheMap.load(app, INDEX).getItem(remote).state);
    }

    @Test
    public void prefetchMergesAScreensIndexIntoTheCurrentOne() {
        // an older version kept an index per screen
        rebind(SCREEN_INDEX);
        download(remote);
        rebind(INDEX);
        String other = url("/files/stream.ogg");
        // remote is recorded only in SCREEN_INDEX and other only in INDEX, so both being cached
        // after prefetch shows the two were merged.
        download(other);

        cache.prefetch(SCREEN_INDEX);
        runStartedServices();

        assertEquals(SCREEN_INDEX, broadcast("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(cache.isCached(remote));
        assertTrue(cache.isCached(other));
        // The merged screen index file is deleted afterwards.
        assertFalse(app.getFileStreamPath(SCREEN_INDEX).exists());
    }

    @Test
    public void downloadForAnIndexNoLongerCurrentIsRecordedThere() {
        start("DOWNLOAD", remote);
        // The index changes after the download is started but before its helper runs.
        cache.setCurrentFile(OTHER_INDEX);
        runStartedServices();

        assertEquals(remote, broadcast("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        // The finished download is missing from the map now current, yet it was written to INDEX,
        // as the rebind shows.
        assertFalse(cache.isCached(remote));
        rebind(INDEX);
        assertTrue(cache.isCached(remote));
    }

    @Test
    public void missingRemoteFileEndsInError() {
        String missing = url("/files/missing.ogg");
        download(missing);

        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(missing).state);
        assertNotNull(broadcast("ERROR"));
        // A failed download leaves no file at its local path.
        assertFalse(new File(cache.getLocalPath(missing)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void htmlAnswerIsNotCached() {
        // a web page where a track was expected, as a captive portal would answer
        String page = url("/7.html");
        download(page);

        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(page).state);
        // An HTML answer ends in ERROR and leaves no file, so the page is never kept as a track.
        assertFalse(new File(cache.getLocalPath(page)).exists());
    }
}
