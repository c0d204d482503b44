/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through LocalBroadcastManager. Each request moves a PlaylistStatus that
 * setStatus keeps both in a field and in private SharedPreferences, so the static is* helpers can
 * query progress from any ContextWrapper. A loaded or expanded playlist is held in the static
 * currentPlaylist, which ACTION_SAVE writes out and ACTION_EXPAND builds upon, so an expand or
 * save needs an earlier load or setCurrentPlaylist call. Cancellation arrives through
 * onStartCommand on the main thread and flags the running loader or builder.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio360959_PlaylistManager extends IntentService {

	protected static final String ACTION_LOAD = "com.mivorio.prayer.of.the.muslims.Audio360959.PlaylistManager.action.LOAD";
	protected static final String ACTION_CANCEL = "com.mivorio.prayer.of.the.muslims.Audio360959.PlaylistManager.action.CANCEL";
	protected static final String ACTION_SAVE = "com.mivorio.prayer.of.the.muslims.Audio360959.PlaylistManager.action.SAVE";
	protected static final String ACTION_EXPAND = "com.mivorio.prayer.of.the.muslims.Audio360959.PlaylistManager.action.EXPAND";
	
	protected static final String EXTRA_FILENAME = "com.mivorio.prayer.of.the.muslims.PlaylistManager.extra.FILENAME";
	protected static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.prayer.of.the.muslims.PlaylistManager.extra.MAX_AGE_MILLISECS";
	protected static final String EXTRA_FILES_RES_ID = "com.mivorio.prayer.of.the.muslims.PlaylistManager.extra.FILES_RES_ID";
	protected static final String EXTRA_TITLES_RES_ID = "com.mivorio.prayer.of.the.muslims.PlaylistManager.extra.TITLES_RES_ID";
	protected static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.prayer.of.the.muslims.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	protected static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.prayer.of.the.muslims.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	protected static final String EXTRA_PLAYLIST_ID = "com.mivorio.prayer.of.the.muslims.PlaylistManager.extra.PLAYLIST_ID";
	protected static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.prayer.of.the.muslims.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	protected static final String BROADCAST_ERROR = "com.mivorio.prayer.of.the.muslims.Audio360959.PlaylistManager.broadcast.ERROR";
	protected static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.prayer.of.the.muslims.Audio360959.PlaylistManager.broadcast.PLAYLIST_LOADED";
	protected static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.prayer.of.the.muslims.Audio360959.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	protected static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.prayer.of.the.muslims.Audio360959.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	protected static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.prayer.of.the.muslims.Audio360959.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**
	 * Carries status.name() on NOT_LOADED and ERROR broadcasts, so receivers can rebuild it with
	 * PlaylistStatus.valueOf.
	 */
	protected static final String EXTRA_STATUS = "com.mivorio.prayer.of.the.muslims.PlaylistManager.extra.STATUS";

	/**
	 * Static, so it outlives each service instance and is shared with any caller in the process
	 * through the accessors below.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcaster;
	/**
	 * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Once set by a cancel, it stays true for the rest of this service instance, so later queued
	 * loads and expands also end as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistBuilder expander;
	
	public Audio360959_PlaylistManager() {
		super("Audio360959_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so any readable saved playlist
	 * is accepted.
	 */
	static Intent createLoadIntent(Context c, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, c, Audio360959_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns UNKNOWN until setStatus has stored a value.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = cw.getSharedPreferences("com.mivorio.prayer.of.the.muslims.Audio360959.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(name);
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return "com.mivorio.prayer.of.the.muslims.Audio360959.PlaylistManager.";
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	/**
	 * EXPANDING counts both as loading here and as saving-or-expanding below.
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus ps = readStatus(cw);
		return (ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus ps = readStatus(cw);
		return (ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// onCreate runs before any onHandleIntent call, so broadcaster is set before any broadcast
		// is sent.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stop an unfinished load unless a save is in progress
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;

		// The builder is cancelled whatever the status, unlike the loader above.
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}

	/**
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The 24-hour default (86,400,000 ms) applies only when the extra is absent;
				// createLoadIntent always sets 0.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist p = loadPlaylist(filename, maxAgeMillis);
					// Any of three signals marks the load cancelled: the service flag, a cancelled
					// loader, or a cancelled builder left from an earlier expand.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (p != null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is stored before the broadcast so a receiver calling
						// getCurrentPlaylist sees the new one.
						setCurrentPlaylist(p);
						i.putExtra(EXTRA_FILENAME, filename);
						i.putExtra(EXTRA_PLAYLIST_ID, p.id);
						broadcaster.sendBroadcast(i);
					} else {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(i);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist current = getCurrentPlaylist();
				if (current == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Kept so the error broadcasts below can name the playlist even when no expanded
				// one was built.
				final String basePlaylistId = current.id;
				// The four resource ids default to 0, so callers must supply valid string-array
				// ids for all of them.
				int existingPlaylistFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int existingPlaylistTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int existingPlaylistDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int existingPlaylistTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test; savePlaylist then reports ERROR_SAVING for it.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				Playlist p = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, current.id);
					return;
				} else if (current != null) {
					Resources res = this.getResources();
					if (res != null) {
						// The builder reuses the current id and name, so the expanded playlist
						// replaces the current one under the same id.
						expander = new Playlist.PlaylistBuilder(current.id, current.name);
						if (expander != null) {
							String[] files = res.getStringArray(existingPlaylistFilesResId);
							String[] titles = res.getStringArray(existingPlaylistTitlesResId);
							String[] descriptions = res.getStringArray(existingPlaylistDescriptionsResId);
							String[] trackTypes = res.getStringArray(existingPlaylistTrackTypesResId);
							// Timing and metadata fields are copied from the current playlist so
							// the expanded one keeps its load, extend and expiry times.
							expander.loadMillis = current.loadMillis;
							expander.audioWaveMetadata = current.audioWaveMetadata;
							expander.extendMillis = current.extendMillis;
							expander.expiryMillis = current.expiryMillis;
							expander.ownerClassName = current.ownerClassName;
							p = expander
									.addTracks(files, titles, descriptions, trackTypes)
									.build();
						}
					}
				}

				// A cancel from onStartCommand while build() runs makes the builder report
				// cancelled, and that wins over a non-null result.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylistId);
				} else if (p != null) {
					setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(p);
					
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_EXPANDED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(p);
					i.putExtra(EXTRA_PLAYLIST_ID, p.id);
					broadcaster.sendBroadcast(i);
					
					// The save runs within this same request, so the stored status goes EXPANDED,
					// then SAVING, then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(p, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, basePlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If no playlist is current, savePlaylist sets ERROR_SAVING and broadcasts an
				// error.
				savePlaylist(getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)	{
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// reaches a request the worker is already handling.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The CANCEL intent is still queued here; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist p = null;
		try {
			loader = new Playlist.PlaylistLoader();
			if (loader != null) {
				// The time is read before load, so the time spent loading is not counted in the
				// age.
				long nowMillis = System.currentTimeMillis();
				loader.load(this, filename);
				// On cancel or failure, null is returned; a failure is an ERROR_LOADING.
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (loader.isCancelled() || loader.hasFailed()) {
					return p;
				}
				// Example: now 100,000,000, saved timestamp 20,000,000, age 80,000,000; with max
				// age 86,400,000 it is fresh, while a negative age from a future timestamp counts
				// as stale.
				long ageMillis = nowMillis - loader.timestamp;
				if (maxAgeMillis > 0) {
					if (ageMillis < 0 || ageMillis > maxAgeMillis) {
						setStatus(PlaylistStatus.STALE);
						return p;
					}
				}
				// FRESH is set and AudioService told before the caller broadcasts PLAYLIST_LOADED.
				p = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(p);
			}
		} catch (FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return p;
	}
	
	private void savePlaylist(Playlist p, String filename) {
		if (p == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// The save reuses the loader field; onDestroy checks for SAVING so it does not cancel this
		// loader mid-save.
		loader = new Playlist.PlaylistLoader(p);
		if (loader == null)
			return;
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent i = new Intent();
			i.setAction(BROADCAST_PLAYLIST_SAVED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(i);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously, so the stored status is up to date before any broadcast that
	 * follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences("com.mivorio.prayer.of.the.muslims.Audio360959.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers get whatever status the last setStatus call stored.
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			i.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(i);
	}
	
}
