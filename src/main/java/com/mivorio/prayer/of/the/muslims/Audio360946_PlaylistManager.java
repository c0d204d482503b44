/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * chosen in onHandleIntent by the action suffix after ACTION_PREFIX. Each step records a
 * PlaylistStatus in the status field and in private Shared Preferences, where readStatus, isBusy
 * and the other static checks read it, and reports its outcome as a local broadcast. The static
 * loadedPlaylist links the steps: LOAD stores its result there, EXPAND replaces it with the
 * expanded copy and SAVE writes it out, so EXPAND and SAVE need an earlier LOAD or
 * setLoadedPlaylist. CANCEL acts in onStartCommand on the main thread, before it is queued.
 */
package com.mivorio.prayer.of.the.muslims;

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
 * An {@link IntentService} that loads, expands and saves playlists
 * and publishes its status through Shared Preferences.
 */
public class Audio360946_PlaylistManager extends IntentService {
    /**
     * Request actions are this prefix plus "action.LOAD", "action.EXPAND", "action.SAVE" or
     * "action.CANCEL", and outgoing broadcasts are this prefix plus "broadcast." and the event
     * name.
     */
    private static final String ACTION_PREFIX = "com.mivorio.prayer.of.the.muslims.Audio360946.PlaylistManager.";
    /**
     * Every extra key, both on incoming intents and on broadcasts, is this prefix plus "extra."
     * and the field name.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.prayer.of.the.muslims.PlaylistManager.";
    /**
     * Name of the private preferences file that holds the persisted status, so it can be read back
     * without a running service.
     */
    private static final String SHARED_PREFS_NAME = "com.mivorio.prayer.of.the.muslims.Audio360946.PlaylistManager";
    /**
     * The status is stored under this key as the enum constant's name.
     */
    private static final String STATUS_NAME = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy read and cancel it on the main thread while
     * onHandleIntent replaces it on the worker thread; it holds the loader of the latest load or
     * save.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * In-memory copy of the last status set by setStatus; broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and not cleared in this class, so for the rest of this service
     * instance every LOAD reports CANCELLED_LOADING and every EXPAND reports CANCELLED_EXPANDING.
     */
    private volatile boolean cancelRequested;
    /**
     * Static, so the playlist outlives this service instance, which IntentService stops once its
     * queue is empty; the next instance's EXPAND and SAVE still find it.
     */
    private static Playlist loadedPlaylist;
    /**
     * Obtained in onCreate; all broadcasts go through it, so they reach only receivers registered
     * in this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;




	/**
     * Create an intent that starts a playlist loading task
     * @param context A Context
     * @param filename Name of the playlist file
     * @return the intent
     */

    static Intent createLoadIntent(final Context context, final String filename) {
        // The intent names this class explicitly, so it is delivered to this service and handled
        // by the LOAD branch of onHandleIntent.
        final Intent i = new Intent(ACTION_PREFIX + "action.LOAD", null, context, Audio360946_PlaylistManager.class);
        // The max-age extra put next is explicitly 0, which replaces the 24-hour default
        // onHandleIntent would use if the extra were absent.
        i.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
        // A max age of 0 disables the age check
        i.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0L);
        return i;
    }


    /**
     * Perform background operation for LOAD.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        // Returns the built playlist only on success; every other path returns null, leaving
        // status at ERROR_LOADING, STALE or NOT_FOUND, or still LOADING after a plain cancel, for
        // onHandleIntent to report.
        Playlist playlist = null;

        // Create a loader
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
            return null;
        }

        try {
            // Load the file
            final long startTime = System.currentTimeMillis();
            // The start time is taken before this read, so the age check compares the file's
            // timestamp with when the request began.
            playlistLoader.load(this, filename);
            // Don't proceed if playlist cancelled or not read
            if (playlistLoader.hasFailed()) {
                // A failure is recorded here, while a cancel without failure leaves status at
                // LOADING for onHandleIntent to change to CANCELLED_LOADING.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                return null;
            }

            // If max age set, don't proceed if playlist too old
            final long age = startTime - playlistLoader.timestamp;
            // With maxAge 86,400,000 (24 hours) and a timestamp 25 hours before startTime, age is
            // 90,000,000, above maxAge, so STALE; a timestamp after startTime gives a negative age
            // and is also STALE; maxAge 0 skips the check.
            if (maxAge > 0 && (age < 0 || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            // Build the playlist
            playlist = playlistLoader.getPlaylist(this);
            // FRESH is set and AudioService told before onHandleIntent stores the playlist in
            // loadedPlaylist and broadcasts PLAYLIST_LOADED.
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        } catch (final FileNotFoundException fnf) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first for a
            // missing file to report NOT_FOUND instead of ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (final IOException ie) {
            ie.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }


    /**
     * Constructor
     */
    public Audio360946_PlaylistManager() {
        // Argument is used to name the background thread
        super("Audio360946_PlaylistManager");
    }






    /**
     * Read the service status from shared preferences
     *
     * @param   ctx     Application context
     */
    static PlaylistStatus readStatus(final ContextWrapper ctx) {
        // UNKNOWN is returned when no preferences exist or no status has been written yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = ctx.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_NAME)) {
            // setStatus stores newStatus.name(), so valueOf maps it back to the same constant; a
            // string naming no constant would throw IllegalArgumentException.
            status = PlaylistStatus.valueOf(
                    prefs.getString(STATUS_NAME, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }


    /**
     * Get an Intent prefix
     *
     * @return  prefix
     */
    public static String getActionPrefix() {
        // Receivers append "broadcast." and an event name to this to match the actions this
        // service sends.
        return ACTION_PREFIX;
    }

    /**
     * Set the loaded playlist
     *
     * @param   playlist    Playlist
     */
    static void setLoadedPlaylist(Playlist playlist) {
        // Lets a caller supply the playlist that EXPAND and SAVE act on without running a LOAD
        // first.
        loadedPlaylist = playlist;
    }


    /**
     * Perform background operation for SAVE.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, null filename or empty filename ends as ERROR_SAVING plus an ERROR
        // broadcast; a null filename is left out of that broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Set again here, because the expand-then-save path reaches this method without passing
        // through the SAVE branch of onHandleIntent.
        setStatus(PlaylistStatus.SAVING);

        // Create a playlist saver
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }
        try {
            // Save the file
            playlistLoader.save(this, filename);
            // PLAYLIST_SAVED is broadcast only after save returns without an IOException, and
            // carries the filename so receivers know which file was written.
            setStatus(PlaylistStatus.SAVED);

            // Initialise and broadcast the Intent
            final Intent intent = new Intent();
            intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
            localBroadcastManager.sendBroadcast(intent);
        } catch (final IOException ie) {
            // On a write error, the ERROR broadcast carries the ERROR_SAVING status set on the
            // next line.
            ie.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Broadcast an error
     *
     * @param   filename    File loaded or stored
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status name current at the time of the call; every caller sets the error
        // status just before, so receivers tell error kinds apart by this extra.
        intent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * Null until a LOAD succeeds or setLoadedPlaylist is called; after a successful EXPAND it
     * returns the expanded playlist.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * @param   ctx     Application context
     * @return  True if currently expanding
     */
    static boolean isExpanding(final ContextWrapper ctx) {
        // Reads the persisted status rather than the field, so callers without a reference to the
        // running service get the same answer.
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }


    /**
     * @param   ctx     Application context
     * @return  True if currently loading or expanding
     */
    static boolean isBusy(final ContextWrapper ctx) {
        // True for LOADING or EXPANDING as last committed by setStatus.
        final PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }



    /**
     * @param   ctx     Application context
     * @return  True if currently saving or expanding
     */
    static boolean isSaving(final ContextWrapper ctx) {
        // True for SAVING or EXPANDING, so an expansion counts as saving here as well as busy in
        // isBusy.
        final PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, since every branch of onHandleIntent may broadcast
        // through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, so a CANCEL reaches
        // the work already running instead of waiting behind it.
        if (intent != null) {
            final String action = intent.getAction();
            if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
                cancelRequested = true;
                if (playlistLoader != null) {
                    // The loader's state is set directly; loadPlaylist checks isCancelled after
                    // load returns, and onHandleIntent checks it again.
                    playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any loader or builder
                // still pending or running.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued; onHandleIntent receives it later and
        // does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled, so the file write can finish even when the service
        // is destroyed.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        // The builder is cancelled whatever the status, so an expansion does not continue after
        // the service is destroyed.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same Receiver, but it will not hold up anything else.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
            // Start the load
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
            // 24 * 60 * 60 * 1000 = 86,400,000 ms is used only when the extra is absent; intents
            // from createLoadIntent carry 0, which turns the age check off.
            final long maxAge = intent.getLongExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);
            if (filename != null && !"".equals(filename)) {
                final Playlist playlist = loadPlaylist(filename, maxAge);
                // Don't proceed if playlist cancelled or not read
                if (cancelRequested || (playlistLoader != null && playlistLoader.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    // Cancellation wins over the result: even a loaded playlist is dropped, and a
                    // builder left cancelled by an earlier EXPAND also counts as cancelled here.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (playlist != null) {
                        // Initialise and broadcast the Intent
                        final Intent listIntent = new Intent();
                        listIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                        listIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before sendBroadcast, so a receiver that calls getLoadedPlaylist
                        // gets this playlist.
                        loadedPlaylist = playlist;
                        listIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
                        listIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id);
                        localBroadcastManager.sendBroadcast(listIntent);
                    } else {
                        final Intent listIntent = new Intent();
                        // PLAYLIST_NOT_LOADED carries the status set in loadPlaylist, such as
                        // NOT_FOUND, STALE or ERROR_LOADING, so receivers can tell why.
                        listIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                        listIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        listIntent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
                        listIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
                        localBroadcastManager.sendBroadcast(listIntent);
                    }
                }
            } else {
                // A missing or empty filename is reported as a load error without touching the
                // file system.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
            // Start the expand
            setStatus(PlaylistStatus.EXPANDING);

            // The static field is read once, so a setLoadedPlaylist call during the expansion does
            // not change the playlist being expanded.
            final Playlist playlist = loadedPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            final String playlistId = playlist.id;
            // All four resource ids are required: 0 is not a valid resource id, so getStringArray
            // throws Resources.NotFoundException when an extra is absent.
            final int filesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.FILES_RES_ID", 0);
            final int titlesId = intent.getIntExtra(EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
            final int typesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);
            final String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
            // Saving happens only when the flag is set and the filename is not empty; a null
            // filename passes this test and then ends as ERROR_SAVING in savePlaylist.
            final boolean saveAfterExpand = (!"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", false));
            Playlist expanded = null;
            // Checked before building, so a CANCEL that arrived earlier stops the expansion before
            // any resources are read.
            if (cancelRequested) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else {
                if (playlist != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        // Create a builder
                        playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                        if (playlistExpander != null) {
                            final String[] fileList = res.getStringArray(filesResId);
                            final String[] titleList = res.getStringArray(titlesId);
                            final String[] descriptionList = res.getStringArray(descriptionsResId);
                            final String[] typeList = res.getStringArray(typesResId);
                            playlistExpander.directory = playlist.directory;
                            playlistExpander.mimeType = playlist.mimeType;
                            playlistExpander.fileExtension = playlist.fileExtension;
                            playlistExpander.createdAt = playlist.createdAt;
                            playlistExpander.ownerClassName = playlist.ownerClassName;
                            // The four arrays are passed in the order files, titles, descriptions,
                            // types.
                            expanded = playlistExpander
                                    .addTracks(fileList, titleList, descriptionList, typeList)
                                    .build();
                        }
                    }
                }
            }
            // Don't proceed if playlist cancelled or not read
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                // A builder cancelled during build is reported as CANCELLED_EXPANDING even when
                // build still returned a playlist.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else {
                if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before loadedPlaylist is replaced and PLAYLIST_EXPANDED
                    // is broadcast.
                    AudioService.onPlaylistExpanded(expanded);

                    // Initialise and broadcast the Intent & set loadedPlaylist to the one returned
                    final Intent listIntent = new Intent();
                    listIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                    listIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replacing the static playlist means a later SAVE or EXPAND works on the
                    // expanded version.
                    loadedPlaylist = expanded;
                    listIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", expanded.id);
                    localBroadcastManager.sendBroadcast(listIntent);
                    if (saveAfterExpand) {
                        // Runs on the same worker thread right away, so status moves on to SAVING
                        // and then SAVED or ERROR_SAVING, with a second broadcast.
                        savePlaylist(expanded, filename);
                    }
                } else {
                    // No result without a cancel, for example when getResources returned null, is
                    // reported as ERROR_EXPANDING.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
        } else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
            // Save the playlist
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever loadedPlaylist holds now; if nothing was loaded, savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME"));
        } else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
            // Cancelled - nothing to do
        }
    }

    /*
     * Private methods to update status
     */
    /**
     * Private method to update playlist manager service status
     *
     * @param   newStatus   New status
     */
    private void setStatus(final PlaylistStatus newStatus) {
        // The field is updated first, then commit writes synchronously on the worker thread, so
        // the persisted status is stored before the next step or broadcast.
        status = newStatus;
        final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_NAME, newStatus.name());
                editor.commit();
            }
        }
    }
}
