/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread,
 * reporting each outcome through local broadcasts and keeping the resulting playlist in a static
 * field shared by the whole process. Callers send ACTION_LOAD, ACTION_EXPAND or ACTION_SAVE
 * intents, and createLoadIntent builds a load request. Each step records a PlaylistStatus both in
 * an instance field and in private shared preferences, so static helpers such as isLoading can
 * report progress from any context. ACTION_CANCEL is intercepted in onStartCommand on the main
 * thread; it flags the running loader or expander and stops the service.
 */
package com.mivorio.prayer.of.the.muslims;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads and holds the current playlist on a background thread.
 * <p>
 * The current playlist is a static field so will remain in memory until the process is terminated.
 */
public class Audio360963_PlaylistManager extends IntentService {
    private static final String PACKAGE_PREFIX = "com.mivorio.prayer.of.the.muslims.Audio360963.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.prayer.of.the.muslims.PlaylistManager.";
    private static final String PREFS_NAME = "com.mivorio.prayer.of.the.muslims.Audio360963.PlaylistManager";
    /**
     * Preference key whose value is the name of the latest PlaylistStatus, written by setStatus
     * and read back by getStatus.
     */
    private static final String PREF_STATUS = "STATUS";
    static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
    static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
    static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
    static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * Maximum age of a loaded file in milliseconds. Zero or a negative value turns the staleness
     * check off, and a missing extra defaults to one day.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    /**
     * This and the next three extras are resource ids of string arrays read by ACTION_EXPAND; a
     * missing extra reads as 0.
     */
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Replaced by broadcastPlaylist after each successful load or expand, and read by the expand
     * and save jobs as their input.
     */
    private static Playlist currentPlaylist;
    /**
     * Set to true on the main thread by onStartCommand and read on the worker thread, hence
     * volatile; nothing here sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * The loader from the latest load or save. It is kept in a field so onStartCommand and
     * onDestroy can mark it cancelled from another thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Latest status of this instance; every broadcast copies its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playList) {
        currentPlaylist = playList;
    }

    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }

    /**
     * EXPANDING counts as both loading and saving, because an expand job builds a new playlist and
     * may then save it.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Works from any ContextWrapper, so other components can poll progress; if nothing has been
     * stored yet, the result is UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Only the worker thread calls this, so the blocking commit below does not stall the main
     * thread.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;

        // Keep a copy of the status in shared preferences so that other components can read it
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    public Audio360963_PlaylistManager() {
        super("Audio360963_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            // Cancel any load in progress unless it is saving the playlist
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status, unlike the loader above.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one queued intent at a time. Unknown actions, including a queued
     * ACTION_CANCEL, fall through without effect.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent passes 0 here, which disables the age check; with no extra at
                // all, files older than a day count as stale.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);

                // A null or empty filename skips the load and goes straight to an ERROR_LOADING
                // broadcast.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // A null playlist in this branch leads to NOT_LOADED carrying the reason in
                    // EXTRA_STATUS: STALE, NOT_FOUND or ERROR_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            broadcastPlaylist(BROADCAST_PLAYLIST_LOADED, playlist, filename);
                        } else {
                            final Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expanding works on the current playlist, so an earlier load or
                // setCurrentPlaylist must have supplied one; otherwise the job ends as
                // ERROR_EXPANDING.
                final Playlist inputPlaylist = getCurrentPlaylist();
                if (inputPlaylist != null) {
                    final String inputPlaylistId = inputPlaylist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables the save, but a null filename passes this test,
                    // and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist = null;
                    // A cancel that arrived before building starts ends the job here, with no
                    // playlist built and no status change afterwards.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylist.id);
                        return;
                    } else if (inputPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder takes the id and name, then copies the remaining
                            // metadata from the input, then adds tracks from four parallel
                            // resource arrays.
                            expander = new Playlist.PlaylistBuilder(inputPlaylist.id, inputPlaylist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.description = inputPlaylist.description;
                                expander.author = inputPlaylist.author;
                                expander.category = inputPlaylist.category;
                                expander.imageUrl = inputPlaylist.imageUrl;
                                expander.ownerClassName = inputPlaylist.ownerClassName;
                                playlist = expander.addTracks(
                                        files,
                                        titles,
                                        descriptions,
                                        trackTypes).build();
                            }
                        }
                    }

                    // A cancel during building wins over a playlist that build() still returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService hears about the expanded playlist before the broadcast,
                        // which also makes it the current playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylist(BROADCAST_PLAYLIST_EXPANDED, playlist, null);
                        // Saving starts only after the EXPANDED broadcast, so the status then
                        // moves on to SAVING and ends as SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, inputPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // savePlaylist checks its inputs itself: a null current playlist or a missing
                // filename ends as ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    /**
     * Receivers learn the reason from EXTRA_STATUS. The filename and playlist id extras are added
     * only when non-null, so receivers must allow for either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * The static current playlist is replaced before sending, so a receiver that calls
     * getCurrentPlaylist gets this playlist. A null playlist sends nothing.
     */
    private void broadcastPlaylist(String broadcastAction, Playlist playlist, String filename) {
        if (playlist != null) {
            final Intent messageIntent = new Intent();
            messageIntent.setAction(broadcastAction);
            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            if (filename != null) {
                messageIntent.putExtra(EXTRA_FILENAME, filename);
            }
            messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(messageIntent);
        }
    }

    /**
     * Returns the playlist only when the read succeeds and passes the age check. Otherwise it
     * returns null with the status set to the reason: STALE, NOT_FOUND or ERROR_LOADING; a cancel
     * leaves it at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before reading, so the time spent loading does not count
                // toward the file's age.
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                // If the read was cancelled or failed, the method returns null; a failed read is an
                // ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageMillisecs = currentTime - loader.timestamp;
                    // With a one-day limit (86,400,000 ms) and a timestamp 90,000,000 ms earlier,
                    // the age exceeds the limit, giving STALE and null. A timestamp later than now
                    // gives a negative age and is also stale.
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Wraps the playlist in a new loader that replaces the loader field, so a cancel or onDestroy
     * during the save reaches this loader. On success, it broadcasts SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(savedIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Runs on the main thread while the worker may be busy, which lets a cancel reach a job
     * already in progress. The cancel intent is still passed to super, which queues it for
     * onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Asks the service to stop, which leads to onDestroy cancelling whatever is still
            // pending or running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sets the maximum age to 0, so a saved file is accepted however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null /* Uri */,
                context, Audio360963_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
}
