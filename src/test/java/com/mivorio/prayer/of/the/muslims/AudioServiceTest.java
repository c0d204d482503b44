/*
 * Drives AudioService through a three-track playlist and checks what it broadcasts and reports
 * about its state. The service is created and bound with START, given the playlist, and then sent
 * its actions through onStartCommand. The main looper is run after each action so that
 * preparation, completion and broadcasts take place. Robolectric's media player shadow gives every
 * source a duration of 2000 ms. This lets the tests advance the clock to move through tracks. A
 * local receiver collects every broadcast, and the STATE values separately, so the tests can check
 * the order of states.
 */
package com.mivorio.prayer.of.the.muslims;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * AudioService driven as the screens drive it: bound with START, then started with its actions,
 * on a playlist of two asset tracks and a remote track. Each track lasts two seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Common prefix of the service's action, extra and broadcast names.
     */
    private static final String P = "com.mivorio.prayer.of.the.muslims.";
    /**
     * URL of the remote track. The media player shadow records it as a data source and never
     * fetches it.
     */
    private static final String REMOTE = "http://localhost:8765/files/remote.ogg";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * STATE extras in the order they were broadcast, for example Preparing, Playing, Paused.
     */
    private final List<String> states = new ArrayList<>();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Every data source the player shadow was asked about, in order, so a track can be matched to
     * the source it was played from.
     */
    private final List<DataSource> sources = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    /**
     * Records every broadcast, and also the STATE extra of those that carry one.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
            if (intent.hasExtra(P + "extra.STATE")) {
                states.add(intent.getStringExtra(P + "extra.STATE"));
            }
        }
    };

    @Before
    public void setUp() {
        // Every source reports 2000 ms and a preparation delay of 0. Preparation therefore
        // finishes when the looper runs, and a track completes after 2000 ms of looper time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(2000, 0);
        });
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + action);
        }
        // IntentFilter only matches an intent if every category on the intent is also in the
        // filter. Adding DEFAULT keeps broadcasts that carry it from being dropped.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

        // The service is created with START and bound through onBind. The AudioService held is the
        // object the binder refers to.
        Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class);
        controller = Robolectric.buildService(AudioService.class, start).create();
        ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(start);
        service = (AudioService) binder.serviceRef.get();

        // The playlist is installed before each test sends actions, so every play finds it already
        // loaded.
        playlist = playlist("morning");
        service.setPlaylist(playlist);
    }

    @After
    public void tearDown() {
        // Destroys the service so its player and foreground state do not carry into the next test.
        controller.destroy();
    }

    private static Playlist playlist(String id) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(id, "Morning");
        // The notification's content intent opens this class.
        builder.ownerClassName = P + "Audio360945";
        // Three tracks: index 0 and 1 are assets, and index 2 is the remote URL. The descriptions
        // are empty.
        Playlist list = builder.addTracks(new String[] {"morning_1.ogg", "morning_2.ogg", REMOTE},
                new String[] {"Morning one", "Morning two", "Remote"}, new String[] {"", "", ""},
                new String[] {"asset", "asset", "remote"}).build();
        // Folder the asset tracks are read from.
        list.folder = "Audio360945";
        return list;
    }

    /**
     * A trackIndex of -1 leaves out TRACK_INDEX, so the service picks the track itself.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (trackIndex != -1) {
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        }
        // The service is started directly, and the looper is then idled to run the preparation,
        // state changes and broadcasts it posted.
        service.onStartCommand(intent, 0, 1);
        idle();
    }

    private void play(int trackIndex) {
        send(service.getPlayAction(), trackIndex);
    }

    private static void idle() {
        // idle runs only the tasks that are due now. runFor also moves the clock forward, which
        // lets playback progress and completion fire.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void runFor(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    // Playback

    @Test
    public void playPlaysTheChosenAssetTrack() {
        // Plays index 1, "Morning two".
        play(1);

        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        // The second broadcast of the play carries the now-playing text.
        assertEquals("Morning two", broadcasts.get(1).getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        assertEquals("Morning two", service.getCurrentItem().title);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(2000, service.getDuration());
        assertFalse(service.isStreaming());
    }

    @Test
    public void playPlaysARemoteTrackFromItsUrl() {
        play(2);

        // The first source requested is the URL itself, so a remote track is given to the player
        // by its address.
        assertEquals(DataSource.toDataSource(REMOTE), sources.get(0));
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
    }

    @Test
    public void pauseThenPlayResumesTheTrack() {
        play(0);
        // Advances 500 ms of playback, so a pause here holds position 500.
        runFor(500);
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        assertEquals(500, service.getCurrentPosition());

        // PLAY on the paused track resumes it at 500 and does not restart it from 0.
        play(0);

        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), states);
        assertEquals(500, service.getCurrentPosition());
    }

    @Test
    public void pauseWhilePreparingLeavesTheTrackPaused() {
        // Started without idling, so the track is still preparing when PAUSE arrives. It stays
        // paused at 0 and never reaches Playing.
        service.onStartCommand(new Intent(service.getPlayAction(), null, app, AudioService.class), 0, 1);
        send(service.getPauseAction(), -1);

        assertEquals(Arrays.asList("Preparing", "Paused"), states);
        assertEquals(0, service.getCurrentPosition());
    }

    @Test
    public void nextAndPreviousChangeTheTrack() {
        play(0);

        // From index 0, NEXT moves to 1 and PREVIOUS back to 0, and playback continues after each
        // move.
        send(service.getNextAction(), -1);
        assertEquals("Morning two", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        send(service.getPreviousAction(), -1);
        assertEquals("Morning one", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void stopUnloadsTheTrack() {
        play(0);

        send(service.getStopAction(), -1);

        assertEquals("Stopped", states.get(states.size() - 1));
        assertFalse(service.isTrackLoaded());
        // With no track loaded, the position reads -1.
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void seekToMovesThePositionAndBroadcastsIt() {
        play(0);

        service.seekTo(1500);
        // The idle delivers the POSITION_CHANGED broadcast that the seek posted.
        idle();

        assertEquals(1500, service.getCurrentPosition());
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals(P + "broadcast.POSITION_CHANGED", last.getAction());
        assertEquals(1500, last.getIntExtra(P + "extra.SEEK_POSITION", 0));
    }

    @Test
    public void whilePlayingANotificationOpensThePlayingScreen() {
        play(0);

        // Playing puts the service in the foreground. Its notification shows the track title and
        // has three actions.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Morning one", shadowOf(notification).getContentText());
        assertEquals(3, notification.actions.length);
        Intent screen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(P + "Audio360945", screen.getComponent().getClassName());
        // The fromNotification extra lets the screen tell that it was opened from the
        // notification.
        assertTrue(screen.getBooleanExtra("fromNotification", false));
    }

    // Completed tracks

    @Test
    public void completedTracksPlayOnUntilTheEndOfTheList() {
        play(0);

        // After 2000 ms, track 0 has completed and the next one is playing.
        runFor(2000);
        assertEquals("Morning two", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        // Another 4000 ms finishes tracks 1 and 2. With repeat off, the service stops after the
        // last track instead of wrapping.
        runFor(4000);
        assertTrue(service.isStopped());
        assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing", "Preparing", "Playing", "Stopped"), states);
    }

    @Test
    public void repeatingAllTracksGoesRound() {
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Starts on the last track. When it completes after 2000 ms, ALL_TRACKS wraps to index 0.
        play(2);

        runFor(2000);

        assertEquals("Morning one", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void repeatingOneTrackPlaysItAgain() {
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(1);

        // 2500 ms is one full play of 2000 ms, a restart of the same track, and then 500 ms into
        // the second play.
        runFor(2500);

        assertEquals("Morning two", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        assertEquals(500, service.getCurrentPosition());
    }

    @Test
    public void shufflePlaysEveryTrackOnceThenStops() {
        playlist.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        // No index is sent, so the shuffle order chooses the first track.
        play(-1);

        Set<String> played = new HashSet<>();
        // Three tracks of 2000 ms each. The title is read before each one completes.
        for (int i = 0; i < 3; i++) {
            played.add(service.getCurrentItem().title);
            runFor(2000);
        }

        // Three distinct titles mean no track repeated. The service then stops because repeat is
        // off.
        assertEquals(3, played.size());
        assertTrue(service.isStopped());
    }

    // Playlists and errors

    @Test
    public void playWithoutItsPlaylistLoadsItThenPlays() {
        Intent load = Audio360945_PlaylistManager.createLoadIntent(app, "Audio360945_playlist.json");
        Intent intent = new Intent(P + "audio.action.PLAY", null, app, AudioService.class);
        intent.putExtra(P + "extra.TRACK_INDEX", 1);
        // The id "evening" differs from the installed playlist "morning". The service fires the
        // load PendingIntent and does not play.
        intent.putExtra(P + "extra.PLAYLIST_ID", "evening");
        intent.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        service.onStartCommand(intent, 0, 1);

        assertEquals(P + "Audio360945.PlaylistManager.action.LOAD", shadowOf(app).getNextStartedService().getAction());
        // The service stays stopped until the loaded playlist is handed back.
        assertTrue(service.isStopped());

        Playlist evening = playlist("evening");
        // Hands the loaded playlist to the service, which then plays the requested index 1. The
        // helper gives every playlist the same titles, so index 1 is "Morning two".
        AudioService.onPlaylistLoaded(evening);
        idle();

        assertEquals(evening, service.getPlaylist());
        assertEquals("Morning two", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void aTrackThatFailsToPrepareBroadcastsAnError() {
        // Preparing the remote source now throws an IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("refused"));

        play(2);

        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals(P + "broadcast.ERROR", last.getAction());
        // The error message names the track by its title, and playback ends stopped.
        assertEquals("Cannot play Remote", last.getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(service.isStopped());
    }
}
