/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time. A load
 * action reads a playlist file and may reject it by age. An expand action rebuilds the current
 * playlist with tracks taken from string-array resources and may save it afterwards. A save action
 * writes the current playlist to a file. Each step records a PlaylistStatus in a volatile field
 * and in private SharedPreferences, so the static helpers such as isLoading can query progress
 * from any ContextWrapper. Results go out as local broadcasts carrying only a filename, a status
 * name or a playlist ID, while the playlist object itself is shared through the static
 * currentPlaylist.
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

public class Audio360952_PlaylistManager extends IntentService {

	/**
	 * An {@link IntentService} subclass for handling broadcast
	 * {@link Intent} requests such as loading a playlist from a file,
	 * expanding track data on selected files, or saving a playlist to a file.
	 * <p/>
	 */
	// actions
	private static final String ACTION_PREFIX =
			"com.mivorio.prayer.of.the.muslims.Audio360952.PlaylistManager.";
	/**
	 * Intent actions this service handles; ACTION_CANCEL is acted on in onStartCommand, the others
	 * in onHandleIntent.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	// extras
	private static final String EXTRA_PREFIX =
			"com.mivorio.prayer.of.the.muslims.PlaylistManager.";
	/**
	 * Extra keys shared by incoming intents and outgoing broadcasts; EXTRA_STATUS always holds a
	 * PlaylistStatus name.
	 */
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	// broadcasts
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	// preferences
	private static final String PLAYLIST_MANAGER_PREFERENCES =
			"com.mivorio.prayer.of.the.muslims.Audio360952.PlaylistManager";
	/**
	 * Key under which setStatus stores the status name and readStatus reads it back.
	 */
	private static final String PLAYLIST_MANAGER_PREF_STATUS = "STATUS";

	/**
	 * Static, so it outlives the service instance; load and expand replace it on success, and
	 * expand and save read it as their input.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Most recent loader or builder created by the worker, kept so main-thread code can flag it
	 * cancelled while it is still running.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Once a cancel action sets this, it stays true for the rest of this instance's life.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	public Audio360952_PlaylistManager() {
		super("Audio360952_PlaylistManager");
	}

	/**
	 * Returns an Intent to start this service to load or add to a playlist.
	 * If the service is already performing a task this action will be queued.
	 *
	 * @see android.app.IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio360952_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 disables the age check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Returns the loaded playlist, or null. Null comes back with STALE for an over-age file,
	 * ERROR_LOADING for a failed load, NOT_FOUND for a missing file, or the caller's LOADING left
	 * in place when the loader was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// Taken before the load, so a file's age is measured from when loading started.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() &&
						!playlistFile.hasFailed()) {
					// With the 24-hour default of 86400000 ms, a file stamped 90000000 ms earlier
					// gives fileAge 90000000, which exceeds the limit and yields STALE. A negative
					// age, meaning a timestamp in the future, is also STALE.
					long fileAge = now - playlistFile.timestamp;
					if (maxAgeMillisecs > 0 &&
							(fileAge < 0 || fileAge > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before onHandleIntent publishes it
						// and sends the broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistFile.hasFailed()) {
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
	 * Returns UNKNOWN when nothing has been stored yet; the stored name is turned back into a
	 * constant with valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);
		if (pref != null && pref.contains(PLAYLIST_MANAGER_PREF_STATUS)) {
			String statusStr = pref.getString(PLAYLIST_MANAGER_PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
	 * error broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null &&
				filename != null &&
				!"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
					// The early return skips the error tail below, which only runs on failure.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so the stored status is updated before this method returns and
	 * before any broadcast that follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences pref = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor edit = pref.edit();
			if (edit != null) {
				edit.putString(PLAYLIST_MANAGER_PREF_STATUS, status.name());
				edit.commit();
			}
		}
	}

	/**
	 * Sends the current status name with the error, so callers must set the failure status first
	 * for receivers to see why it failed.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here so it is ready before any queued intent reaches onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while the status is SAVING, so a save in progress is not marked
		// cancelled during teardown.
		if (status != PlaylistStatus.SAVING &&
				playlistFile != null &&
				(playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (expander != null &&
				(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The 24-hour default applies only when the extra is absent; createLoadIntent
				// always supplies 0.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked first, so a playlist that loaded fully is still
					// discarded if cancel arrived meanwhile.
					if (cancelled ||
							(playlistFile != null &&
									playlistFile.isCancelled()) ||
							(expander != null &&
									expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						Intent successIntent = new Intent();
						successIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						successIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						successIntent.putExtra(EXTRA_FILENAME, filename);
						// only the ID is sent; receivers get the playlist itself from currentPlaylist
						successIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(successIntent);
					} else {
						Intent failureIntent = new Intent();
						failureIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						failureIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status name set by loadPlaylist, such as STALE or NOT_FOUND, tells
						// receivers why no playlist came back.
						failureIntent.putExtra(EXTRA_STATUS, status.name());
						failureIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(failureIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					// Keeps the playlist's ID, because playlist is reassigned or nulled below.
					String playlistId = playlist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Both a non-empty filename and the flag are needed. A null filename passes
					// the empty check and reaches savePlaylist, which then reports ERROR_SAVING.
					boolean saveAfter = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// The cancel flag is checked only once before building; a cancel after this
					// point is seen through expander.isCancelled below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						Resources res = (playlist != null ? getResources() : null);
						if (res == null) {
							playlist = null;
						} else {
							// The builder gets the old ID and name, and the next lines copy the
							// remaining metadata. The expanded playlist keeps everything except
							// its tracks, which come from the four parallel resource arrays.
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if (expander != null) {
								String files[] = res.getStringArray(filesResId);
								String titles[] = res.getStringArray(titlesResId);
								String descriptions[] = res.getStringArray(descriptionsResId);
								String types[] = res.getStringArray(typesResId);
								expander.description = playlist.description;
								expander.artist = playlist.artist;
								expander.album = playlist.album;
								expander.artwork = playlist.artwork;
								expander.ownerClassName = playlist.ownerClassName;
								playlist = expander.addTracks(files, titles, descriptions, types).build();
							} else {
								playlist = null;
							}
						}
					}
					// A builder cancelled during addTracks or build wins over any result it
					// returned.
					if (expander != null &&
							expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// Order matters: AudioService is notified first, then currentPlaylist
							// is replaced, so broadcast receivers reading it get the expanded
							// playlist.
							AudioService.onPlaylistExpanded(playlist);
							Intent successIntent = new Intent();
							successIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							successIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							// only the ID is sent; receivers get the playlist itself from currentPlaylist
							successIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(successIntent);
							if (saveAfter) {
								// The save overwrites the EXPANDED status with SAVING and then
								// SAVED or ERROR_SAVING.
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again when its arguments are valid, and otherwise
				// replaces it with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel is handled here on the main thread, so it takes effect at once instead of
		// waiting behind the intent being processed.
		if (intent != null &&
				ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping the service runs onDestroy, which repeats the cancel checks for the loader
			// and builder.
			stopSelf();
		}
		// The superclass still queues every intent, including a cancel, which matches no branch in
		// onHandleIntent and does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}
}
