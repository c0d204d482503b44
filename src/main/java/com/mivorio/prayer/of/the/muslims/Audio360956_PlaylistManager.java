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
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread, while CANCEL is
 * acted on in onStartCommand on the main thread. Results go out as local broadcasts, and each
 * status change is also stored in PREFS so getStatus can read it.
 */
public class Audio360956_PlaylistManager extends IntentService {

    final static String ACTION_PREFIX =
            "com.mivorio.prayer.of.the.muslims.Audio360956.PlaylistManager.";
    final static String ACTION_PREFIX_BROADCAST = ACTION_PREFIX + "broadcast.";

    // Actions this service can do
    public final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Broadcasts this service can produce
    public final static String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX_BROADCAST +
            "PLAYLIST_LOADED";
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX_BROADCAST +
            "PLAYLIST_NOT_LOADED";
    public final static String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX_BROADCAST +
            "PLAYLIST_EXPANDED";
    public final static String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX_BROADCAST +
            "PLAYLIST_SAVED";
    public final static String BROADCAST_ERROR = ACTION_PREFIX_BROADCAST + "ERROR";

    // Extra data passed into requests from this service
    private final static String EXTRA_PREFIX = "com.mivorio.prayer.of.the.muslims.PlaylistManager.extra.";
    final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    // This preferences file
    public final static String PREFS = "com.mivorio.prayer.of.the.muslims.Audio360956.PlaylistManager";
    // Preference keys
    private final static String PREF_STATUS = "STATUS";

    /**
     * Static so the loaded playlist outlives a single service instance; the service stops once its
     * queue is empty, and EXPAND and SAVE read it later.
     */
    private static Playlist loadedPlaylist = null;
    private LocalBroadcastManager localBroadcastManager;
    // Flag that is polled by various threads to see if we have been cancelled
    private volatile boolean cancelled;
    // The current status of the playlist we are dealing with. Set as we go.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Objects being used by this service for some tasks - used to allow us to 
    // respond to cancellation requests.
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    public Audio360956_PlaylistManager () {
        super("Audio360956_PlaylistManager");
    }
    
    /**
     * Update loadedPlaylist within this class.
     *
     * @param playlist The playlist to keep.
     */
    static void setLoadedPlaylist (Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Get an Intent that will start the playlist load.
     * @param context To create the Intent with
     * @param filename Name of the file to get the playlist from.
     * @return The Intent you can use to start this service and initiate the load.
     */
    static Intent createLoadIntent (final Context context, final String filename) {
        Intent intent = new Intent (Audio360956_PlaylistManager.ACTION_LOAD, null,
                context, Audio360956_PlaylistManager.class);
        intent.putExtra(Audio360956_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 disables the age check in loadPlaylist, so this intent reads the file
        // however old it is.
        intent.putExtra (Audio360956_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Use this method to detect if the playlist was loaded successfully or other status.
     *
     * @return The PlaylistStatus
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS,Context.MODE_PRIVATE);
        if (prefs != null) {
            // The stored string must be a PlaylistStatus constant name, which setStatus always
            // writes via name().
            if (prefs.contains(PREF_STATUS))
                result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * The prefix used for actions and broadcasts in this class.
     *
     * @return The prefix.
     */
    public static String getActionPrefix () {
        return ACTION_PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so stopping the service does not mark a save in
        // progress as cancelled.
        if ((this.status != PlaylistStatus.SAVING) &&
            (playlistLoader != null) &&
            (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if ((playlistExpander != null) &&
            (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Load a playlist if necessary. The playlist will not load if the stored one
                // is older than the requested maximum age.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent, the limit is 86400000 ms, which is one day.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,86400000L);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                    return;
                }
                Playlist playlist = loadPlaylist (filename,maxAge);
                // Cancellation is checked before the null test, so a cancelled load reports
                // CANCELLED_LOADING even if a playlist was read.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                              || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename,null);
                } else if (playlist == null) {
                    // Load did not succeed for some reason. Load method should tell us why in the status.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction (BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // loadPlaylist has already set NOT_FOUND, STALE or ERROR_LOADING, so receivers
                    // learn why nothing was loaded.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME,filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    // Tell the calling thread that we have the playlist they wanted
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction (BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast so receivers calling getLoadedPlaylist see
                    // the new playlist.
                    loadedPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME,filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand the loaded playlist with the string array resources named in the extras.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = loadedPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                    return;
                }
                String playlistId = playlist.id;
                int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename still passes this test; savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = (
                		!"".equals(filename) &&
                		intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null,playlist.id);
                    return;
                } else if (playlist != null) {
                    // If we get here we can load the playlist file.
                    Resources res = this.getResources();
                    if (res != null) {
                        // Held in a field so onStartCommand and onDestroy can cancel it while
                        // tracks are being added.
                        playlistExpander = new Playlist.PlaylistBuilder (playlist.id,playlist.name);
                        if (playlistExpander != null) {
                            String[] files = res.getStringArray(filesId);
                            String[] titles = res.getStringArray(titlesId);
                            String[] descriptions = res.getStringArray(descriptionsId);
                            String[] trackTypes = res.getStringArray(trackTypesId);
                            // The builder gets only id and title, so these header fields are
                            // copied to keep them on the expanded playlist.
                            playlistExpander.creator = playlist.creator;
    	        			playlistExpander.info = playlist.info;
    	        			playlistExpander.annotation = playlist.annotation;
    	        			playlistExpander.image = playlist.image;
    	        			playlistExpander.ownerClassName = playlist.ownerClassName;
                            playlist = playlistExpander.addTracks (files,titles,descriptions,trackTypes).build();
                        } else {
                            playlist = null;
                        }
                    } else
                        playlist = null;
                }
                // A cancelled builder wins over any playlist it produced.
                if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null,playlistId);
                } else if (playlist != null) {
                    // Tell the calling thread that we have the expanded playlist they wanted
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    // Saving comes after the EXPANDED broadcast, so receivers see EXPANDED before
                    // SAVED or a save error.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist,filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError (null,playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is currently held; if none is held, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, so a cancel takes effect while a long
     * request is still running on the worker. The cancelled flag stays set for the rest of this
     * instance.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handle cancel requests as soon as they arrive.
    	if (intent != null) {
	        String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action)) {
	            cancelled = true;
	            if (playlistLoader != null) {
	                playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
	            }
	            if (playlistExpander != null) {
	                playlistExpander.cancel();
	            }
	            this.stopSelf();
	        }
    	}
        // The CANCEL intent is still queued; onHandleIntent ignores it when it reaches it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * maxAge of zero or less means no age limit.
     */
    private Playlist loadPlaylist (String filename,long maxAge) {
        // Load the indicated playlist unless the load was cancelled or failed, or
        // maxAge is > 0 and the saved playlist is older than maxAge.
        // Returns a current playlist or null.
        Playlist result = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
	        try {
	            // Time is taken before open, so time spent opening does not add to the playlist's
	            // age.
	            long now = System.currentTimeMillis();
	            playlistLoader.load(this, filename);
	            // Check for cancellation and return if we have any problems.
	            if (playlistLoader.hasFailed()) {
	                this.setStatus(PlaylistStatus.ERROR_LOADING);
	            }
	            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
	                return result;
	            }
	
	            long age = now - playlistLoader.timestamp;
	            // A timestamp in the future gives a negative age, which counts as stale when a
	            // limit is set. Example: limit 86400000, saved 2 hours ago, age 7200000, so the
	            // file is read.
	            if ((maxAge <= 0) || (age >= 0 && age <= maxAge)) {
	                result = playlistLoader.getPlaylist(this);
	                this.setStatus(PlaylistStatus.FRESH);
	                // AudioService is told only about playlists actually read, not stale or failed
	                // ones.
	                AudioService.onPlaylistLoaded(result);
	            } else {
	                this.setStatus(PlaylistStatus.STALE);
	            }
	        } catch (FileNotFoundException e) {
	            this.setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException e) {
	            e.printStackTrace();
	            this.setStatus(PlaylistStatus.ERROR_LOADING);
	        }
        }
        return result;
    }
    
    private void savePlaylist (Playlist playlist, String filename) {
        // Save the indicated playlist
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,null);
            return;
        }

        // Set again because the EXPAND path calls this with status EXPANDED; onDestroy checks for
        // SAVING before cancelling the loader.
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field, so a later cancel or onDestroy acts on this save.
        playlistLoader = new Playlist.PlaylistLoader (playlist);
        if (playlistLoader == null) {
            return;
        }

        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME,filename);
            localBroadcastManager.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS,Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS,status.name());
                // commit writes synchronously, so the stored status is in place before the
                // broadcasts that follow.
                editor.commit();
            }
        }
    }
    /**
     * Broadcast an error status to any possible receivers.
     *
     * @param file Name of the playlist file, or null
     * @param playlistId Id of the playlist, or null
     */
    private void broadcastError(String file,String playlistId) {
        Intent intent = new Intent();
        intent.setAction (BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the current status, so callers set the status before calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (file != null)
            intent.putExtra(EXTRA_FILENAME,file);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID,playlistId);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Get the most recent loaded playlist. Will return null if the playlist has not been
     * received yet or if it has been cleared for some reason.
     *
     * @return The playlist or null
     */
    static Playlist getLoadedPlaylist () {
        return loadedPlaylist;
    }

    /**
     * Convenience method.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Convenience method.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING also counts as loading.
        return (status == PlaylistStatus.LOADING) ||
            (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Convenience method
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) ||
            (status == PlaylistStatus.EXPANDING);
    }

}
