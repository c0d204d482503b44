/*
 * Plays playlists with one MediaPlayer at a time. The playlist managers' static hooks reach the
 * running instance and post to a main-thread handler, so the service's state is only changed on
 * the main thread. A play request for a playlist the service does not hold is parked and played
 * once onPlaylistLoaded delivers that list. Playback is prepared asynchronously: the state goes to
 * Preparing, then onPrepared makes it Playing or Paused. Every state change goes through setState,
 * which mirrors the state into the playlist, broadcasts it and updates the notification.
 */
package com.mivorio.prayer.of.the.muslims;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the screens' playlists with a MediaPlayer. Screens bind to it for the queries and start it
 * with the play, pause, stop, next and previous actions; it tells them what happens through local
 * broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** The player's state; broadcast and kept by name. */
    enum PlaybackState { Playing, Paused, Preparing, Stopped }

    /**
     * The prefix is shared by actions, extras and broadcast actions; screens must build the same
     * strings to talk to the service.
     */
    private static final String PREFIX = "com.mivorio.prayer.of.the.muslims.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";

    /** The running service, for the playlist managers' hooks; null when there is none. */
    private static volatile AudioService instance;

    /** Where to start the next track, in ms; used only when resuming. */
    int startPosition;

    /**
     * Only while this is set does onPrepared seek to startPosition.
     */
    private boolean resumePlayback;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * Changed only through setState, so the playlist, the broadcasts and the notification stay in
     * step with it.
     */
    private PlaybackState state = PlaybackState.Stopped;
    // Cleared by a pause while the track is prepared
    private boolean startWhenPrepared;
    /**
     * Kept across requests: a PLAY request without the extra keeps the last value. It is repeated
     * in every STATE_CHANGED broadcast.
     */
    private int playerType;
    private LocalBroadcastManager broadcaster;
    /**
     * Bound to the main looper; the static hooks post here from the managers' worker threads.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    // A play request that waits for its playlist to be loaded
    private String waitingPlaylistId;
    /**
     * The index may be -1, which play resolves to the playlist's current track.
     */
    private int waitingIndex;

    /** A playlist manager has loaded a playlist; called on its worker thread. */
    static void onPlaylistLoaded(final Playlist playlist) {
        // Read once into a local, so an onDestroy that clears the field meanwhile cannot turn the
        // check and the use into different objects.
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // It is played if a play request waits for it
                    if (playlist.id != null && playlist.id.equals(service.waitingPlaylistId)) {
                        service.waitingPlaylistId = null;
                        service.setPlaylist(playlist);
                        service.play(service.waitingIndex);
                    }
                }
            });
        }
    }

    /** A playlist manager has expanded a playlist into this one; called on its worker thread. */
    static void onPlaylistExpanded(final Playlist playlist) {
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // An idle service takes the expanded tracks in place of the old ones, so that a
                    // screen binding later takes them over.
                    if (service.isStopped() && playlist.isSameAs(service.playlist)) {
                        service.playlist = playlist;
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Set last, so a hook's posted play finds broadcaster already set.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
            // -1 when absent, which play treats as the current track.
            int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
            // For example, when the service holds list A and the request names list B, it waits
            // for B. A request with no id, or with A's id, plays at once.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Not our playlist (as after a download): its manager loads it, then it is played
                waitingPlaylistId = playlistId;
                waitingIndex = index;
                PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
                if (loadIntent != null) {
                    try {
                        // Without a load intent the request still waits, and plays only if a
                        // manager later loads that playlist.
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // pending intent was cancelled
                    }
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                int index = playlist.getCurrentIndex();
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                // advance may leave the index unchanged, as at the end of a list without repeat;
                // the track is then not restarted.
                if (playlist.getCurrentIndex() != index) {
                    play(playlist.getCurrentIndex());
                }
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                int index = playlist.getCurrentIndex();
                playlist.previous();
                // previous may leave the index unchanged, as at the start of the list; the track
                // is then not restarted.
                if (playlist.getCurrentIndex() != index) {
                    play(playlist.getCurrentIndex());
                }
            }
        }
        // The service is not restarted after the system kills it, so playback does not come back
        // by itself.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        instance = null;
        // Drops hook runnables still queued, so none runs on a destroyed service.
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * Plays the playlist's track at index; without one, its current track, else the first in play
     * order. The track that is already loaded goes on playing, or resumes when paused.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // For example, index 5 in a three-track list, or -1, falls back to the current index.
        if (!playlist.isValidIndex(index)) {
            index = playlist.getCurrentIndex();
        }
        // If the current index is also invalid, as before any track has played, advance picks the
        // first track in play order. An empty list ends here with nothing played.
        if (!playlist.isValidIndex(index)) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            index = playlist.getCurrentIndex();
            if (!playlist.isValidIndex(index)) {
                return;
            }
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        // The same track is already loaded, so it is not reloaded. A paused track resumes, and
        // setting startWhenPrepared cancels a pause requested while preparing.
        if (state != PlaybackState.Stopped && item.matches(currentItem)) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            startWhenPrepared = true;
            return;
        }

        // The old player is released before a new one is made, so only one MediaPlayer exists at a
        // time.
        releasePlayer();
        currentItem = item;
        startWhenPrepared = true;
        setState(PlaybackState.Preparing);
        // The title and track change go out before preparing, so screens show the new track while
        // it loads.
        sendNowPlayingText();
        broadcaster.sendBroadcast(broadcast("broadcast.TRACK_CHANGED"));

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Assets lie in the playlist's folder, when it has one
                String name = item.uri;
                // For example, folder "a" and uri "b.mp3" open "a/b.mp3".
                if (playlist.folder != null && !"".equals(playlist.folder)) {
                    name = playlist.folder + "/" + name;
                }
                AssetFileDescriptor afd = getAssets().openFd(name);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else if (getCachedPath(item) != null) {
                player.setDataSource(getCachedPath(item));
            } else {
                // Remote files and live streams come from their URL
                player.setDataSource(item.uri);
            }
            // Returns at once; the outcome arrives later in onPrepared or onError.
            player.prepareAsync();
        } catch (IOException e) {
            // A data source that cannot be set is handled like a player error: the service stops
            // and ERROR is broadcast.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            // The screens offer pause while a track is prepared: it stays paused once ready
            startWhenPrepared = false;
        }
    }

    private void stop() {
        if (state != PlaybackState.Stopped) {
            releasePlayer();
            currentItem = null;
            setState(PlaybackState.Stopped);
        }
        // Called even when already stopped, so a STOP request always ends the service.
        stopSelf();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The seek comes before start, so the track begins at the saved position; a position of 0
        // needs no seek.
        if (resumePlayback && startPosition > 0) {
            mp.seekTo(startPosition);
        }
        if (startWhenPrepared) {
            mp.start();
            setState(PlaybackState.Playing);
        } else {
            setState(PlaybackState.Paused);
        }
    }

    /** Goes on by the repeat and shuffle modes; at the end of the list without repeat, stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist == null) {
            // A screen without a playlist took it away
            stop();
            return;
        }
        int index = playlist.getCurrentIndex();
        if (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            // ONE_TRACK restarts the same player without advancing and without any broadcast.
            mp.start();
            return;
        }
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        // For example, with three tracks at index 2 and repeat OFF, advance leaves 2, so playback
        // stops. With a repeat mode that wraps, it moves on to 0 and plays.
        if (playlist.getCurrentIndex() == index && playlist.repeatMode == Playlist.RepeatMode.OFF) {
            stop();
        } else {
            // A new player even for the same track, which a one-track list repeats
            releasePlayer();
            // Clearing the track first stops play from taking the "already loaded" shortcut when
            // the next track is the same one.
            currentItem = null;
            play(playlist.getCurrentIndex());
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The title is read before currentItem is cleared, so the error message can name the
        // track.
        String title = currentItem.title;
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        // After the stop, which clears the screens' title, so that they show the error there
        Intent intent = broadcast("broadcast.ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.player_error, title));
        broadcaster.sendBroadcast(intent);
        // Returning true marks the error as handled, so MediaPlayer does not follow it with
        // onCompletion.
        return true;
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored into the playlist, so a screen holding only the playlist sees the state.
            playlist.state = newState;
        }
        Intent intent = broadcast("broadcast.STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
        broadcaster.sendBroadcast(intent);
        updateNotification();
    }

    private void sendNowPlayingText() {
        Intent intent = broadcast("broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText());
        broadcaster.sendBroadcast(intent);
    }

    private Intent broadcast(String action) {
        Intent intent = new Intent(PREFIX + action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /** In the foreground while playing; paused, only the notification stays; stopped, none. */
    private void updateNotification() {
        if (state == PlaybackState.Stopped) {
            // true also removes the notification.
            stopForeground(true);
            return;
        }
        String channel = getString(R.string.player_channel_id);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Run on every update; creating a channel that already exists leaves it as it is.
            manager.createNotificationChannel(new NotificationChannel(channel,
                    getString(R.string.player_channel_name), NotificationManager.IMPORTANCE_LOW));
        }
        boolean paused = state == PlaybackState.Paused;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channel)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getNowPlayingText())
                .setOngoing(!paused)
                .addAction(paused ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause,
                        getString(paused ? R.string.player_play : R.string.player_pause),
                        serviceIntent(paused ? ACTION_PLAY : ACTION_PAUSE))
                .addAction(android.R.drawable.ic_media_next, getString(R.string.player_next), serviceIntent(ACTION_NEXT))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.player_stop), serviceIntent(ACTION_STOP));
        // Tapping the notification opens the playlist's owner screen with fromNotification set;
        // without an owner, the tap opens nothing.
        if (playlist != null && playlist.ownerClassName != null) {
            Intent screen = new Intent().setClassName(this, playlist.ownerClassName);
            screen.putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, screen, 0));
        }
        if (paused) {
            // false leaves the foreground but keeps the notification, and re-posting it under the
            // same id makes it non-ongoing, so it can be swiped away.
            stopForeground(false);
            manager.notify(R.id.player_notification, builder.build());
        } else {
            startForeground(R.id.player_notification, builder.build());
        }
    }

    private PendingIntent serviceIntent(String action) {
        // PLAY without a track index resumes the current track
        return PendingIntent.getService(this, 0, new Intent(action, null, this, AudioService.class), 0);
    }

    PlaybackState getState() {
        return state;
    }

    /** May be null. */
    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    void setResumePlayback(boolean resume) {
        resumePlayback = resume;
    }

    /** The track loaded into the player; null when there is none. */
    AudioItem getCurrentItem() {
        return currentItem;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** The track comes over the network: a live stream, or a remote file that isn't cached. */
    boolean isStreaming() {
        // Assets are never streaming; a remote file is streaming only while it has no cached copy.
        return currentItem != null && currentItem.isRemote() && getCachedPath(currentItem) == null;
    }

    /** The file of a remote track in the screens' cache, or null when it isn't cached. */
    static String getCachedPath(AudioItem item) {
        // Only the map AudioCacheService holds under this name is asked. While none is held, no
        // track counts as cached.
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        return (cache != null && cache.isCached(item.uri)) ? cache.getLocalPath(item.uri) : null;
    }

    boolean isTrackLoaded() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    String getNowPlayingText() {
        return (currentItem != null) ? currentItem.title : "";
    }

    /** In ms; -1 when no track is loaded. */
    int getCurrentPosition() {
        // Also -1 while preparing, since the player cannot report a position until it is prepared.
        return isTrackLoaded() ? player.getCurrentPosition() : -1;
    }

    /** In ms; -1 when no track is loaded or its length is unknown. */
    int getDuration() {
        return isTrackLoaded() ? player.getDuration() : -1;
    }

    void seekTo(int position) {
        // Ignored unless a track is loaded; the broadcast lets every screen move its position
        // display.
        if (isTrackLoaded()) {
            player.seekTo(position);
            Intent intent = broadcast("broadcast.POSITION_CHANGED");
            intent.putExtra(PREFIX + "extra.SEEK_POSITION", position);
            broadcaster.sendBroadcast(intent);
        }
    }

    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, the defaults OFF and SEQUENTIAL are reported.
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    Playlist.PlaylistMode getPlaylistMode() {
        return (playlist != null) ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }
}
